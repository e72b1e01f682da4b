/*
 * Shows the stored items as a three-column table of code, name and price, rebuilt from AgentStore
 * when the view is created and again on every resume. reloadItems reads the currency code from the
 * default shared preferences, adds it to the price heading, then adds a separator and one
 * clickable row plus separator per item. Prices in the rows are rounded to two places. When the
 * "editable" argument is true, a tap opens AddItemActivity in edit mode and a long press asks
 * before deleting the item and rebuilding the table. When it is false, both gestures do nothing.
 */
package com.fenmemex.easypos

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager

import com.fenmemex.easypos.model.AgentStore
import com.fenmemex.easypos.model.CommonMethods
import com.fenmemex.easypos.model.Item

import java.math.RoundingMode

class ItemListFragment() : Fragment() {

    // The flag goes into the arguments, which the system keeps when it re-creates the fragment.
    constructor(editable: Boolean) : this() {
        arguments = Bundle().apply { putBoolean("editable", editable) }
    }

    /**
     * Read from the arguments on every access, so arguments must be set or requireArguments
     * throws; a missing key gives false.
     */
    private val editable: Boolean
        get() = requireArguments().getBoolean("editable")

    private lateinit var headingTable: TableLayout
    private lateinit var itemsTable: TableLayout

    /**
     * Replaced on every reload and holds the list the visible rows came from.
     */
    private lateinit var items: ArrayList<Item>


