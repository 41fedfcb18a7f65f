/*
 * Supplies the rows of a list where the user picks an app widget provider, one row per
 * AppWidgetProviderInfo in the given list, each showing the provider's label. Rows are recycled: a
 * newly inflated row gets a WidgetHolder stored as its tag, and a reused row reads that holder
 * back, so the views are looked up by id once per row rather than on every call.
 */
package com.telvitor.dashlinq.ui.adapter;

import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.telvitor.dashlinq.R;

import java.util.ArrayList;

public class WidgetsChooseAdapter extends BaseAdapter {

    private ArrayList<AppWidgetProviderInfo> widgets;
    private Context context;

    public WidgetsChooseAdapter(Context context, ArrayList<AppWidgetProviderInfo> widgets) {
        this.widgets = widgets;
        this.context = context;
    }

    @Override
    public int getCount() {
        return widgets.size();
    }

    @Override
    public Object getItem(int i) {
        return widgets.get(i);
    }

    /**
     * Every position reports id 0, so ids cannot tell rows apart.
     */
    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        WidgetHolder holder;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.widget_list_item, null);
            holder = new WidgetHolder(view);
            view.setTag(holder);
        } else {
            holder = (WidgetHolder) view.getTag();
        }
        // Only the name text is refreshed on each call; this adapter never writes to the icon
        // view.
        holder.name.setText(widgets.get(i).label);
        return view;
    }

    static class WidgetHolder {
        @Bind(R.id.icon)
        ImageView icon;
        @Bind(R.id.name)
        TextView name;

        public WidgetHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }
}
