/*
 * Edits one catalog item through four text fields and writes it to the local store. onCreate picks
 * the item, fills the fields from it and wires the floating button to saveItem. saveItem writes
 * the fields back into that same object and closes the screen. The item field is the state both
 * share, so saveItem relies on onCreate having set it.
 */
package com.fenmemex.easypos;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.fenmemex.easypos.model.AgentStore;
import com.fenmemex.easypos.model.CommonMethods;
import com.fenmemex.easypos.model.Item;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.math.BigDecimal;

/**
 * TYPE 0 (or missing) creates a new item. TYPE 1 loads the one with the given ID.
 */
public final class AddItemActivity extends AppCompatActivity {
    /**
     * Set once in onCreate and changed in place by saveItem; its id decides whether the save
     * replaces a stored record or appends a new one.
     */
    private Item item;
    private AgentStore database;

    /**
     * The numbers are parsed before any field is set, so a bad number changes nothing. Update is
     * tried first, and add only runs when it reports false.
     */
    private void saveItem() {
        int code;
        BigDecimal price;
        BigDecimal count;
        try {
            // The code must be a whole number in int range, so "7.5" or an empty field throws
            // NumberFormatException; the BigDecimal constructors below throw the same, so one
            // catch covers all three.
            code = Integer.parseInt(((EditText) findViewById(R.id.editTextCode)).getText().toString());
            price = new BigDecimal(((EditText) findViewById(R.id.editTextPrice)).getText().toString());
            count = new BigDecimal(((EditText) findViewById(R.id.editTextCount)).getText().toString());
        } catch (NumberFormatException e) {
            Toast.makeText(this, R.string.number_error, Toast.LENGTH_SHORT).show();
            return;
        }
        item.setCode(code);
        item.setName(((EditText) findViewById(R.id.editTextName)).getText().toString());
        item.setPrice(price);
        item.setCount(count);
        if (!database.updateItem(item)) {
            database.addItem(item);
        }
        // Reached only after every number parsed; on a number error the screen stays open with the
        // user's text as typed.
        finish();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_add_item);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        database = new AgentStore(this);
        Bundle extras = getIntent().getExtras();
        if (extras.getInt(CommonMethods.INSTANCE.getTYPE(), 0) == 0) {
            item = new Item(CommonMethods.INSTANCE.getNewItemId(this));
        } else if (extras.getInt(CommonMethods.INSTANCE.getTYPE(), 0) == 1) {
            // ID falls back to 0 when the extra is absent, which then looks up an item with id 0.
            item = database.getItem(extras.getInt(CommonMethods.INSTANCE.getID(), 0));
        }
        ((EditText) findViewById(R.id.editTextCode)).setText(String.valueOf(item.getCode()));
        ((EditText) findViewById(R.id.editTextName)).setText(item.getName());
        ((EditText) findViewById(R.id.editTextPrice)).setText(CommonMethods.INSTANCE.getCurrencyFormat(item.getPrice()));
        ((EditText) findViewById(R.id.editTextCount)).setText(item.getCount().toPlainString());
        ((FloatingActionButton) findViewById(R.id.fab)).setOnClickListener(view -> saveItem());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            // The up arrow enabled in onCreate acts like the back key, so leaving this way saves
            // nothing.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
