/*
 * Hosts a left and a right navigation list in an AndroidX drawer and reports taps to one
 * DrawerItemSelectedListener. onAttachedToWindow does all the building: it finds both
 * RecyclerViews, builds the left list from the selected language's menus plus the submenus of
 * items in expanded, and installs the adapters and a drawer toggle. The arrow and right-list taps
 * call it again to rebuild the left list after expanded changes. The outer class shares
 * currentPosition, expanded, calledFirst and initCurrentLeftMenuId with its inner adapters, which
 * read and write them directly. A selection asked for before the left adapter exists waits in
 * initCurrentLeftMenuId and is applied at the end of the next build.
 */
package io.valralor.android.ui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.valralor.android.App;
import io.valralor.android.R;
import io.valralor.android.request.model.MenuItem;
import io.valralor.android.request.model.MenuType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// Drawer layout with a left menu and a right menu
public class DrawerLayout extends androidx.drawerlayout.widget.DrawerLayout {

    /**
     * Log tag used by the debug lines here and in the inner adapters.
     */
    String TAG = "DrawerLayout";

    /**
     * Both lists are found in onAttachedToWindow, so openLeft, openRight and showRightMenu, which
     * use them directly, should only be called after the view is attached.
     */
    RecyclerView leftDrawer;
    RecyclerView rightDrawer;

    /**
     * Receives left and right selections; while it is null, left selections still update
     * currentPosition and right leaf taps still close the drawers.
     */
    DrawerItemSelectedListener listener;

    /**
     * Index into the current left adapter's itemList of the item last reported by itemSelected, or
     * -1 for none; it makes a repeated tap on the same row do nothing.
     */
    private int currentPosition = -1;


    /**
     * The constructors only forward to the framework; all setup is in onAttachedToWindow, where
     * the child lists can be found by id.
     */
    public DrawerLayout(@NonNull Context context) {
        super(context);
    }

    public DrawerLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawerLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    /**
     * Runs on each attach and again when called directly to rebuild; each step checks for an
     * earlier adapter so that a rerun leaves padding, the right lock and the right items as they
     * were.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Log.d(TAG, "onAttachedToWindow");
        // In the layout preview this returns early, so neither App nor the Activity casts below
        // are reached.
        if (isInEditMode()) {
            return;
        }

        // Find the drawers
        leftDrawer = findViewById(R.id.left_drawer);
        rightDrawer = findViewById(R.id.right_drawer);

        // In full-screen mode the status bar overlaps the drawers, so both lists get extra top
        // padding by its height, once: onAttachedToWindow is also re-run by the expand arrow and
        // the right menu clicks, when the left list already has its adapter.
        if (App.isFullScreen() && leftDrawer.getAdapter() == null) {
            // The sum is cast to int, dropping any fraction: a top padding of 8 plus a bar height
            // of 24.5 gives 32.
            leftDrawer.setPadding(
                    leftDrawer.getPaddingLeft(),
                    (int) (leftDrawer.getPaddingTop() + App.INSTANCE.notificationBarHeightInDpx),
                    leftDrawer.getPaddingRight(),
                    leftDrawer.getPaddingBottom()
            );
            rightDrawer.setPadding(
                    rightDrawer.getPaddingLeft(),
                    (int) (rightDrawer.getPaddingTop() + App.INSTANCE.notificationBarHeightInDpx),
                    rightDrawer.getPaddingRight(),
                    rightDrawer.getPaddingBottom()
            );
        }

        // Lay out the recycler views as vertical lists
        leftDrawer.setLayoutManager(new LinearLayoutManager(getContext()));
        // Fresh layout managers are set on every run, replacing those of an earlier run.
        rightDrawer.setLayoutManager(new LinearLayoutManager(getContext()));


        // Lock the right drawer until it has items; a rebuild keeps its lock and its items
        if (rightDrawer.getAdapter() == null)
            setDrawerLockMode(LOCK_MODE_LOCKED_CLOSED, rightDrawer);

        // Initialize the left menus; a rebuild keeps the current item, its position following
        // the item (-1 once the item is collapsed away), and its highlight
        MenuItem[] menuItems = createMenuItem(App.INSTANCE.settings.getSelectedLanguage().leftMenus());
        // The old adapter is read before it is replaced so its current item and highlight can be
        // carried over.
        LeftMenuAdapterDrawer oldAdapter = (LeftMenuAdapterDrawer) leftDrawer.getAdapter();
        leftDrawer.setAdapter(new LeftMenuAdapterDrawer(menuItems));
        if (oldAdapter != null) {
            // Example: left items [A, B, C] with currentPosition 2 (C); expanding A with submenu
            // [a1, a2] gives [A, a1, a2, B, C], so indexOf returns 4.
            if (currentPosition != -1)
                currentPosition = Arrays.asList(menuItems).indexOf(oldAdapter.itemList[currentPosition]);
            ((LeftMenuAdapterDrawer) leftDrawer.getAdapter()).selectedItem = oldAdapter.selectedItem;
        }

        // Right drawer adapter
        if (rightDrawer.getAdapter() == null)
            rightDrawer.setAdapter(new RightMenuAdapterDrawer());

        // Show the drawer toggle, replacing the one of an earlier run
        if (drawerToggle != null) removeDrawerListener(drawerToggle);
        // The cast needs the view's context to be an Activity; syncState makes the toggle icon
        // match the drawer's current open state.
        drawerToggle = new ActionBarDrawerToggle((Activity) getContext(), this, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        this.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        // If we got a current menu id set, we need to select it
        System.out.println("initCurrentLeftMenuId: " + initCurrentLeftMenuId);
        // Applies, once, a selection that was requested before the adapter existed.
        if (initCurrentLeftMenuId != -1) {
            ((LeftMenuAdapterDrawer) leftDrawer.getAdapter()).selectItemWithMenuId(initCurrentLeftMenuId);
            initCurrentLeftMenuId = -1;
        }
    }

    /**
     * The toggle added by the last onAttachedToWindow run, kept so the next run can remove it
     * first and leave only one toggle listening to the drawer.
     */
    private ActionBarDrawerToggle drawerToggle;


