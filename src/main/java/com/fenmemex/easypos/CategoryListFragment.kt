/*
 * Shows the stored categories as a two-column table of name and description, rebuilt from
 * AgentStore when the view is created and again on every resume. reloadCategories clears
 * itemsTable, then adds a header row, a separator, and one clickable row plus separator per
 * category. When the "editable" argument is true, a tap opens AddCategoryActivity in edit mode for
 * that category, and a long press asks for confirmation before deleting it and rebuilding the
 * table. When it is false, both gestures are ignored.
 */
package com.fenmemex.easypos

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import com.fenmemex.easypos.model.AgentStore
import com.fenmemex.easypos.model.Category
import com.fenmemex.easypos.model.CommonMethods

class CategoryListFragment() : Fragment() {

    // The flag goes into the arguments, which the system keeps when it re-creates the fragment.
    constructor(editable: Boolean) : this() {
        arguments = Bundle().apply { putBoolean("editable", editable) }
    }

    /**
     * Read from the arguments on every access, so the fragment must have arguments or
     * requireArguments throws; a missing key reads as false.
     */
    private val editable: Boolean
        get() = requireArguments().getBoolean("editable")

    private lateinit var headingTable: TableLayout
    private lateinit var itemsTable: TableLayout

    /**
     * Replaced on every reload and holds the list the current rows were built from.
     */
    private lateinit var categories: ArrayList<Category>


    private var viewCache: MutableMap<Int, View?> = mutableMapOf()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        headingTable = view.findViewById(R.id.headingTable)
        itemsTable = view.findViewById(R.id.itemsTable)
        // The tables must be looked up before the first reload, since every row-building method
        // writes into itemsTable.
        reloadCategories()
    }

    override fun onResume() {
        super.onResume()
        // Runs after AddCategoryActivity closes, so edits made there show up. It also means the
        // table is built twice when the fragment first appears: once here and once in
        // onViewCreated.
        reloadCategories()
    }

    private fun addHeaderRow(firstCell: String, secondCell: String) {
        val tableLayout = itemsTable
        val row = TableRow(context).apply {
            layoutParams = TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT)
            // Total weight of 2, shared by the two text cells added below.
            weightSum = 2f
        }

        // Inflated without a parent, so the XML root's layout attributes are not applied; the cell
        // takes its params from the row it is added to.
        layoutInflater.inflate(R.layout.textviewitem2, null).let { cell ->
            val cellText = cell as TextView

            cellText.text = firstCell
            cellText.gravity = Gravity.LEFT
            row.addView(cellText)
        }

        layoutInflater.inflate(R.layout.textviewitem2, null).let { cell ->
            val cellText = cell as TextView

            cellText.text = secondCell
            cellText.gravity = Gravity.LEFT
            row.addView(cellText)
        }

        tableLayout.addView(row)
    }

    private fun addSeparatorLine() {
        val tableLayout = itemsTable
        val cell = layoutInflater.inflate(R.layout.textviewline, null) as TextView

        // Full table width, so the line spans both columns.
        cell.layoutParams = TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT)

        tableLayout.addView(cell)
    }

    private fun addCategoryRow(category: Category) {
        val tableLayout = itemsTable
        val row = TableRow(context).apply {
            layoutParams = TableLayout.LayoutParams(
                TableLayout.LayoutParams.MATCH_PARENT,
                TableLayout.LayoutParams.WRAP_CONTENT
            )
            weightSum = 2f
        }

        layoutInflater.inflate(R.layout.textviewitem2, null).let { cell ->
            val cellText = cell as TextView
            cellText.text = category.name
            cellText.gravity = Gravity.LEFT
            row.addView(cellText)
        }

        layoutInflater.inflate(R.layout.textviewitem2, null).let { cell ->
            val cellText = cell as TextView
            cellText.text = category.desc
            cellText.gravity = Gravity.LEFT
            row.addView(cellText)
        }

        row.apply {
            // The row's view id is the category's id.
            id = category.id
            setOnClickListener {
                editCategory(category)
            }
            // Returning true consumes the long press, so the tap listener does not also fire and
            // open the editor.
            setOnLongClickListener {
                confirmDeleteCategory(category)
                true
            }
            isClickable = true
            isFocusable = true
        }

        tableLayout.addView(row)

    }

    private fun editCategory(category: Category) {
        // When not editable the tap does nothing, even though the row is still clickable and
        // focusable.
        if (editable) {
            val intent = Intent(requireActivity().baseContext, AddCategoryActivity::class.java)
            intent.putExtra(CommonMethods.ID, category.id)
            intent.putExtra(CommonMethods.TYPE, 1) // edit
            // The list is refreshed through onResume once the editor closes.
            startActivityForResult(intent, 1)
        }
    }

    private fun confirmDeleteCategory(category: Category) {
        if (editable) {
            // One listener serves both buttons. Only the positive button acts; the negative one
            // just lets the dialog close.
            val listener = DialogInterface.OnClickListener { dialog, which ->
                when (which) {
                    DialogInterface.BUTTON_POSITIVE -> {
                        AgentStore(requireActivity().baseContext).deleteCategory(category.id)
                        // Rebuilding straight after the delete removes the row at once.
                        reloadCategories()
                        Toast.makeText(requireActivity().baseContext, R.string.item_deleted, Toast.LENGTH_SHORT).show()
                    }

                }
            }

            val builder = AlertDialog.Builder(requireActivity())
            // The message is the delete question, a space, then the category name.
            builder.setMessage(getString(R.string.delete_question_item) + " ${category.name}")
                .setPositiveButton(getString(R.string.yes), listener)
                .setNegativeButton(getString(R.string.no), listener).show()
        }
    }

    private fun reloadCategories() {
        // If getCategories returns null, the table is left untouched, including any rows from an
        // earlier load.
        if (AgentStore(requireActivity().baseContext).getCategories() != null) {
            categories = AgentStore(requireActivity().baseContext).getCategories()!!

            val tableLayout = itemsTable
            // Clearing first stops each reload from stacking a second copy of the table under the
            // first.
            tableLayout.removeAllViews()
            val firstCell = getString(R.string.category_name)
            val secondCell = getString(R.string.description)

            addHeaderRow(firstCell, secondCell)

            addSeparatorLine()

            // Every row is followed by a separator. Two categories give six table children:
            // header, separator, then two row and separator pairs.
            categories.forEach {
                addCategoryRow(it)
                addSeparatorLine()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Passing false leaves attaching the view to the fragment manager.
        return inflater.inflate(R.layout.fragment_item, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Empties viewCache once the view hierarchy has been torn down.
        clearViewCache()
    }

    fun clearViewCache() {
        viewCache.clear()
    }

}
