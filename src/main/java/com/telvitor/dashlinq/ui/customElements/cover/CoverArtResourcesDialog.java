/*
 * A reorderable list of cover art sources, built from the stored priority order and saved back to
 * the global plugin preferences. The constructor reads the current order through getPriorities,
 * turns each id into a CoverArtResourceItem and hands the list to CoverArtResourcesAdapter. The
 * adapter's up and down callbacks swap neighbouring items in that list, and Save joins the ids
 * into the same semicolon-separated string that getPriorities parses. On VLine builds the row
 * arrows and both buttons are made focusable, and every key event goes first to a
 * VlineKeyEventProcessor.
 */
package com.telvitor.dashlinq.ui.customElements.cover;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telvitor.aalinq.service.IStreamService;
import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.config.Config;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.listeners.PositionClickListener;
import com.telvitor.dashlinq.utils.PluginPreferences;
import com.telvitor.dashlinq.utils.SidePanelHelper;
import com.telvitor.dashlinq.utils.cover.CoverArtUrlsGetter;
import com.telvitor.input.FocusHelper;
import com.telvitor.input.VlineKeyEventProcessor;
import com.telvitor.plugin.IPlugin;
import com.telvitor.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class CoverArtResourcesDialog extends Dialog {

    public static final String TAG = "CoverArtResourcesDialog";

    /**
     * Fallback order, Last.fm first. Its length is also the only entry count that getPriorities
     * accepts from the stored preference.
     */
    private static final int[] DEFAULT_PRIORITIES = new int[]{
      CoverArtUrlsGetter.LASTFM, CoverArtUrlsGetter.MUSICBRAINZ
    };

    /**
     * Holds the order shown on screen. up and down reorder it in place, and save writes it out.
     */
    private final List<CoverArtResourceItem> mResourcesItems = new ArrayList<CoverArtResourceItem>();


    private CoverArtResourcesAdapter mAdapter;
    private View mButtonSave;
    private View mButtonCancel;
    private VlineKeyEventProcessor mVlineKeyEventProcessor;

    private final CoverArtResourcesRecyclerFocusHelper mRecyclerFocusHelper = new CoverArtResourcesRecyclerFocusHelper();

    public CoverArtResourcesDialog(final Context context) {
        super(context);
        setCancelable(true);

        setContentView(R.layout.coverart_resources_dialog);

        mButtonSave = findViewById(R.id.btn_save);
        mButtonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
                // save runs before cancel so the new order is stored before the dialog closes.
                cancel();
            }
        });
        mButtonCancel = findViewById(R.id.btn_cancel);
        mButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        setTitle(R.string.settings_coverart_resources);

        // Must run before the adapter is created, because the adapter is built from
        // mResourcesItems.
        createItems(context);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.resources_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        mAdapter = new CoverArtResourcesAdapter(mResourcesItems);
        mAdapter.setUpClickListener(new PositionClickListener() {
            @Override
            public void onClick(int position) {
                up(position);
            }
        });
        mAdapter.setDownClickListener(new PositionClickListener() {
            @Override
            public void onClick(int position) {
                down(position);
            }
        });
        recyclerView.setAdapter(mAdapter);

        mVlineKeyEventProcessor = new VlineKeyEventProcessor(Looper.getMainLooper());

        // Focus handling is only set up on VLine builds. Elsewhere the focus helper stays
        // unattached and reports no focused row.
        if (Config.isVLine()) {
            mRecyclerFocusHelper.attachRecyclerView(recyclerView);

            SidePanelHelper.clearSelectionOnSidePanel(context);

            FocusHelper.makeFocusable(mButtonSave);
            FocusHelper.makeFocusable(mButtonCancel);
        }
    }

    /**
     * Maps each id to a labelled item. Any id other than MUSICBRAINZ falls to the LASTFM branch,
     * so a stored value with two unknown ids gives two Last.fm rows.
     */
    private void createItems(Context context) {
        int[] priorities = getPriorities();
        for (int priority : priorities) {
            CoverArtResourceItem item;
            switch (priority) {
                case CoverArtUrlsGetter.MUSICBRAINZ:
                    item = new CoverArtResourceItem(CoverArtUrlsGetter.MUSICBRAINZ, context.getString(R.string.settings_coverart_musicbrainz));
                    break;
                case CoverArtUrlsGetter.LASTFM:
                default:
                    item = new CoverArtResourceItem(CoverArtUrlsGetter.LASTFM, context.getString(R.string.settings_coverart_lastfm));
                    break;
            }
            mResourcesItems.add(item);
        }
    }


    /**
     * Checks the buttons first, then the up and down arrows in the list. It returns null when
     * nothing in the dialog has focus.
     */
    private View getFocusedView() {
        View focusedView;
        if (mButtonCancel.isFocused()) {
            focusedView = mButtonCancel;
        } else if (mButtonSave.isFocused()) {
            focusedView = mButtonSave;
        } else {
            focusedView = mRecyclerFocusHelper.getFocusedView();
        }
        return focusedView;
    }

    @Override
    public void show() {
        super.show();
    }

    /**
     * Falls back to a fresh global PluginPreferences with a null first argument, both when the
     * service returns null and when it throws StreamServiceException.
     */
    protected static PluginPreferences getPluginPreferences(IPlugin.PLUGIN_PREFERENCES_TYPE prefType) {
        try {
            PluginPreferences pref = StreamServiceConnection.getService().getPluginPreferences(prefType);
            if (pref != null) {
                return pref;
            }
        } catch (IStreamService.StreamServiceException e) {
            Logger.e(TAG, e.getMessage(), e);
        }
        Logger.e("Create default PluginPreferences");
        return new PluginPreferences(null, IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_GLOBAL);
    }

    /**
     * Parses the stored string, such as "a;b", into ints. A missing value or a split with a
     * different count than DEFAULT_PRIORITIES (for example three parts) gives the defaults. A part
     * that is not an integer makes Integer.valueOf throw NumberFormatException.
     */
    public static int[] getPriorities() {
        final String cover_priorities_string = getPluginPreferences(IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_GLOBAL).getString("coverart_resouces", null);

        if (cover_priorities_string != null) {
            String[] cover_priorities = cover_priorities_string.split(";");
            if (cover_priorities.length == DEFAULT_PRIORITIES.length) {
                int[] values = new int[cover_priorities.length];
                for (int i = 0; i < cover_priorities.length; i++) {
                    values[i] = Integer.valueOf(cover_priorities[i]);
                }
                return values;
            }
        }
        // Cloned so that callers editing the returned array cannot change the shared defaults.
        return DEFAULT_PRIORITIES.clone();
    }

    /**
     * Writes the ids in list order joined by ";", for example ids x and y in that order become
     * "x;y". This is the format getPriorities reads back.
     */
    private void save() {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mResourcesItems.size(); i++) {
            if (i > 0) {
                sb.append(";");
            }
            sb.append(mResourcesItems.get(i).getId());
        }
        getPluginPreferences(IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_GLOBAL).applyString("coverart_resouces", sb.toString());
    }

    /**
     * Moves the item one place toward the end. For the list [A, B], down(0) gives [B, A], and
     * down(1) does nothing because the item is already last.
     */
    private void down(int position) {
        if (position < mResourcesItems.size() - 1) {
            CoverArtResourceItem item = mResourcesItems.get(position);
            mResourcesItems.remove(position);
            mResourcesItems.add(position + 1, item);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Mirror of down: position 0 is ignored, and any other item trades places with the one above
     * it.
     */
    private void up(int position) {
        if (position > 0) {
            CoverArtResourceItem item = mResourcesItems.get(position);
            mResourcesItems.remove(position);
            mResourcesItems.add(position - 1, item);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The VLine processor sees each key first. If it consumes the event, the default dialog
        // handling is skipped.
        if (mVlineKeyEventProcessor.processKeyEvent(event)) {
            return true;
        }

        return super.dispatchKeyEvent(event);
    }
}
