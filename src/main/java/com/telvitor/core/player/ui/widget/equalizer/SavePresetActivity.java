/*
 * Lets the user store the current equalizer settings, either as a new named preset or over an
 * existing saved one, and returns the result to the caller. The caller passes the saved presets
 * wrapped in CustomVectorClass under LIST_KEY and the current settings under PRESET_KEY; the list
 * entry whose id equals the current preset's id is shown in the active colour. Saving under a new
 * name inserts a database row and returns a new preset with NEED_ADD_TO_LIST_KEY set, while
 * tapping a list entry rewrites that row and returns the updated entry without that flag. Both
 * paths finish with RESULT_OK, and backing out sets no result here.
 */
package com.telvitor.core.player.ui.widget.equalizer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telvitor.core.R;
import com.telvitor.core.media.db.MediaDatabaseHelper;
import com.telvitor.core.player.App;

import java.io.Serializable;
import java.util.Vector;

public class SavePresetActivity extends ListActivity {
    public static final String LIST_KEY = "list_preset_key";
    public static final String NEED_ADD_TO_LIST_KEY = "need_add_to_list_key";
    public static final String PRESET_KEY = "current_preset_key";

    private Vector<EqPreset> mCustomPresetList;
    private EqPreset mCurrentPreset;

    /**
     * Read-only adapter over the preset vector; item ids are the presets' database ids.
     */
    private static class ModelBaseAdapter extends BaseAdapter {

        /**
         * Caches the title view in the row's tag so recycled rows skip findViewById.
         */
        private static class ViewHolder {
            public final TextView playlistTitle;

            public ViewHolder(TextView playlistTitle) {
                this.playlistTitle = playlistTitle;
            }

            public void updateData(EqPreset preset) {
                this.playlistTitle.setText(preset.getTitle());
            }
        }

        private final Context mContext;
        private final int mTitleColor;
        private final int mTitleColorActive;
        private final EqPreset currentPreset;
        private final Vector<EqPreset> customPresetList;

        public ModelBaseAdapter(Context context, Vector<EqPreset> customPresetList,
                EqPreset currentPreset) {
            mContext = context;
            this.customPresetList = customPresetList;
            this.currentPreset = currentPreset;

            // Both colours are resolved once here instead of on every row bind.
            mTitleColor = mContext.getResources().getColor(R.color.list_item_title_normal);
            mTitleColorActive = mContext.getResources().getColor(R.color.list_item_title_selected);
        }

        @Override
        public int getCount() {
            return customPresetList.size();
        }

        @Override
        public EqPreset getItem(int position) {
            return customPresetList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return customPresetList.get(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            View view = convertView;

            if (view == null) {
                view = LayoutInflater.from(mContext).inflate(R.layout.pop_up_activity_item, parent,
                        false);
                viewHolder = new ViewHolder((TextView) view.findViewById(R.id.title));
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            final EqPreset preset = getItem(position);
            viewHolder.updateData(preset);
            // Colour is set on every bind, since a recycled row may still carry the active colour
            // from another preset.
            viewHolder.playlistTitle
                    .setTextColor(currentPreset.getId() == preset.getId() ? mTitleColorActive
                            : mTitleColor);
            return view;
        }
    }

    /**
     * Wraps the Vector so the whole list travels as one Serializable intent extra.
     */
    public static class CustomVectorClass implements Serializable {
        private Vector<EqPreset> list;

        public CustomVectorClass(Vector<EqPreset> list) {
            this.list = list;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before setContentView, otherwise the framework
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_playlist_sub_menu_main);

        ((TextView) findViewById(R.id.title)).setText(getText(R.string.eq_save_preset_title));
        final Button button = (Button) findViewById(R.id.button);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final EditText input = new EditText(SavePresetActivity.this);
                new AlertDialog.Builder(SavePresetActivity.this)
                        .setView(input)
                        .setTitle(getText(R.string.eq_save_preset_title))
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        final String presetName = input.getText().toString();
                                        // An empty name closes the dialog without saving or
                                        // finishing.
                                        if (presetName.length() > 0) {
                                            final MediaDatabaseHelper instance = MediaDatabaseHelper
                                                    .getInstance(SavePresetActivity.this);
                                            final long insertEqualizerPreset = instance
                                                    .insertEqualizerPreset(presetName,
                                                            mCurrentPreset.getBands(),
                                                            mCurrentPreset.getPreamp());
                                            // Only an id other than -1 produces a result; with -1
                                            // the activity stays open and returns nothing.
                                            if (insertEqualizerPreset != -1) {
                                                // The new preset carries the row id just returned,
                                                // so a later overwrite from the list targets that
                                                // row.
                                                final EqPreset eqPreset = new EqPreset(
                                                        insertEqualizerPreset,
                                                        presetName,
                                                        mCurrentPreset.copyBands(),
                                                        mCurrentPreset.getPreamp()

                                                );
                                                final Intent intent = new Intent();
                                                intent.putExtra(SavePresetActivity.PRESET_KEY,
                                                        eqPreset);
                                                intent.putExtra(SavePresetActivity.NEED_ADD_TO_LIST_KEY, true);
                                                setResult(Activity.RESULT_OK, intent);
                                                finish();
                                            }
                                        }
                                    }
                                }).setNegativeButton(android.R.string.cancel, null).show();
            }
        });

        final Intent intent = getIntent();
        if (intent != null) {
            CustomVectorClass customVectorClass = (CustomVectorClass) intent
                    .getSerializableExtra(LIST_KEY);
            mCustomPresetList = customVectorClass.list;
            mCurrentPreset = (EqPreset) intent.getSerializableExtra(PRESET_KEY);
            // With either extra missing no adapter is set and the list stays empty.
            if (mCustomPresetList != null && mCurrentPreset != null) {
                setListAdapter(new ModelBaseAdapter(this, mCustomPresetList, mCurrentPreset));
            }
        }
    }

    @Override
    protected void onListItemClick(ListView l, final View v, final int position, final long id) {
        final Adapter adapter = l.getAdapter();
        final EqPreset item = (EqPreset) adapter.getItem(position);
        // Writes the current bands and preamp into the tapped preset's row, then copies the same
        // settings into the item that is returned.
        MediaDatabaseHelper.getInstance(this).updateEqualizer(item.getId(), mCurrentPreset.getBands(), mCurrentPreset.getPreamp());
        item.copyEqSettings(mCurrentPreset);
        final Intent intent = new Intent();
        intent.putExtra(SavePresetActivity.PRESET_KEY, item);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            // Full-screen mode is reapplied each time the window regains focus, such as after the
            // name dialog closes.
            App.get().configureActivityFullScreenMode(this);
        }
    }
}
