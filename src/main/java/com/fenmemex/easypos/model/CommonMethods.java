/*
 * Gathers app-wide constants, formatting helpers and id generators behind a single instance,
 * INSTANCE, and one static initializer fills every field when the class loads. String keys,
 * request codes and size limits are fixed. Several printer byte sequences live in non-final static
 * fields that setters can replace for every later caller. Date, number and currency helpers
 * delegate to Android's DateFormat, SimpleDateFormat, String.format, BigDecimal and Currency. The
 * id generators read current records through AgentStore, gather their ids into a list and draw
 * random candidates until one is absent from that list.
 */
package com.fenmemex.easypos.model;

import android.content.Context;
import android.text.format.DateFormat;

import androidx.annotation.Keep;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;

/**
 * Keep tells code shrinkers to leave the class and its members in place under these names in
 * shrunk builds.
 */
@Keep
public final class CommonMethods {
    /**
     * Paired with FAILURE_RESULT, which is 1; the two codes differ, so a receiver can tell them
     * apart by value alone.
     */
    private static final int SUCCESS_RESULT;
    /**
     * These lowercase public constants are plain strings; projectId is the only one among them
     * whose text differs from its own name.
     */
    public static final String extras = "extras";
    public static final String online = "online";
    public static final String orders = "orders";
    public static final String projectId = "pos";
    public static final String users = "users";
    /**
     * The constructor is private, so this is the only instance, and instance methods are reached
     * through CommonMethods.INSTANCE. getNewOrderId, getCurrencyFormat, getDefaultCurrency and
     * customDateTimeString are static and need no instance.
     */
    public static final CommonMethods INSTANCE;
    /**
     * Each string key here is assigned its own constant name as text in the static block, so a key
     * and its name always match.
     */
    public static final String VISIBLE_ENABLED;
    public static final String PASSWORD;
    private static final String LONGITUDE;
    private static final String LATITUDE;
    /**
     * Set to 150, 500 and 20 in the static block; the fields are private, so only their getters
     * expose them.
     */
    private static final int CATALOG_LIMIT;
    private static final int SALES_LIMIT;
    private static final int LINES_LIMIT;
    public static final String TYPE;
    public static final String PROFILE_ENABLED;
    public static final String ADS_ENABLED;
    public static final String AD_TYPE;
    private static final String RECEIVER;
    private static final String RESULT_DATA_KEY;
    private static final int FAILURE_RESULT;
    public static final String USER_ID;
    public static final String USER_NAME;
    private static final String USER_PW;
    private static final String ADMIN_NAME;
    private static final String ADMIN_PW;
    /**
     * The request codes are 155, 120, 121, 122, 123, 124 and 125, all distinct; a new code should
     * avoid these values so results stay distinguishable by code.
     */
    private static final int MY_PERMISSIONS_REQUEST_FINE_LOCATION;
    private static final String TAG;
    private static final String TIMESTAMP;
    public static final String ID;
    public static final String KOT;
    public static final String BOT;
    private static final String USER_EMAIL;
    private static final int MY_PERMISSIONS_REQUEST_SEND_SMS;
    private static final String MSG_PHONE;
    private static final int REQUEST_CAMERA;
    private static final int REQUEST_READ_PERMISSION;
    private static final int SELECT_FILE;
    private static final int REQUEST_WRITE_PERMISSION;
    private static final String DEPARTMENT;
    private static final String ADMIN;
    private static final String FIRST_TIME;
    private static final String FIRST_LOGIN;
    private static final int REQUEST_CHECK_SETTINGS;
    // ESC/POS printer command sequences
    private static final byte[] INIT;
    public static final byte[] FEED_LINE;
    /**
     * Unlike the final arrays around them, these fourteen fields each have a setter. A replacement
     * is static, so every caller sees it for the rest of the process.
     */
    private static byte[] SELECT_FONT_A;
    private static byte[] SET_BAR_CODE_HEIGHT;
    private static byte[] PRINT_BAR_CODE_1;
    private static byte[] SEND_NULL_BYTE;
    private static byte[] SELECT_PRINT_SHEET;
    private static byte[] FEED_PAPER_AND_CUT;
    private static byte[] SELECT_CYRILLIC_CHARACTER_CODE_TABLE;
    private static byte[] SELECT_BIT_IMAGE_MODE;
    private static byte[] SET_LINE_SPACING_24;
    private static byte[] SET_LINE_SPACING_30;
    private static byte[] TRANSMIT_DLE_PRINTER_STATUS;
    private static byte[] TRANSMIT_DLE_OFFLINE_PRINTER_STATUS;
    private static byte[] TRANSMIT_DLE_ERROR_STATUS;
    private static byte[] TRANSMIT_DLE_ROLL_PAPER_SENSOR_STATUS;
    /**
     * Final fixes only the reference: the getters hand out the arrays themselves, so a caller
     * writing into one changes the bytes for everyone.
     */
    private static final byte[] ESC_FONT_COLOR_DEFAULT;
    private static final byte[] FS_FONT_ALIGN;
    private static final byte[] ESC_ALIGN_LEFT;
    private static final byte[] ESC_ALIGN_RIGHT;
    public static final byte[] ESC_ALIGN_CENTER;
    private static final byte[] ESC_CANCEL_BOLD;
    public static final byte[] ESC_RESET;
    private static final byte[] ESC_HORIZONTAL_CENTERS;
    private static final byte[] ESC_CANCEL_HORIZONTAL_CENTERS;
    private static final byte[] ESC_ENTER;
    private static final byte[] PRINTER_TEST;
    /**
     * defaultFormat, FEED_LINE, ESC_ALIGN_CENTER and ESC_RESET are public, so they can be read
     * directly as well as through their getters.
     */
    public static final byte[] defaultFormat;
    private static final byte[] boldFormat;
    private static final byte[] heightFormat;
    private static final byte[] widthFormat;
    private static final byte[] underlineFormat;
    private static final byte[] smallFormat;
    private static final byte[] boldUnderlineFormat;

