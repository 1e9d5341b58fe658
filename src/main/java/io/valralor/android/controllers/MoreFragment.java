/*
 * Shows the "more" menu as a vertical list built from a MenuItem array passed in the fragment
 * arguments. getInstance stores the array, onCreate reads it back, and onViewCreated sets up the
 * RecyclerView and hands the array to MoreAdapter. Each row is bound by MoreItemHolder, which
 * nests further MoreItemHolder rows for an item's rightMenu children inside a collapsible
 * container. Tapping any row or nested row opens MenuActivity for that item.
 */
package io.valralor.android.controllers;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.valralor.android.R;
import io.valralor.android.controllers.menu.MenuActivity;
import io.valralor.android.request.model.MenuItem;
import io.valralor.android.utils.FirebaseAnalytics;

import java.util.Objects;

public class MoreFragment extends BaseFragment {
    
    private RecyclerView recyclerView;
    private MenuItem[] menuItems;

    public static MoreFragment getInstance(MenuItem[] menus) {
        MoreFragment fragment = new MoreFragment();
        Bundle args = new Bundle();
        // The array goes in as a Serializable and is cast back to MenuItem[] in onCreate.
        args.putSerializable("menus", menus);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            menuItems = (MenuItem[]) getArguments().getSerializable("menus");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logs the localized "more" title as the home page category each time the fragment
        // resumes.
        FirebaseAnalytics.logHomePageCategory(getContext(), getString(R.string.more));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.more_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = view.findViewById(R.id.more_recycler);
        LinearLayoutManager llm = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(llm);
        recyclerView.setHasFixedSize(true);
        if (getContext() != null) {
            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
            Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.divider_list_line);
            // Throws NullPointerException at once if the divider drawable cannot be loaded, rather
            // than adding a decoration with no drawable.
            Objects.requireNonNull(drawable);
            dividerItemDecoration.setDrawable(drawable);
            recyclerView.addItemDecoration(dividerItemDecoration);
        }
        loadItems();
    }

    private void loadItems() {
        MoreAdapter moreAdapter = new MoreAdapter(menuItems);
        recyclerView.setAdapter(moreAdapter);
    }

    static class MoreEmptyHolder extends RecyclerView.ViewHolder {

        public MoreEmptyHolder(@NonNull View itemView) {
            super(itemView);
        }
    }


    /**
     * Inner, not static, so its click listeners can call the fragment's getContext.
     */
    class MoreAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private static final int TYPE_EMPTY = 0;
        private static final int TYPE_ITEM = 1;

        private final MenuItem[] menuItems;

        MoreAdapter(MenuItem[] menuItems) {
            this.menuItems = menuItems;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == TYPE_EMPTY) {
                return new MoreEmptyHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.more_frament_item_empty, parent, false));
            }
            if (viewType == TYPE_ITEM) {
                return new MoreItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.more_frament_item, parent, false));
            }
            return null;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // The empty holder has nothing to bind; item rows index menuItems, and TYPE_ITEM only
            // appears when the array has at least one entry.
            if (holder instanceof MoreItemHolder) {
                final MenuItem item = (menuItems[position]);
                ((MoreItemHolder) holder).showMore(item);
                // Without a context no click listener is set, so the row cannot be tapped.
                if (getContext() == null) return;
                // getContext is read when the row is clicked, not when it is bound.
                holder.itemView.setOnClickListener(view -> MenuActivity.start(getContext(), item));
                return;
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Example: a null or empty array gives one row at position 0 of TYPE_EMPTY; with three
            // items every position is TYPE_ITEM.
            if (position == 0 && (menuItems == null || menuItems.length == 0))
                return TYPE_EMPTY;
            return TYPE_ITEM;
        }

        @Override
        public int getItemCount() {
            // Example: null or empty gives 1, the single empty row; an array of 3 gives 3.
            return this.menuItems != null && this.menuItems.length > 0 ? this.menuItems.length : 1;
        }
    }

    /**
     * Inner so it can use the fragment's getContext and getResources, also for the nested holders
     * it creates.
     */
    class MoreItemHolder extends RecyclerView.ViewHolder {
        private final TextView textView;
        private final ImageView imageView;
        private final ImageView imgDropDown;
        private final LinearLayout subMenuHolder;

        MoreItemHolder(View itemView) {
            super(itemView);

            imageView = itemView.findViewById(R.id.image);
            imgDropDown = itemView.findViewById(R.id.img_drop_down);
            textView = itemView.findViewById(R.id.text);
            subMenuHolder = itemView.findViewById(R.id.sub_menu_holder);
        }

        void showMore(MenuItem menuItem) {
            textView.setText(menuItem.title);
            // Holders are recycled, so nested rows from the previous item are removed before
            // binding the new one.
            subMenuHolder.removeAllViews();

            if (menuItem.rightMenu != null && menuItem.rightMenu.length > 0) {
                imgDropDown.setVisibility(View.VISIBLE);
                imgDropDown.setOnClickListener(view -> {
                    // Each tap flips between collapsed and expanded and swaps the arrow to match
                    // the new state.
                    boolean isVisible = subMenuHolder.getVisibility() == View.VISIBLE;
                    imgDropDown.setImageResource(isVisible ? R.drawable.ic_arrow_drop_down : R.drawable.ic_arrow_drop_up);
                    subMenuHolder.setVisibility(isVisible ? View.GONE : View.VISIBLE);
                });

                // Every bind starts collapsed with the down arrow, whatever state the recycled
                // holder was left in.
                subMenuHolder.setVisibility(View.GONE);
                imgDropDown.setImageResource(R.drawable.ic_arrow_drop_down);

                for (MenuItem rightMenuItem : menuItem.rightMenu) {
                    // Each child gets its own holder and binds itself recursively, so children
                    // with their own rightMenu get their own drop-down, as deep as the data goes.
                    MoreItemHolder holder = new MoreItemHolder(LayoutInflater.from(getContext()).inflate(R.layout.more_frament_item, subMenuHolder, false));
                    holder.showMore(rightMenuItem);
                    holder.itemView.setOnClickListener(view -> MenuActivity.start(getContext(), rightMenuItem));
                    subMenuHolder.addView(holder.itemView);
                }
            } else {
                imgDropDown.setVisibility(View.GONE);
                subMenuHolder.setVisibility(View.GONE);
            }

            try {
                if (getContext() != null && getContext().getPackageName() != null) {
                    // The icon is looked up by name among drawable resources; a name that matches
                    // none yields identifier 0.
                    imageView.setImageResource(getResources().getIdentifier(menuItem.icon, "drawable", getContext().getPackageName()));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
