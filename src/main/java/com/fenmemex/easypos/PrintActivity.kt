/*
 * Shows one stored order as a receipt and lets the user print it on a Bluetooth printer, share it
 * as a PDF, or send its totals by SMS. onCreate loads the order once and turns it into label and
 * amount strings held in fields. The printed receipt, the PDF and the SMS body all read those same
 * fields. Printing goes from selectPrinter to connectToDevice, then to run on a worker thread,
 * which posts to messageHandler; that calls startPrinting, which writes printer commands and Cp858
 * text to the socket stream on a second worker thread. The chosen printer's address is kept under
 * the "printer_address" preference, so later prints reconnect without asking again.
 */
package com.fenmemex.easypos

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Message
import android.util.DisplayMetrics
import android.util.Log
import android.view.MenuItem
import android.view.SoundEffectConstants
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.Toast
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
import com.google.android.gms.ads.initialization.InitializationStatus
import com.fenmemex.easypos.model.AgentStore
import com.fenmemex.easypos.model.CommonMethods
import com.fenmemex.easypos.model.ImageEncoder
import com.fenmemex.easypos.model.Item
import com.fenmemex.easypos.model.Order
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.ArrayList
import java.util.Locale
import java.util.UUID

/**
 * The activity is its own Runnable so that connectToDevice can hand it to a new Thread, which then
 * runs the blocking socket connect in run.
 */
class PrintActivity : AppCompatActivity(), Runnable {

    private lateinit var context: Context
    /**
     * Null until selectPrinter fetches the default adapter. The !! uses in connectToDevice and
     * disconnectPrinter rely on selectPrinter having run first in this activity.
     */
    private var bluetoothAdapter: BluetoothAdapter? = null
    /**
     * Assigned only in run, once socket creation succeeds. onPrintClick treats a non-null socket
     * that reports isConnected as ready to print.
     */
    private var socket: BluetoothSocket? = null
    /**
     * Assigned in connectToDevice before the worker thread starts, so run always works with the
     * device of the current attempt.
     */
    private lateinit var device: BluetoothDevice
    private lateinit var preferences: SharedPreferences
    private lateinit var order: Order
    private lateinit var locale: Locale
    /**
     * A value of 0 formats the receipt labels with the device locale; any other value uses
     * English.
     */
    private var printLanguage = 0
    /**
     * Replaced with the socket's stream at the start of each print job. printReceipt, printLogo
     * and the write helpers all write through this field.
     */
    private lateinit var outputStream: OutputStream
    // Standard Bluetooth SPP UUID
    private val sppUuid: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    /**
     * onActivityResult uses these request codes to tell the device picker result from the
     * enable-Bluetooth prompt result.
     */
    private val requestSelectDevice = 1
    private val requestEnableBluetooth = 2
    private val requestStoragePermission = 100

