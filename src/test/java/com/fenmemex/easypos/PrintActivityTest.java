package com.fenmemex.easypos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import androidx.preference.PreferenceManager;

import com.fenmemex.easypos.model.AgentStore;
import com.fenmemex.easypos.model.CommonMethods;
import com.fenmemex.easypos.model.ImageEncoder;
import com.fenmemex.easypos.model.Item;
import com.fenmemex.easypos.model.Order;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class PrintActivityTest {

    private static final String ADDRESS = "00:11:22:AA:BB:CC";
    private static final String CONNECT = Manifest.permission.BLUETOOTH_CONNECT;
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    @Before
    public void pairedPrinterAndStoredOrder() {
        shadowOf(app).grantPermissions(CONNECT);
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(ADDRESS);
        shadowOf(device).setName("Printer");
        shadowOf(adapter).setBondedDevices(Set.of(device));
        prefs.edit().putString("header", "Shop").putString("footer", "Thanks").putString("currency", "USD").commit();
        Order order = new Order(5);
        Item tea = AddOrderActivityTest.item(1, 7, "Tea", "2.50");
        tea.setCount(new BigDecimal("5"));
        order.getItems().add(tea);
        order.setPrice(new BigDecimal("12.50"));
        order.setDiscount(new BigDecimal("1.00"));
        order.setTax(new BigDecimal("1.15"));
        order.setReceived(new BigDecimal("20.00"));
        new AgentStore(app).saveOrder(order);
    }

    @Test
    public void printsLogoThenReceiptToThePickedPrinterAndDisconnects() throws Exception {
        // No storage permission is granted: the logo is in app-private storage.
        Bitmap logo = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        logo.setPixel(0, 0, Color.BLACK);
        logo.setPixel(2, 1, Color.BLACK);
        File file = new File(app.getFilesDir(), "logo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            logo.compress(Bitmap.CompressFormat.PNG, 0, out);
        }
        prefs.edit().putBoolean("print_logo", true).putString("logo_path", file.toURI().toString()).commit();
        PrintActivity activity = open();

        activity.findViewById(R.id.mPrint).performClick();
        assertEquals("Print error", ShadowToast.getTextOfLatestToast());
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, pick.intent).setup().get();
        ListView devices = list.findViewById(R.id.paired_devices);
        devices.performItemClick(devices.getAdapter().getView(0, null, devices), 0, 0);
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        Intent picked = shadowOf(list).getResultIntent();
        assertEquals(ADDRESS, picked.getStringExtra("DeviceAddress"));

        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, picked);
        assertEquals(ADDRESS, prefs.getString("printer_address", null));
        BluetoothSocket socket = socket();
        String printed = printed(socket);
        String logoBytes = latin1(ImageEncoder.encode(BitmapFactory.decodeFile(file.getPath())));
        assertTrue(printed.startsWith("\u001b@\u001b!\u0000\u001ba\u0001" + logoBytes + "\n\u001b@"));
        assertTrue(logoBytes.startsWith("\u001b3\u0018"));
        assertTrue(printed.contains("Shop\n\n"));
        assertTrue(printed.contains(" Tea\n"));
        assertEquals("Printer connected", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.dis).performClick();
        assertNull(prefs.getString("printer_address", null));
        assertFalse(socket.isConnected());
        assertFalse(adapter.isEnabled());
        assertEquals("Printer disconnected", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savedPrinterConnectsDirectlyAndReceiptPadsAmounts() throws Exception {
        prefs.edit().putString("printer_address", ADDRESS).commit();
        PrintActivity activity = open();
        activity.findViewById(R.id.mPrint).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        String printed = printed(socket());
        assertTrue(printed.contains("Name      Qty" + " ".repeat(11) + "USD\n"));
        assertTrue(printed.contains("  2.50 X 5" + " ".repeat(9) + "12.50\n"));
        assertTrue(printed.contains("Sub total : " + " ".repeat(14) + "12.50\n"));
        assertTrue(printed.contains("Discount : " + " ".repeat(14) + "-1.00\n"));
        assertTrue(printed.contains("Tax : " + " ".repeat(15) + "1.15\n"));
        assertTrue(printed.contains("Net total : " + " ".repeat(14) + "12.65\n"));
        assertTrue(printed.contains("Balance : " + " ".repeat(15) + "7.35\n"));
    }

    @Test
    public void bluetoothOffAsksToEnableFirstThenOpensThePicker() {
        shadowOf(adapter).setEnabled(false);
        PrintActivity activity = open();
        activity.findViewById(R.id.mPrint).performClick();
        ShadowActivity.IntentForResult enable = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        shadowOf(activity).receiveResult(enable.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Bluetooth is not enabled", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        activity.findViewById(R.id.mPrint).performClick();
        enable = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(enable.intent, Activity.RESULT_OK, null);
        assertEquals(DeviceListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void deviceListWaitsForPermissionAndShowsMessageWithoutDevices() {
        shadowOf(app).denyPermissions(CONNECT);
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        ListView devices = list.findViewById(R.id.paired_devices);
        assertEquals(0, devices.getAdapter().getCount());
        assertEquals(1000, shadowOf(list).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(CONNECT);
        list.onRequestPermissionsResult(1000, new String[]{CONNECT}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Printer\n" + ADDRESS, devices.getAdapter().getItem(0));

        shadowOf(adapter).setBondedDevices(Set.of());
        list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        devices = list.findViewById(R.id.paired_devices);
        assertEquals("No paired devices", devices.getAdapter().getItem(0));
        devices.performItemClick(devices.getAdapter().getView(0, null, devices), 0, 0);
        assertFalse(list.isFinishing());
    }

    @Test
    public void smsCarriesTheReceiptTextWhenAnAppTakesIt() {
        PrintActivity activity = open();
        activity.findViewById(R.id.mSendSMS).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        ResolveInfo sms = new ResolveInfo();
        sms.activityInfo = new ActivityInfo();
        sms.activityInfo.packageName = "com.example.sms";
        sms.activityInfo.name = "Sms";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")), sms);
        activity.findViewById(R.id.mSendSMS).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        assertEquals("smsto:", intent.getDataString());
        String body = intent.getStringExtra("sms_body");
        assertTrue(body.startsWith("Shop\nOrder: 5\n"));
        assertTrue(body.endsWith("\nSub total : USD12.50\nDiscount : USD-1.00\nTax : USD1.15"
                + "\nNet total : USD12.65\nReceived : USD20.00\nBalance : USD7.35"));
    }

    @Test
    public void shareAsksForNoLegacyStoragePermission() {
        PrintActivity activity = open();
        activity.findViewById(R.id.mSend).performClick();
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    private PrintActivity open() {
        Intent intent = new Intent(app, PrintActivity.class).putExtra(CommonMethods.ID, 5)
                .putExtra(CommonMethods.KOT, false).putExtra(CommonMethods.BOT, false);
        return Robolectric.buildActivity(PrintActivity.class, intent).setup().get();
    }

    // The activity keeps its socket private; Robolectric's device shadow hands every caller the same one.
    private BluetoothSocket socket() throws Exception {
        return adapter.getRemoteDevice(ADDRESS).createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    /** Reads what the background threads write until the footer's end, for at most 20 s. */
    private static String printed(BluetoothSocket socket) throws Exception {
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        long deadline = System.currentTimeMillis() + 20_000;
        while (!latin1(out.toByteArray()).endsWith("Thanks\n\n\n") && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            byte[] bytes = new byte[sink.available()];
            if (bytes.length == 0) Thread.sleep(10);
            else out.write(bytes, 0, sink.read(bytes));
        }
        return latin1(out.toByteArray());
    }

    private static String latin1(byte[] bytes) {
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }
}
