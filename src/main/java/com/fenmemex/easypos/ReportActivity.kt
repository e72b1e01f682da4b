/*
 * Builds a sales report from the orders in AgentStore, shows it on screen, and can export it as a
 * PDF. loadReportData reads the orders and fills two tables: one row per order and one row per
 * distinct item. It also leaves the orders, the merged itemArray and three BigDecimal totals in
 * fields. exportPdf starts a background thread that runs buildPdfDocument, which redraws those
 * same fields on A4 pages. So the PDF shows whatever the last loadReportData computed. Admin mode
 * allows deleting every listed order. Below API 26 the export waits for storage permission. A
 * banner ad is loaded at the end of onCreate, depending on preferences.
 */
package com.fenmemex.easypos

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.MenuItem
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.preference.PreferenceManager

import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.fenmemex.easypos.model.AgentStore
import com.fenmemex.easypos.model.CommonMethods
import com.fenmemex.easypos.model.Item
import com.fenmemex.easypos.model.Order

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.ArrayList
import java.util.Calendar

class ReportActivity : AppCompatActivity() {
    /**
     * Set to the activity in onCreate; the export thread reads it for resources, filesDir and the
     * FileProvider URI.
     */
    private var context : Context? = null
    /**
     * Assigned in onCreate before the first loadReportData call, which reads from it at once.
     */
    private lateinit var database: AgentStore
    private var extras: Bundle? = null
    /**
     * Read from the "user_mode_admin" intent extra; the zero button only opens the delete dialog
     * when this is true.
     */
    private var adminMode = false
    /**
     * The result of the most recent loadReportData. The delete loop and buildPdfDocument both use
     * this list rather than querying again.
     */
    private var orders: ArrayList<Order>? = null
    /**
     * Checked in onRequestPermissionsResult, so only this activity's storage request can resume
     * the export.
     */
    private val permissionRequestCode = 100
    /**
     * totalPrice sums the discounted order prices, totalTax sums the order taxes, and netTotal is
     * their sum; loadReportData resets and recomputes all three.
     */
    private var totalPrice: BigDecimal = BigDecimal.ZERO
    private var totalTax: BigDecimal = BigDecimal.ZERO
    private var netTotal: BigDecimal = BigDecimal.ZERO
    /**
     * Captured once when the activity is created. Every PDF from this instance shows the same
     * report time and, below API 26, gets the same file name.
     */
    private var reportTimeMillis: Long = Calendar.getInstance().getTimeInMillis()
    /**
     * One entry per distinct item id, with counts summed over all orders. Each entry is the Item
     * object from the first order holding that id, and later orders add to its count in place.
     */
    private lateinit var itemArray: ArrayList<Item>

    // adMob
    private var adContainer: FrameLayout? = null
    /**
     * Created and attached to adContainer in onCreate; loadBannerAd gives it a size and a request.
     */
    private var adView: AdView? = null

