/*
 * Shows the stored discounts as a two-column table of name and amount, rebuilt from AgentStore
 * when the view is created and again on every resume. reloadDiscounts reads the currency code from
 * the default shared preferences and puts it into the header. It then adds a separator and one
 * clickable row plus separator per discount. When the "editable" argument is true, a tap opens
 * AddDiscountActivity in edit mode and a long press asks before deleting the discount and
 * rebuilding the table. When it is false, both gestures are ignored.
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
import androidx.preference.PreferenceManager

import com.fenmemex.easypos.model.AgentStore
import com.fenmemex.easypos.model.CommonMethods
import com.fenmemex.easypos.model.Discount

import java.math.RoundingMode

class DiscountListFragment() : Fragment() {

    // The flag goes into the arguments, which the system keeps when it re-creates the fragment.
    constructor(editable: Boolean) : this() {
        arguments = Bundle().apply { putBoolean("editable", editable) }
    }

    /**
     * Read from the arguments on every access, so arguments must be present or requireArguments
     * throws; a missing key reads as false.
     */
    private val editable: Boolean
        get() = requireArguments().getBoolean("editable")

    private lateinit var headingTable: TableLayout
    private lateinit var itemsTable: TableLayout

    /**
     * Replaced on every reload and holds the list the current rows were built from.
     */
    private lateinit var discounts: ArrayList<Discount>


    private var viewCache: MutableMap<Int, View?> = mutableMapOf()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        headingTable = view.findViewById(R.id.headingTable)
        itemsTable = view.findViewById(R.id.itemsTable)
        // Both tables must be found before this call, because every add method writes into
        // itemsTable.
        reloadDiscounts()
    }

    override fun onResume() {
        super.onResume()
        // Runs after AddDiscountActivity closes, so edits there appear. On first display the table
        // is built twice: here and in onViewCreated.
        reloadDiscounts()
    }

    private fun addHeaderRow(firstCell: String, secondCell: String) {
        val tableLayout = itemsTable
        val row = TableRow(context).apply {
            layoutParams = TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT)
            // Total weight of 2 for the two cells of the row.
            weightSum = 2f
        }

        layoutInflater.inflate(R.layout.textviewitem2, null).let { cell ->
            val cellText = cell as TextView

            cellText.text = firstCell
            cellText.gravity = Gravity.LEFT
            row.addView(cellText)
        }

        layoutInflater.inflate(R.layout.textviewitem2, null).let { cell ->
            val cellText = cell as TextView

            cellText.text = secondCell
            // Right-aligned so the heading sits over the right-aligned amounts below.
            cellText.gravity = Gravity.RIGHT
            row.addView(cellText)
        }

        tableLayout.addView(row)
    }

    private fun addSeparatorLine() {
        val tableLayout = itemsTable
        val cell = layoutInflater.inflate(R.layout.textviewline, null) as TextView

        // Full table width, so the line runs under both columns.
        cell.layoutParams = TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT)

        tableLayout.addView(cell)
    }

    private fun addDiscountRow(discount: Discount) {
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
            cellText.text = discount.name.toString()
            cellText.gravity = Gravity.LEFT
            row.addView(cellText)
        }

        layoutInflater.inflate(R.layout.textviewitem2, null).let { cell ->
            val cellText = cell as TextView
            // The amount is rounded to two places with HALF_UP. A percentage gets a literal "%"
            // appended, so 12.345 shows as "12.35%"; a fixed discount of 5 shows as "5.00".
            cellText.text = if (discount.percentage) { discount.discount.setScale(2, RoundingMode.HALF_UP).toString() + "%" }  else {discount.discount.setScale(2, RoundingMode.HALF_UP).toString()}
            cellText.gravity = Gravity.RIGHT
            row.addView(cellText)
        }

        row.apply {
            // The row's view id is the discount's id.
            id = discount.id
            setOnClickListener {
                editDiscount(discount)
            }
            // Returning true consumes the long press, so the tap listener does not also open the
            // editor.
            setOnLongClickListener {
                confirmDeleteDiscount(discount)
                true
            }
            isClickable = true
            isFocusable = true
        }

        tableLayout.addView(row)

    }

    private fun editDiscount(discount: Discount) {
        // When not editable the tap is ignored, although the row stays clickable.
        if (editable) {
            val intent = Intent(requireActivity().baseContext, AddDiscountActivity::class.java)
            intent.putExtra(CommonMethods.ID, discount.id)
            intent.putExtra(CommonMethods.TYPE, 1) // edit
            // The list is refreshed through onResume once the editor closes.
            startActivityForResult(intent, 1)
        }
    }

    private fun confirmDeleteDiscount(discount: Discount) {
        if (editable) {
            // Shared by both buttons. Only BUTTON_POSITIVE deletes; the negative button just
            // closes the dialog.
            val listener = DialogInterface.OnClickListener { dialog, which ->
                when (which) {
                    DialogInterface.BUTTON_POSITIVE -> {
                        AgentStore(requireActivity().baseContext).deleteDiscount(discount.id)
                        // Rebuilding right after the delete drops the removed row from the table
                        // at once.
                        reloadDiscounts()
                        Toast.makeText(requireActivity().baseContext, R.string.item_deleted, Toast.LENGTH_SHORT).show()
                    }
                }
            }

            val builder = AlertDialog.Builder(requireActivity())
            // The question is followed by a space and the discount name.
            builder.setMessage(getString(R.string.delete_question_item) + " ${discount.name}")
                .setPositiveButton(getString(R.string.yes), listener)
                .setNegativeButton(getString(R.string.no), listener).show()
        }
    }

    private fun reloadDiscounts() {
        // A null result from getDiscounts leaves the table as it was.
        if (AgentStore(requireActivity().baseContext).getDiscounts() != null) {
            discounts = AgentStore(requireActivity().baseContext).getDiscounts()!!

            val tableLayout = itemsTable
            // Clearing first keeps repeated reloads from appending duplicate rows.
            tableLayout.removeAllViews()
            val firstCell = getString(R.string.discount_name)
            val secondCell = getString(R.string.price)
            val percentSign = getString(R.string.percentage_sign)
            // requireActivity has already succeeded above, so the fragment is attached here.
            val context = context!!
            val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
            // The currency code comes from the "currency" preference and falls back to
            // CommonMethods.getDefaultCurrency() when unset.
            val code = sharedPref.getString("currency", CommonMethods.getDefaultCurrency())!!

            // The second heading is the price label, the percent-sign string, " / " and the
            // currency code joined together, so one column labels both percentage and fixed
            // amounts.
            addHeaderRow(firstCell, secondCell + percentSign + " / " + code)

            addSeparatorLine()

            // Every discount row is followed by a separator, giving two children per discount
            // after the header and its separator.
            discounts.forEach {
                addDiscountRow(it)
                addSeparatorLine()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Passing false lets the fragment manager attach the view itself.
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
