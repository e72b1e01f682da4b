/*
 * Builds and edits a single sales order on screen and renders it as a receipt made of table rows.
 * Dialogs for adding items, applying a discount, editing or deleting a line, and naming the table
 * change the shared `order` field. Each of those changes then calls `refreshReceipt`, which
 * rebuilds every table from `order` and stores the computed subtotal, discount and tax back on it.
 * The pay and print buttons save the order through `AgentStore` if it is not stored yet; print
 * then opens `PrintActivity` with the order id. `onCreate` must assign `order`, either as a new
 * order or one loaded by id, before any dialog or refresh runs, because every handler reads that
 * lateinit field.
 */
package com.fenmemex.easypos

import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceManager
import com.getbase.floatingactionbutton.FloatingActionButton
import com.getbase.floatingactionbutton.FloatingActionsMenu
import com.fenmemex.easypos.model.AgentStore
import com.fenmemex.easypos.model.CommonMethods
import com.fenmemex.easypos.model.Item
import com.fenmemex.easypos.model.Order
import java.math.BigDecimal
import java.math.RoundingMode

class AddOrderActivity : AppCompatActivity() {

    /**
     * Read from the "category" preference in `onCreate`, defaulting to 99; only the value 0 makes
     * `refreshReceipt` rebuild the KOT and BOT tables.
     */
    private var category: Int = 1
    /**
     * Default shared preferences, assigned in `onCreate`; `refreshReceipt` reads the tax switch,
     * rate and label from them on every rebuild.
     */
    private lateinit var preferences: SharedPreferences
    /**
     * Passed unchanged as the KOT and BOT extras when the print screen is started.
     */
    private var printKot = false
    private var printBot = false
    /**
     * The order being built; every dialog mutates it, and `refreshReceipt` both reads it and
     * writes price, discount and tax back to it.
     */
    private lateinit var order: Order
    /**
     * Holds the last amount parsed from the payment dialog before it is copied to
     * `order.received`.
     */
    private var cashReceived: BigDecimal = BigDecimal.ZERO
    private lateinit var serverName: String
    /**
     * Assigned each time the payment dialog is built, after `show()`; the OK listener only reads
     * it once the button is pressed, so the field is set by then.
     */
    private lateinit var userInputCash: EditText
    private lateinit var database: AgentStore
    /**
     * Currency symbol from preferences, used as the amount column heading and as the prefix of
     * fixed-amount discounts in the spinner.
     */
    private var currency: String = "$"