    static {
        // Runs once at class load. INSTANCE is built before most fields are set, which has no
        // effect here because the constructor reads nothing.
        SUCCESS_RESULT = 0;
        INSTANCE = new CommonMethods();
        VISIBLE_ENABLED = "VISIBLE_ENABLED";
        PASSWORD = "PASSWORD";
        LONGITUDE = "LONGITUDE";
        LATITUDE = "LATITUDE";
        CATALOG_LIMIT = 150;
        SALES_LIMIT = 500;
        LINES_LIMIT = 20;
        TYPE = "TYPE";
        PROFILE_ENABLED = "PROFILE_ENABLED";
        ADS_ENABLED = "ADS_ENABLED";
        AD_TYPE = "AD_TYPE";
        RECEIVER = "RECEIVER";
        RESULT_DATA_KEY = "RESULT_DATA_KEY";
        FAILURE_RESULT = 1;
        USER_ID = "USER_ID";
        USER_NAME = "USER_NAME";
        USER_PW = "USER_PW";
        ADMIN_NAME = "ADMIN_NAME";
        ADMIN_PW = "ADMIN_PW";
        MY_PERMISSIONS_REQUEST_FINE_LOCATION = 155;
        TAG = "POS_TAG";
        TIMESTAMP = "TIMESTAMP";
        ID = "ID";
        KOT = "KOT";
        BOT = "BOT";
        USER_EMAIL = "USER_EMAIL";
        MY_PERMISSIONS_REQUEST_SEND_SMS = 120;
        MSG_PHONE = "MSG_PHONE";
        REQUEST_CAMERA = 121;
        REQUEST_READ_PERMISSION = 122;
        SELECT_FILE = 123;
        REQUEST_WRITE_PERMISSION = 124;
        DEPARTMENT = "DEPARTMENT";
        ADMIN = "ADMIN";
        FIRST_TIME = "FIRST_TIME";
        FIRST_LOGIN = "FIRST_LOGIN";
        REQUEST_CHECK_SETTINGS = 125;
        // INIT and ESC_RESET are filled with the same two bytes, so their getters yield equal
        // sequences.
        INIT = new byte[]{27, 64};
        FEED_LINE = new byte[]{10};
        SELECT_FONT_A = new byte[]{20, 33, 0};
        SET_BAR_CODE_HEIGHT = new byte[]{29, 104, 100};
        PRINT_BAR_CODE_1 = new byte[]{29, 107, 2};
        SEND_NULL_BYTE = new byte[]{0};
        SELECT_PRINT_SHEET = new byte[]{27, 99, 48, 2};
        FEED_PAPER_AND_CUT = new byte[]{29, 86, 66, 0};
        SELECT_CYRILLIC_CHARACTER_CODE_TABLE = new byte[]{27, 116, 17};
        SELECT_BIT_IMAGE_MODE = new byte[]{27, 42, 33, -128, 0};
        SET_LINE_SPACING_24 = new byte[]{27, 51, 24};
        SET_LINE_SPACING_30 = new byte[]{27, 51, 30};
        TRANSMIT_DLE_PRINTER_STATUS = new byte[]{16, 4, 1};
        TRANSMIT_DLE_OFFLINE_PRINTER_STATUS = new byte[]{16, 4, 2};
        TRANSMIT_DLE_ERROR_STATUS = new byte[]{16, 4, 3};
        TRANSMIT_DLE_ROLL_PAPER_SENSOR_STATUS = new byte[]{16, 4, 4};
        ESC_FONT_COLOR_DEFAULT = new byte[]{27, 114, 0};
        FS_FONT_ALIGN = new byte[]{28, 33, 1, 27, 33, 1};
        ESC_ALIGN_LEFT = new byte[]{27, 97, 0};
        ESC_ALIGN_RIGHT = new byte[]{27, 97, 2};
        ESC_ALIGN_CENTER = new byte[]{27, 97, 1};
        ESC_CANCEL_BOLD = new byte[]{27, 69, 0};
        ESC_RESET = new byte[]{27, 64};
        ESC_HORIZONTAL_CENTERS = new byte[]{27, 68, 20, 28, 0};
        ESC_CANCEL_HORIZONTAL_CENTERS = new byte[]{27, 68, 0};
        ESC_ENTER = new byte[]{27, 74, 64};
        PRINTER_TEST = new byte[]{29, 40, 65};
        // All seven format arrays, from defaultFormat to boldUnderlineFormat, get the same three
        // bytes. Every format getter therefore returns an equal sequence, and choosing one over
        // another changes nothing in the output.
        defaultFormat = new byte[]{27, 33, 0};
        boldFormat = new byte[]{27, 33, 0};
        heightFormat = new byte[]{27, 33, 0};
        widthFormat = new byte[]{27, 33, 0};
        underlineFormat = new byte[]{27, 33, 0};
        smallFormat = new byte[]{27, 33, 0};
        boldUnderlineFormat = new byte[]{27, 33, 0};
    }

