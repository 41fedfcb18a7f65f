/*
 * Receives clicks from the search result list. Item clicks and long clicks carry a position beside
 * the category entry, while the more row passes only the entry.
 */
package com.telvitor.dashlinq.ui.fragment;

import com.telvitor.db.Category;

import java.util.Map;

/**
 * Clicks on the search result list: an item of a category, the category's "more" row, and a long
 * click on an item. Each entry is a category with the indexes of its found items.
 */
public interface OnItemsClickListener {

    void onItemClick(Map.Entry<Category, int[]> categoryItemEntry, int position);

    void onMoreClick(Map.Entry<Category, int[]> categoryItemEntry);

    void onItemLongClick(Map.Entry<Category, int[]> categoryItemEntry, int position);
}
