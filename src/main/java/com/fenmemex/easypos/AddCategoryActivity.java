/*
 * Lets the user create a new category or edit an existing one, chosen by the TYPE extra of the
 * launching intent. A TYPE of 0 builds a Category with a fresh id, and a TYPE of 1 loads the
 * stored one by the ID extra. onCreate fills the name and description fields and the color spinner
 * from that category, then wires the floating button to saveCategory. saveCategory copies the
 * fields back into the same object and writes it through the AgentStore made in onCreate. The
 * category field is shared by both methods and must be set before either reads it.
 */
package com.fenmemex.easypos;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.fenmemex.easypos.model.AgentStore;
import com.fenmemex.easypos.model.Category;
import com.fenmemex.easypos.model.CommonMethods;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import java.util.LinkedHashMap;
import java.util.Map;

public final class AddCategoryActivity extends AppCompatActivity {
    /**
     * Set only in onCreate. It stays null if TYPE is neither 0 nor 1 or if the store finds no
     * match, and then the null checks below throw.
     */
    private Category category;
    /**
     * Holds findViewById results keyed by view id and is filled lazily by findCachedView; lookups
     * that find nothing are not stored.
     */
    public Map<Integer, View> viewCache = new LinkedHashMap();

    /**
     * Runs on a floating button click with the store created in onCreate. It copies name,
     * description and color from the form into category, then calls updateCategory, and calls
     * addCategory only when the update returns false, so one button both edits and inserts. On
     * success the screen closes. Any exception, including the throw when category is null, lands
     * in the catch and the screen stays open.
     */
    private static final void saveCategory(AddCategoryActivity addCategoryActivity, Ref.ObjectRef database, View view) {
        Intrinsics.checkNotNullParameter(addCategoryActivity, "this$0");
        Intrinsics.checkNotNullParameter(database, "$database");
        try {
            Category category2 = addCategoryActivity.category;
            if (category2 != null) {
                category2.setName(((EditText) addCategoryActivity.findCachedView(R.id.editTextName)).getText().toString());
                Category category3 = addCategoryActivity.category;
                if (category3 != null) {
                    category3.setDesc(((EditText) addCategoryActivity.findCachedView(R.id.editTextDesc)).getText().toString());
                    Category category4 = addCategoryActivity.category;
                    if (category4 != null) {
                        // The color is stored as the spinner's position in color_array, which
                        // onCreate restores with setSelection; picking the third entry stores 2.
                        category4.setColor(((Spinner) addCategoryActivity.findCachedView(R.id.spinnerCategory)).getSelectedItemPosition());
                        if (!((AgentStore) database.element).updateCategory(addCategoryActivity.category)) {
                            AgentStore agentStore = (AgentStore) database.element;
                            Category category5 = addCategoryActivity.category;
                            if (category5 != null) {
                                agentStore.addCategory(category5);
                            } else {
                                Intrinsics.throwUninitializedPropertyAccessException("category");
                                throw null;
                            }
                        }
                        addCategoryActivity.finish();
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("category");
                        throw null;
                    }
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("category");
                    throw null;
                }
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("category");
                throw null;
            }
        } catch (Exception unused) {
            Toast.makeText(addCategoryActivity, R.string.number_error, Toast.LENGTH_SHORT).show();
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
        setContentView(R.layout.activity_add_catalog_category);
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
        // getNewCategoryId before anything is stored.
        if (extras.getInt(CommonMethods.INSTANCE.getTYPE(), 0) == 0) {
            this.category = new Category(CommonMethods.INSTANCE.getNewCategoryId(this));
        } else {
            Bundle extras2 = getIntent().getExtras();
            Intrinsics.checkNotNull(extras2);
            // TYPE 1 means edit; the category is loaded by the ID extra, which defaults to 0 when
            // absent.
            if (extras2.getInt(CommonMethods.INSTANCE.getTYPE(), 0) == 1) {
                AgentStore agentStore = (AgentStore) database.element;
                Bundle extras3 = getIntent().getExtras();
                Intrinsics.checkNotNull(extras3);
                this.category = agentStore.getCategory(extras3.getInt(CommonMethods.INSTANCE.getID(), 0));
            }
        }
        EditText editText = (EditText) findCachedView(R.id.editTextName);
        Category category2 = this.category;
        // Each of these checks throws when category is null, and unlike in saveCategory there is
        // no catch here, so onCreate fails.
        if (category2 != null) {
            editText.setText(category2.getName());
            EditText editText2 = (EditText) findCachedView(R.id.editTextDesc);
            Category category3 = this.category;
            if (category3 != null) {
                editText2.setText(category3.getDesc());
                // Spinner entries come from color_array, so spinner positions match the stored
                // color values.
                ArrayAdapter<CharSequence> colorAdapter = ArrayAdapter.createFromResource(this, R.array.color_array, android.R.layout.simple_spinner_item);
                Intrinsics.checkNotNullExpressionValue(colorAdapter, "createFromResource(this,…yout.simple_spinner_item)");
                colorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                Spinner spinner = (Spinner) findCachedView(R.id.spinnerCategory);
                Intrinsics.checkNotNull(spinner);
                spinner.setAdapter(colorAdapter);
                Spinner spinner2 = (Spinner) findCachedView(R.id.spinnerCategory);
                Intrinsics.checkNotNull(spinner2);
                Category category4 = this.category;
                if (category4 != null) {
                    spinner2.setSelection(category4.getColor());
                    ((FloatingActionButton) findCachedView(R.id.fab)).setOnClickListener(new View.OnClickListener() {
                        @Override // android.view.View.OnClickListener
                        public final void onClick(View view) {
                            AddCategoryActivity.saveCategory(AddCategoryActivity.this, database, view);
                        }
                    });
                    return;
                }
                Intrinsics.throwUninitializedPropertyAccessException("category");
                throw null;
            }
            Intrinsics.throwUninitializedPropertyAccessException("category");
            throw null;
        }
        Intrinsics.throwUninitializedPropertyAccessException("category");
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