    /**
     * False until the first left row bound triggers the default selection; arrow taps and
     * selectItemWithMenuId also set it, so after them no default selection fires.
     */
    private boolean calledFirst = false;
    /**
     * Top-level items whose submenus appear in the left list, compared with equals; the arrow adds
     * or removes an item, right-list taps only add, and createMenuItem reads it on each build.
     */
    private ArrayList<MenuItem> expanded = new ArrayList<>();

    /**
     * With the third-level resource flag off, the menus are returned as given and expanded is not
     * used. With it on, each top item is followed by the submenu of every equal entry in expanded:
     * top [A, B] with A expanded and A.subMenu = [a1, a2] gives [A, a1, a2, B]. Only items of the
     * given array are checked, so submenu rows are never expanded further here.
     */
    private MenuItem[] createMenuItem(MenuItem[] leftMenu) {
        MenuItem[] menuItems = leftMenu;
        if (getResources().getBoolean(R.bool.has_got_3rd_level_sub_categories_left)) {
            List<MenuItem> tempMenuItem = new ArrayList<>();
            for (MenuItem topItem : leftMenu) {
                tempMenuItem.add(topItem);
                for (int k = 0; k < expanded.size(); k++) {
                    if (expanded.get(k).equals(topItem)) {
                        if (expanded.get(k).subMenu != null && expanded.get(k).subMenu.length > 0) {
                            tempMenuItem.addAll(Arrays.asList(expanded.get(k).subMenu));
                        }
                    }
                }
            }
            menuItems = new MenuItem[tempMenuItem.size()];
            for (int i = 0; i < tempMenuItem.size(); i++) {
                menuItems[i] = tempMenuItem.get(i);
                Log.d(TAG, "onAttachedToWindow: menuItem[" + i + "]= " + menuItems[i].title);
            }
        }
        return menuItems;
    }

    /**
     * True when either side is open; it uses the framework's per-view isDrawerOpen for each side.
     */
    public boolean isDrawerOpen() {
        return isDrawerOpen(leftDrawer) || isDrawerOpen(rightDrawer);
    }

    /**
     * False before attachment, before the left adapter exists, or while currentPosition is -1.
     */
    public boolean isLeftHomeSelected() {
        return leftDrawer != null && leftDrawer.getAdapter() != null && ((LeftMenuAdapterDrawer) leftDrawer.getAdapter()).isSelectedItemMenuType(MenuType.home);
    }

