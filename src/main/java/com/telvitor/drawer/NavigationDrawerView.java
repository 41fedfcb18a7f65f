/*
 * A fragment that shows drawer entries in a non-scrolling RecyclerView inside a DrawerLayout. The
 * host hands over that layout through setDrawerLayout before the view is created, and the host
 * activity must implement NavigationDrawerCallbacks. A click closes the drawer and passes the
 * position and item to the host; each open or close refreshes the options menu and notifies the
 * host. The adapter is built only after the first layout pass gives the DrawerLayout a nonzero
 * height, which it splits among the rows; items set before then wait in the fragment's own list.
 */
package com.telvitor.drawer;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telvitor.recyclerview.RecyclerViewItemClickSupport;

import java.util.ArrayList;
import java.util.List;

public final class NavigationDrawerView extends Fragment {

    /**
     * Created in onViewCreated, and only when a DrawerLayout was set before that point.
     */
    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    /**
     * The left drawer view, found by id in the activity's layout; openDrawer, closeDrawer and
     * isDrawerOpen do nothing or return false while it is null.
     */
    private View drawerContainer;
    private NavigationDrawerCallbacks navigationCallbacks;

    /**
     * Latest state reported through the toggle (idle, dragging or settling); it starts at 0, which
     * equals DrawerLayout.STATE_IDLE, so isDrawerOpening is false before any movement.
     */
    private int drawerState;
    /**
     * Null until the first layout pass with a nonzero height; setItems only updates it once it
     * exists.
     */
    private DrawerAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Fragment-owned entries kept from setItems until the adapter is built; the adapter takes its
     * own copy of them.
     */
    private final List<DRAWER_ITEM> items = new ArrayList<>();

    public NavigationDrawerView() {
    }