    // Receipt text fields
    private lateinit var headerText: String
    /**
     * Holds four lines: order id, table, customer and time, with no trailing newline. The PDF
     * splits it on "\n" to draw one line per row.
     */
    private lateinit var orderInfo: String
    /**
     * Rebuilt by printReceipt on each print rather than by loadReceiptData.
     */
    private lateinit var itemHeader: String
    private lateinit var currency: String
    private lateinit var subTotalLabel: String
    /**
     * The amount strings are filled by loadReceiptData. printReceipt uses their lengths to pad the
     * totals rows.
     */
    private lateinit var subTotalText: String
    private lateinit var discountLabel: String
    private lateinit var discountText: String
    private lateinit var taxLabel: String
    private lateinit var taxText: String
    private lateinit var netTotalLabel: String
    private lateinit var netTotalText: String
    private lateinit var receivedLabel: String
    private lateinit var receivedText: String
    private lateinit var balanceLabel: String
    private lateinit var balanceText: String
    private lateinit var refNumber: String
    private lateinit var footerText: String
    private lateinit var itemLine: String
    /**
     * A Handler built without a Looper argument binds to the thread that creates it. This field is
     * initialised while the activity is constructed on the main thread, so run can post from its
     * worker thread and the toast and startPrinting call still happen on the main thread. Any
     * message starts a print, whatever its what value.
     */
    private val messageHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            Toast.makeText(this@PrintActivity, R.string.bluetoothConnected, Toast.LENGTH_LONG).show()
            startPrinting()
        }
    }
    // Ads
    private lateinit var adContainer: FrameLayout
    private lateinit var adView: AdView
    /**
     * These request codes are used for the BLUETOOTH_CONNECT prompts: 1000 by the connect paths
     * and 2000 by disconnectPrinter.
     */
    private val requestBluetoothConnect = 1000
    private val requestBluetoothDisconnect = 2000

    /**
     * Picks the next step toward printing. With no adapter it only shows an error. With Bluetooth
     * off it asks the system to enable it, after BLUETOOTH_CONNECT on Android 12 and later. With
     * Bluetooth on and a stored address it connects at once. Otherwise it opens DeviceListActivity
     * so the user can pick a printer. The enable and picker results come back through
     * onActivityResult.
     */
    private fun selectPrinter() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        if (bluetoothAdapter == null) {
            Toast.makeText(this, R.string.errorBluetooth, Toast.LENGTH_LONG).show()
            return
        }
        // Each branch either returns early or yields an intent with its request code, so the
        // single startActivityForResult call at the end serves both cases.
        val (intent, requestCode) = if (!bluetoothAdapter!!.isEnabled) {
            val enableIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)
                    != PackageManager.PERMISSION_GRANTED
                ) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        ActivityCompat.requestPermissions(
                            this,
                            arrayOf(Manifest.permission.BLUETOOTH_CONNECT),
                            requestBluetoothConnect
                        )
                    }
                    // While the permission is missing, only the prompt is shown. The user has to
                    // tap Print again after granting it.
                    return
                }
            }
            Pair(enableIntent, requestEnableBluetooth)
        } else {
            // "na" is the default here. disconnectPrinter stores null under this key, which
            // removes it, so reading it back gives "na" again; both mean no printer has been
            // chosen.
            val storedAddress = preferences.getString("printer_address", "na")
            if (storedAddress != "na") {
                connectToDevice(storedAddress!!)
                return
            }
            Pair(Intent(this@PrintActivity, DeviceListActivity::class.java), requestSelectDevice)
        }
        startActivityForResult(intent, requestCode)
    }

    /**
     * With a connected socket it prints at once. Otherwise it shows the error toast and starts the
     * connect flow; printing then follows on its own once run connects.
     */
    private fun onPrintClick(v: View) {
        v.playSoundEffect(SoundEffectConstants.CLICK)
        if (socket != null && socket!!.isConnected) {
            startPrinting()
        } else {
            Toast.makeText(context, R.string.printError, Toast.LENGTH_SHORT).show()
            selectPrinter()
        }
    }

    private fun onDisconnectClick(v: View) {
        disconnectPrinter()
    }

    /**
     * When checkStoragePermission returns false it has only raised the permission prompt, and
     * nothing is shared on this tap.
     */
    private fun onShareClick(v: View) {
        if (checkStoragePermission()) sharePdf()
    }

    private fun onSmsClick(v: View) {
        sendSms()
    }

    /**
     * Resolves the address to a device, checks BLUETOOTH_CONNECT on Android 12 and later, shows a
     * toast with the device name and address, and starts run on a new thread. On those versions,
     * reading device.name needs that permission, so the check comes before it.
     */
    private fun connectToDevice(address: String) {
        device = bluetoothAdapter!!.getRemoteDevice(address)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED
            ) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(Manifest.permission.BLUETOOTH_CONNECT),
                        requestBluetoothConnect
                    )
                }
                return
            }
        }
        device = bluetoothAdapter!!.getRemoteDevice(address)
        val deviceInfo = "${getString(R.string.connecting)} ${device.name} : ${device.address}"
        Toast.makeText(this, deviceInfo, Toast.LENGTH_LONG).show()
        // this is the activity acting as a Runnable, so the new thread executes run.
        Thread(this).start()
    }

    /**
     * Runs on the worker thread started by connectToDevice. It creates an RFCOMM client socket for
     * the SPP UUID, and connect blocks until it succeeds or throws. Only after success does it
     * post to messageHandler, which starts printing. After a failed connect the closed socket
     * stays in the field, so onPrintClick's isConnected check sends the user back through
     * selectPrinter.
     */
    override fun run() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)
                    != PackageManager.PERMISSION_GRANTED
                ) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        ActivityCompat.requestPermissions(
                            this,
                            arrayOf(Manifest.permission.BLUETOOTH_CONNECT),
                            requestBluetoothConnect
                        )
                    }
                    return
                }
            }
            socket = device.createRfcommSocketToServiceRecord(sppUuid)
            socket!!.connect()
            messageHandler.sendEmptyMessage(0)
        } catch (e: IOException) {
            // socket stays null when creating it failed.
            socket?.let { closeSocket(it) }
        }
    }

    /**
     * Errors from close are swallowed, because the socket is being discarded either way.
     */
    private fun closeSocket(socket: BluetoothSocket) {
        try { socket.close() } catch (ignored: IOException) {}
    }

    private fun startPrinting() {
        // Writes happen off the main thread because socket writes can block. If enabled, the logo
        // goes out before the receipt text. Any exception ends the job, possibly mid-receipt, and
        // shows printError.
        Thread {
            try {
                // The stream is fetched for each job, so writes always go to the current socket. A
                // null socket throws here, and the job ends with the printError toast.
                outputStream = socket!!.outputStream
                if (preferences.getBoolean("print_logo", false)) printLogo()
                printReceipt()
            } catch (ex: Exception) {
                runOnUiThread { Toast.makeText(context, R.string.printError, Toast.LENGTH_SHORT).show() }
            }
        }.start()
    }

    /**
     * Writes the whole receipt as a sequence of three-byte format commands followed by Cp858 text.
     * The order is: header, order info, item table, totals, received and balance, footer, then a
     * line feed. Each block sends its own style and alignment commands before its text. The layout
     * assumes 32 columns, the width of the dashed rules.
     */
    private fun printReceipt() {
        // Each style array below is a copy of this three-byte command with one bit ORed into the
        // last byte, so it differs from normalText only there. emphasizedUnderlinedText ORs 0x80
        // onto emphasizedText's last byte, which gives 0x88.
        val normalText: ByteArray = byteArrayOf(27, 33, 0)
        val emphasizedText = normalText.clone()
        emphasizedText[2] = (normalText[2].toInt() or 0x8).toByte()
        val doubleHeightText = normalText.clone()
        doubleHeightText[2] = (normalText[2].toInt() or 0x10).toByte()
        val doubleWidthText = byteArrayOf(27, 33, 0)
        doubleWidthText[2] = (normalText[2].toInt() or 0x20).toByte()
        val underlinedText = byteArrayOf(27, 33, 0)
        underlinedText[2] = (normalText[2].toInt() or 0x80).toByte()
        val smallText = byteArrayOf(27, 33, 0)
        smallText[2] = (normalText[2].toInt() or 0x1).toByte()
        val emphasizedUnderlinedText = byteArrayOf(27, 33, 0)
        emphasizedUnderlinedText[2] = (emphasizedText[2].toInt() or 0x80).toByte()
        val alignCenter: ByteArray = byteArrayOf(27, 97, 1)
        val alignLeft: ByteArray = byteArrayOf(27, 97, 0)
        val alignRight: ByteArray = byteArrayOf(27, 97, 2)
        outputStream.write(CommonMethods.ESC_RESET)
        outputStream.write(emphasizedText)
        outputStream.write(doubleHeightText)
        outputStream.write(alignCenter)
        writeText(headerText + "\n\n")
        outputStream.write(normalText)
        outputStream.write(alignLeft)
        writeText(orderInfo + "\n")
        outputStream.write(normalText)
        outputStream.write(alignRight)
        writeText("--------------------------------\n")
        val itemHeaderLabel = getString(R.string.item_name) + "      " + getString(R.string.number_of_items)
        // Pads so that the padding plus the currency make 14 characters. For example, a
        // one-character currency gets 13 spaces. A currency of 14 or more characters gets no
        // padding.
        val headerSpace = if (currency.length < 0xe) "                    ".substring(0, 0xe - currency.length) else ""
        itemHeader = itemHeaderLabel + headerSpace + currency
        writeText(itemHeader + "\n")
        writeText("--------------------------------\n")
        val items = order.items
        // processedIds records the ids already printed. Only the first entry for each id produces
        // lines on the receipt, while the totals below still come from the order fields.
        val processedIds = ArrayList<Int>()
        for (item in items) {
            // skip duplicates
            if (processedIds.contains(item.id)) continue
            processedIds.add(item.id)
            val quantity = item.count
            // item.name!! throws for an item with no name. A name longer than 32 characters is cut
            // to its first 31, so together with the leading space it fills one 32-column line.
            var itemName: String = item.name!!
            if (itemName.length > 0x20) itemName = itemName.substring(0, 0x1f)
            outputStream.write(alignLeft)
            writeText(" $itemName\n")
            val priceLabel = CommonMethods.getCurrencyFormat(item.price)
            val lineTotal = calculateItemCost(item).toString()
            val qtyLabel = "$priceLabel X $quantity"
            // Uses the same 14-character rule as the header. For example, a line total of "12.50"
            // (5 characters) gets 9 spaces in front of it.
            val qtyPadding = if (lineTotal.length < 0xe) "                    ".substring(0, 0xe - lineTotal.length) else ""
            itemLine = qtyLabel + qtyPadding + lineTotal
            outputStream.write(alignRight)
            writeText("  $itemLine\n")
        }
        writeText("--------------------------------\n")
        outputStream.write(emphasizedText)
        // The totals rows pad each value up to 19 characters. For example, a value 8 characters
        // long gets 11 spaces. New padding is computed only for values shorter than 14 characters.
        var subTotalPadding = ""
        if (subTotalText.length < 0xe) subTotalPadding = "                    ".substring(0, 0x13 - subTotalText.length)
        writeText("$subTotalLabel$subTotalPadding$subTotalText\n")
        // The discount and tax rows appear only when they are non-zero. They are written in normal
        // weight, and emphasis is sent again afterward so the net total row prints emphasized.
        if (order.discount != BigDecimal.ZERO) {
            outputStream.write(normalText)
            if (discountText.length < 0xe) subTotalPadding = "                    ".substring(0, 0x13 - discountText.length)
            writeText("$discountLabel$subTotalPadding$discountText\n")
            outputStream.write(emphasizedText)
        }
        if (order.tax != BigDecimal.ZERO) {
            outputStream.write(normalText)
            if (taxText.length < 0xe) subTotalPadding = "                    ".substring(0, 0x13 - taxText.length)
            writeText("$taxLabel$subTotalPadding$taxText\n")
            outputStream.write(emphasizedText)
        }
        if (netTotalText.length < 0xe) subTotalPadding = "                    ".substring(0, 0x13 - netTotalText.length)
        writeText("$netTotalLabel$subTotalPadding$netTotalText\n")
        writeText("--------------------------------\n")
        outputStream.write(emphasizedText)
        if (receivedText.length < 0xe) subTotalPadding = "                    ".substring(0, 0x13 - receivedText.length)
        writeText("$receivedLabel$subTotalPadding$receivedText\n")
        outputStream.write(emphasizedText)
        if (balanceText.length < 0xe) subTotalPadding = "                    ".substring(0, 0x13 - balanceText.length)
        writeText("$balanceLabel$subTotalPadding$balanceText\n")
        // The footer is centered in normal weight, followed by a feed line.
        outputStream.write(alignCenter)
        outputStream.write(normalText)
        writeText("$footerText\n\n")
        feedLine()
    }

    /**
     * Reads the logo URI from "logo_path" and loads it only when checkStoragePermission passes. It
     * then converts the bitmap with ImageEncoder.encode and sends reset, default format and center
     * alignment before the encoded bytes. Any failure is logged and swallowed, so the text receipt
     * still prints without the logo.
     */
    private fun printLogo() {
        try {
            var logoBitmap: Bitmap? = null
            val logoPath = preferences.getString("logo_path", null)
            val logoUri = Uri.parse(logoPath)
            if (logoPath != null && checkStoragePermission()) {
                logoBitmap = loadBitmap(context, logoUri)
            }
            if (logoBitmap != null) {
                val encodedBitmap = ImageEncoder.encode(logoBitmap)
                outputStream.write(CommonMethods.ESC_RESET)
                outputStream.write(CommonMethods.defaultFormat)
                outputStream.write(CommonMethods.ESC_ALIGN_CENTER)
                writeBytes(encodedBitmap)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Write errors are printed and dropped, so the caller carries on.
     */
    private fun feedLine() {
        try { outputStream.write(CommonMethods.FEED_LINE) } catch (e: IOException) { e.printStackTrace() }
    }

    /**
     * Writes the whole buffer and then a feed line. An IOException is logged and not rethrown; by
     * contrast, writeText lets its exceptions end the job in startPrinting.
     */
    private fun writeBytes(buffer: ByteArray) {
        try {
            outputStream.write(buffer, 0, buffer.size)
            feedLine()
        } catch (e: IOException) { e.printStackTrace() }
    }

    /**
     * Builds the PDF on a worker thread, writes it to a file and opens a share chooser with the
     * file attached. From O the file goes in filesDir under a fixed name made of the app name and
     * the bill label, so each share overwrites the previous file. Before O it goes under the
     * public Documents directory, named from the app name and order.created. Any exception shows
     * bill_Error with the exception's message on the UI thread.
     */
    private fun sharePdf() {
        Thread {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    val document = createReceiptPdf()
                    var pdfFile: File? = null
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        val billName = context.resources.getString(R.string.app_name) + " " +
                                context.resources.getString(R.string.bill) + ".pdf"
                        pdfFile = File(context.filesDir, billName)
                    } else {
                        var billDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
                        // When the public Documents directory is missing, a "Documents" directory
                        // is created under the external storage root instead, and dirExists takes
                        // the result of that mkdir.
                        var dirExists = (billDir != null && billDir.exists()) || Environment.getExternalStorageDirectory().toString().let {
                            billDir = File("$it/Documents")
                            billDir.mkdir()
                        }
                        if (dirExists && billDir!!.canWrite()) {
                            // The bill_directory string is appended directly to the path, with no
                            // separator added here.
                            val fullPath = billDir.absolutePath + getString(R.string.bill_directory)
                            val parentDir = File(fullPath)
                            // If the subdirectory cannot be created, the document is closed and
                            // the thread ends without any message.
                            if (!parentDir.exists() && !parentDir.mkdirs()) {
                                document?.close()
                                return@Thread
                            }
                            val pdfName = resources.getString(R.string.app_name) + order.created + ".pdf"
                            pdfFile = File(parentDir, pdfName)
                        }
                    }
                    // pdfFile stays null before O when the directory is not writable, and document
                    // is null below KITKAT. In either case the document is closed and nothing is
                    // shared.
                    if (document != null && pdfFile != null) {
                        // close() runs even when writeTo failed; a failed write shares nothing.
                        try { FileOutputStream(pdfFile).use { document.writeTo(it) } } finally { document.close() }
                        // From N a file:// URI may not leave the app, so the FileProvider serves it.
                        val pdfUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            // The authority passed here has to match a FileProvider declared for
                            // the app, or getUriForFile throws.
                            FileProvider.getUriForFile(context, "com.fenmemex.easypos.provider", pdfFile)
                        } else {
                            Uri.fromFile(pdfFile)
                        }
                        val intent = Intent(Intent.ACTION_SEND)
                        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(getString(R.string.file14)))
                        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.file15))
                        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.file16))
                        intent.putExtra(Intent.EXTRA_STREAM, pdfUri)
                        intent.type = getString(R.string.file17)
                        intent.type = getString(R.string.file18)
                        startActivity(Intent.createChooser(intent, getString(R.string.file19)))
                    } else {
                        document?.close()
                    }
                }
            } catch (e: Exception) {
                runOnUiThread { Toast.makeText(context, getString(R.string.bill_Error) + e.message, Toast.LENGTH_SHORT).show() }
            }
        }.start()
    }

    /**
     * Opens an SMS app with buildSmsText as the message body. The "smsto:" URI carries no number,
     * so the user chooses the recipient. If no app resolves the intent, nothing happens;
     * exceptions show sms_error.
     */
    private fun sendSms() {
        try {
            val intent = Intent(Intent.ACTION_SENDTO)
            intent.data = Uri.parse("smsto:")
            intent.putExtra("sms_body", buildSmsText())
            if (intent.resolveActivity(packageManager) != null) {
                startActivity(intent)
            }
        } catch (e: Exception) {
            Toast.makeText(context, R.string.sms_error, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Closes the socket before leaving and reports RESULT_CANCELED to the caller. Errors from
     * close are only logged.
     */
    override fun onBackPressed() {
        try {
            socket?.close()
        } catch (e: Exception) { Log.e("Tag", "Exe ", e) }
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    /**
     * Requires extras holding the order id under CommonMethods.ID. Missing extras, or an id with
     * no stored order, throw here through !!. The receipt strings are built only at this point, so
     * later changes to the preferences they read take effect only when the activity is created
     * again.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_print)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        context = this
        preferences = PreferenceManager.getDefaultSharedPreferences(this)
        val extras = intent.extras!!
        val orderId = extras.getInt(CommonMethods.ID, 0)
        val isKot = extras.getBoolean(CommonMethods.KOT, false)
        val isBot = extras.getBoolean(CommonMethods.BOT, false)
        order = AgentStore(this).getOrder(orderId)!!
        printLanguage = preferences.getInt("print_language", 0)
        locale = if (printLanguage == 0) Locale.getDefault() else Locale.ENGLISH
        loadReceiptData(order)
        findViewById<Button>(R.id.mPrint).setOnClickListener { onPrintClick(it) }
        findViewById<Button>(R.id.dis).setOnClickListener { onDisconnectClick(it) }
        findViewById<Button>(R.id.mSend).setOnClickListener { onShareClick(it) }
        findViewById<Button>(R.id.mSendSMS).setOnClickListener { onSmsClick(it) }
        // MobileAds.initialize completes asynchronously. The banner is requested right away below
        // rather than from the initialization callback.
        MobileAds.initialize(this) { onAdsInitialized(it) }
        adContainer = findViewById(R.id.adView_container)
        adView = AdView(this)
        adView.adUnitId = getString(R.string.banner_ad_unit_id)
        adContainer.addView(adView)
        loadBannerAd()
    }

    /**
     * Closing the socket here ends the printer connection when the activity is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (socket != null) {
            try {
                socket!!.close()
            } catch (e: Exception) { Log.e("Tag", "Exe ", e) }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * For the picker result, it saves the chosen address and connects. For the enable result, it
     * connects to the stored address, or opens the picker when none is stored. Reading with a null
     * default means a removed key also leads to the picker.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == requestSelectDevice) {
            if (resultCode != Activity.RESULT_OK) return
            val extras = data!!.extras
            if (extras == null) return
            // The address has to be in the result extras under "DeviceAddress"; without it,
            // address!! throws.
            val address = extras.getString("DeviceAddress")
            val editor = preferences.edit()
            editor.putString("printer_address", address)
            editor.apply()
            connectToDevice(address!!)
        } else if (requestCode == requestEnableBluetooth) {
            if (resultCode != Activity.RESULT_OK) {
                Toast.makeText(this, R.string.bluetoothNotEnabled, Toast.LENGTH_LONG).show()
            } else {
                val lastAddress = preferences.getString("printer_address", null)
                if (lastAddress == null) {
                    val intent = Intent(this@PrintActivity, DeviceListActivity::class.java)
                    startActivityForResult(intent, requestSelectDevice)
                    return
                }
                connectToDevice(lastAddress)
            }
        }
    }

    // ---- receipt text building ----
    private fun loadReceiptData(order: Order) {
        // Header and footer come from preferences and fall back to the default strings. Each label
        // is formatted as the text followed by " : ".
        headerText = preferences.getString("header", getString(R.string.default_header))!!
        orderInfo = getString(R.string.order_number) + ": " + order.id + "\n" +
                getString(R.string.table_number) + ": " + order.counter + "\n" +
                getString(R.string.customer_name) + ": " + order.name + "\n" +
                getString(R.string.time) + ": " + CommonMethods.customDateTimeString(this, order.created)
        currency = preferences.getString("currency", CommonMethods.getDefaultCurrency())!!
        subTotalLabel = String.format(locale, "%s : ", resources.getString(R.string.sub_total))
        discountLabel = String.format(locale, "%s : ", resources.getString(R.string.discount))
        val taxStr = preferences.getString("tax_desc", resources.getString(R.string.tax))
        taxLabel = String.format(locale, "%s : ", taxStr)
        netTotalLabel = String.format(locale, "%s : ", resources.getString(R.string.net_total))
        receivedLabel = String.format(locale, "%s : ", resources.getString(R.string.received))
        balanceLabel = String.format(locale, "%s : ", resources.getString(R.string.balance))
        refNumber = resources.getString(R.string.ref_number) + order.created
        footerText = preferences.getString("footer", resources.getString(R.string.default_footer))!!
        subTotalText = CommonMethods.getCurrencyFormat(order.price)
        // The discount is negated for display, so a discount of 10 is shown as the formatted value
        // of -10.
        discountText = CommonMethods.getCurrencyFormat(order.discount.negate())
        taxText = CommonMethods.getCurrencyFormat(order.tax)
        // Net total is price minus discount plus tax. For example, 100 - 10 + 5 gives 95.
        netTotalText = CommonMethods.getCurrencyFormat(order.price.subtract(order.discount).add(order.tax))
        receivedText = CommonMethods.getCurrencyFormat(order.received)
        // Balance is received minus net total. Receiving 100 against a net of 95 gives 5, and an
        // underpayment gives a negative balance.
        balanceText = CommonMethods.getCurrencyFormat(order.received.subtract(order.price.subtract(order.discount).add(order.tax)))
    }

    /**
     * Each amount is placed straight after its label with the currency in front. The printed
     * receipt instead shows the currency only in the item header. The discount and tax lines
     * follow the same non-zero rule as printReceipt.
     */
    private fun buildSmsText(): String {
        var smsBody = headerText + "\n" + orderInfo +
                "\n" + subTotalLabel + currency + subTotalText
        if (order.discount != BigDecimal.ZERO) {
            smsBody += "\n" + discountLabel + currency + discountText
        }
        if (order.tax != BigDecimal.ZERO) {
            smsBody += "\n" + taxLabel + currency + taxText
        }
        return smsBody + "\n" + netTotalLabel + currency + netTotalText +
                "\n" + receivedLabel + currency + receivedText +
                "\n" + balanceLabel + currency + balanceText
    }

    /**
     * Encodes the text in the Cp858 code page; characters that Cp858 cannot represent become the
     * charset's replacement byte. An IOException propagates, which ends the print job in
     * startPrinting.
     */
    private fun writeText(text: String) {
        outputStream.write(text.toByteArray(charset("Cp858")), 0, text.toByteArray(charset("Cp858")).size)
    }

    /**
     * Multiplies the price by the count and rounds to two decimals, half up. For example, 1.999 ×
     * 3 = 5.997 becomes 6.00. printReceipt prints the result through toString, not through
     * getCurrencyFormat.
     */
    private fun calculateItemCost(item: Item): BigDecimal {
        return item.price.multiply(item.count).setScale(2, RoundingMode.HALF_UP)
    }

    // ---- ads ----
    private fun loadBannerAd() {
        // Ads are on unless the preference is set to false. Type 1 adds the "npa" extra for
        // AdMobAdapter; load errors are ignored.
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val adsEnabled = prefs.getBoolean(CommonMethods.ADS_ENABLED, true)
        val adType = prefs.getInt(CommonMethods.AD_TYPE, 0) // 0 = personal, 1 = non-personal
        if (adsEnabled) {
            val adRequest = if (adType == 1) {
                val extras = Bundle()
                extras.putString("npa", "1")
                AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter::class.java, extras).build()
            } else {
                AdRequest.Builder().build()
            }
            try {
                adView.setAdSize(getAdSize())
                adView.loadAd(adRequest)
            } catch (e: Exception) { /* ignored */ }
        }
    }

    /**
     * Converts the screen width from pixels to dp. For example, 1080 px at density 2.625 gives
     * 411, which sizes an anchored adaptive banner for the current orientation.
     */
    private fun getAdSize(): AdSize {
        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)
        val widthPixels = outMetrics.widthPixels.toFloat()
        val density = outMetrics.density
        val adWidth = (widthPixels / density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }

    private fun onAdsInitialized(status: InitializationStatus) {}

    // ---- storage permission ----
    private fun checkStoragePermission(): Boolean {
        // Below O it needs both storage permissions. If either is missing, it asks for both and
        // returns false, so the caller skips its work on this call.
        var granted = false
        // From O the bill and the logo are kept in app-private storage, which needs no permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ||
            (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        ) {
            granted = true
        } else {
            // Both are asked for in one request, as a second request while the first is open is
            // rejected.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                ActivityCompat.requestPermissions(this@PrintActivity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE), requestStoragePermission)
            }
        }
        return granted
    }

    // ---- bluetooth socket helpers ----
    private fun disconnectPrinter() {
        val editor = preferences.edit()
        editor.putString("printer_address", null)
        editor.apply()
        if (socket != null) {
            try {
                socket!!.close()
            } catch (e: IOException) { e.printStackTrace() }
        }
        if (bluetoothAdapter != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        ActivityCompat.requestPermissions(this@PrintActivity, arrayOf(Manifest.permission.BLUETOOTH_CONNECT), requestBluetoothDisconnect)
                    }
                    return
                }
            }
            bluetoothAdapter!!.disable()
            Toast.makeText(context, R.string.printerDisconnected, Toast.LENGTH_SHORT).show()
        }
    }

    // ---- static helpers ----
    companion object {
        /**
         * Opens the URI through the content resolver and decodes it with default options.
         * FileNotFoundException and IOException are logged and give a null result.
         */
        private fun loadBitmap(context: Context, imageUri: Uri): Bitmap? {
            var bitmap: Bitmap? = null
            try {
                val stream = context.contentResolver.openInputStream(imageUri)
                bitmap = BitmapFactory.decodeStream(stream, null, BitmapFactory.Options())
                stream!!.close()
            } catch (e: FileNotFoundException) { e.printStackTrace() }
            catch (e: IOException) { e.printStackTrace() }
            return bitmap
        }
    }

    // ---- PDF generation ----
    private fun createReceiptPdf(): PdfDocument? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val document = PdfDocument()
            // The PDF is a single page, 450 points wide and 450 high plus one 15-point line for
            // each item, so a long order still fits above the reference line.
            val pageHeight = 450 + 15 * order.items.size
            val pageInfo = PdfDocument.PageInfo.Builder(450, pageHeight, 1).create()
            val page = document.startPage(pageInfo)
            val canvas = page.canvas
            val paint = Paint().apply {
                color = Color.BLACK
                isAntiAlias = true
                textSize = 12.0f
            }
            val linePaint = Paint().apply {
                color = Color.BLACK
                isAntiAlias = true
                textSize = 12.0f
                typeface = Typeface.DEFAULT_BOLD
                strokeWidth = 2.0f
            }
            val headerPaint = Paint().apply {
                color = Color.BLACK
                isAntiAlias = true
                textSize = 18.0f
                typeface = Typeface.DEFAULT_BOLD
            }
            val numericPaint = Paint().apply {
                color = Color.BLACK
                isAntiAlias = true
                textSize = 12.0f
                textAlign = Paint.Align.RIGHT
            }
            val boldNumericPaint = Paint().apply {
                color = Color.BLACK
                isAntiAlias = true
                textSize = 12.0f
                typeface = Typeface.DEFAULT_BOLD
                strokeWidth = 2.0f
                textAlign = Paint.Align.RIGHT
            }
            val leftLine: Float = 30.0f
            val line2Y = pageHeight - 20.0f
            // The four lines form a frame 5 points inside each edge. For 3 items the page is 495
            // high, so the bottom edge is drawn at 490 and refNumber sits at 475.
            canvas.drawLine(5.0f, 5.0f, 445.0f, 5.0f, linePaint)
            canvas.drawLine(5.0f, 5.0f, 5.0f, pageHeight - 5.0f, linePaint)
            canvas.drawLine(445.0f, 5.0f, 445.0f, pageHeight - 5.0f, linePaint)
            canvas.drawLine(5.0f, pageHeight - 5.0f, 445.0f, pageHeight - 5.0f, linePaint)
            // textY starts at 10 when the logo setting is on and at 30 otherwise. If a logo is
            // enabled but fails to load, textY stays at 10.
            var textY = 10.0f
            if (preferences.getBoolean("print_logo", false)) {
                try {
                    val logoPath = preferences.getString("logo_path", null)
                    val logoUri = Uri.parse(logoPath)
                    if (logoPath != null && checkStoragePermission()) {
                        val logoBitmap = loadBitmap(context, logoUri)
                        if (logoBitmap != null) {
                            val logoWidth = logoBitmap.width
                            val logoHeight = logoBitmap.height
                            // 225 is half the page width, so the logo is centered. For example, a
                            // 200-wide bitmap starts at x 125. It is drawn at its pixel size, and
                            // textY then moves past its height plus 10.
                            canvas.drawBitmap(logoBitmap, 225.0f - (logoWidth.toFloat() / 2.0f), textY, Paint())
                            textY += (logoHeight + 10).toFloat()
                        }
                    }
                } catch (e: Exception) { /* ignored */ }
            } else {
                textY = 30.0f
            }
            for (line in headerText.split("\n")) {
                canvas.drawText(line, 50.0f, textY, headerPaint)
                textY += headerPaint.descent() - headerPaint.ascent()
            }
            for (line in orderInfo.split("\n")) {
                canvas.drawText(line, 30.0f, textY, paint)
                textY += paint.descent() - paint.ascent()
            }
            // The count label ends at x 250 and the currency ends at x 400, heading the columns.
            // The short rule from x 300 to 400 underlines the amount column.
            canvas.drawText(getString(R.string.number_of_items), 250.0f, textY, numericPaint)
            canvas.drawText(currency, 400.0f, textY, numericPaint)
            textY += paint.descent() - paint.ascent()
            canvas.drawLine(300.0f, textY, 400.0f, textY, paint)
            textY += paint.descent() - paint.ascent()
            val items = order.items
            // Every entry in order.items is drawn here, including repeated ids that the printed
            // receipt skips. Names are not truncated, and the line total is formatted without
            // calculateItemCost's two-decimal rounding.
            for (item in items) {
                val itemName = item.name!!
                canvas.drawText(itemName, 30.0f, textY, paint)
                canvas.drawText("x" + item.count, 250.0f, textY, paint)
                val lineTotal = item.price.multiply(item.count)
                val priceStr = CommonMethods.getCurrencyFormat(lineTotal)
                canvas.drawText(priceStr, 400.0f, textY, numericPaint)
                textY += paint.descent() - paint.ascent()
            }
            canvas.drawLine(300.0f, textY, 400.0f, textY, paint)
            textY += paint.descent() - paint.ascent()
            canvas.drawText(subTotalLabel, 30.0f, textY, linePaint)
            canvas.drawText(subTotalText, 400.0f, textY, boldNumericPaint)
            textY += linePaint.descent() - linePaint.ascent()
            if (order.discount != BigDecimal.ZERO) {
                canvas.drawText(discountLabel, 30.0f, textY, paint)
                canvas.drawText(discountText, 400.0f, textY, numericPaint)
                textY += paint.descent() - paint.ascent()
            }
            if (order.tax != BigDecimal.ZERO) {
                canvas.drawText(taxLabel, 30.0f, textY, paint)
                canvas.drawText(taxText, 400.0f, textY, numericPaint)
                textY += paint.descent() - paint.ascent()
            }
            canvas.drawText(netTotalLabel, 30.0f, textY, linePaint)
            canvas.drawText(netTotalText, 400.0f, textY, boldNumericPaint)
            textY += linePaint.descent() - linePaint.ascent()
            canvas.drawLine(300.0f, textY, 400.0f, textY, paint)
            textY += paint.descent() - paint.ascent()
            canvas.drawText(receivedLabel, 30.0f, textY, linePaint)
            canvas.drawText(receivedText, 400.0f, textY, boldNumericPaint)
            textY += linePaint.descent() - linePaint.ascent()
            canvas.drawText(balanceLabel, 30.0f, textY, linePaint)
            canvas.drawText(balanceText, 400.0f, textY, boldNumericPaint)
            textY += linePaint.descent() - linePaint.ascent()
            // The leading "\n" makes the first split element empty, so one blank line comes before
            // the footer text.
            val footerLines = ("\n" + footerText).split("\n")
            for (line in footerLines) {
                canvas.drawText(line, 50.0f, textY, paint)
                textY += paint.descent() - paint.ascent()
            }
            // This is drawn 20 points above the page's bottom edge, near the bottom border.
            canvas.drawText(refNumber, leftLine, line2Y, paint)
            // The page has to be finished before the caller's writeTo; sharePdf writes the
            // document and then closes it.
            document.finishPage(page)
            return document
        }
        return null
    }
}