    private CommonMethods() {
    }

    /**
     * Uses the device's short date format, then its time format, which follows the user's 12- or
     * 24-hour setting, and joins them with one space. The Calendar only turns the milliseconds
     * into a Date.
     */
    public static final String customDateTimeString(Context context, long milliseconds) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliseconds);
        return DateFormat.getDateFormat(context).format(calendar.getTime()) + " " + DateFormat.getTimeFormat(context).format(calendar.getTime());
    }

    public final String customTimeString(Context context, Calendar calendar) {
        // The pattern gives the abbreviated month, a two-digit day and a two-digit year, then the
        // 12-hour hour, the minutes and an AM or PM marker with no space before it. Locale.US
        // keeps month names and markers in English whatever the device language, and context is
        // unused. Formatting uses the formatter's default time zone, not the one set on the
        // calendar.
        SimpleDateFormat sdfTime = new SimpleDateFormat("MMM dd yy, hh:mma", Locale.US);
        return sdfTime.format(calendar.getTime());
    }

    public final String dateString(Context context, Calendar calendar) {
        // Uses the medium date style from device settings, so the order of day, month and year and
        // the month spelling follow the user's locale.
        return DateFormat.getMediumDateFormat(context).format(calendar.getTime());
    }

    public final String getADMIN() {
        return ADMIN;
    }

    public final String getADMIN_NAME() {
        return ADMIN_NAME;
    }

    public final String getADMIN_PW() {
        return ADMIN_PW;
    }

    public final String getADS_ENABLED() {
        return ADS_ENABLED;
    }

    public final String getAD_TYPE() {
        return AD_TYPE;
    }

    public final String getBOT() {
        return BOT;
    }

    public final byte[] getBoldFormat() {
        return boldFormat;
    }

    public final byte[] getBoldUnderlineFormat() {
        return boldUnderlineFormat;
    }

    public final int getCATALOG_LIMIT() {
        return CATALOG_LIMIT;
    }

    /**
     * Rounds to exactly two decimals with HALF_UP, so 12.345 becomes "12.35" and 7 becomes "7.00";
     * a null amount throws NullPointerException.
     */
    public static final String getCurrencyFormat(BigDecimal amount) {
        return amount.setScale(2, RoundingMode.HALF_UP).toString();
    }

    public final String getDEPARTMENT() {
        return DEPARTMENT;
    }

    /**
     * Only 0 to 3 decimals are honoured; any other value, negatives included, falls back to two.
     * The locale picks the decimal separator, and a null locale makes requireNonNull throw
     * NullPointerException before formatting. Example: 3.14159f with decimal 1 gives "3.1", and
     * with decimal 7 gives "3.14".
     */
    public final String getDecimalString(float number, int decimal, Locale locale) {
        switch (decimal) {
            case 0:
                Objects.requireNonNull(locale);
                return String.format(locale, "%.0f", number);
            case 1:
                Objects.requireNonNull(locale);
                return String.format(locale, "%.1f", number);
            case 2:
                Objects.requireNonNull(locale);
                return String.format(locale, "%.2f", number);
            case 3:
                Objects.requireNonNull(locale);
                return String.format(locale, "%.3f", number);
            default:
                Objects.requireNonNull(locale);
                return String.format(locale, "%.2f", number);
        }
    }

    public static final String getDefaultCurrency() {
        Currency defaultCurrency;
        try {
            // Currency.getInstance throws IllegalArgumentException when the default locale has no
            // supported country, as with a language-only locale, and the catch then falls back to
            // the US currency.
            defaultCurrency = Currency.getInstance(Locale.getDefault());
        } catch (NullPointerException | IllegalArgumentException e) {
            defaultCurrency = Currency.getInstance(Locale.US);
        }

        // The symbol is rendered for the default display locale, so the same currency can look
        // different on different devices.
        return defaultCurrency.getSymbol();
    }

    public final byte[] getDefaultFormat() {
        return defaultFormat;
    }

    public final byte[] getESC_ALIGN_CENTER() {
        return ESC_ALIGN_CENTER;
    }

    public final byte[] getESC_ALIGN_LEFT() {
        return ESC_ALIGN_LEFT;
    }

    public final byte[] getESC_ALIGN_RIGHT() {
        return ESC_ALIGN_RIGHT;
    }

    public final byte[] getESC_CANCEL_BOLD() {
        return ESC_CANCEL_BOLD;
    }

    public final byte[] getESC_CANCEL_HORIZONTAL_CENTERS() {
        return ESC_CANCEL_HORIZONTAL_CENTERS;
    }

    public final byte[] getESC_ENTER() {
        return ESC_ENTER;
    }

    public final byte[] getESC_FONT_COLOR_DEFAULT() {
        return ESC_FONT_COLOR_DEFAULT;
    }

    public final byte[] getESC_HORIZONTAL_CENTERS() {
        return ESC_HORIZONTAL_CENTERS;
    }

    public final byte[] getESC_RESET() {
        return ESC_RESET;
    }

    public final int getFAILURE_RESULT() {
        return FAILURE_RESULT;
    }

    public final byte[] getFEED_LINE() {
        return FEED_LINE;
    }

    public final byte[] getFEED_PAPER_AND_CUT() {
        return FEED_PAPER_AND_CUT;
    }

    public final String getFIRST_LOGIN() {
        return FIRST_LOGIN;
    }

    public final String getFIRST_TIME() {
        return FIRST_TIME;
    }

    public final byte[] getFS_FONT_ALIGN() {
        return FS_FONT_ALIGN;
    }

    public final byte[] getHeightFormat() {
        return heightFormat;
    }

    public final String getID() {
        return ID;
    }

    public final byte[] getINIT() {
        return INIT;
    }

    public final String getKOT() {
        return KOT;
    }

    public final String getLATITUDE() {
        return LATITUDE;
    }

    public final int getLINES_LIMIT() {
        return LINES_LIMIT;
    }

    public final String getLONGITUDE() {
        return LONGITUDE;
    }

    public final String getMSG_PHONE() {
        return MSG_PHONE;
    }

    public final int getMY_PERMISSIONS_REQUEST_FINE_LOCATION() {
        return MY_PERMISSIONS_REQUEST_FINE_LOCATION;
    }

    public final int getMY_PERMISSIONS_REQUEST_SEND_SMS() {
        return MY_PERMISSIONS_REQUEST_SEND_SMS;
    }

    /**
     * Every call builds a new AgentStore and reloads all categories; a null list counts as no ids
     * taken.
     */
    public final int getNewCategoryId(Context context) {
        AgentStore agentStore = new AgentStore(context);
        Random random = new Random();
        ArrayList<Category> categories = agentStore.getCategories();
        ArrayList<Integer> res = new ArrayList<>();
        if (categories != null) {
            int size = categories.size();
            for (int i = 0; i < size; i++) {
                res.add(categories.get(i).getId());
            }
        }

        // Draw random ids until one is not taken yet
        int category = random.nextInt(100000);
        // nextInt yields 0 to 99999, and the increment shifts that to 1 to 100000, so a draw of 41
        // tests 42. A taken value leads to a fresh random draw rather than a step to the next
        // number, and the method returns only once a free id turns up. Each check scans the whole
        // list.
        while (true) {
            category++;
            if (!res.contains(category)) {
                return category;
            }
            category = random.nextInt(100000);
        }
    }

    /**
     * Uses the same scheme as getNewCategoryId over discount ids, so the result lies between 1 and
     * 100000 and is unique only among discounts, not across categories or items.
     */
    public final int getNewDiscountId(Context context) {
        AgentStore agentStore = new AgentStore(context);
        Random random = new Random();
        ArrayList<Discount> discounts = agentStore.getDiscounts();
        ArrayList<Integer> res = new ArrayList<>();
        if (discounts != null) {
            int size = discounts.size();
            for (int i = 0; i < size; i++) {
                res.add(discounts.get(i).getId());
            }
        }

        // Draw random ids until one is not taken yet
        int discount = random.nextInt(100000);
        while (true) {
            discount++;
            if (!res.contains(discount)) {
                return discount;
            }
            discount = random.nextInt(100000);
        }
    }

    /**
     * Loads items through a new AgentStore and draws in the same 1 to 100000 range, checking only
     * against item ids.
     */
    public final int getNewItemId(Context context) {
        AgentStore agentStore = new AgentStore(context);
        Random random = new Random();
        ArrayList<Item> items = agentStore.getItems();
        ArrayList<Integer> res = new ArrayList<>();
        if (items != null) {
            for (Item it : items) {
                res.add(it.getId());
            }
        }

        // Draw random ids until one is not taken yet
        int item = random.nextInt(100000);
        while (true) {
            item++;
            if (!res.contains(item)) {
                return item;
            }
            item = random.nextInt(100000);
        }
    }

    /**
     * Static, unlike its sibling generators, so it can be called without INSTANCE; order ids come
     * from the same 1 to 100000 range.
     */
    public static final int getNewOrderId(Context context) {
        AgentStore agentStore = new AgentStore(context);
        Random random = new Random();
        ArrayList<Order> orderList = agentStore.getOrders();
        ArrayList<Integer> res = new ArrayList<>();
        if (orderList != null) {
            int size = orderList.size();
            for (int i = 0; i < size; i++) {
                res.add(orderList.get(i).getId());
            }
        }

        // Draw random ids until one is not taken yet
        int order = random.nextInt(100000);
        while (true) {
            order++;
            if (!res.contains(order)) {
                return order;
            }
            order = random.nextInt(100000);
        }
    }

    /**
     * Collects ids above 100000 from the items inside stored orders, not from the catalog. A null
     * order list counts as none, but each order's item list is iterated directly.
     */
    public final int getNonCatItemId(Context context) {
        AgentStore agentStore = new AgentStore(context);
        Random random = new Random();
        ArrayList<Order> orderList = agentStore.getOrders();
        ArrayList<Integer> res = new ArrayList<>();
        if (orderList != null) {
            for (Order order : orderList) {
                for (Item it : order.getItems()) {
                    // Items outside the catalog use ids above 100000
                    if (it.getId() > 100000) {
                        res.add(it.getId());
                    }
                }
            }
        }

        int order = random.nextInt(100000);
        while (true) {
            order++;
            // The candidate runs from 1 to 100000, so the returned id runs from 100001 to 200000.
            // A draw of 41 gives 42 and then 100042, which is above every id the other generators
            // can return.
            int id = order + 100000;
            if (!res.contains(id)) {
                return id;
            }
            order = random.nextInt(100000);
        }
    }

    public final String getPASSWORD() {
        return PASSWORD;
    }

    public final byte[] getPRINTER_TEST() {
        return PRINTER_TEST;
    }

    public final byte[] getPRINT_BAR_CODE_1() {
        return PRINT_BAR_CODE_1;
    }

    public final String getPROFILE_ENABLED() {
        return PROFILE_ENABLED;
    }

    public final String getRECEIVER() {
        return RECEIVER;
    }

    public final int getREQUEST_CAMERA() {
        return REQUEST_CAMERA;
    }

    public final int getREQUEST_CHECK_SETTINGS() {
        return REQUEST_CHECK_SETTINGS;
    }

    public final int getREQUEST_READ_PERMISSION() {
        return REQUEST_READ_PERMISSION;
    }

    public final int getREQUEST_WRITE_PERMISSION() {
        return REQUEST_WRITE_PERMISSION;
    }

    public final String getRESULT_DATA_KEY() {
        return RESULT_DATA_KEY;
    }

    public final int getSALES_LIMIT() {
        return SALES_LIMIT;
    }

    /**
     * This getter and the others backed by non-final fields return whatever array a setter last
     * stored, not necessarily the bytes set in the static block.
     */
    public final byte[] getSELECT_BIT_IMAGE_MODE() {
        return SELECT_BIT_IMAGE_MODE;
    }

    public final byte[] getSELECT_CYRILLIC_CHARACTER_CODE_TABLE() {
        return SELECT_CYRILLIC_CHARACTER_CODE_TABLE;
    }

    public final int getSELECT_FILE() {
        return SELECT_FILE;
    }

    public final byte[] getSELECT_FONT_A() {
        return SELECT_FONT_A;
    }

    public final byte[] getSELECT_PRINT_SHEET() {
        return SELECT_PRINT_SHEET;
    }

    public final byte[] getSEND_NULL_BYTE() {
        return SEND_NULL_BYTE;
    }

    public final byte[] getSET_BAR_CODE_HEIGHT() {
        return SET_BAR_CODE_HEIGHT;
    }

    public final byte[] getSET_LINE_SPACING_24() {
        return SET_LINE_SPACING_24;
    }

    public final byte[] getSET_LINE_SPACING_30() {
        return SET_LINE_SPACING_30;
    }

    public final int getSUCCESS_RESULT() {
        return SUCCESS_RESULT;
    }

    public final byte[] getSmallFormat() {
        return smallFormat;
    }

    public final String getTAG() {
        return TAG;
    }

    public final String getTIMESTAMP() {
        return TIMESTAMP;
    }

    public final byte[] getTRANSMIT_DLE_ERROR_STATUS() {
        return TRANSMIT_DLE_ERROR_STATUS;
    }

    public final byte[] getTRANSMIT_DLE_OFFLINE_PRINTER_STATUS() {
        return TRANSMIT_DLE_OFFLINE_PRINTER_STATUS;
    }

    public final byte[] getTRANSMIT_DLE_PRINTER_STATUS() {
        return TRANSMIT_DLE_PRINTER_STATUS;
    }

    public final byte[] getTRANSMIT_DLE_ROLL_PAPER_SENSOR_STATUS() {
        return TRANSMIT_DLE_ROLL_PAPER_SENSOR_STATUS;
    }

    public final String getTYPE() {
        return TYPE;
    }

    public final String getUSER_EMAIL() {
        return USER_EMAIL;
    }

    public final String getUSER_ID() {
        return USER_ID;
    }

    public final String getUSER_NAME() {
        return USER_NAME;
    }

    public final String getUSER_PW() {
        return USER_PW;
    }

    public final byte[] getUnderlineFormat() {
        return underlineFormat;
    }

    public final String getVISIBLE_ENABLED() {
        return VISIBLE_ENABLED;
    }

    public final byte[] getWidthFormat() {
        return widthFormat;
    }

    /**
     * Stores the caller's array reference in the shared static field without copying it, so later
     * edits to that array also reach every reader. The same holds for each setter below.
     */
    public final void setFEED_PAPER_AND_CUT(byte[] bytes) {
        FEED_PAPER_AND_CUT = bytes;
    }

    public final void setPRINT_BAR_CODE_1(byte[] bytes) {
        PRINT_BAR_CODE_1 = bytes;
    }

    public final void setSELECT_BIT_IMAGE_MODE(byte[] bytes) {
        SELECT_BIT_IMAGE_MODE = bytes;
    }

    public final void setSELECT_CYRILLIC_CHARACTER_CODE_TABLE(byte[] bytes) {
        SELECT_CYRILLIC_CHARACTER_CODE_TABLE = bytes;
    }

    public final void setSELECT_FONT_A(byte[] bytes) {
        SELECT_FONT_A = bytes;
    }

    public final void setSELECT_PRINT_SHEET(byte[] bytes) {
        SELECT_PRINT_SHEET = bytes;
    }

    public final void setSEND_NULL_BYTE(byte[] bytes) {
        SEND_NULL_BYTE = bytes;
    }

    public final void setSET_BAR_CODE_HEIGHT(byte[] bytes) {
        SET_BAR_CODE_HEIGHT = bytes;
    }

    public final void setSET_LINE_SPACING_24(byte[] bytes) {
        SET_LINE_SPACING_24 = bytes;
    }

    public final void setSET_LINE_SPACING_30(byte[] bytes) {
        SET_LINE_SPACING_30 = bytes;
    }

    public final void setTRANSMIT_DLE_ERROR_STATUS(byte[] bytes) {
        TRANSMIT_DLE_ERROR_STATUS = bytes;
    }

    public final void setTRANSMIT_DLE_OFFLINE_PRINTER_STATUS(byte[] bytes) {
        TRANSMIT_DLE_OFFLINE_PRINTER_STATUS = bytes;
    }

    public final void setTRANSMIT_DLE_PRINTER_STATUS(byte[] bytes) {
        TRANSMIT_DLE_PRINTER_STATUS = bytes;
    }

    public final void setTRANSMIT_DLE_ROLL_PAPER_SENSOR_STATUS(byte[] bytes) {
        TRANSMIT_DLE_ROLL_PAPER_SENSOR_STATUS = bytes;
    }

    /**
     * Returns the time only, formatted per the 12- or 24-hour setting that the context supplies.
     */
    public final String timeString(Context context, Calendar calendar) {
        return DateFormat.getTimeFormat(context).format(calendar.getTime());
    }
}
