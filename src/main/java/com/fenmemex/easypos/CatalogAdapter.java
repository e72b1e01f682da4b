/*
 * Adapts a list of Item models to a RecyclerView. onCreateViewHolder inflates one card layout per
 * holder, and the holder looks up its views once. onBindViewHolder then fills the name and price
 * text for a position. getItemCount sets the range of positions that get bound, so it must read
 * the same list that binding indexes.
 */
package com.fenmemex.easypos;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenmemex.easypos.model.Item;

import java.util.List;

public final class CatalogAdapter extends RecyclerView.Adapter<CatalogAdapter.ItemViewHolder> {

    private final List<Item> items;

    /**
     * Keeps the caller's list itself rather than a copy, so later edits to it show only after the
     * adapter is notified.
     */
    public CatalogAdapter(List<Item> values) {

        items = values;
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        Item item = items.get(position);
        holder.getNameView().setText(item.getName());
        // BigDecimal.toString keeps the scale, so 12.50 shows as "12.50" and zero shows as "0".
        holder.getPriceView().setText(item.getPrice().toString());
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_catalog_view, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Inner rather than nested, so each holder keeps a reference to its adapter.
     */
    public final class ItemViewHolder extends RecyclerView.ViewHolder {
        private final ImageView imageView;
        private final TextView nameView;
        private final TextView priceView;

        public ItemViewHolder(View view) {
            super(view);
            this.imageView = (ImageView) view.findViewById(R.id.item_image);
            this.nameView = (TextView) view.findViewById(R.id.item_name);
            this.priceView = (TextView) view.findViewById(R.id.content);
        }

        public final TextView getPriceView() {
            return priceView;
        }

        public final TextView getNameView() {
            return nameView;
        }

        @Override
        public String toString() {
            return super.toString() + " '" + priceView.getText() + '\'';
        }
    }
}
