/*
 * Supplies the pages and tab views of a view pager: one page per category, followed by a final
 * search page. Each category page gets a fragment chosen by the category's display type. Artist
 * lists get the artist browser, and every other type gets the generic list fragment rooted at a
 * path for the category type. Fragments that already exist are found again through the tag the
 * fragment pager adapter assigns, which lets callers reach or remove them.
 */
package com.telvitor.dashlinq.ui.customElements.viewpager;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.fragment.ArtistBrowserFragment;
import com.telvitor.dashlinq.ui.fragment.BaseFragment;
import com.telvitor.dashlinq.ui.fragment.SearchFragment;
import com.telvitor.dashlinq.ui.fragment.UniversalListFragment;
import com.telvitor.db.Category;
import com.telvitor.db.IMediaDB;
import com.telvitor.media.MediaPath;

public class SwipeAdapter extends FragmentPagerAdapter
{

    @NonNull
    private final Category[] mCategories;
    @NonNull
    private final Context mContext;
    @NonNull
    private final FragmentManager mFragmentManager;
    private static final int SEARCH_FRAGMENT = 1;

    public SwipeAdapter(@NonNull Context context, @NonNull FragmentManager fm, @NonNull Category[] categories)
    {
        super(fm);
        mContext = context;
        mCategories = categories;
        mFragmentManager = fm;
    }

    @Override
    public int getCount()
    {
        // The extra page is the search page, always at index mCategories.length. For example, with
        // 3 categories the count is 4 and position 3 is search.
        return mCategories.length + 1;
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        return position < mCategories.length ? mCategories[position].getTitle() : mContext.getString(R.string.search_title);
    }

    public Drawable getIcon(int position)
    {
        return position < mCategories.length ? ContextCompat.getDrawable(mContext, mCategories[position].getIconRes()) : ContextCompat.getDrawable(mContext, R.drawable.ic_tab_search_icon);
    }

    @Override
    public BaseFragment getItem(int position)
    {
        BaseFragment fragment;

        // The pager calls this only when no fragment for the position exists yet. Later lookups go
        // through getFragmentByPosition.
        if (position < mCategories.length)
        {
            final Category category = mCategories[position];
            final MediaPath path = new MediaPath(category.getType());
            switch (category.getDisplayType())
            {
                case DISPLAY_TYPE_LIST_ARTIST:
                    fragment = ArtistBrowserFragment.newInstance(path);
                    break;
                default:
                    fragment = UniversalListFragment.newInstance(category.getDisplayType(), path, false);
                    break;
            }
        }
        else
        {
            fragment = new SearchFragment();
        }

        return fragment;
    }

    public BaseFragment getFragmentByPosition(int position)
    {
        // Rebuilds the tag FragmentPagerAdapter gives its fragments from the default item ID,
        // which is the position. It finds a fragment only when the pager's view ID is
        // R.id.view_pager, and returns null for pages not yet created.
        return (BaseFragment) mFragmentManager.findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + position);
    }

    public View getTabView(int position)
    {
        // The tab is inflated without a parent, so the root layout parameters of tab_item are not
        // applied here. The title is always set to white.
        View tab = LayoutInflater.from(mContext).inflate(R.layout.tab_item, null);

        TextView title = (TextView) tab.findViewById(R.id.title);

        if (title != null)
        {
            final CharSequence titleSq = getPageTitle(position);
            final int color = ContextCompat.getColor(mContext, android.R.color.white);
            title.setText(titleSq);
            title.setTextColor(color);
        }

        ImageView icon = (ImageView) tab.findViewById(R.id.icon);

        if (icon != null)
        {
            icon.setImageDrawable(getIcon(position));
        }

        return tab;
    }

    public int getPositionByCategory(@NonNull IMediaDB.CATEGORY_TYPE type)
    {
        // Returns the first matching index, or -1 when there is no match. The search page has no
        // category, so its index is never returned.
        for (int index = 0; index < mCategories.length ; index++)
        {
            if (mCategories[index].getType() == type)
            {
                return index;
            }
        }

        return -1;
    }

    public void clearAll()
    {
        // Each removal is its own transaction, committed asynchronously, so the fragments may
        // still be present right after this returns.
        for (int i = 0; i < getCount(); i++)
        {
            BaseFragment fr = getFragmentByPosition(i);
            // pages that were never instantiated have no fragment to remove
            if (fr != null)
            {
                mFragmentManager.beginTransaction().remove(fr).commit();
            }
        }
    }
}