    /**
     * Reports the first left item whose type is home. Passing firstSelect clears currentPosition
     * first, so itemSelected treats home as new and tells the listener even if it was already
     * current. It does not move the highlight, and does nothing if no item has that type.
     */
    public void leftHomeSelect(boolean firstSelect) {
        if (leftDrawer != null && leftDrawer.getAdapter() != null) {
            if (firstSelect) {
                currentPosition = -1;
            }
            ((LeftMenuAdapterDrawer) leftDrawer.getAdapter()).selectItemWithMenuType(MenuType.home);
        }
    }

    /**
     * When the right drawer is open, a call only closes it and leaves the left one shut.
     */
    public void openLeft() {
        // Toggle the left drawer only while the right drawer is closed
        if (!isDrawerOpen(rightDrawer))
            if (isDrawerOpen(leftDrawer))
                closeDrawer(leftDrawer);
            else openDrawer(leftDrawer);
        // Always close the right drawer
        closeDrawer(rightDrawer);
    }

    public void openRight() {
        // The right list goes back to its top row whether it is about to open or close.
        rightDrawer.smoothScrollToPosition(0);
        if (isDrawerOpen(rightDrawer))
            closeDrawer(rightDrawer);
        else openDrawer(rightDrawer);

        // The left drawer is closed either way, so only one side shows.
        closeDrawer(leftDrawer);
    }

    /**
     * Null or empty items lock the right drawer closed, otherwise it is unlocked. Null keeps the
     * previous rows in the adapter, while an empty array replaces them and shows no rows.
     */
    public void showRightMenu(MenuItem[] items) {
        setDrawerLockMode(items != null && items.length > 0 ? LOCK_MODE_UNLOCKED : LOCK_MODE_LOCKED_CLOSED, rightDrawer);
        if (rightDrawer.getAdapter() != null && items != null)
            ((RightMenuAdapterDrawer) rightDrawer.getAdapter()).items(items);
    }