    /**
     * Opens one of two dialogs depending on `itemCode`: 0 adds an item by code and quantity, and 1
     * applies a discount to the subtotal; any other value shows nothing.
     */
    private fun showAddDialog(itemCode: Int) {
        val store = AgentStore(this@AddOrderActivity)
        if (itemCode == 0) {
            // The full item catalogue, loaded once per dialog; both the code watcher and the Add
            // button search this list by item code.
            val itemList = store.getItems()
            val inflater = LayoutInflater.from(this@AddOrderActivity)
            val customView = inflater.inflate(R.layout.custom_input, null)
            val builder = AlertDialog.Builder(this@AddOrderActivity)
            builder.setView(customView)
            val userInputCode: EditText = customView.findViewById(R.id.editTextCodeInput)
            val userInputQuantity: EditText = customView.findViewById(R.id.editTextQuantityInput)
            val userInputPrice: EditText = customView.findViewById(R.id.editTextPriceInput)
            val itemName: TextView = customView.findViewById(R.id.textViewItemNameInput)
            // As the user types a code, the watcher fills in the matching item's name and price so
            // the user can see what will be added.
            userInputCode.addTextChangedListener(
                    ItemCodeWatcher(
                            itemList,
                            userInputCode,
                            itemName,
                            userInputPrice
                    )
            )
            builder.setCancelable(true)
            builder.setPositiveButton(
                    getString(R.string.add)
            ) { _, _ ->
                if (itemList != null) {
                    // A blank code only shows a toast; the dialog still closes, because Add is a
                    // standard dialog button.
                    if (userInputCode.text.isNullOrBlank() ||
                            userInputCode.text.isEmpty()
                    ) {
                        Toast.makeText(this@AddOrderActivity, getString(R.string.item_code_blank), Toast.LENGTH_SHORT).show()
                    } else {
                        try {
                            // Finds the catalogue item whose code matches the typed code. The
                            // typed price field is not read, so the line gets the catalogue price.
                            for (item in itemList) {
                                if (item.code == userInputCode.text.toString().toInt()) {
                                    var newItem = true
                                    // If the order already has a line with this code, the quantity
                                    // is added to it instead of creating a second line; for
                                    // example, 2 more on an existing count of 3 gives 5.
                                    for (existingItem in order.items) {
                                        if (existingItem.code == userInputCode.text.toString().toInt()) {
                                            existingItem.count = existingItem.count.add(BigDecimal(userInputQuantity.text.toString()))
                                            newItem = false
                                            break
                                        }
                                    }
                                    if (newItem) {
                                        // The line's count comes from the quantity field as a
                                        // `BigDecimal`, so fractional quantities such as 0.5 are
                                        // kept.
                                        item.count = BigDecimal(userInputQuantity.text.toString())
                                        order.items.add(item)
                                    }
                                    break
                                }
                            }
                            // A code or quantity that does not parse as a number throws before
                            // this point, and the exception lands in the empty catch, so the
                            // receipt is not redrawn for that input.
                            refreshReceipt()
                        } catch (ex: Exception) {

                        }
                    }
                }
            }
            builder.setNegativeButton(
                    getString(R.string.cancel)
            ) { dialog, _ ->
                dialog.cancel()
            }
            val alertDialog = builder.create()
            alertDialog.show()
            // lets the dialog's input fields bring up the soft keyboard
            alertDialog.window!!.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                    WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
            alertDialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        } else if (itemCode == 1) {
            // Loaded discounts fill the first spinner in list order, so a spinner position maps
            // straight back to an index in `discountList`.
            val discountList = store.getDiscounts()
            val inflater = LayoutInflater.from(this@AddOrderActivity)
            val customView = inflater.inflate(R.layout.custom_input_discount, null)
            val builder = AlertDialog.Builder(this@AddOrderActivity)
            builder.setView(customView)
            val discountSpinner: Spinner = customView.findViewById(R.id.editTextCodeInput)
            val itemNameSpinner: Spinner = customView.findViewById(R.id.textViewItemNameInput)

            val spinnerDiscounts = ArrayList<String>()
            for (discount in discountList!!) {
                // A percentage discount is shown as its value followed by "%", and a fixed
                // discount as the currency symbol followed by its value, with the discount name
                // after some padding in both cases.
                spinnerDiscounts.add(if (discount.percentage) {
                    discount.discount.toString() + "%" + "          " + discount.name
                } else {
                    currency + discount.discount + "          " + discount.name
                })
            }
            discountSpinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, spinnerDiscounts)
            discountSpinner.setSelection(0)

            // The target spinner offers only the subtotal, so position 0 is the only target that
            // can be chosen.
            val spinnerItemNames = ArrayList<String>()
            spinnerItemNames.add(getString(R.string.sub_total))
            itemNameSpinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, spinnerItemNames)
            itemNameSpinner.setSelection(0)

