/*
 * Lists the phone's bonded Bluetooth devices as "name\naddress" rows and returns the chosen
 * address to the calling activity. onCreate sets RESULT_CANCELED first, so leaving without a
 * choice reports a cancel. listPairedDevices then fills the adapter; on Android 12+ without
 * BLUETOOTH_CONNECT it requests the permission instead, and onRequestPermissionsResult calls it
 * again once granted. A tap goes through itemClickListener to returnDeviceAddress, which puts the
 * address under "DeviceAddress", sets RESULT_OK and finishes.
 */
package com.fenmemex.easypos

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class DeviceListActivity : AppCompatActivity() {

    /**
     * Null until onCreate fetches the default adapter; listPairedDevices dereferences it with !!,
     * so it must run after that assignment.
     */
    private var bluetoothAdapter: BluetoothAdapter? = null
    /**
     * Holds one string per list row; created in onCreate before listPairedDevices adds to it.
     */
    private lateinit var pairedDevicesArrayAdapter: ArrayAdapter<String>
    /**
     * Matched in onRequestPermissionsResult to recognise this activity's own permission request.
     */
    private val permissionRequestCode = 1000

    private val itemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
        returnDeviceAddress(parent, view, position, id)
    }

    // The MAC address is the last 17 characters of the list entry.
    private fun returnDeviceAddress(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // The cast relies on each row inflated from R.layout.device_name being a TextView.
        val info = (view as TextView).text.toString()
        // The message row shown when nothing is paired holds no address.
        if (info == getString(R.string.noPaired)) return
        // Example: the entry "Printer\n00:11:22:33:44:55" has length 25, so substring(8) yields
        // "00:11:22:33:44:55".
        val address = info.substring(info.length - 17)
        val extras = Bundle()
        extras.putString("DeviceAddress", address)
        val intent = Intent()
        intent.putExtras(extras)
        // Replaces the RESULT_CANCELED set in onCreate.
        setResult(RESULT_OK, intent)
        finish()
    }

    private fun listPairedDevices() {
        // On API 31+ reading bonded devices needs BLUETOOTH_CONNECT; without it the method
        // requests it and returns with the list still empty.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.BLUETOOTH_CONNECT
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.BLUETOOTH_CONNECT), permissionRequestCode)
            }
            return
        }

        // Each bonded device becomes one row with the MAC last, which is what returnDeviceAddress
        // expects.
        val bondedDevices = bluetoothAdapter!!.bondedDevices
        if (bondedDevices.size > 0) {
            for (device in bondedDevices) {
                val deviceName = device.name
                val mac = device.address
                // trimIndent drops the shared indent and the blank first and last lines, leaving
                // "name\nmac".
                pairedDevicesArrayAdapter.add("""
                    $deviceName
                    $mac
                    """.trimIndent())
            }
        } else {
            // Placeholder row; returnDeviceAddress compares taps against this same string and
            // ignores them.
            val noDevices = getString(R.string.noPaired)
            pairedDevicesArrayAdapter.add(noDevices)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Window features must be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS)
        setContentView(R.layout.activity_device_list)
        this.setSupportActionBar(findCachedView(R.id.toolbar) as Toolbar?)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        // Default result, so Back or Up without a selection reports cancellation.
        setResult(RESULT_CANCELED)

        pairedDevicesArrayAdapter = ArrayAdapter(this, R.layout.device_name)
        val pairedListView = findViewById<ListView>(R.id.paired_devices)
        pairedListView.adapter = pairedDevicesArrayAdapter
        pairedListView.onItemClickListener = itemClickListener
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        listPairedDevices()
    }

    // Cache of the children views for a form.
    private val viewCache = mutableMapOf<Int, View>()

    // Caches findViewById() results by id.
    fun findCachedView(id: Int): View? {
        // A hit skips findViewById; a lookup that finds nothing is not cached and is repeated on
        // the next call.
        val view = viewCache[id]
        if (view != null) return view

        val found = findViewById<View>(id)
        if (found != null) viewCache[id] = found
        return found
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // Up acts as Back, keeping whatever result is already set.
                onBackPressed()
                return true
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked because only one permission is requested; a denial
        // leaves the list empty.
        if (requestCode == permissionRequestCode && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            listPairedDevices()
        }
    }
}
