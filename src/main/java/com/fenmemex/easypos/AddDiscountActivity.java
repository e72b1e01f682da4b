/*
 * Lets the user create a new discount or edit an existing one, chosen by the TYPE extra of the
 * launching intent. A TYPE of 0 makes a Discount with a fresh id, and a TYPE of 1 loads the stored
 * one by the ID extra. onCreate fills the name, description, percentage checkbox and amount fields
 * from that discount, then wires the floating button to saveDiscount. saveDiscount parses the
 * amount, copies every field back into the same object and writes it through the AgentStore made
 * in onCreate. The discount field is shared by both methods and must be set before either runs.
 */
package com.fenmemex.easypos;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.fenmemex.easypos.model.AgentStore;
import com.fenmemex.easypos.model.CommonMethods;
import com.fenmemex.easypos.model.Discount;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

public final class AddDiscountActivity extends AppCompatActivity {
    /**
     * Set only in onCreate. It stays null if TYPE is neither 0 nor 1 or if the store finds no
     * match, and then the null checks below throw.
     */
    private Discount discount;
    /**
     * Holds findViewById results keyed by view id and is filled lazily by findCachedView; lookups
     * that find nothing are not stored.
     */
    public Map<Integer, View> viewCache = new LinkedHashMap();

    /**
     * Runs on a floating button click with the store created in onCreate. On success it writes the
     * discount and closes the screen. Any exception, from parsing or from the null checks, is
     * caught, shown as a toast, and leaves the screen open.
     */
    private static final void saveDiscount(AddDiscountActivity addDiscountActivity, Ref.ObjectRef database, View view) {
        Intrinsics.checkNotNullParameter(addDiscountActivity, "this$0");
        Intrinsics.checkNotNullParameter(database, "$database");
        try {
            // The amount is parsed before any setter runs, so a bad number leaves the discount
            // object unchanged. "12.50" becomes 12.50, while "" or "12,50" throws
            // NumberFormatException and goes to the catch.
            BigDecimal bigDecimal = new BigDecimal(((EditText) addDiscountActivity.findCachedView(R.id.editTextDiscount)).getText().toString());
            Discount discount2 = addDiscountActivity.discount;
            if (discount2 != null) {
                discount2.setDiscount(bigDecimal);
                Discount discount3 = addDiscountActivity.discount;
                if (discount3 != null) {
                    discount3.setName(((EditText) addDiscountActivity.findCachedView(R.id.editTextName)).getText().toString());
                    Discount discount4 = addDiscountActivity.discount;
                    if (discount4 != null) {
                        // The checkbox decides whether the amount counts as a percentage; the
                        // amount itself gets no range check here.
                        discount4.setPercentage(((CheckBox) addDiscountActivity.findCachedView(R.id.checkBoxPercentage)).isChecked());
                        Discount discount5 = addDiscountActivity.discount;
                        if (discount5 != null) {
                            discount5.setDesc(((EditText) addDiscountActivity.findCachedView(R.id.editTextDesc)).getText().toString());
                            // A false result from updateDiscount means there is no stored row to
                            // update, so addDiscount inserts it instead.
                            if (!((AgentStore) database.element).updateDiscount(addDiscountActivity.discount)) {
                                AgentStore agentStore = (AgentStore) database.element;
                                Discount discount6 = addDiscountActivity.discount;
                                if (discount6 != null) {
                                    agentStore.addDiscount(discount6);
                                } else {
                                    Intrinsics.throwUninitializedPropertyAccessException("discount");
                                    throw null;
                                }
                            }
                            addDiscountActivity.finish();
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("discount");
                            throw null;
                        }
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("discount");
                        throw null;
                    }
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("discount");
                    throw null;
                }
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("discount");
                throw null;
            }
        } catch (Exception unused) {
            // Every failure here shows the number_error message, and the activity is not finished.
            Toast.makeText(addDiscountActivity, R.string.number_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns the cached view for this id and calls findViewById only on the first request. A null
     * result is returned without caching, so a later call searches again. Callers cast and
     * dereference the result directly, so an id missing from the layout fails at the call site.
     */
    public View findCachedView(int id) {
        Map<Integer, View> map = this.viewCache;
        View view = map.get(id);
        if (view == null) {
            View found = findViewById(id);
            if (found == null) {
                return null;
            }
            map.put(id, found);
            view = found;
        }
        return view;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Must come before any findCachedView call, since lookups search this layout and a miss is
        // never cached.
        setContentView(R.layout.activity_add_catalog_discount);
        setSupportActionBar((Toolbar) findCachedView(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        // Throws if no action bar is attached. Enabling the home arrow is what makes
        // onOptionsItemSelected receive android.R.id.home.
        Intrinsics.checkNotNull(actionBar);
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The store is kept in database.element so the click listener created below can reach the same
        // instance.
        Ref.ObjectRef database = new Ref.ObjectRef();
        database.element = new AgentStore(this);
        Bundle extras = getIntent().getExtras();
        // Launching without extras throws here.
        Intrinsics.checkNotNull(extras);
        // TYPE 0 means create, and a missing TYPE also reads as 0; the new id comes from
        // getNewDiscountId before anything is stored.
        if (extras.getInt(CommonMethods.INSTANCE.getTYPE(), 0) == 0) {
            this.discount = new Discount(CommonMethods.INSTANCE.getNewDiscountId(this));
        } else {
            Bundle extras2 = getIntent().getExtras();
            Intrinsics.checkNotNull(extras2);
            // TYPE 1 means edit; the discount is loaded by the ID extra, which defaults to 0 when
            // absent.
            if (extras2.getInt(CommonMethods.INSTANCE.getTYPE(), 0) == 1) {
                AgentStore agentStore = (AgentStore) database.element;
                Bundle extras3 = getIntent().getExtras();
                Intrinsics.checkNotNull(extras3);
                this.discount = agentStore.getDiscount(extras3.getInt(CommonMethods.INSTANCE.getID(), 0));
            }
        }
        EditText editText = (EditText) findCachedView(R.id.editTextName);
        Discount discount2 = this.discount;
        // Each of these checks throws when discount is null, and unlike in saveDiscount there is
        // no catch here, so onCreate fails.
        if (discount2 != null) {
            editText.setText(discount2.getName());
            EditText editText2 = (EditText) findCachedView(R.id.editTextDesc);
            Discount discount3 = this.discount;
            if (discount3 != null) {
                editText2.setText(discount3.getDesc());
                CheckBox checkBox = (CheckBox) findCachedView(R.id.checkBoxPercentage);
                Discount discount4 = this.discount;
                if (discount4 != null) {
                    checkBox.setChecked(discount4.getPercentage());
                    EditText editText3 = (EditText) findCachedView(R.id.editTextDiscount);
                    CommonMethods commonMethods = CommonMethods.INSTANCE;
                    Discount discount5 = this.discount;
                    if (discount5 != null) {
                        // The save parses this text back with new BigDecimal, so it must still be
                        // a plain decimal number when the button is pressed, or the save shows the
                        // error toast.
                        editText3.setText(commonMethods.getCurrencyFormat(discount5.getDiscount()));
                        ((FloatingActionButton) findCachedView(R.id.fab)).setOnClickListener(new View.OnClickListener() {
                            @Override // android.view.View.OnClickListener
                            public final void onClick(View view) {
                                AddDiscountActivity.saveDiscount(AddDiscountActivity.this, database, view);
                            }
                        });
                        return;
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("discount");
                    throw null;
                }
                Intrinsics.throwUninitializedPropertyAccessException("discount");
                throw null;
            }
            Intrinsics.throwUninitializedPropertyAccessException("discount");
            throw null;
        }
        Intrinsics.throwUninitializedPropertyAccessException("discount");
        throw null;
    }

    @Override // android.app.Activity
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Intrinsics.checkNotNullParameter(menuItem, "item");
        // Only the up arrow is handled here, by going back as the back key would, and returning
        // true marks the event consumed; other items get the default handling.
        if (menuItem.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(menuItem);
        }
        onBackPressed();
        return true;
    }
}
