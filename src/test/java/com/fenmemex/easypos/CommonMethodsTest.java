/*
 * Tests CommonMethods' id generators, money and decimal formatting, and date strings. The id test
 * fills the "agent_store" shared preferences with JSON arrays that take every id in a range except
 * multiples of 20. Any id a generator returns must then be a free multiple of 20. One order also
 * carries an items array over 100001..200000 with the same gaps, so the non-category item id must
 * avoid ids held inside orders. The date test sets the default time zone to UTC and restores it
 * afterwards.
 */
package com.fenmemex.easypos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.fenmemex.easypos.model.CommonMethods;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class CommonMethodsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final CommonMethods common = CommonMethods.INSTANCE;

    @Test
    public void newIdsStayInTheirRangesAndSkipTakenIds() {
        // Only multiples of 20 are free, so most draws hit a taken id and must be drawn again.
        JsonArray orders = taken(1, new JsonArray());
        // Every order record first gets the same empty items array. Then the first order's array
        // is replaced, so all the taken ids from 100001 to 200000 sit in that one order.
        orders.get(0).getAsJsonObject().add("items", taken(100001, null));
        // Mode 0 is MODE_PRIVATE. commit writes synchronously, so the data is in place before any
        // generator reads it.
        app.getSharedPreferences("agent_store", 0).edit()
                .putString("categories", taken(1, null).toString())
                .putString("discounts", taken(1, null).toString())
                .putString("items", taken(1, null).toString())
                .putString("orders", orders.toString()).commit();
        // Two rounds give each generator more than one draw that must avoid the taken ids.
        for (int n = 0; n < 2; n++) {
            for (int id : new int[]{common.getNewCategoryId(app), common.getNewDiscountId(app),
                    common.getNewItemId(app), CommonMethods.getNewOrderId(app)}) {
                // The message is the id itself, so a failure shows the value that was returned.
                assertTrue(id + "", id >= 1 && id <= 100000 && id % 20 == 0);
            }
            int nonCat = common.getNonCatItemId(app);
            assertTrue(nonCat + "", nonCat > 100000 && nonCat <= 200000 && nonCat % 20 == 0);
        }
    }

    @Test
    public void moneyAndDecimalFormats() {
        // The tie in the third decimal place rounds up, so 2.125 gives 2.13.
        assertEquals("2.13", CommonMethods.getCurrencyFormat(new BigDecimal("2.125")));
        // Digit counts 0 to 3 give that many decimals, so 1.5 with 0 digits becomes "2". A count
        // of 7 gives two places, the same as 2.
        String[] expected = {"2", "1.5", "1.50", "1.500", "1.50"};
        int[] digits = {0, 1, 2, 3, 7};
        for (int i = 0; i < digits.length; i++) {
            assertEquals(expected[i], common.getDecimalString(1.5f, digits[i], Locale.US));
        }
        // The locale decides the decimal separator: a comma for Germany, a point for the US.
        assertEquals("1,50", common.getDecimalString(1.5f, 2, Locale.GERMANY));
    }

    @Test
    public void dateFormats() {
        TimeZone zone = TimeZone.getDefault();
        // With UTC fixed, the set time always formats as 15:04 on any machine. The finally block
        // restores the zone so later tests are unaffected.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            Calendar time = Calendar.getInstance();
            time.setTimeInMillis(1704207840000L); // 2024-01-02 15:04 UTC
            assertEquals("1/2/24 3:04 PM", CommonMethods.customDateTimeString(app, time.getTimeInMillis()));
            assertEquals("Jan 02 24, 03:04PM", common.customTimeString(app, time));
            assertEquals("Jan 2, 2024", common.dateString(app, time));
            assertEquals("3:04 PM", common.timeString(app, time));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** The ids first..first+99999 except multiples of 20, each as {"id": n} (with items when given). */
    private static JsonArray taken(int first, JsonArray items) {
        JsonArray array = new JsonArray();
        // This covers 100000 ids, of which 5000 are multiples of 20 and skipped, leaving 95000
        // records.
        for (int id = first; id < first + 100000; id++) {
            if (id % 20 == 0) {
                continue;
            }
            JsonObject record = new JsonObject();
            record.addProperty("id", id);
            if (items != null) {
                // The same items array instance is attached to every record.
                record.add("items", items);
            }
            array.add(record);
        }
        return array;
    }
}
