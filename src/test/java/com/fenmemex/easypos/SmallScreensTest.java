/*
 * Drives a few small screens under Robolectric and checks the intents, views and widgets they
 * leave behind. Each test builds its activity fully with setup and acts on it through clicks or
 * saved data. It then reads the result from Robolectric shadows or from the window's view tree,
 * which shows searches for a given text.
 */
package com.fenmemex.easypos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;

import com.fenmemex.easypos.model.AgentStore;
import com.fenmemex.easypos.model.CommonMethods;
import com.fenmemex.easypos.model.Order;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Support intents, the payment type screen, purchase settings and the banner. */
@RunWith(RobolectricTestRunner.class)
public class SmallScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void supportButtonsStartDialMailAndVideo() {
        Activity support = Robolectric.buildActivity(SupportActivity.class,
                new Intent().putExtra(CommonMethods.USER_ID, "u1")).setup().get();
        support.findViewById(R.id.call).performClick();
        // getNextStartedActivity removes the intent it returns from the queue, so each click's
        // intent is read before the next click adds another.
        Intent dial = shadowOf(support).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(support.getString(R.string.developer_phone_uri), dial.getDataString());

        support.findViewById(R.id.mail).performClick();
        Intent chooser = shadowOf(support).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[]{support.getString(R.string.developer_mail)},
                mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The subject is the heading string followed directly by "u1", the user id given in the
        // launch intent, with no separator.
        assertEquals(support.getString(R.string.developer_mail_heading) + "u1", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        support.findViewById(R.id.ytVideo).performClick();
        Intent video = shadowOf(support).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("com.google.android.youtube", video.getPackage());

        // Without the YouTube app the same address goes to any viewer.
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, video.getData());
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        support.findViewById(R.id.ytVideo).performClick();
        Intent fallback = shadowOf(support).getNextStartedActivity();
        // filterEquals compares action, data, type, package, component and categories but not
        // extras, so the fallback must carry the same address and no package.
        assertTrue(web.filterEquals(fallback));
    }

    @Test
    public void paymentFabShowsSnackbarAndPurchaseSettingsShowPrinterAddress() {
        Activity payment = Robolectric.buildActivity(PaymentTypeActivity.class).setup().get();
        payment.findViewById(R.id.fab).performClick();
        // Idling runs the work posted to the main looper, so the snackbar's view is in the window
        // before the search.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows(payment.getWindow().getDecorView(), "Replace with your own action"));

        AppCompatActivity purchase = Robolectric.buildActivity(SettingsPurchaseActivity.class).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                purchase.getSupportFragmentManager().findFragmentById(R.id.settings);
        assertNotNull(fragment.findPreference("printer_address"));
        assertTrue(shows(purchase.getWindow().getDecorView(), purchase.getString(R.string.printer_address)));
    }

    @Test
    public void bannerGoesIntoTheContainerOnPrintAndReportScreens() {
        // The order is saved first under 5, the same number the print screen receives as
        // CommonMethods.ID, with a name and counter set.
        Order order = new Order(5);
        order.setName("Ann");
        order.setCounter("T1");
        new AgentStore(app).saveOrder(order);
        Activity print = Robolectric.buildActivity(PrintActivity.class,
                new Intent().putExtra(CommonMethods.ID, 5)).setup().get();
        Activity report = Robolectric.buildActivity(ReportActivity.class,
                new Intent().putExtra("user_mode_admin", true)).setup().get();
        // Each screen must hold the banner as the first child of its container, an AdView carrying
        // the banner_ad_unit_id string; an empty container gives null and fails at getAdUnitId.
        for (Activity screen : new Activity[]{print, report}) {
            FrameLayout container = screen.findViewById(R.id.adView_container);
            AdView banner = (AdView) container.getChildAt(0);
            assertEquals(screen.getString(R.string.banner_ad_unit_id), banner.getAdUnitId());
        }
    }

    /**
     * Depth-first search for a text view whose text has exactly these characters; contentEquals
     * also matches styled text. Visibility is not checked, so hidden views count, and false comes
     * only after every view in the tree has been visited.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