    /**
     * The database must be assigned before loadReportData. The activity must be started with
     * extras, because extras!! throws when there are none.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report)
        var toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        var actionbar = getSupportActionBar()
        // The toolbar was just installed as the support action bar, so the non-null assertion
        // holds. The up arrow is handled in onOptionsItemSelected.
        actionbar!!.setDisplayHomeAsUpEnabled(true)
        context = this

        extras = getIntent().getExtras()
        adminMode = extras!!.getBoolean("user_mode_admin")
        database = AgentStore(this)
        loadReportData()


        val buttonRemoveAllData = findViewById<Button>(R.id.buttonZero)
        buttonRemoveAllData.setOnClickListener {
            if (adminMode) {
                // One listener serves both dialog buttons. Only BUTTON_POSITIVE deletes; the
                // negative button just dismisses the dialog.
                val dialogClickListener = DialogInterface.OnClickListener { dialog, which ->
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        //remove data from DB
                        for(loop_order in orders!!) {
                            // Deletes by id each order loaded at the last refresh, so orders saved
                            // since then are not touched.
                            val agentStore = AgentStore(this)
                            agentStore.deleteOrder(loop_order.id)
                        }
                        // Reloading rebuilds both tables and the totals from what remains in the
                        // store after the deletions.
                        loadReportData()
                        Toast.makeText(this, R.string.zero, Toast.LENGTH_SHORT).show()
                    }
                }

                // Reached only in admin mode; for other users the zero button does nothing.
                val builder = AlertDialog.Builder(this)
                builder.setMessage(getString(R.string.delete_question_report))
                        .setPositiveButton(getString(R.string.yes), dialogClickListener)
                        .setNegativeButton(getString(R.string.no), dialogClickListener).show()
            }
        }

        val buttonCreatePdf = findViewById<Button>(R.id.buttonReport)
        buttonCreatePdf.setOnClickListener {
            // From API 26 this returns true at once. Below that, a missing permission starts a
            // request, and exportPdf runs later from onRequestPermissionsResult.
            if (checkStoragePermissions()) {
                exportPdf()
            }
        }

        //Initialize the Mobile Ads SDK.
        MobileAds.initialize(this) {}
        adContainer = findViewById(R.id.adView_container)
        adView = AdView(this)
        adView!!.setAdUnitId(getString(R.string.banner_ad_unit_id))
        adContainer!!.addView(adView)
        loadBannerAd()

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // android.R.id.home is the toolbar's up arrow enabled in onCreate, and it acts like the
        // back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Builds a three-cell row from inflated textviewitem views: the first cell is left-aligned,
     * the other two right-aligned. The row is appended to the sales table, so rows appear in call
     * order.
     */
    private fun addSalesRow(column1: String, column2: String, column3: String) {
        val tr = TableRow(this)
        tr.layoutParams = TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT)
        tr.weightSum = 3f
        var textView = layoutInflater.inflate(R.layout.textviewitem, null) as TextView
        textView.setText(column1)
        textView.setGravity(Gravity.LEFT)
        tr.addView(textView)
        textView = layoutInflater.inflate(R.layout.textviewitem, null) as TextView
        textView.setText(column2)
        textView.setGravity(Gravity.RIGHT)
        tr.addView(textView)
        textView = layoutInflater.inflate(R.layout.textviewitem, null) as TextView
        textView.setText(column3)
        textView.setGravity(Gravity.RIGHT)
        tr.addView(textView)
        val tbl = findViewById<TableLayout>(R.id.salesReportTable)
        tbl.addView(tr)
    }

    /**
     * Same row layout as addSalesRow, but appended to the items table.
     */
    private fun addItemsRow(column1: String, column2: String, column3: String) {
        val tr = TableRow(this)
        tr.layoutParams = TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT)
        tr.weightSum = 3f
        var textView = layoutInflater.inflate(R.layout.textviewitem, null) as TextView
        textView.setText(column1)
        textView.setGravity(Gravity.LEFT)
        tr.addView(textView)
        textView = layoutInflater.inflate(R.layout.textviewitem, null) as TextView
        textView.setText(column2)
        textView.setGravity(Gravity.RIGHT)
        tr.addView(textView)
        textView = layoutInflater.inflate(R.layout.textviewitem, null) as TextView
        textView.setText(column3)
        textView.setGravity(Gravity.RIGHT)
        tr.addView(textView)
        val tbl = findViewById<TableLayout>(R.id.itemsReportTable)
        tbl.addView(tr)
    }

    /**
     * Appends a full-width line inflated from textviewline to the sales table, separating the
     * header and totals from the order rows.
     */
    private fun addSalesDivider() {
        var textView = layoutInflater.inflate(R.layout.textviewline, null) as TextView
        textView.layoutParams = TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT)
        val tbl = findViewById<TableLayout>(R.id.salesReportTable)
        tbl.addView(textView)
    }

    /**
     * Same divider as addSalesDivider, appended to the items table.
     */
    private fun addItemsDivider() {
        var textView = layoutInflater.inflate(R.layout.textviewline, null) as TextView
        textView.layoutParams = TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT)
        val tbl = findViewById<TableLayout>(R.id.itemsReportTable)
        tbl.addView(textView)
    }

    /**
     * Returns true only when the export may start now. For example, on API 25 with write granted
     * but read denied, both permissions are requested and false is returned. Below JELLY_BEAN it
     * returns false without asking.
     */
    private fun checkStoragePermissions(): Boolean {
        // Check if each permission is granted, and if not, request both in one request. From 26
        // the report goes to app-private storage, which needs no permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && (ContextCompat.checkSelfPermission(applicationContext,
                        Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(applicationContext,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                ActivityCompat.requestPermissions(this,
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE),
                        permissionRequestCode)
            }
            return false
        }
        return true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Any other request code is ignored after the super call.
        if (requestCode == permissionRequestCode) {
            // The request carries both permissions, and the export needs both. An empty array
            // means the request was cancelled.
            if (grantResults.size != 0 && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                exportPdf()
            }
        }
    }

    /**
     * Converts the window width from pixels to dp for the adaptive banner. For example, 1080 px at
     * density 2.625 gives 411.43, which is truncated to 411 dp.
     */
    private fun getBannerAdSize(): AdSize {
        // Determine the screen width (less decorations) to use for the ad width.
        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)

        val widthPixels = outMetrics.widthPixels.toFloat()
        val density = outMetrics.density

        val adWidth = (widthPixels / density).toInt()

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }

    /**
     * Reads ADS_ENABLED (default true) and AD_TYPE (default 0). Type 1 adds the npa extra to the
     * request; any other value sends a plain request. With ads disabled the view stays empty.
     */
    private fun loadBannerAd() {
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        val adsEnabled = preferences!!.getBoolean(CommonMethods.ADS_ENABLED, true)
        val adType = preferences.getInt(CommonMethods.AD_TYPE, 0)

        if(adsEnabled) {
            var adRequest: AdRequest? = null
            if(adType==1) { // non-personalized ads
                var extras = Bundle()
                extras.putString("npa", "1")
                adRequest = AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter::class.java, extras).build()
            } else {
                adRequest = AdRequest.Builder()
                        .build()
            }
            try {
                // The size is set before loadAd, and any exception from either call is swallowed
                // so an ad problem cannot end the activity.
                adView!!.setAdSize(getBannerAdSize())
                adView!!.loadAd(adRequest)
            } catch (e: Exception) {
                // ad loading failures are ignored
            }
        }
    }

    /**
     * Rebuilds both tables from a fresh getOrders result, and refreshes the totals and itemArray
     * that buildPdfDocument later draws. It is called from onCreate and again after deletion.
     */
    private fun loadReportData() {
        orders = database.getOrders()

        var tbl = findViewById<TableLayout>(R.id.salesReportTable)
        // Removing all rows first keeps repeated calls from stacking duplicate rows under the old
        // ones.
        tbl.removeAllViews()
        var orderId = getString(R.string.order_number)
        var orderCounter = getString(R.string.user_name)
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        // The currency label comes from the "currency" preference, falling back to
        // R.string.doller, and is shown as the amount column header.
        var currency = preferences!!.getString("currency", getString(R.string.doller))
        addSalesRow(orderId, orderCounter, currency!!)
        addSalesDivider()

        tbl = findViewById<TableLayout>(R.id.itemsReportTable)
        tbl.removeAllViews()
        orderId = getString(R.string.item_name)
        orderCounter = getString(R.string.number_of_items)
        var remainingItems = getString(R.string.remaining_items)
        addItemsRow(orderId, orderCounter, remainingItems)
        addItemsDivider()

        // Totals and itemArray start from zero on every call, so a reload after deletion does not
        // add to old sums.
        totalPrice = BigDecimal.ZERO
        totalTax = BigDecimal.ZERO
        netTotal = BigDecimal.ZERO
        itemArray = ArrayList()
        // A null list leaves only the two header rows, followed by zero totals.
        if (orders != null) {
            for(loop_order in orders!!) {
                var discount = BigDecimal.ZERO
                // An empty rate means no discount. A rate containing "%" is a percentage; anything
                // else must parse as a plain decimal amount, or the BigDecimal constructor throws
                // NumberFormatException.
                if(loop_order.discountRate != "") {
                    if(loop_order.discountRate.contains("%")) { // percentage discount
                        // A percentage discount is taken from the order price and rounded half up
                        // to cents, as the receipt does. For example, price 19.55 with "10%" gives
                        // 1.955, rounded to 1.96, and the row shows 17.59.
                        // Dividing by 100 always terminates, so divide() without a scale cannot
                        // throw here.
                        discount = loop_order.price.multiply(BigDecimal(loop_order.discountRate.substringBefore("%"))).divide(BigDecimal("100")).setScale(2, RoundingMode.HALF_UP)
                    } else { // fixed discount amount
                        // A fixed rate such as "2.50" subtracts exactly 2.50 from the order price.
                        discount = BigDecimal(loop_order.discountRate)
                    }
                }
                // netTotal is recomputed from the running sums on each pass, so after the loop it
                // equals subtotal plus tax. Example: orders at 17.59 with tax 1.00 and 10.00 with
                // tax 0.50 give 27.59, 1.50 and 29.09.
                totalPrice = totalPrice.add(loop_order.price).subtract(discount)
                totalTax = totalTax.add(loop_order.tax)
                netTotal = totalPrice.add(totalTax)

                // add orders to sales report table
                orderId = loop_order.id.toString()
                // A null counter shows as an empty cell instead of the text "null".
                orderCounter = loop_order.counter.orEmpty()
                // Each order row shows the price after its own discount, so the rows add up to the
                // subtotal.
                addSalesRow(orderId, orderCounter, CommonMethods.getCurrencyFormat(loop_order.price.subtract(discount)))

                // calculate items
                for(loop_item in loop_order.items) {
                    var itemFound = false
                    for(loop_itemListItem in itemArray) {
                        if(loop_itemListItem.id == loop_item.id) {
                            loop_itemListItem.count = loop_itemListItem.count.add(loop_item.count)
                            itemFound = true
                            break
                        }
                    }
                    if(!itemFound) {
                        // The first occurrence is stored by reference, so later matches raise the
                        // count on this same object.
                        itemArray.add(loop_item)
                    }
                }
            }
        }
        // add items report data
        for(loop_item in itemArray) {
            // Looks up the current stock for the item. Remaining is stock minus sold: stock 10 and
            // sold 3.5 shows "6.5". Items missing from the catalog show the non_cat text instead.
            val dbItem = database.getItem(loop_item.id)
            if(dbItem != null) {
                orderId = loop_item.name.toString()
                // setScale(1, HALF_UP) prints counts with one decimal, so 3 becomes "3.0" and
                // 0.25 becomes "0.3".
                orderCounter = loop_item.count.setScale(1, RoundingMode.HALF_UP).toString()
                remainingItems = dbItem.count.subtract(loop_item.count).setScale(1, RoundingMode.HALF_UP).toString()
                addItemsRow(orderId, orderCounter, remainingItems)
            } else {
                orderId = loop_item.name.toString()
                orderCounter = loop_item.count.setScale(1, RoundingMode.HALF_UP).toString()
                remainingItems = getString(R.string.non_cat)
                addItemsRow(orderId, orderCounter, remainingItems)
            }

        }

        // Totals rows go after all order rows and leave the middle column empty.
        addSalesDivider()
        addSalesRow(resources.getString(R.string.sub_total),"", CommonMethods.getCurrencyFormat(totalPrice))
        addSalesRow(resources.getString(R.string.tax),"", CommonMethods.getCurrencyFormat(totalTax))
        addSalesRow(resources.getString(R.string.net_total),"", CommonMethods.getCurrencyFormat(netTotal))
        addSalesDivider()
        addItemsDivider()
    }

    /**
     * Drawing the PDF and writing the file run on a new thread, off the main thread. Each click
     * starts another thread, and any exception inside is only logged.
     */
    private fun exportPdf() {
        val createPdfThread = object : Thread() {
            override fun run() {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        val document = buildPdfDocument()
                        var file: File? = null
                        // From API 26 the file goes to app-private filesDir under a fixed name
                        // built from the app name and report title, so each export overwrites the
                        // last. Below 26 it goes to public Documents storage.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            val pdfName = (context!!.resources.getString(R.string.app_name)
                                    + " " + context!!.resources.getString(R.string.title_activity_report) + ".pdf")
                            file = File(context!!.filesDir, pdfName)
                        } else {
                            var filePath: String
                            var BillDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
                            var success: Boolean
                            // If the public Documents directory is missing, <external
                            // storage>/Documents is created with mkdir. When that fails, file
                            // stays null and the document is closed without being written.
                            if (BillDir != null && BillDir.exists()) {
                                success = true
                            } else {
                                filePath = Environment.getExternalStorageDirectory().toString() + "/Documents"
                                var folder = File(filePath)
                                BillDir = folder
                                success = folder.mkdir()
                            }
                            // The bill_directory string is appended to the absolute path exactly
                            // as it is, and the file name includes reportTimeMillis.
                            if (success && BillDir.canWrite()) {
                                filePath = (BillDir.getAbsolutePath()
                                        + getString(R.string.bill_directory))
                                val dir = File(filePath)
                                if (!dir.exists()) {
                                    // If the subdirectory cannot be created, the document is
                                    // closed and the thread returns without opening anything.
                                    if (!dir.mkdirs()) {
                                        document?.close()
                                        return
                                    }
                                }
                                val fileName = resources.getString(R.string.app_name) + reportTimeMillis + ".pdf"
                                file = File(dir, fileName)
                            }
                        }
                        // A null file means no location could be prepared; the document is only
                        // closed.
                        if (document != null && file != null) {
                            try {
                                // use closes the stream even when writeTo throws. An IOException
                                // is swallowed, and the viewer is still launched.
                                FileOutputStream(file).use { document.writeTo(it) }
                            } catch (e: IOException) {
                                // write errors are ignored
                            }
                            // Must come after writeTo, since closing the document discards its
                            // pages.
                            document.close()
                            val intent = Intent(Intent.ACTION_VIEW)
                            // NO_HISTORY keeps the viewer out of the back stack once the user
                            // leaves it.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                            var path: Uri? = null
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                // From N a file:// URI may not leave the app, so the viewer gets a
                                // content URI with a read grant. The authority must match the
                                // FileProvider declared in the manifest.
                                path = FileProvider.getUriForFile(context!!, "com.fenmemex.easypos.provider", file)
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            } else {
                                path = Uri.fromFile(file)
                            }
                            intent.setDataAndType(path, "application/pdf")
                            // The chooser lets the user pick a viewer. If none can handle PDFs,
                            // the exception is caught and nothing else happens.
                            val chooser = Intent.createChooser(intent, getString(R.string.open_with))
                            try {
                                startActivity(chooser)
                            } catch (e: ActivityNotFoundException) {
                                // no PDF viewer installed
                            }

                        } else {
                            document?.close()
                        }
                    } else {
                        // PdfDocument needs KITKAT, so older devices get only a log entry.
                        Log.e("LOG", getString(R.string.not_supported_phone))
                    }
                } catch (e: Exception) {
                    Log.e("LOG", getString(R.string.bill_Error) + e)
                }

            }
        }

        createPdfThread.start()
    }

    /**
     * Starts a page of 595 by 842 points, which is A4 at 72 points per inch, and returns it with
     * its canvas. PdfDocument allows only one open page, so the caller must finish the current
     * page before calling this.
     */
    private fun createPage(pageNumber: Int, document: PdfDocument): Pair<PdfDocument.Page, Canvas> {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            TODO("VERSION.SDK_INT < KITKAT")
        }
        val pageInfo = PdfDocument.PageInfo.Builder(595, 842, pageNumber).create()// A4 size
        val page = document.startPage(pageInfo)
        val canvas = page.canvas
        return Pair(page, canvas)
    }

    /**
     * Draws the report with fixed columns: x 50 is left-aligned, 250 is the title and middle
     * column, and 500 is right-aligned; divider lines run to 545. It reads orders, itemArray and
     * the totals from the last loadReportData. It returns null below KITKAT.
     */
    private fun buildPdfDocument(): PdfDocument? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return null
        }
        val document = PdfDocument()
        var pageNumber = 1

        // Declared as var so the pagination code can swap both page and canvas together.
        var (page, canvas) = createPage(pageNumber, document)

        var yPos = 0
        var xImage = 0
        var xText = 0
        var xData = 0

        var paintSimple = Paint()
        paintSimple.setColor(Color.BLACK)
        paintSimple.setAntiAlias(true)
        paintSimple.setTextSize(12f)

        var paintBigBlackbold = Paint()
        paintBigBlackbold.setColor(Color.BLACK)
        paintBigBlackbold.setAntiAlias(true)
        paintBigBlackbold.setTextSize(12f)
        paintBigBlackbold.setTypeface(Typeface.DEFAULT_BOLD)
        paintBigBlackbold.setStrokeWidth(2f)

        var paintBlackChildTitle = Paint()
        paintBlackChildTitle.setColor(Color.BLACK)
        paintBlackChildTitle.setAntiAlias(true)
        paintBlackChildTitle.setTextSize(14f)
        paintBlackChildTitle.setTypeface(Typeface.DEFAULT_BOLD)
        paintBlackChildTitle.setUnderlineText(true)
        paintBlackChildTitle.setTextAlign(Paint.Align.CENTER)

        var paintTitle = Paint()
        paintTitle.setColor(Color.BLACK)
        paintTitle.setAntiAlias(true)
        paintTitle.setTextSize(16f)
        paintTitle.setTypeface(Typeface.DEFAULT_BOLD)
        paintTitle.setUnderlineText(true)
        paintTitle.setTextAlign(Paint.Align.CENTER)

        var paintTextRight = Paint()
        paintTextRight.setColor(Color.BLACK)
        paintTextRight.setAntiAlias(true)
        paintTextRight.setTextSize(12f)
        paintTextRight.setTextAlign(Paint.Align.RIGHT)

        var paintTextRightBold = Paint()
        paintTextRightBold.setColor(Color.BLACK)
        paintTextRightBold.setAntiAlias(true)
        paintTextRightBold.setTextSize(12f)
        paintTextRightBold.setTypeface(Typeface.DEFAULT_BOLD)
        paintTextRightBold.setStrokeWidth(2f)
        paintTextRightBold.setTextAlign(Paint.Align.RIGHT)

        // These x positions fit within the 595-point page width from createPage.
        xImage = 50
        xText = 250
        xData = 500

        // header
        yPos += 50
        canvas.drawText(getString(R.string.app_name), xText.toFloat(), yPos.toFloat(), paintTitle)
        // sales report
        yPos += (paintTitle.descent() - paintTitle.ascent()).toInt()
        canvas.drawText(getString(R.string.sale_report), xText.toFloat(), yPos.toFloat(), paintBlackChildTitle)
        yPos += (paintBlackChildTitle.descent() - paintBlackChildTitle.ascent()).toInt()

        // Date Range
        val today = Calendar.getInstance().getTimeInMillis()
        // The range bounds are the first and last entries of orders, and stay empty when there
        // are none. The range is in date order only if getAllOrders returns orders by creation
        // time.
        val reportFrom = orders!!.firstOrNull()?.let { CommonMethods.customDateTimeString(this, it.created) }.orEmpty()
        // orders must be non-null here, since orders!! throws otherwise; loadReportData assigns it
        // before any export can start.
        canvas.drawText(getString(R.string.from) + ": " + reportFrom, xData.toFloat(), yPos.toFloat(), paintTextRight)
        yPos += (paintTextRight.descent() - paintTextRight.ascent()).toInt()
        val reportTo = orders!!.lastOrNull()?.let { CommonMethods.customDateTimeString(this, it.created) }.orEmpty()
        canvas.drawText(getString(R.string.to) + ": " + reportTo, xData.toFloat(), yPos.toFloat(), paintTextRight)
        yPos += (paintTextRight.descent() - paintTextRight.ascent()).toInt()
        // The second advance leaves a blank line before the report time.
        yPos += (paintTextRight.descent() - paintTextRight.ascent()).toInt()

        // report time
        canvas.drawText(getString(R.string.time) + ": "+ CommonMethods.customDateTimeString(this, reportTimeMillis), xData.toFloat(), yPos.toFloat(), paintTextRight)
        yPos += (paintTextRight.descent() - paintTextRight.ascent()).toInt()

        // sales report data header
        yPos = drawOrdersHeader(reportFrom, canvas, xText, yPos, xImage, paintBigBlackbold, xData, 545, paintTextRightBold).second

        // The orders header's returned y position becomes the first row position; the currency
        // label it also returns is not used.
        if (orders != null) {
            for (order in orders!!) {
                // need a new page?
                if (yPos > 800) {
                    // A new page starts only when a row would begin below y 800 of 842. For
                    // example, a row at y 805 finishes the page, opens page pageNumber+1, and
                    // redraws the header from y 50.
                    document.finishPage(page)
                    pageNumber++
                    val newPage = createPage(pageNumber, document)
                    page = newPage.first
                    canvas = newPage.second
                    yPos = drawOrdersHeader(reportFrom, canvas, xText, 50, xImage, paintBigBlackbold, xData, 545, paintTextRightBold).second
                }

                canvas.drawText(order.id.toString(), xImage.toFloat(), yPos.toFloat(), paintSimple)
                canvas.drawText(order.counter.orEmpty(), xText.toFloat(), yPos.toFloat(), paintSimple)
                // The PDF amount is the order price minus the order's discount property, not a
                // discount computed from discountRate.
                canvas.drawText(CommonMethods.getCurrencyFormat(order.price.subtract(order.discount)), xData.toFloat(), yPos.toFloat(), paintTextRight)

                yPos += (paintSimple!!.descent() - paintSimple!!.ascent()).toInt()
            }
        }

        // Each of the three totals sits between horizontal lines from x 50 to 545. They are drawn
        // on the current page after the last order row.
        canvas.drawLine(xImage.toFloat(), yPos.toFloat(), 545f, yPos.toFloat(), paintBigBlackbold)
        yPos += (paintSimple!!.descent() - paintSimple!!.ascent()).toInt()
        canvas.drawText(getString(R.string.sub_total), xImage.toFloat(), yPos.toFloat(), paintBigBlackbold)
        canvas.drawText(CommonMethods.getCurrencyFormat(totalPrice), xData.toFloat(), yPos.toFloat(), paintTextRightBold)
        yPos += (paintTextRightBold!!.descent() - paintTextRightBold!!.ascent()).toInt()
        canvas.drawLine(xImage.toFloat(), yPos.toFloat(), 545f, yPos.toFloat(), paintBigBlackbold)

        yPos += (paintSimple!!.descent() - paintSimple!!.ascent()).toInt()
        canvas.drawText(getString(R.string.tax), xImage.toFloat(), yPos.toFloat(), paintBigBlackbold)
        canvas.drawText(CommonMethods.getCurrencyFormat(totalTax), xData.toFloat(), yPos.toFloat(), paintTextRightBold)
        yPos += (paintTextRightBold!!.descent() - paintTextRightBold!!.ascent()).toInt()
        canvas.drawLine(xImage.toFloat(), yPos.toFloat(), 545f, yPos.toFloat(), paintBigBlackbold)

        yPos += (paintSimple!!.descent() - paintSimple!!.ascent()).toInt()
        canvas.drawText(getString(R.string.net_total), xImage.toFloat(), yPos.toFloat(), paintBigBlackbold)
        canvas.drawText(CommonMethods.getCurrencyFormat(netTotal), xData.toFloat(), yPos.toFloat(), paintTextRightBold)
        yPos += (paintTextRightBold!!.descent() - paintTextRightBold!!.ascent()).toInt()
        canvas.drawLine(xImage.toFloat(), yPos.toFloat(), 545f, yPos.toFloat(), paintBigBlackbold)

        // items sales report
        yPos += (paintSimple.descent() - paintSimple.ascent()).toInt() // just an empty one
        // Two line advances leave one blank line before the item section title.
        yPos += (paintSimple.descent() - paintSimple.ascent()).toInt()
        canvas.drawText(getString(R.string.item_report), xText.toFloat(), yPos.toFloat(), paintBlackChildTitle)
        yPos += (paintBlackChildTitle!!.descent() - paintBlackChildTitle!!.ascent()).toInt()

        // items reports data header
        val itemsHeader = drawItemsHeader(reportFrom, canvas, xText, yPos, xImage, paintBigBlackbold, xData, 545, paintTextRightBold)
        // The label is kept so the same header can be redrawn on any new page the item rows need.
        val remainingItemsLabel = itemsHeader.first
        yPos = itemsHeader.second

        // items reports data
        for (loop_item in itemArray) {
            // need a new page?
            if (yPos > 800) {
                document.finishPage(page)
                pageNumber++
                val newPage = createPage(pageNumber, document)
                page = newPage.first
                canvas = newPage.second
                // Same page-break rule as the order rows, but it redraws the items header instead.
                yPos = drawItemsHeader(remainingItemsLabel, canvas, xText, 50, xImage, paintBigBlackbold, xData, 545, paintTextRightBold).second
            }

            // Stock is looked up again here. The PDF's remaining figures therefore match the
            // screen only if stock has not changed since the last loadReportData.
            val dbItem = database.getItem(loop_item.id)
            if(dbItem != null) {
                canvas.drawText(loop_item.name.toString(), xImage.toFloat(), yPos.toFloat(), paintSimple)
                canvas.drawText(loop_item.count.setScale(1, RoundingMode.HALF_UP).toString(), xText.toFloat(), yPos.toFloat(), paintTextRight)
                canvas.drawText(dbItem.count.subtract(loop_item.count).setScale(1, RoundingMode.HALF_UP).toString(), xData.toFloat(), yPos.toFloat(), paintTextRight)
            } else {
                canvas.drawText(loop_item.name.toString(), xImage.toFloat(), yPos.toFloat(), paintSimple)
                canvas.drawText(loop_item.count.setScale(1, RoundingMode.HALF_UP).toString(), xText.toFloat(), yPos.toFloat(), paintTextRight)
                canvas.drawText(getString(R.string.non_cat), xData.toFloat(), yPos.toFloat(), paintTextRight)
            }

            yPos += (paintTextRight!!.descent() - paintTextRight!!.ascent()).toInt()
        }

        canvas.drawLine(xImage.toFloat(), yPos.toFloat(), 545f, yPos.toFloat(), paintBigBlackbold)
        yPos += (paintSimple!!.descent() - paintSimple!!.ascent()).toInt()
        // finish the page
        document.finishPage(page)
        return document
    }

    /**
     * Draws the order number, table number and currency labels at yPos, then a line from xImage to
     * xPdfWidth. It returns the currency label and the y position for the first row below the
     * line. The currency falls back to CommonMethods.getDefaultCurrency(), not the string resource
     * used on screen.
     */
    private fun drawOrdersHeader(reportFrom: String,canvas: Canvas, xText:Int, yPos: Int, xImage: Int, paintBigBlackbold:Paint, xData: Int, xPdfWidth:Int, paintTextRightBold:Paint):Pair<String, Int> {
        var yPos2 = yPos

        canvas.drawText(getString(R.string.order_number), xImage.toFloat(), yPos2.toFloat(), paintBigBlackbold)
        canvas.drawText(getString(R.string.table_number), xText.toFloat(), yPos2.toFloat(), paintTextRightBold)
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        var currency = preferences!!.getString("currency", CommonMethods.getDefaultCurrency())
        canvas.drawText(currency!!, xData.toFloat(), yPos2.toFloat(), paintTextRightBold)
        yPos2 += (paintTextRightBold!!.descent() - paintTextRightBold!!.ascent()).toInt()
        canvas.drawLine(xImage.toFloat(), yPos2.toFloat(), xPdfWidth.toFloat(), yPos2.toFloat(), paintBigBlackbold)
        yPos2 += (paintBigBlackbold!!.descent() - paintBigBlackbold!!.ascent()).toInt()

        return Pair(currency, yPos2)
    }

    /**
     * Same layout as drawOrdersHeader, with item name, quantity and remaining labels. It returns
     * the remaining label and the next row's y position.
     */
    private fun drawItemsHeader(reportFrom: String, canvas: Canvas, xText:Int, yPos: Int, xImage: Int, paintBigBlackbold:Paint, xData: Int, xPdfWidth:Int, paintTextRightBold:Paint): Pair<String, Int> {
        var yPos2 = yPos

        canvas.drawText(getString(R.string.item_name), xImage.toFloat(), yPos2.toFloat(), paintBigBlackbold)
        canvas.drawText(getString(R.string.quantity), xText.toFloat(), yPos2.toFloat(), paintTextRightBold)
        val remainingItemsLabel = getString(R.string.remaining_items)
        canvas.drawText(remainingItemsLabel, xData.toFloat(), yPos2.toFloat(), paintTextRightBold)
        yPos2 += (paintTextRightBold!!.descent() - paintTextRightBold!!.ascent()).toInt()
        canvas.drawLine(xImage.toFloat(), yPos2.toFloat(), xPdfWidth.toFloat(), yPos2.toFloat(), paintBigBlackbold)
        yPos2 += (paintBigBlackbold!!.descent() - paintBigBlackbold!!.ascent()).toInt()

        return Pair(remainingItemsLabel, yPos2)
    }
}
