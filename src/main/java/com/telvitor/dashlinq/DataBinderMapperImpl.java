/*
 * Maps this module's data-bound layouts to their binding classes, and maps tag strings and binding
 * variable ids back to resource ids and names. getDataBinder turns a layout resource id into a
 * small local constant through INTERNAL_LAYOUT_ID_LOOKUP, then reads the root view's tag to choose
 * between the default and landscape forms of that layout before building the binding. getLayoutId
 * goes the other way, from a tag string to a resource id, through InnerLayoutIdLookup.
 * convertBrIdToString turns a numeric binding variable id into its name through InnerBrLookup.
 * collectDependencies names one further mapper, from the data binding base adapters library.
 */
package com.telvitor.dashlinq;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.telvitor.dashlinq.databinding.BrowseCategoryItemLayoutBindingImpl;
import com.telvitor.dashlinq.databinding.CategoryArtistItemBindingImpl;
import com.telvitor.dashlinq.databinding.CategoryArtistItemBindingLandImpl;
import com.telvitor.dashlinq.databinding.CategoryGridItemBindingImpl;
import com.telvitor.dashlinq.databinding.CategoryItemLayoutBindingImpl;
import com.telvitor.dashlinq.databinding.CategoryLayoutBindingImpl;
import com.telvitor.dashlinq.databinding.CategoryRowItemBindingImpl;
import com.telvitor.dashlinq.databinding.CategoryRowItemBindingLandImpl;
import com.telvitor.dashlinq.databinding.CustomSpinnerItemLayoutBindingImpl;
import com.telvitor.dashlinq.databinding.EqualizerFragmentLayoutBindingImpl;
import com.telvitor.dashlinq.databinding.FragmentSearchAutoCompleteListItemBindingImpl;
import com.telvitor.dashlinq.databinding.FragmentSearchItemCategoryViewBindingImpl;
import com.telvitor.dashlinq.databinding.FragmentSearchItemHeaderViewBindingImpl;
import com.telvitor.dashlinq.databinding.FragmentSearchItemShowMoreViewBindingImpl;
import com.telvitor.dashlinq.databinding.FragmentSearchLayoutBindingImpl;
import com.telvitor.dashlinq.databinding.LauncherWidgetFragmentLayoutBindingImpl;
import com.telvitor.dashlinq.databinding.SavePresetActivityLayoutBindingImpl;
import com.telvitor.dashlinq.databinding.ToolBarCategoryLayoutBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Local layout constants run from 1 to 16 and serve only as switch keys in getDataBinder;
   * starting at 1 lets the 0 that SparseIntArray.get returns for a missing key mean "not one of
   * these layouts".
   */
  private static final int LAYOUT_BROWSECATEGORYITEMLAYOUT = 1;

  private static final int LAYOUT_CATEGORYARTISTITEM = 2;

  private static final int LAYOUT_CATEGORYGRIDITEM = 3;

  private static final int LAYOUT_CATEGORYITEMLAYOUT = 4;

  private static final int LAYOUT_CATEGORYLAYOUT = 5;

  private static final int LAYOUT_CATEGORYROWITEM = 6;

  private static final int LAYOUT_CUSTOMSPINNERITEMLAYOUT = 7;

  private static final int LAYOUT_EQUALIZERFRAGMENTLAYOUT = 8;

  private static final int LAYOUT_FRAGMENTSEARCHAUTOCOMPLETELISTITEM = 9;

  private static final int LAYOUT_FRAGMENTSEARCHITEMCATEGORYVIEW = 10;

  private static final int LAYOUT_FRAGMENTSEARCHITEMHEADERVIEW = 11;

  private static final int LAYOUT_FRAGMENTSEARCHITEMSHOWMOREVIEW = 12;

  private static final int LAYOUT_FRAGMENTSEARCHLAYOUT = 13;

  private static final int LAYOUT_LAUNCHERWIDGETFRAGMENTLAYOUT = 14;

  private static final int LAYOUT_SAVEPRESETACTIVITYLAYOUT = 15;

  private static final int LAYOUT_TOOLBARCATEGORYLAYOUT = 16;

  /**
   * Keyed by layout resource id and valued by the local constant above; the capacity of 16 matches
   * the sixteen entries put in the static block.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(16);

  static {
    // Each layout resource gets exactly one entry, even one with a landscape form, because the two
    // forms share a resource id and are told apart later by the view tag.
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.browse_category_item_layout, LAYOUT_BROWSECATEGORYITEMLAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.category_artist_item, LAYOUT_CATEGORYARTISTITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.category_grid_item, LAYOUT_CATEGORYGRIDITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.category_item_layout, LAYOUT_CATEGORYITEMLAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.category_layout, LAYOUT_CATEGORYLAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.category_row_item, LAYOUT_CATEGORYROWITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.custom_spinner_item_layout, LAYOUT_CUSTOMSPINNERITEMLAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.equalizer_fragment_layout, LAYOUT_EQUALIZERFRAGMENTLAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_search_auto_complete_list_item, LAYOUT_FRAGMENTSEARCHAUTOCOMPLETELISTITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_search_item_category_view, LAYOUT_FRAGMENTSEARCHITEMCATEGORYVIEW);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_search_item_header_view, LAYOUT_FRAGMENTSEARCHITEMHEADERVIEW);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_search_item_show_more_view, LAYOUT_FRAGMENTSEARCHITEMSHOWMOREVIEW);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_search_layout, LAYOUT_FRAGMENTSEARCHLAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.launcher_widget_fragment_layout, LAYOUT_LAUNCHERWIDGETFRAGMENTLAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.save_preset_activity_layout, LAYOUT_SAVEPRESETACTIVITYLAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.tool_bar_category_layout, LAYOUT_TOOLBARCATEGORYLAYOUT);
  }

  /**
   * Returns a one-element list holding the base adapters mapper, built fresh on each call.
   */
  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  /**
   * Returns the variable name for a numeric binding id, or null for an id with no entry, since
   * SparseArray.get returns null for absent keys; for example 9 yields "title" and 0 yields
   * "_all".
   */
  @Override
  public String convertBrIdToString(int localId) {
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  /**
   * Resolves the resource id to a local constant, then matches the root view's tag text against
   * the tag strings accepted for that layout; the first match decides which binding class is
   * constructed around the view.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    // A value of 0 means layoutId is not in the table, so the method skips all checks and returns
    // null.
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      // A known layout whose root view carries no tag is an error here rather than a null result.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_BROWSECATEGORYITEMLAYOUT: {
          // The comparison calls equals on the literal, so a tag that is not a String with exactly
          // this text falls through to the throw below.
          if("layout/browse_category_item_layout_0".equals(tag)) {
            return new BrowseCategoryItemLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for browse_category_item_layout is invalid. Received: " + tag);
        }
        // Two tags are accepted for this layout: the default folder form builds
        // CategoryArtistItemBindingImpl and the layout-land form builds
        // CategoryArtistItemBindingLandImpl.
        case  LAYOUT_CATEGORYARTISTITEM: {
          if("layout/category_artist_item_0".equals(tag)) {
            return new CategoryArtistItemBindingImpl(component, view);
          }
          if("layout-land/category_artist_item_0".equals(tag)) {
            return new CategoryArtistItemBindingLandImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for category_artist_item is invalid. Received: " + tag);
        }
        case  LAYOUT_CATEGORYGRIDITEM: {
          if("layout/category_grid_item_0".equals(tag)) {
            return new CategoryGridItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for category_grid_item is invalid. Received: " + tag);
        }
        case  LAYOUT_CATEGORYITEMLAYOUT: {
          if("layout/category_item_layout_0".equals(tag)) {
            return new CategoryItemLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for category_item_layout is invalid. Received: " + tag);
        }
        case  LAYOUT_CATEGORYLAYOUT: {
          if("layout/category_layout_0".equals(tag)) {
            return new CategoryLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for category_layout is invalid. Received: " + tag);
        }
        // As with the artist item, "layout/category_row_item_0" gives CategoryRowItemBindingImpl
        // and "layout-land/category_row_item_0" gives CategoryRowItemBindingLandImpl; any other
        // tag throws.
        case  LAYOUT_CATEGORYROWITEM: {
          if("layout/category_row_item_0".equals(tag)) {
            return new CategoryRowItemBindingImpl(component, view);
          }
          if("layout-land/category_row_item_0".equals(tag)) {
            return new CategoryRowItemBindingLandImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for category_row_item is invalid. Received: " + tag);
        }
        case  LAYOUT_CUSTOMSPINNERITEMLAYOUT: {
          if("layout/custom_spinner_item_layout_0".equals(tag)) {
            return new CustomSpinnerItemLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for custom_spinner_item_layout is invalid. Received: " + tag);
        }
        case  LAYOUT_EQUALIZERFRAGMENTLAYOUT: {
          if("layout/equalizer_fragment_layout_0".equals(tag)) {
            return new EqualizerFragmentLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for equalizer_fragment_layout is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTSEARCHAUTOCOMPLETELISTITEM: {
          if("layout/fragment_search_auto_complete_list_item_0".equals(tag)) {
            return new FragmentSearchAutoCompleteListItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_search_auto_complete_list_item is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTSEARCHITEMCATEGORYVIEW: {
          if("layout/fragment_search_item_category_view_0".equals(tag)) {
            return new FragmentSearchItemCategoryViewBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_search_item_category_view is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTSEARCHITEMHEADERVIEW: {
          if("layout/fragment_search_item_header_view_0".equals(tag)) {
            return new FragmentSearchItemHeaderViewBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_search_item_header_view is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTSEARCHITEMSHOWMOREVIEW: {
          if("layout/fragment_search_item_show_more_view_0".equals(tag)) {
            return new FragmentSearchItemShowMoreViewBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_search_item_show_more_view is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTSEARCHLAYOUT: {
          if("layout/fragment_search_layout_0".equals(tag)) {
            return new FragmentSearchLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_search_layout is invalid. Received: " + tag);
        }
        case  LAYOUT_LAUNCHERWIDGETFRAGMENTLAYOUT: {
          if("layout/launcher_widget_fragment_layout_0".equals(tag)) {
            return new LauncherWidgetFragmentLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for launcher_widget_fragment_layout is invalid. Received: " + tag);
        }
        case  LAYOUT_SAVEPRESETACTIVITYLAYOUT: {
          if("layout/save_preset_activity_layout_0".equals(tag)) {
            return new SavePresetActivityLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for save_preset_activity_layout is invalid. Received: " + tag);
        }
        case  LAYOUT_TOOLBARCATEGORYLAYOUT: {
          if("layout/tool_bar_category_layout_0".equals(tag)) {
            return new ToolBarCategoryLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for tool_bar_category_layout is invalid. Received: " + tag);
        }
      }
    }
    // Reached only for layout ids missing from INTERNAL_LAYOUT_ID_LOOKUP, because each of the
    // sixteen cases either returns a binding or throws.
    return null;
  }

  /**
   * A null tag, or one not present in InnerLayoutIdLookup, yields 0; both forms of a layout give
   * the same id, so "layout-land/category_artist_item_0" and "layout/category_artist_item_0" each
   * return R.layout.category_artist_item.
   */
  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  /**
   * A null or empty array returns null at once; for a known layout only the first view's tag is
   * checked, and a missing tag throws.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    // Every path that does not throw ends here, so this overload returns null for every layout in
    // the table.
    return null;
  }

  /**
   * Keeping the table in a nested class means its static block runs when the class is first used,
   * that is on the first call to convertBrIdToString, not when the mapper loads.
   */
  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(22);

    static {
      // Ids 0 to 20 each map to one variable name; an id outside this range has no entry and gives
      // null.
      sKeys.put(0, "_all");
      sKeys.put(1, "cachingProgress");
      sKeys.put(2, "item");
      sKeys.put(3, "glideRequestListener");
      sKeys.put(4, "album3");
      sKeys.put(5, "presenter");
      sKeys.put(6, "album1");
      sKeys.put(7, "album2");
      sKeys.put(8, "description");
      sKeys.put(9, "title");
      sKeys.put(10, "currentPreset");
      sKeys.put(11, "enabled");
      sKeys.put(12, "illuminatedCategoryTitleText");
      sKeys.put(13, "illuminatedText");
      sKeys.put(14, "categoryType");
      sKeys.put(15, "stateButton");
      sKeys.put(16, "activeItem");
      sKeys.put(17, "iconSize");
      sKeys.put(18, "isDisplayPlaying");
      sKeys.put(19, "category");
      sKeys.put(20, "clickListener");
    }
  }

  /**
   * Holds 18 entries, one tag per layout plus the extra landscape tag for category_artist_item and
   * category_row_item; as with InnerBrLookup, the table is filled on first use, here by
   * getLayoutId.
   */
  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(18);

    static {
      // Each key is a folder name, a slash, the layout name and a trailing "_0", the same strings
      // getDataBinder compares against view tags.
      sKeys.put("layout/browse_category_item_layout_0", R.layout.browse_category_item_layout);
      sKeys.put("layout/category_artist_item_0", R.layout.category_artist_item);
      sKeys.put("layout-land/category_artist_item_0", R.layout.category_artist_item);
      sKeys.put("layout/category_grid_item_0", R.layout.category_grid_item);
      sKeys.put("layout/category_item_layout_0", R.layout.category_item_layout);
      sKeys.put("layout/category_layout_0", R.layout.category_layout);
      sKeys.put("layout/category_row_item_0", R.layout.category_row_item);
      sKeys.put("layout-land/category_row_item_0", R.layout.category_row_item);
      sKeys.put("layout/custom_spinner_item_layout_0", R.layout.custom_spinner_item_layout);
      sKeys.put("layout/equalizer_fragment_layout_0", R.layout.equalizer_fragment_layout);
      sKeys.put("layout/fragment_search_auto_complete_list_item_0", R.layout.fragment_search_auto_complete_list_item);
      sKeys.put("layout/fragment_search_item_category_view_0", R.layout.fragment_search_item_category_view);
      sKeys.put("layout/fragment_search_item_header_view_0", R.layout.fragment_search_item_header_view);
      sKeys.put("layout/fragment_search_item_show_more_view_0", R.layout.fragment_search_item_show_more_view);
      sKeys.put("layout/fragment_search_layout_0", R.layout.fragment_search_layout);
      sKeys.put("layout/launcher_widget_fragment_layout_0", R.layout.launcher_widget_fragment_layout);
      sKeys.put("layout/save_preset_activity_layout_0", R.layout.save_preset_activity_layout);
      sKeys.put("layout/tool_bar_category_layout_0", R.layout.tool_bar_category_layout);
    }
  }
}
