/*
 * Shows a screen titled by its toolbar, set as the action bar, with a floating button that shows a
 * long Snackbar with fixed text and an "Action" button that has no click handler.
 */
package com.fenmemex.easypos;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

public final class PaymentTypeActivity extends AppCompatActivity {
    private static final void showSnackbar(View view) {
        Snackbar snackbar = Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG);
        snackbar.setAction("Action", null);
        snackbar.show();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_payment_type);
        setSupportActionBar((Toolbar)findViewById(R.id.toolbar));
        ((FloatingActionButton)findViewById(R.id.fab)).setOnClickListener((view) -> showSnackbar(view));
    }
}