    public static NavigationDrawerView newInstance() {
        return new NavigationDrawerView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the interface fails here, with a message naming the
            // required interface.
            navigationCallbacks = (NavigationDrawerCallbacks) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Passes the new configuration to the toggle so its drawer indicator follows the change.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root of the inflated layout is the RecyclerView itself; attachToRoot is false
        // because the fragment manager adds the returned view.
        recyclerView = (RecyclerView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        RecyclerViewItemClickSupport.addTo(recyclerView)
                .setOnItemClickListener(new RecyclerViewItemClickSupport.OnItemClickListener() {
                    @Override
                    public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                        // Rows exist only after the adapter is set, so the adapter is never null
                        // when a click arrives.
                        onItemSelected(position, adapter.getItem(position));
                    }
                });
        return recyclerView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that drawer events after detach are skipped by the null checks in the toggle
        // and in onItemSelected.
        navigationCallbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without a DrawerLayout at this point, no toggle, layout listener or adapter is ever
        // created, so the list stays empty.
        if (drawerLayout == null) {
            return;
        }

        Activity activity = getActivity();
        //noinspection ConstantConditions
        if (activity != null) {
            drawerContainer = activity.findViewById(R.id.leftDrawerContainer);
        }

        // The two zero arguments are the open and close description string resources.
        drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, 0, 0) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Once the fragment is no longer added, the menu refresh and host callbacks are
                // skipped.
                if (!isAdded()) {
                    return;
                }
                refreshOptionsMenu();
                if (navigationCallbacks != null) {
                    navigationCallbacks.onNavigationDrawerClosed();
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }
                refreshOptionsMenu();
                if (navigationCallbacks != null) {
                    navigationCallbacks.onNavigationDrawerOpened();
                }
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                super.onDrawerStateChanged(newState);
                // Kept for isDrawerOpening.
                drawerState = newState;
            }
        };
        // syncState is posted so it runs after the layout has restored the drawer's open or closed
        // state, which keeps the indicator in step with it.
        drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });

        drawerLayout.addDrawerListener(drawerToggle);
        // Row heights depend on the drawer's measured height, so adapter creation waits for a
        // layout pass.
        drawerLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                final int drawerHeight = drawerLayout.getHeight();
                // A height of zero means the layout is not measured yet; the listener stays
                // registered and tries again on the next pass.
                if (drawerHeight == 0) {
                    return;
                }

                // Removed before the adapter is built, so the adapter is created once.
                drawerLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                adapter = new DrawerAdapter(items, drawerHeight);
                // Vertical scrolling is off because the rows are sized to fit the measured height.
                recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()) {
                    @Override
                    public boolean canScrollVertically() {
                        return false;
                    }
                });
                recyclerView.setAdapter(adapter);
            }
        });
    }

    private void refreshOptionsMenu() {
        Activity activity = getActivity();
        //noinspection ConstantConditions
        if (activity != null) {
            activity.invalidateOptionsMenu();
        }
    }

    public void closeDrawer() {
        if (drawerLayout != null && drawerContainer != null) {
            drawerLayout.closeDrawer(drawerContainer);
        }
    }

    public ArrayList<DRAWER_ITEM> getItems() {
        // Returns a copy, so callers cannot change the fragment's list.
        return new ArrayList<DRAWER_ITEM>(items);
    }

    public boolean hasItems() {
        return items.size() > 0;
    }

    /**
     * True while the drawer moves (dragged or settling).
     */
    public boolean isDrawerOpening() {
        return drawerState != DrawerLayout.STATE_IDLE;
    }

    public boolean isDrawerOpen() {
        return drawerLayout != null && drawerContainer != null && drawerLayout.isDrawerOpen(drawerContainer);
    }

    public void openDrawer() {
        if (drawerLayout != null && drawerContainer != null) {
            drawerLayout.openDrawer(drawerContainer);
        }
    }

    /**
     * The fragment's list is replaced in place; an existing adapter copies it, recomputes its row
     * height and rebinds every row.
     */
    public void setItems(List<DRAWER_ITEM> items) {
        this.items.clear();
        this.items.addAll(items);
        if (adapter != null) {
            adapter.setItems(this.items);
            adapter.notifyDataSetChanged();
        }
    }

    public void setDrawerLayout(DrawerLayout drawerLayout) {
        this.drawerLayout = drawerLayout;
    }

    /**
     * The drawer closes first and the host is told second.
     */
    private void onItemSelected(int position, DRAWER_ITEM item) {
        if (drawerLayout != null && drawerContainer != null) {
            drawerLayout.closeDrawer(drawerContainer);
        }
        if (navigationCallbacks != null) {
            navigationCallbacks.onNavigationDrawerItemClick(position, item);
        }
    }

    public static interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemClick(int position, DRAWER_ITEM item);
        void onNavigationDrawerOpened();
        void onNavigationDrawerClosed();
    }

    /**
     * Each entry pairs a title string resource with an icon resource. Enum constants are single
     * shared instances, so a description set on one constant is seen everywhere that constant is
     * shown.
     */
    public enum DRAWER_ITEM {
        OPTIONS_APP_SETTINGS(R.string.settings, R.drawable.ic_settings_white_48dp),
        OPTIONS_ABOUT(R.string.about, R.drawable.ic_info_white_48dp),
        OPTIONS_EXIT(R.string.settings_exit, R.drawable.ic_exit_to_app_white_48dp),
        OPTIONS_HOME(R.string.settings_home, R.drawable.ic_exit_to_app_white_48dp),
        OPTIONS_ACCOUNTS(R.string.settings_gmcs_accounts, R.drawable.ic_accounts_white_48dp),
        OPTIONS_SYNC(R.string.settings_gmcs_sync, R.drawable.ic_sync_white_48dp),
        OPTIONS_LOGOUT(R.string.log_out, R.drawable.ic_exit_to_app_white_48dp),
        OPTIONS_SEARCH(R.string.search, R.drawable.ic_search_white_48dp),
        OPTIONS_STORAGE_USB(R.string.storage, R.drawable.ic_usb_storage_white_48dp),
        OPTIONS_STORAGE_LOCAL(R.string.storage, R.drawable.ic_local_storage_white_48dp),
        OPTIONS_RATE_US(R.string.rate_us, R.drawable.ic_stars_white_48dp),
        OPTIONS_SEND_FW_LOGS(R.string.settings_send_logs, R.drawable.ic_send_white_48dp);

        private final int mTitleResourceID;
        private final int mIconResourceID;
        /**
         * Starts null for every constant, because all of them use the two-argument constructor; it
         * changes only through setDescription.
         */
        private String mDescription;

        DRAWER_ITEM(int title, int icon) {
            this(title, icon, null);
        }

        DRAWER_ITEM(int title, int icon, String description) {
            mTitleResourceID = title;
            mIconResourceID = icon;
            mDescription = description;
        }

        public String getDescription() {
            return mDescription;
        }

        int getIconResourceID() {
            // An icon id of zero or less falls back to the platform error icon.
            return mIconResourceID <= 0 ? android.R.drawable.stat_notify_error : mIconResourceID;
        }

        int getTitleResourceID() {
            return mTitleResourceID;
        }

        public void setDescription(String description) {
            mDescription = description;
        }
    }

    private static final class DrawerAdapter extends RecyclerView.Adapter<DrawerAdapter.Holder> {

        /**
         * The drawer height measured when the adapter was built; later size changes do not update
         * it.
         */
        private final int height;
        /**
         * Stays non-null, because the constructor calls setItems.
         */
        private List<DRAWER_ITEM> items;
        private int itemHeight;

        DrawerAdapter(List<DRAWER_ITEM> items, int height) {
            this.height = height;
            setItems(items);
        }

        public DRAWER_ITEM getItem(int position) {
            // Positions come from RecyclerView clicks, so they lie within the list's bounds.
            return items.get(position);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        private void setItems(List<DRAWER_ITEM> items) {
            // Copied, so later changes to the fragment's list reach the adapter only through
            // setItems.
            this.items = new ArrayList<DRAWER_ITEM>(items);
            // Each row is a quarter of the drawer height, for example 1600 px gives 400 px rows,
            // or a smaller share when more than four rows must fit. An empty list gives 0.
            itemHeight = items.size() > 0 ? height / Math.max(4, items.size()) : 0;
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            Holder holder = new Holder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.drawer_item, parent, false));
            // Height set here at creation; binding applies the current row height again.
            holder.itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight));
            return holder;
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            // Recycled holders may carry an older row height, so the current height is applied at
            // every bind; with 1600 px and eight items this is 200 px.
            holder.itemView.getLayoutParams().height = itemHeight;
            holder.bindItem(items.get(position));
        }

        private static final class Holder extends RecyclerView.ViewHolder {
            private final ImageView iconView;
            private final TextView titleView;
            private final TextView descriptionView;

            private Holder(View itemView) {
                super(itemView);
                iconView = (ImageView) itemView.findViewById(R.id.icon);
                titleView = (TextView) itemView.findViewById(R.id.title);
                descriptionView = (TextView) itemView.findViewById(R.id.description);
            }

            private void bindItem(DRAWER_ITEM drawerItem) {
                // For a null item, the row shows the error icon, an empty title and no
                // description.
                int icon = android.R.drawable.stat_notify_error;
                String title = null;
                String description = null;
                if (drawerItem != null) {
                    icon = drawerItem.getIconResourceID();
                    title = itemView.getContext().getString(drawerItem.getTitleResourceID());
                    description = drawerItem.getDescription();
                }

                iconView.setImageResource(icon);
                titleView.setText(title);
                // A null or empty description hides the view, so the row shows only its icon and
                // title.
                if (TextUtils.isEmpty(description)) {
                    descriptionView.setVisibility(View.GONE);
                } else {
                    descriptionView.setVisibility(View.VISIBLE);
                    descriptionView.setText(description);
                }
            }
        }
    }
}