    private var viewCache: MutableMap<Int, View?> = mutableMapOf()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        headingTable = view.findViewById(R.id.headingTable)
        itemsTable = view.findViewById(R.id.itemsTable)
        // The table lookups must come first, since every add method writes into itemsTable.
        reloadItems()
    }

    override fun onResume() {
        super.onResume()
        // Runs after AddItemActivity closes, so saved edits show up. On first display the table is
        // built twice: here and in onViewCreated.
        reloadItems()
    }

    /**
     * Adds three cells to the header row
     */
    private fun addHeaderRow(firstCell: String, secondCell: String, thirdCell: String) {
        val tableLayout = itemsTable
        val row = TableRow(context).apply {
            layoutParams = TableLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
            // Total weight of 3 for the three cells below.
            weightSum = 3f
        }

        // Header cells use the tableviewitem layout while data rows use textviewitem, so header
        // and body styling come from different resources.
        layoutInflater.inflate(R.layout.tableviewitem, null).let { cell ->
            val cellText = cell as TextView

            cellText.text = firstCell
            cellText.gravity = Gravity.LEFT
            row.addView(cellText)
        }

        layoutInflater.inflate(R.layout.tableviewitem, null).let { cell ->
            val cellText = cell as TextView

            cellText.text = secondCell
            cellText.gravity = Gravity.LEFT
            row.addView(cellText)
        }

        layoutInflater.inflate(R.layout.tableviewitem, null).let { cell ->
            val cellText = cell as TextView

            cellText.text = thirdCell
            // Right-aligned to sit over the right-aligned prices.
            cellText.gravity = Gravity.RIGHT
            row.addView(cellText)

        }

        tableLayout.addView(row)
    }

    private fun addSeparatorLine() {
        val tableLayout = itemsTable
        val cell = layoutInflater.inflate(R.layout.textviewline, null) as TextView

        // Full table width, so the line spans all three columns.
        cell.layoutParams = TableLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)

        tableLayout.addView(cell)
    }

    /**
     * Adds three cells to the data table
     */
    private fun addItemRow(item: Item) {
        val tableLayout = itemsTable
        val row = TableRow(context).apply {
            layoutParams = TableLayout.LayoutParams(
                MATCH_PARENT,
                WRAP_CONTENT
            )
            // Total weight of 3 across the code, name and price cells.
            weightSum = 3f
        }

        layoutInflater.inflate(R.layout.textviewitem, null).let { cell ->
            val cellText = cell as TextView
            // The code is converted with toString before display.
            cellText.text = item.code.toString()
            cellText.gravity = Gravity.LEFT
            row.addView(cellText)
        }

        layoutInflater.inflate(R.layout.textviewitem, null).let { cell ->
            val cellText = cell as TextView
            cellText.text = item.name
            cellText.gravity = Gravity.LEFT
            row.addView(cellText)
        }

        layoutInflater.inflate(R.layout.textviewitem, null).let { cell ->
            val cellText = cell as TextView
            // Rounded to two places with HALF_UP, so 3.005 shows as "3.01" and 2 as "2.00". The
            // currency appears only in the header.
            cellText.text = item.price.setScale(2, RoundingMode.HALF_UP).toString()
            cellText.gravity = Gravity.RIGHT
            row.addView(cellText)
        }

        row.apply {
            // The row's view id is the item's id.
            id = item.id
            setOnClickListener {
                editItem(item)
            }
            // Returning true consumes the long press, so the tap listener does not also open the
            // editor.
            setOnLongClickListener {
                confirmDeleteItem(item)
                true
            }
            isClickable = true
            isFocusable = true
        }

        tableLayout.addView(row)

    }

    private fun editItem(item: Item) {
        // When not editable the tap is ignored, although the row is still clickable.
        if (editable) {
            val intent = Intent(requireActivity().baseContext, AddItemActivity::class.java)
            intent.putExtra(CommonMethods.ID, item.id)
            intent.putExtra(CommonMethods.TYPE, 1) // edit
            // The table is refreshed through onResume after the editor closes.
            startActivityForResult(intent, 1)
        }
    }

    private fun confirmDeleteItem(item: Item) {
        if (editable) {
            // Shared by both buttons. Only the positive button deletes; the negative one just
            // closes the dialog.
            val listener = DialogInterface.OnClickListener { dialog, which ->
                when (which) {
                    DialogInterface.BUTTON_POSITIVE -> {
                        AgentStore(requireActivity().baseContext).deleteItem(item.id)
                        // Rebuilding right away removes the deleted row from view.
                        reloadItems()
                        Toast.makeText(requireActivity().baseContext, R.string.item_deleted, Toast.LENGTH_SHORT).show()
                    }

                }
            }

            val builder = AlertDialog.Builder(requireActivity())
            // The question names the item by its code, not its name.
            builder.setMessage(getString(R.string.delete_question_item) + " ${item.code}")
                .setPositiveButton(getString(R.string.yes), listener)
                .setNegativeButton(getString(R.string.no), listener).show()
        }
    }

    private fun reloadItems() {
        // If getItems returns null, the table keeps whatever it showed before.
        if (AgentStore(requireActivity().baseContext).getItems() != null) {
            this.items = AgentStore(requireActivity().baseContext).getItems()!!

            val tableLayout = itemsTable
            // Clearing first keeps repeated reloads from stacking duplicate rows.
            tableLayout.removeAllViews()
            val firstCell = getString(R.string.item_code)
            val secondCell = getString(R.string.item_name)
            val thirdCell = getString(R.string.price)
            // requireActivity has already succeeded above, so the fragment is attached and context
            // is present.
            val context = context!!
            val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
            // Falls back to CommonMethods.getDefaultCurrency() when no "currency" preference is stored.
            val code = sharedPref.getString("currency", CommonMethods.getDefaultCurrency())!!

            // The third heading is the price label, a space and the currency code joined together.
            addHeaderRow(firstCell, secondCell, thirdCell + " " + code)

            addSeparatorLine()

            // Every item row is followed by a separator. Three items give eight table children:
            // header, separator, then three row and separator pairs.
            this.items.forEach {
                addItemRow(it)
                addSeparatorLine()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Passing false lets the fragment manager attach the view.
        return inflater.inflate(R.layout.fragment_item, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Empties viewCache once the view hierarchy is gone.
        clearViewCache()
    }

    fun clearViewCache() {
        viewCache.clear()
    }

}