            builder.setCancelable(true)
            builder.setPositiveButton(
                    getString(R.string.add)
            ) { _, _ ->
                // With no discounts defined nothing is selected, and the order stays as it was.
                val selectedDiscount = discountList.getOrNull(discountSpinner.selectedItemPosition) ?: return@setPositiveButton
                if (itemNameSpinner.selectedItemPosition == 0) {
                    // The discount is stored as text: a percentage ends with "%", and a fixed
                    // amount has no suffix. `refreshReceipt` parses this text with `BigDecimal`,
                    // so the formatted value must be numeric apart from that suffix. A new choice
                    // replaces any earlier discount.
                    order.discountRate = if (selectedDiscount.percentage) {
                        CommonMethods.getCurrencyFormat(selectedDiscount.discount) + "%"
                    } else {
                        CommonMethods.getCurrencyFormat(selectedDiscount.discount)
                    }
                }
                refreshReceipt()
            }
            builder.setNegativeButton(
                    getString(R.string.cancel)
            ) { dialog, _ ->
                dialog.cancel()
            }
            val alertDialog = builder.create()
            alertDialog.show()
            alertDialog.window!!.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                    WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
        }
    }

    /**
     * Text watcher for the item-code field that looks up each new code in the catalogue and shows
     * the matching item's name and price.
     */
    class ItemCodeWatcher(private val list: ArrayList<Item>?,
                          private val codeInput: EditText,
                          private val itemName: TextView,
                          private val priceInput: EditText) : TextWatcher {

        override fun afterTextChanged(theWatchedText: Editable) {

        }

        override fun beforeTextChanged(
                charSequenceSearchText: CharSequence, p1: Int, p2: Int, p3: Int
        ) {

        }

        /**
         * Runs on every keystroke; `afterTextChanged` and `beforeTextChanged` do nothing, so the
         * lookup happens only here.
         */
        override fun onTextChanged(
                charSequenceSearchText: CharSequence, p1: Int, p2: Int, p3: Int
        ) {
            if (list != null) {
                for (item in list) {
                    try {
                        // On a match it shows the name, fills in the formatted price and stops
                        // searching. The price field is never cleared when later text matches
                        // nothing.
                        if (item.code == codeInput.text.toString().toInt()) {
                            itemName.text = item.name
                            priceInput.setText(CommonMethods.getCurrencyFormat(item.price))
                            break
                        } else {
                            // A non-matching item clears the name, but the loop keeps going, so a
                            // later match still sets it again.
                            itemName.text = ""
                        }
                    } catch (ex: Exception) {
                        // Empty or non-numeric text fails `toInt()` for each item, and every
                        // failure leaves the name blank.
                        itemName.text = ""
                    }
                }
            }
        }

    }

    /**
     * Opens the item dialog pre-filled with one order line and, on Add, writes the edited count
     * and price back to the line with the same id.
     */
    private fun showEditItemDialog(item: Item) {
        val inflater = LayoutInflater.from(this@AddOrderActivity)
        val customView = inflater.inflate(R.layout.custom_input, null)
        val builder = AlertDialog.Builder(this@AddOrderActivity)
        builder.setView(customView)
        val userInputCode: EditText = customView.findViewById(R.id.editTextCodeInput)
        val userInputQuantity: EditText = customView.findViewById(R.id.editTextQuantityInput)
        val userInputPrice: EditText = customView.findViewById(R.id.editTextPriceInput)
        val itemName: TextView = customView.findViewById(R.id.textViewItemNameInput)

        // The code field is locked, so an edit can only change quantity and price, never swap in a
        // different item.
        userInputCode.isEnabled = false
        userInputCode.setText(item.code.toString())
        itemName.text = item.name
        userInputQuantity.setText(item.count.toString())
        userInputPrice.setText(item.price.toString())
        userInputQuantity.isFocusable = true


        builder.setCancelable(true)
        builder.setPositiveButton(
                getString(R.string.add)
        ) { _, _ ->
            // An empty or non-numeric count or price leaves the line as it was.
            val count = userInputQuantity.text.toString().toBigDecimalOrNull()
            val price = userInputPrice.text.toString().toBigDecimalOrNull()
            if (count == null || price == null) {
                Toast.makeText(this, R.string.number_error, Toast.LENGTH_SHORT).show()
                return@setPositiveButton
            }
            // Lines are matched by `id`, not `code`. Only the first line with this id is updated.
            for (orderItem in order.items) {
                if (orderItem.id == item.id) {
                    // The name comes from the label that was set to `item.name` above, so in
                    // practice it is written back unchanged.
                    orderItem.name = itemName.text.toString()
                    orderItem.count = count
                    orderItem.price = price
                    break
                }
            }
            refreshReceipt()
        }
        builder.setNegativeButton(
                getString(R.string.cancel)
        ) { dialog, _ ->
            dialog.cancel()
        }
        val alertDialog = builder.create()
        alertDialog.show()
        alertDialog.window!!.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
        alertDialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
    }

    /**
     * Asks for confirmation, then removes every order line whose id matches the given item.
     */
    private fun confirmDeleteItem(item: Item) {
        val listener = DialogInterface.OnClickListener { dialog, whichButton ->
            when (whichButton) {
                DialogInterface.BUTTON_POSITIVE -> {
                    // Removing through the iterator is what lets lines be deleted while the list
                    // is being walked; calling `remove` on the list inside a for loop would throw
                    // a concurrent modification error.
                    val iterator = order.items.iterator()
                    while (iterator.hasNext()) {
                        val orderItem = iterator.next()
                        if (orderItem.id == item.id) {
                            iterator.remove()
                        }
                    }
                    refreshReceipt()
                    Toast.makeText(this, R.string.item_deleted, Toast.LENGTH_SHORT).show()
                }
            }
        }
        val alertDialogBuilder = AlertDialog.Builder(this@AddOrderActivity)
        alertDialogBuilder.setMessage(getString(R.string.delete_question_item) + " " + item.name)
        alertDialogBuilder.setPositiveButton(getString(R.string.yes), listener)
        alertDialogBuilder.setNegativeButton(getString(R.string.no), listener)
        alertDialogBuilder.show()
    }

    /**
     * Lets the user set the customer name and the table or counter label on the order. Tapping the
     * heading table opens it again.
     */
    private fun showTableNameDialog() {
        val inflater = LayoutInflater.from(this@AddOrderActivity)
        val customView = inflater.inflate(R.layout.custom_input_table_name, null)
        val builder = AlertDialog.Builder(this@AddOrderActivity)
        builder.setView(customView)
        val userInputName: EditText = customView.findViewById(R.id.editTextNameInput)
        val userInputCounter: EditText = customView.findViewById(R.id.editTextCounterInput)

        userInputName.setText(order.name)
        // The counter field is pre-filled from the server preference each time, not from the
        // counter already stored on the order.
        userInputCounter.setText(serverName)

        builder.setCancelable(true)
        builder.setPositiveButton(
                getString(R.string.add)
        ) { _, _ ->
            order.name = userInputName.text.toString()
            order.counter = userInputCounter.text.toString()
            refreshReceipt()
        }
        builder.setNegativeButton(
                getString(R.string.cancel)
        ) { dialog, _ ->
            dialog.cancel()
        }
        val alertDialog = builder.create()
        alertDialog.show()
        alertDialog.window!!.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
        alertDialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
    }

    /**
     * Clears and rebuilds the heading and item tables from `order`, and stores the subtotal,
     * discount and tax it computes back on the order. It must run after any change to
     * `order.items`, `discountRate`, `received` or the name fields, or the screen falls out of
     * step.
     */
    private fun refreshReceipt() {
        val headingTable: TableLayout = findViewById(R.id.headingTable)
        headingTable.removeAllViews()
        addHeadingRow(getString(R.string.order_number), order.id.toString())
        // Name and counter stay null when the table name dialog is cancelled; they show as empty.
        addHeadingRow(getString(R.string.table_number), order.counter.orEmpty())
        addHeadingRow(getString(R.string.customer_name), order.name.orEmpty())
        addHeadingRow(getString(R.string.time), CommonMethods.customDateTimeString(this@AddOrderActivity, order.created))
        addHeadingLine()
        val itemsTable: TableLayout = findViewById(R.id.itemsTable)
        itemsTable.removeAllViews()
        addItemRow(getString(R.string.item_name) + "/" + getString(R.string.price),
                getString(R.string.number_of_items),
                currency)
        addItemsLine()
        val items: ArrayList<Item> = order.items
        // The subtotal is reset before summing, so repeated refreshes do not add the lines again.
        order.price = BigDecimal.ZERO
        for (item in items) {
            addItemEntry(item, calculateItemCost(item).toString())
            // Each line's price times count is added and the running total is rounded to 2 places.
            // For example, 2.50 × 3 plus 1.20 × 2 gives 9.90.
            order.price = accumulateCost(item.count, item.price, order.price)
        }
        addItemsLine()
        addItemRow(getString(R.string.sub_total),
                "", order.price.toString())

        var discountAmount = BigDecimal.ZERO
        // With "10%" on a 9.90 subtotal, the discount is 9.90 × 10 / 100 = 0.99. A value without
        // "%" is taken as a fixed amount. `order.discount` is only written when a discount is set.
        if (order.discountRate != "") {
            discountAmount = if (order.discountRate.endsWith("%")) {
                order.price.multiply(BigDecimal(order.discountRate.substringBefore("%")))
                        .divide(BigDecimal("100")).setScale(2, RoundingMode.HALF_UP)
            } else {
                BigDecimal(order.discountRate)
            }
            order.discount = discountAmount
            addItemRow(getString(R.string.discount),
                    "", "-" + CommonMethods.getCurrencyFormat(discountAmount))
        }

        // The tax rate is a fraction applied after the discount. Continuing the example, (9.90 −
        // 0.99) × 0.10 = 0.891, which is stored as 0.89. When tax is turned off, `order.tax` keeps
        // whatever value it already had.
        if (preferences.getBoolean("tax", false)) {
            val taxRate = preferences.getString("tax_rate", "0.10")
            val taxPercent = BigDecimal(taxRate)
            order.tax = (order.price.subtract(discountAmount)).multiply(taxPercent).setScale(2, RoundingMode.HALF_UP)
            addItemRow(preferences.getString("tax_desc", getString(R.string.tax))!!,
                    "", CommonMethods.getCurrencyFormat(order.tax))
        }
        // Net total is subtotal minus discount plus tax: 9.90 − 0.99 + 0.89 = 9.80 in the example.
        addItemRow(getString(R.string.net_total),
                "", CommonMethods.getCurrencyFormat(order.price.subtract(discountAmount).add(order.tax)))
        addItemsLine()
        addItemRow(getString(R.string.received),
                "", CommonMethods.getCurrencyFormat(order.received))
        // Balance is amount received minus net total. Receiving 20.00 against 9.80 shows 10.20,
        // and it goes negative while the order is underpaid.
        addItemRow(getString(R.string.balance),
                "", CommonMethods.getCurrencyFormat(order.received.subtract(order.price.subtract(discountAmount).add(order.tax))))
        addItemsLine()

        // Only category 0 resets the KOT and BOT tables, leaving each with just a separator line.
        if (category == 0) {
            findViewById<TableLayout>(R.id.itemsKotTable).removeAllViews()
            findViewById<TableLayout>(R.id.itemsBotTable).removeAllViews()
            addKotLine()
            addBottomLine()
        }
    }

    /**
     * Each of these line helpers inflates a full-width separator view and appends it to one
     * specific table. Unlike the row helpers, they do not clear anything first.
     */
    private fun addBottomLine() {
        val textView = layoutInflater.inflate(R.layout.textviewline, null) as TextView
        textView.layoutParams = TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT)
        val table: TableLayout = findViewById(R.id.itemsBotTable)
        table.addView(textView)
    }

    private fun addHeadingLine() {
        val textView = layoutInflater.inflate(R.layout.textviewline, null) as TextView
        textView.layoutParams = TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT)
        val table: TableLayout = findViewById(R.id.headingTable)
        table.addView(textView)
    }

    /**
     * Adds a two-column row, with the label on the left and the value on the right, to the heading
     * table.
     */
    private fun addHeadingRow(label: String, value: String) {
        val tableRow = TableRow(this@AddOrderActivity)
        tableRow.layoutParams = TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT)
        tableRow.weightSum = 2f
        val textView1 = layoutInflater.inflate(R.layout.textviewheading, null) as TextView
        textView1.text = label
        textView1.gravity = Gravity.LEFT
        tableRow.addView(textView1)

        val textView2 = layoutInflater.inflate(R.layout.textviewheading, null) as TextView
        textView2.text = value
        textView2.gravity = Gravity.RIGHT
        tableRow.addView(textView2)
        val table: TableLayout = findViewById(R.id.headingTable)
        table.addView(tableRow)
    }

    private fun addItemsLine() {
        val textView = layoutInflater.inflate(R.layout.textviewline, null) as TextView
        textView.layoutParams = TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT)
        val table: TableLayout = findViewById(R.id.itemsTable)
        table.addView(textView)
    }

    /**
     * Adds a three-column row for label, count and amount. Summary rows pass an empty count so the
     * amount stays in the right-hand column.
     */
    private fun addItemRow(label: String, count: String, amount: String) {
        val tableRow = TableRow(this@AddOrderActivity)
        tableRow.layoutParams = TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT)
        tableRow.weightSum = 3f
        val textView1 = layoutInflater.inflate(R.layout.textviewitem, null) as TextView
        textView1.text = label
        textView1.gravity = Gravity.LEFT
        tableRow.addView(textView1)

        val textView2 = layoutInflater.inflate(R.layout.textviewitem, null) as TextView
        textView2.text = count
        textView2.gravity = Gravity.RIGHT
        tableRow.addView(textView2)

        val textView3 = layoutInflater.inflate(R.layout.textviewitem, null) as TextView
        textView3.text = amount
        textView3.gravity = Gravity.RIGHT
        tableRow.addView(textView3)
        val table: TableLayout = findViewById(R.id.itemsTable)
        table.addView(tableRow)
    }

    private fun addKotLine() {
        val textView = layoutInflater.inflate(R.layout.textviewline, null) as TextView
        textView.layoutParams = TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT)
        val table: TableLayout = findViewById(R.id.itemsKotTable)
        table.addView(textView)
    }

    /**
     * Each order line takes two rows: the name alone, then price, "X count" and the line total. A
     * tap on either row opens the edit dialog; only the second row also responds to a long press,
     * which deletes the line.
     */
    private fun addItemEntry(item: Item, total: String) {
        val tableRow = TableRow(this@AddOrderActivity)
        tableRow.layoutParams = TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT)
        val textView1 = layoutInflater.inflate(R.layout.textviewitem, null) as TextView
        textView1.text = item.name
        textView1.gravity = Gravity.LEFT
        tableRow.addView(textView1)
        tableRow.setOnClickListener {
            showEditItemDialog(item)
        }
        val table: TableLayout = findViewById(R.id.itemsTable)
        table.addView(tableRow)


        val tableRow2 = TableRow(this@AddOrderActivity)
        tableRow2.layoutParams = TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT)
        tableRow2.weightSum = 3f
        val textView2 = layoutInflater.inflate(R.layout.textviewitem, null) as TextView
        // The unit price is shown rounded to 2 places; the stored price keeps its full scale.
        textView2.text = item.price.setScale(2, RoundingMode.HALF_UP).toString()
        textView2.gravity = Gravity.RIGHT
        tableRow2.addView(textView2)

        val textView3 = layoutInflater.inflate(R.layout.textviewitem, null) as TextView
        textView3.text = "X " + item.count.toString()
        textView3.gravity = Gravity.RIGHT
        tableRow2.addView(textView3)

        val textView4 = layoutInflater.inflate(R.layout.textviewitem, null) as TextView
        textView4.text = total
        textView4.gravity = Gravity.RIGHT
        tableRow2.addView(textView4)
        // The second row's view id is set to the order line's id.
        tableRow2.id = item.id
        tableRow2.setOnClickListener {
            showEditItemDialog(item)
        }
        tableRow2.setOnLongClickListener {
            confirmDeleteItem(item)
            true
        }
        tableRow2.isClickable = true
        tableRow2.isFocusable = true
        table.addView(tableRow2)
    }

    /**
     * The line total shown on the receipt is rounded once per line; for example, 0.333 × 3 = 0.999
     * is shown as 1.00.
     */
    private fun calculateItemCost(item: Item): BigDecimal {
        return item.price.multiply(item.count).setScale(2, RoundingMode.HALF_UP)
    }

    /**
     * Adds one line's cost to the running total and rounds the result to 2 places. This rounding
     * happens after every addition, so the subtotal can differ slightly from the sum of the
     * rounded line totals shown.
     */
    private fun accumulateCost(count: BigDecimal, price: BigDecimal, totalCost: BigDecimal): BigDecimal {
        return totalCost.add(price.multiply(count)).setScale(2, RoundingMode.HALF_UP)
    }

    /**
     * Loads preferences and the order, then wires up the pay, print, heading and floating menu
     * actions. The launching intent must carry extras, because `extras!!` throws without them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_sale)
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        val actionBar: ActionBar = this.supportActionBar!!
        actionBar.setDisplayHomeAsUpEnabled(true)

        database = AgentStore(this)
        preferences = PreferenceManager.getDefaultSharedPreferences(this@AddOrderActivity)

        // Read with `getInt`, so the "category" preference must be stored as an integer.
        category = preferences.getInt("category", 99)

        serverName = preferences.getString("server", getString(R.string.default_sale_name))!!
        currency = preferences.getString("currency", CommonMethods.getDefaultCurrency())!!

        // TYPE 0 starts a new order and first asks for the table name. TYPE 1 loads the saved
        // order with the given ID, which must exist. With any other TYPE `order` stays unset, and
        // the first handler that reads it throws.
        if (intent.extras!!.getInt(CommonMethods.TYPE, 0) == 0) {
            order = Order(CommonMethods.getNewOrderId(this@AddOrderActivity))
            showTableNameDialog()
        } else if (intent!!.extras!!.getInt(CommonMethods.TYPE, 0) == 1) {
            order = database.getOrder(intent!!.extras!!.getInt(CommonMethods.ID, 0))!!
            refreshReceipt()
        }
        // Opens a dialog that can only be closed through OK, asking for the cash received.
        val buttonPay: Button = findViewById(R.id.buttonPay)
        buttonPay.setOnClickListener {

            val listener = DialogInterface.OnClickListener { dialog, whichButton ->
                when (whichButton) {
                    DialogInterface.BUTTON_POSITIVE -> {
                        // An empty or non-numeric amount leaves the order unpaid and unsaved.
                        cashReceived = userInputCash.text.toString().toBigDecimalOrNull() ?: run {
                            Toast.makeText(this, R.string.number_error, Toast.LENGTH_SHORT).show()
                            return@OnClickListener
                        }
                        order.received = cashReceived
                        // The order is only saved here if it is not already stored.
                        if (!database.orderExists(order)) {
                            database.saveOrder(order)
                        }
                        refreshReceipt()
                        dialog.cancel()
                    }
                }
            }

            // The dialog view is inflated for each tap, so `userInputCash` always refers to the
            // field in the dialog currently on screen.
            val customView: View = layoutInflater.inflate(R.layout.payment_input_key, null)
            val builder: AlertDialog.Builder = AlertDialog.Builder(this@AddOrderActivity)
            builder.setPositiveButton(getString(R.string.ok), listener)
            builder.setCancelable(false)
            builder.setView(customView)
            builder.setTitle("Cash Received")
            builder.setMessage("Enter the received cash amount:")
            val alertDialog: AlertDialog = builder.create()
            alertDialog.show()
            alertDialog.window!!.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                    WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
            alertDialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
            userInputCash = customView.findViewById(R.id.editTextPayInput)
            // Pre-filled with the amount already received, so paying again shows the earlier value
            // for editing.
            userInputCash.setText(order.received.toString())
        }
        val buttonPrint: Button = findViewById(R.id.buttonPrint)
        // Saves the order first if needed, so the print screen can load it by the ID passed in the
        // extras. The print screen is started with request code 1.
        buttonPrint.setOnClickListener {
            if (!database.orderExists(order)) {
                database.saveOrder(order)
            }
            // replaces the activity's own intent with the one for the print screen
            intent = Intent(this@AddOrderActivity, PrintActivity::class.java)
            intent.putExtra(CommonMethods.ID, order.id)
            intent.putExtra(CommonMethods.KOT, printKot)
            intent.putExtra(CommonMethods.BOT, printBot)
            startActivityForResult(intent, 1)
        }
        val headingTable: TableLayout = findViewById(R.id.headingTable)
        headingTable.setOnClickListener {
            showTableNameDialog()
        }

        // Both floating buttons go into the same menu; the item button opens the add-item dialog
        // and the discount button opens the discount dialog.
        val buttonItem = FloatingActionButton(this@AddOrderActivity)
        buttonItem.setColorNormalResId(R.color.colorAccent)
        buttonItem.setColorPressedResId(R.color.colorAccent)
        buttonItem.size = FloatingActionButton.SIZE_NORMAL
        buttonItem.setIcon(R.drawable.ic_item_white)
        buttonItem.title = getString(R.string.item)
        buttonItem.setOnClickListener {
            showAddDialog(0)
        }
        val fabMenuItem: FloatingActionsMenu = findViewById(R.id.fab_menu_button)
        fabMenuItem.addButton(buttonItem)

        val buttonDiscount = FloatingActionButton(this@AddOrderActivity)
        buttonDiscount.setColorNormalResId(R.color.colorAccent)
        buttonDiscount.setColorPressedResId(R.color.colorAccent)
        buttonDiscount.size = FloatingActionButton.SIZE_NORMAL
        buttonDiscount.setIcon(R.drawable.ic_discount_white)
        buttonDiscount.title = getString(R.string.discount)
        buttonDiscount.setOnClickListener {
            showAddDialog(1)
        }
        // Looks up the same menu view as `fabMenuItem`, so both buttons end up in one menu.
        val fabMenuDiscount: FloatingActionsMenu = findViewById(R.id.fab_menu_button)
        fabMenuDiscount.addButton(buttonDiscount)
    }

    /**
     * The toolbar's up arrow acts like the back button and closes this screen; any other menu item
     * goes to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

}
