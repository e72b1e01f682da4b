/*
 * Support screen with a toolbar whose up arrow acts as back, plus three buttons: dial a phone
 * number, compose an email and open a video playlist. onCreate sets the content view first,
 * because findCachedViewById searches that layout. It then reads the user id from the intent
 * extras for the email subject and wires each button's click handler.
 */
package com.fenmemex.easypos;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.fenmemex.easypos.model.CommonMethods;

import java.util.LinkedHashMap;
import java.util.Map;

public final class SupportActivity extends AppCompatActivity {

    private Context context;
    private String userId;
    /**
     * Maps view ids to views that findCachedViewById has already found.
     */
    public Map<Integer, View> viewCache = new LinkedHashMap<>();

    // Looks a view up once and keeps it for later lookups
    public View findCachedViewById(int id) {
        Map<Integer, View> map = viewCache;
        View view = map.get(id);
        // Only hits are stored; an id that is not found stays uncached and is searched again on
        // the next call.
        if (view == null) {
            view = findViewById(id);
            if (view != null) {
                map.put(id, view);
            }
        }
        return view;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // Shows the up arrow; its clicks arrive in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        context = this;

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // userId stays null when the launching intent has no extras.
            userId = bundle.getString(CommonMethods.INSTANCE.getUSER_ID());
        }

        //region CALL DEVELOPER
        ((ImageButton) findCachedViewById(R.id.call)).setOnClickListener(view -> {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(getString(R.string.developer_phone_uri)));
            context.startActivity(intent);
        });
        //endregion
        //region MAIL DEVELOPER
        ((ImageButton) findCachedViewById(R.id.mail)).setOnClickListener(view -> {

            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.developer_mail)});
            // The subject is the heading string followed by the user id.
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.developer_mail_heading) + userId);
            emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.developer_mail_body));
            // The message/rfc822 type steers the chooser toward email apps.
            emailIntent.setType("message/rfc822");

            startActivity(Intent.createChooser(emailIntent, getString(R.string.developer_client)));
        });
        //endregion
        //region YOUTUBE VIDEO
        ((ImageView) findCachedViewById(R.id.ytVideo)).setOnClickListener(view -> {
            try {
                Uri uri = Uri.parse("https://www.youtube.com/playlist?list=PL0000000000000000000000000000000");
                Intent intentFull = new Intent(Intent.ACTION_VIEW, uri);
                // Pins the intent to the YouTube app; startActivity throws if that app is not
                // installed.
                intentFull.setPackage("com.google.android.youtube");
                startActivity(intentFull);
            } catch (Exception ex) {
                // The fallback sends the same link without a package, so any app that handles it,
                // such as a browser, can open it.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/playlist?list=PL0000000000000000000000000000000")));
            }
        });
        //endregion
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
