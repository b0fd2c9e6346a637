/*
 * Adapter that keeps its own list of products. setItems replaces the list as a whole and redraws
 * every row. Each row shows the name, the price (priceDisplay, or "R$ " followed by the raw price)
 * and, when there is one, the image loaded by Glide. Taps are passed to the OnProductClick given
 * at construction.
 */
package net.telvira.pojavlaunch.warriors.store;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import net.fenvetia.redewarriors.R;
import net.telvira.pojavlaunch.warriors.store.model.StoreProduct;

/** The store's product list: image, name and price; a tap opens the product. */
public class StoreAdapter extends RecyclerView.Adapter<StoreAdapter.Holder> {
    public interface OnProductClick {
        void onProductClick(StoreProduct product);
    }

    private final OnProductClick listener;
    private final List<StoreProduct> items = new ArrayList<>();

    public StoreAdapter(OnProductClick listener) {
        this.listener = listener;
    }

    /**
     * The items are copied into the adapter's own list, so later changes to the caller's list do
     * not show until the next setItems.
     */
    public void setItems(List<StoreProduct> products) {
        items.clear();
        items.addAll(products);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_store_product, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        StoreProduct product = items.get(position);
        holder.name.setText(product.name);
        // Without priceDisplay, a price of 9.9 shows as "R$ 9.9", using Java's default double
        // text.
        holder.price.setText(product.priceDisplay != null ? product.priceDisplay : "R$ " + product.price);
        // Glide loads the image asynchronously into the row's view, scaled to fit.
        if (product.image != null) Glide.with(holder.image.getContext()).load(product.image).fitCenter().into(holder.image);
        holder.itemView.setOnClickListener(v -> listener.onProductClick(product));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Each holder looks up its views once, and they are reused whenever the row is rebound.
     */
    static class Holder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView name;
        final TextView price;

        Holder(View view) {
            super(view);
            image = view.findViewById(R.id.store_item_image);
            name = view.findViewById(R.id.store_item_name);
            price = view.findViewById(R.id.store_item_price);
        }
    }
}
