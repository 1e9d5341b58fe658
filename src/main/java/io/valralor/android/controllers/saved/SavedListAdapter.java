/*
 * A generic RecyclerView adapter for saved items. The caller supplies the row layout, the list, a
 * Binder that fills each row's image and title, and an optional click listener. Holder looks both
 * views up once per inflated row, and onBindViewHolder hands the item at that position to the
 * binder.
 */
package io.valralor.android.controllers.saved;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import io.valralor.android.R;

import java.util.List;

/**
 * List of saved things: each row an image (saved_item_image) and, where the row layout has one, a
 * title (saved_item_title), filled by the binder; a tap hands the item to the listener.
 */
public class SavedListAdapter<T> extends RecyclerView.Adapter<SavedListAdapter.Holder> {

    public interface Binder<T> {
        void bind(T item, ImageView image, TextView title);
    }

    public interface OnItemClickListener<T> {
        void onItemClick(T item);
    }

    private final int layoutId;
    private final List<T> items;
    private final Binder<T> binder;
    /**
     * May be null, and rows are then not clickable.
     */
    private final OnItemClickListener<T> listener;

    public SavedListAdapter(int layoutId, List<T> items, Binder<T> binder, OnItemClickListener<T> listener) {
        this.layoutId = layoutId;
        // The list is kept as passed in, so later changes to it show only after the adapter is
        // notified.
        this.items = items;
        this.binder = binder;
        this.listener = listener;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        T item = items.get(position);
        binder.bind(item, holder.image, holder.title);
        // Set on every bind because holders are reused across positions; null clears a listener
        // left from an earlier item.
        holder.itemView.setOnClickListener(listener == null ? null : v -> listener.onItemClick(item));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView title;

        Holder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.saved_item_image);
            // Null when the row layout has no title view, and the binder then receives a null
            // title.
            title = itemView.findViewById(R.id.saved_item_title);
        }
    }
}