    /**
     * Moves only the highlight; currentPosition and the listener are untouched. Posted through
     * runOnUiThread, so it may be called off the main thread, but the context must be an Activity
     * and the left adapter must exist when it runs.
     */
    public void selectedLeftItem(MenuItem itemSelected) {
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((LeftMenuAdapterDrawer) leftDrawer.getAdapter()).setSelectedItem(itemSelected);

            }
        });

    }

    /**
     * -1 means nothing is waiting, so a menu id of -1 cannot be held here.
     */
    private int initCurrentLeftMenuId = -1;

    /**
     * When the adapter exists and no item has that id, nothing happens. A match sets calledFirst
     * and reports the item, without moving the highlight.
     */
    public void selectedLeftItemById(int menuId) {
        if (leftDrawer != null && leftDrawer.getAdapter() != null) {
            ((LeftMenuAdapterDrawer) leftDrawer.getAdapter()).selectItemWithMenuId(menuId);
        } else {
            // The data this far has not been set yet so we keep the item for later
            initCurrentLeftMenuId = menuId;
        }
    }

    /**
     * Replaces any earlier listener; null stops notifications.
     */
    public void setDrawerItemSelectedListener(DrawerItemSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Unlike selectedLeftItem, it also stores pos as currentPosition, so a later itemSelected at
     * the same position is ignored; pos should index the current left list.
     */
    public void selectedLeftItemWithPosition(MenuItem selectedItem, int pos) {
        ((Activity) getContext()).runOnUiThread(() -> {
            currentPosition = pos;

            ((LeftMenuAdapterDrawer) leftDrawer.getAdapter()).setSelectedItem(selectedItem);
        });
    }


    // The left side adapter for the drawer
    class LeftMenuAdapterDrawer extends RecyclerView.Adapter<LeftDrawerItemViewHolder> {

        /**
         * Flattened rows from createMenuItem; currentPosition and the positions passed to
         * itemSelected index this array.
         */
        private final MenuItem[] itemList;

        /**
         * Chosen in getItemViewType; they pick distinct layouts only when the third-level resource
         * flag is on.
         */
        private static final int TYPE_REGULAR_LEFT_ITEM = 0;
        private static final int TYPE_LEFT_ITEM_WITH_SUBCATEGORIES = 1;
        private static final int TYPE_SUBCATEGORY = 2;

        LeftMenuAdapterDrawer(MenuItem[] items) {
            itemList = items;
        }

        @Override
        public LeftDrawerItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // With the flag on, rows with a submenu get the arrow layout and submenu rows the
            // indented one; whether a holder found an arrow decides later whether its text is
            // tappable.
            if (getResources().getBoolean(R.bool.has_got_3rd_level_sub_categories_left)) {
                View view;
                switch (viewType) {
                    case TYPE_LEFT_ITEM_WITH_SUBCATEGORIES:
                        view = LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.drawer_item_with_arrow, parent, false);
                        int index = leftDrawer.getChildCount();
                        Log.d(TAG, "onCreateViewHolder: index = " + index);
                        return new LeftDrawerItemViewHolder(view);
                    case TYPE_SUBCATEGORY:
                        view = LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.drawer_item_with_start_margin, parent, false);
                        return new LeftDrawerItemViewHolder(view);
                    case TYPE_REGULAR_LEFT_ITEM:
                        return new LeftDrawerItemViewHolder(LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.drawer_item, parent, false));
                    default:
                        return null;
                }
            }
            // With the flag off every row uses the plain layout, whatever its view type.
            return new LeftDrawerItemViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.drawer_item, parent, false));
        }


        @Override
        public void onBindViewHolder(LeftDrawerItemViewHolder holder, int position) {
            final MenuItem item = itemList[position];
            if (holder == null || holder.textView == null || holder.iconView == null) return;
            // The holder might not be view yet so nothing should be done until it is
            holder.textView.setText(item.title);

            // Any exception from getIconResId hides the icon with INVISIBLE, which keeps its space
            // so the title does not shift.
            try {
                holder.iconView.setImageResource(item.getIconResId(getContext()));
                holder.iconView.setVisibility(VISIBLE);
            } catch (Exception e) {
                holder.iconView.setVisibility(INVISIBLE);
            }

            // Only rows with the arrow layout have subcategoriesArrow; it points up when the item
            // is in expanded and down otherwise.
            if (holder.subcategoriesArrow != null) {
                if (holder.subcategoriesArrow != null) {
                    holder.subcategoriesArrow.setImageResource(R.drawable.ic_arrow_drop_down);
                    for (int i = 0; i < expanded.size(); i++) {
                        if (expanded.get(i).equals(item)) {
                            holder.subcategoriesArrow.setImageResource(R.drawable.ic_arrow_drop_up);
                        }
                    }
                }
                // Tapping the arrow collapses an expanded item or expands one with a non-empty
                // submenu, then rebuilds; on an unexpanded item with no submenu it does nothing.
                // Setting calledFirst keeps bindings of the rebuilt list from firing the default
                // selection.
                holder.subcategoriesArrow.setOnClickListener(view -> {
                    for (int i = 0; i < expanded.size(); i++) {
                        if (expanded.get(i).equals(item)) {
                            // remove drops the first equal entry; the return then leaves the loop,
                            // whose indices would no longer match the list.
                            expanded.remove(item);
                            // Re-running onAttachedToWindow is how the list is rebuilt: it calls
                            // createMenuItem again with the new expanded list and installs a fresh
                            // adapter, which also replaces the drawer toggle and its listener.
                            onAttachedToWindow();
                            calledFirst = true;
                            return;
                        }
                    }
                    if (item.subMenu != null && item.subMenu.length > 0) {
                        expanded.add(item);
                        onAttachedToWindow();
                        calledFirst = true;
                    }
                });
            }
            // Only rows without an arrow select on a text tap. getAdapterPosition gives -1
            // (NO_POSITION) for a row no longer in the adapter, which itemSelected ignores.
            holder.textView.setOnClickListener(v -> {
                if (holder.subcategoriesArrow == null) {
                    itemSelected(holder.getAdapterPosition());

                    closeDrawer(leftDrawer);
                    closeDrawer(rightDrawer);
                }

            });

            // This fires while a row is being bound, for the first row bound while calledFirst is
            // false, and both drawers close with it.
            if (!calledFirst) {
                calledFirst = true;

                // Default, we need to handle this item selected because no other actions will be done because of this
                itemSelected(holder.getAdapterPosition());

                closeDrawer(leftDrawer);
                closeDrawer(rightDrawer);

            }
            // The highlight compares references, so only the exact instance passed to
            // setSelectedItem is marked, not an equal copy.
            holder.itemView.setSelected(selectedItem == item);

        }


        // Called when a left menu item is selected
        public void itemSelected(int position) {
            // -1 is what getAdapterPosition returns for a row that has left the adapter.
            if (position == -1) {
                return;
            }
            // When the same item is selected, we do nothing. Except for the first item in some app variants
            if (position != currentPosition || (position == 0 && App.isHanzaMedia())) {
                // Set the current visible pos var
                currentPosition = position;

                // Get the menu item clicked
                final MenuItem item = itemList[position];
                // The position counts expanded submenu rows too, so the same item can be reported
                // with a different position after a rebuild.
                if (listener != null) {
                    listener.onDrawerLeftItemSelected(item, position);
                }
            }
        }

        /**
         * The highlighted item, kept apart from currentPosition: itemSelected reports to the
         * listener, while this only drives setSelected in onBindViewHolder.
         */
        private MenuItem selectedItem;
        /**
         * When the refresh is skipped the new value is still stored and shows on the next bind;
         * notifyDataSetChanged rebinds every row because the old highlighted row's position is not
         * kept.
         */
        public void setSelectedItem(MenuItem menuItem) {
            selectedItem = menuItem;

            // Skip the refresh while the recycler view is computing its layout
            if (leftDrawer.isComputingLayout()) return;
            // Update the UI to highlight the correct item
            notifyDataSetChanged();
        }


        @Override
        public long getItemId(int position) {
            return itemList[position].id;
        }

        @Override
        public int getItemCount() {
            return itemList.length;
        }

        /**
         * isSubMenuItem is tested first, so a submenu row counts as TYPE_SUBCATEGORY even when it
         * has a submenu of its own.
         */
        @Override
        public int getItemViewType(int position) {
            if (itemList[position].isSubMenuItem > 0) {
                return TYPE_SUBCATEGORY;
            } else if (itemList[position].subMenu != null && itemList[position].subMenu.length > 0) {
                return TYPE_LEFT_ITEM_WITH_SUBCATEGORIES;
            }
            return TYPE_REGULAR_LEFT_ITEM;
        }

        /**
         * Returns false for an empty list or while nothing is current.
         */
        boolean isSelectedItemMenuType(MenuType menuType) {
            // A rebuild moves currentPosition with its item, so it fits the current list.
            return itemList.length != 0 && currentPosition != -1 && itemList[currentPosition].type == menuType;

        }

        /**
         * Only the first matching row is reported; unlike selectItemWithMenuId it leaves
         * calledFirst alone and does not change the highlight.
         */
        void selectItemWithMenuType(MenuType menuType) {

            for (int i = 0; i < itemList.length; i++) {
                if (itemList[i].type == menuType) {
                    itemSelected(i);
                    return;
                }
            }
        }

        /**
         * calledFirst is set before reporting so the default first-row selection does not fire on
         * top of this one.
         */
        void selectItemWithMenuId(int menuId) {
            for (int i = 0; i < itemList.length; i++) {
                if (itemList[i].id == menuId) {
                    calledFirst = true;
                    itemSelected(i);
                    return;
                }
            }
        }

    }

    // The left side viewholder for the drawer
    class LeftDrawerItemViewHolder extends RecyclerView.ViewHolder {
        /**
         * The arrow exists only in the arrow layout; onBindViewHolder skips a holder that lacks
         * the icon or the text view.
         */
        ImageView subcategoriesArrow;
        ImageView iconView;
        TextView textView;
        /**
         * Set only by the two constructors that take submenus.
         */
        ExpandableListView subcategories;

        /**
         * Builds a row showing one item and its submenu in an embedded ExpandableListView; the
         * layout must contain drawer_item_subcategories. Its listeners show toasts and log the
         * titles.
         */
        LeftDrawerItemViewHolder(View view, MenuItem item, MenuItem[] mainSubCategories) {
            super(view);
            subcategories = view.findViewById(R.id.drawer_item_subcategories);
            subcategories.setVisibility(VISIBLE);

            for (int i = 0; i < mainSubCategories.length; i++) {
                Log.d(TAG, "LeftDrawerItemViewHolder: subcategory[" + i + "] = " + mainSubCategories[i].title);
            }
            subcategories.setAdapter(new ExpandableListAdapter(item, mainSubCategories));
            subcategories.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {
                Toast.makeText(getContext(), "child pos = " + childPosition + ", group = " + groupPosition + ", id = " + id, Toast.LENGTH_SHORT).show();
                return false;
            });
            subcategories.setOnGroupExpandListener((groupPosition) -> {
                Toast.makeText(getContext(), "Expanded!", Toast.LENGTH_SHORT).show();
                String[] sub = ((ExpandableListAdapter) subcategories.getExpandableListAdapter()).getSubcategoryTitles();

                for (String s : sub) {
                    Log.d(TAG, "LeftDrawerItemViewHolder: subcategory = " + s);
                }
            });
            subcategories.setOnGroupCollapseListener((groupPosition) -> Toast.makeText(getContext(), "Collapsed!", Toast.LENGTH_SHORT).show());
        }


        /**
         * Like the constructor above, but the embedded list has one group per given category, each
         * with that category's submenu.
         */
        LeftDrawerItemViewHolder(View view, MenuItem[] mainSubCategories) {
            super(view);
            subcategories = view.findViewById(R.id.drawer_item_subcategories);
            subcategories.setVisibility(VISIBLE);

            subcategories.setAdapter(new ExpandableListAdapterWithWholeMainAndSubCategories(mainSubCategories));
            subcategories.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {
                Toast.makeText(getContext(), "child pos = " + childPosition + ", group = " + groupPosition + ", id = " + id, Toast.LENGTH_SHORT).show();
                return false;
            });
            subcategories.setOnGroupExpandListener((groupPosition) -> Toast.makeText(getContext(), "Expanded!", Toast.LENGTH_SHORT).show());
            subcategories.setOnGroupCollapseListener((groupPosition) -> Toast.makeText(getContext(), "Collapsed!", Toast.LENGTH_SHORT).show());
        }

        /**
         * findViewById gives null for any id the inflated layout lacks, which is how rows without
         * an arrow leave subcategoriesArrow null.
         */
        LeftDrawerItemViewHolder(View view) {
            super(view);
            // Bind the outlets to the view by "view.findViewById"
            subcategoriesArrow = view.findViewById(R.id.drawer_item_subcategories_arrow);
            iconView = view.findViewById(R.id.drawer_icon);
            textView = view.findViewById(R.id.drawer_text);
        }

    }


    /**
     * One group, the category, whose children are the subcategories in order; the group id is 0,
     * child ids are their indices and ids are not stable.
     */
    class ExpandableListAdapter extends BaseExpandableListAdapter {
        private final MenuItem category;
        private final MenuItem[] subcategories;

        public ExpandableListAdapter(MenuItem category, MenuItem[] subcategories) {
            this.category = category;

            this.subcategories = subcategories;
        }

        @Override
        public int getGroupCount() {
            return 1;
        }

        @Override
        public int getChildrenCount(int i) {
            return subcategories.length;
        }

        @Override
        public Object getGroup(int i) {
            return category;
        }

        @Override
        public Object getChild(int i, int i1) {
            return subcategories[i1];
        }

        @Override
        public long getGroupId(int i) {
            return 0;
        }

        @Override
        public long getChildId(int i, int i1) {
            return i1;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int i, boolean b, View view, ViewGroup viewGroup) {
            String headerTitle = category.title;
            // A recycled view is reused when given; inflating with a null parent means the root's
            // layout params from the XML are not applied.
            if (view == null) {
                LayoutInflater inflater =  (LayoutInflater) getContext().getSystemService(
                        Activity.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.drawer_item, null);
            }
            TextView headerTitleTextView = view.findViewById(R.id.drawer_text);
            headerTitleTextView.setText(headerTitle);

            return view;
        }

        @Override
        public View getChildView(int i, int i1, boolean b, View view, ViewGroup viewGroup) {
            final String childText = subcategories[i1].title;
            if (view == null) {
                LayoutInflater inflater =  (LayoutInflater) getContext().getSystemService(
                        Activity.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.drawer_item, null);
            }
            TextView childTextView = view.findViewById(R.id.drawer_text);
            childTextView.setText(childText);
            return view;
        }

        @Override
        public boolean isChildSelectable(int i, int i1) {
            return true;
        }

        /**
         * Copies the titles in order; an empty submenu gives an empty array.
         */
        public String[] getSubcategoryTitles() {
            String[] sub = new String[subcategories.length];
            for (int i = 0; i < subcategories.length; i++) {
                sub[i] = subcategories[i].title;
            }
            return sub;
        }
    }

    /**
     * One group per category; the SparseArray maps each group index to that category's subMenu,
     * which may be null.
     */
    class ExpandableListAdapterWithWholeMainAndSubCategories extends BaseExpandableListAdapter {
        private final SparseArray<MenuItem[]> subCategories;

        private final MenuItem[] categories;

        public ExpandableListAdapterWithWholeMainAndSubCategories(MenuItem[] category) {
            this.categories = category;

            subCategories = new SparseArray<>();
            for (int i = 0; i < category.length; i++) {
                    subCategories.put(i, category[i].subMenu);
            }

        }

        @Override
        public int getGroupCount() {
            return categories.length;
        }

        @Override
        public int getChildrenCount(int i) {
            // The map holds one entry per category, so every group reports categories.length
            // children.
            return subCategories.size();
        }

        @Override
        public Object getGroup(int i) {
            return categories[i];
        }

        @Override
        public Object getChild(int i, int i1) {
            return subCategories.get(i)[i1];
        }

        @Override
        public long getGroupId(int i) {
            return i;
        }

        @Override
        public long getChildId(int i, int i1) {
            return i1;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int i, boolean b, View view, ViewGroup viewGroup) {
            String headerTitle = categories[i].title;
            if (view == null) {
                LayoutInflater inflater =  (LayoutInflater) getContext().getSystemService(
                        Activity.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.drawer_item, null);
            }
            TextView headerTitleTextView = view.findViewById(R.id.drawer_text);
            headerTitleTextView.setText(headerTitle);

            return view;
        }

        @Override
        public View getChildView(int i, int i1, boolean b, View view, ViewGroup viewGroup) {
            // The title is read only when both indices are within the stored submenu; otherwise
            // the fixed fallback text is shown.
            final String childText = (i < subCategories.size() && i1 < subCategories.get(i).length) ? subCategories.get(i)[i1].title : "KIKS";
            if (view == null) {
                LayoutInflater inflater =  (LayoutInflater) getContext().getSystemService(
                        Activity.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.drawer_item, null);
            }
            TextView childTextView = view.findViewById(R.id.drawer_text);
            childTextView.setText(childText);
            return view;
        }

        @Override
        public boolean isChildSelectable(int i, int i1) {
            return true;
        }
    }


    // The right side adapter for the drawer
    class RightMenuAdapterDrawer extends RecyclerView.Adapter<RightDrawerItemViewHolder> {

        /**
         * Null until items is first called; getItemCount treats null as no rows.
         */
        private MenuItem[] itemList;

        /**
         * Replaces all rows and rebinds them; the array is kept by reference, not copied.
         */
        public void items(MenuItem[] items) {
            itemList = items;

            notifyDataSetChanged();
        }

        @Override
        public RightDrawerItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // We inflate a new view to show in the recycler view
            return new RightDrawerItemViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.drawer_right_item, parent, false));
        }

        @Override
        public void onBindViewHolder(RightDrawerItemViewHolder holder, int position) {
            final MenuItem item = itemList[position];
            holder.textView.setText(item.title);
            holder.itemView.setOnClickListener(v -> {
                // An item with a submenu is added to expanded, once, and the drawer is rebuilt,
                // but the right list itself does not change.
                if (item.subMenu != null && item.subMenu.length > 0) {
                    // contains uses equals, so an equal item is not added twice; the rebuild shows
                    // the submenu in the left list while both drawers stay as they are.
                    if (!expanded.contains(item)) expanded.add(item);
                    onAttachedToWindow();
                } else {
                    if (listener != null) {
                        listener.onDrawerRightItemSelected(item);
                    }

                    // After a leaf item is reported both drawers close; the item is neither
                    // highlighted nor stored.
                    closeDrawer(leftDrawer);
                    closeDrawer(rightDrawer);
                }
            });
        }

        @Override
        public int getItemCount() {
            return itemList == null ? 0 : itemList.length;
        }
    }


    // The right side viewholder for the drawer
    class RightDrawerItemViewHolder extends RecyclerView.ViewHolder {
        TextView textView;

        RightDrawerItemViewHolder(View view) {
            super(view);
            textView = view.findViewById(R.id.drawer_text); // Bind the outlets to the view by "view.findViewById"
        }
    }


    /**
     * Left selections carry the position in the flattened left list; right selections carry only
     * the item.
     */
    public interface DrawerItemSelectedListener {
        void onDrawerLeftItemSelected(MenuItem menuItem, int position);
        void onDrawerRightItemSelected(MenuItem menuItem);
    }
}
