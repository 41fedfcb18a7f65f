/*
 * A settings dialog where the user checks options and reorders the checked ones with up and down
 * buttons. onCreate loads the values and the entry arrays, either from the preference or from
 * saved state. onPrepareDialogBuilder wraps each entry in an Option and hands the list to
 * OptionsAdapter. Each check toggle or move in the adapter edits that shared Option list and calls
 * reactOnChanges, which copies the new order back into mEntries/mEntryValues and rebuilds
 * mNewValues. On a confirmed close, onDialogClosed passes the full value order and the checked
 * subset to the preference.
 */
package com.telvitor.dashlinq.ui.preference;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.preference.PreferenceDialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telvitor.dashlinq.R;

import java.util.ArrayList;
import java.util.List;

/**
 * see {@link OrderedMultiSelectListPreference}
 */
public class OrderedMultiSelectListPreferenceDialogFragment extends PreferenceDialogFragment {

    /**
     * Bundle keys for the four pieces of dialog state that onCreate restores after the fragment is
     * recreated.
     */
    private static final String SAVE_STATE_VALUES = "MultiSelectListPreferenceDialogFragment.values";
    private static final String SAVE_STATE_CHANGED = "MultiSelectListPreferenceDialogFragment.changed";
    private static final String SAVE_STATE_ENTRIES = "MultiSelectListPreferenceDialogFragment.entries";
    private static final String SAVE_STATE_ENTRY_VALUES = "MultiSelectListPreferenceDialogFragment.entryValues";

    /**
     * Checked values in their current display order; reactOnChanges rebuilds this list after every
     * toggle or move.
     */
    private List<String> mNewValues = new ArrayList<>();
    /**
     * Set by any toggle or move and reset on every close; onDialogClosed writes back only when it
     * is true.
     */
    private boolean mPreferenceChanged;
    /**
     * Labels and values stay index-aligned; reactOnChanges overwrites both in display order, so
     * after an edit their order is the user's new option order.
     */
    private CharSequence[] mEntries;
    private CharSequence[] mEntryValues;
    private OptionsAdapter mOptionsAdapter;

    private OrderedMultiSelectListPreference getListPreference() {
        return ((OrderedMultiSelectListPreference)getPreference());
    }

    /**
     * The key goes under ARG_KEY so the base class's getPreference can resolve the preference
     * later.
     */
    public static OrderedMultiSelectListPreferenceDialogFragment newInstance(String key) {
        OrderedMultiSelectListPreferenceDialogFragment fragment = new OrderedMultiSelectListPreferenceDialogFragment();
        Bundle b = new Bundle(1);
        b.putString(ARG_KEY, key);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On a fresh start, state comes from the preference, which must have both arrays or this
        // throws; on recreation it comes from the bundle, and a missing values list leaves
        // mNewValues empty.
        if (savedInstanceState == null) {
            final OrderedMultiSelectListPreference preference = getListPreference();
            if ((preference.getEntries() == null) || (preference.getEntryValues() == null)) {
                throw new IllegalStateException(
                        "MultiSelectListPreference requires an entries array and an entryValues array.");
            }
            mNewValues.clear();
            mNewValues.addAll(preference.getValues());
            mPreferenceChanged = false;
            mEntries = preference.getEntries();
            mEntryValues = preference.getEntryValues();
        } else {
            mNewValues.clear();
            ArrayList<String> values = savedInstanceState.getStringArrayList(SAVE_STATE_VALUES);
            if (values != null) {
                mNewValues.addAll(values);
            }
            mPreferenceChanged = savedInstanceState.getBoolean(SAVE_STATE_CHANGED, false);
            mEntries = savedInstanceState.getCharSequenceArray(SAVE_STATE_ENTRIES);
            mEntryValues = savedInstanceState.getCharSequenceArray(SAVE_STATE_ENTRY_VALUES);
        }
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        final OrderedMultiSelectListPreference preference = getListPreference();
        // Only a positive close after a real edit is applied, and the change listener can still
        // veto it.
        if (positiveResult && mPreferenceChanged) {
            final List<String> values = mNewValues;
            if (preference.callChangeListener(values)) {
                // mEntryValues has already been reordered by reactOnChanges, so sortedValues holds
                // every value in display order, while values holds only the checked ones.
                ArrayList<String> sortedValues = new ArrayList<>();
                for(CharSequence e : mEntryValues) {
                    sortedValues.add(e.toString());
                }
                preference.updateValues(sortedValues, values);
            }
        }
        mPreferenceChanged = false;
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View customView = inflater.inflate(R.layout.layout_ordered_multiselect_dialog, null, false);

        RecyclerView list = (RecyclerView) customView.findViewById(R.id.list);
        // Nested scrolling is disabled and the layout manager refuses vertical scrolling, so this
        // RecyclerView never scrolls itself.
        list.setNestedScrollingEnabled(false);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity()) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        list.setLayoutManager(linearLayoutManager);

        final List<Option> entries = new ArrayList<>();
        // One Option per entry, indexed in parallel with mEntryValues. It is pre-checked when its
        // value is in mNewValues, e.g. values [a,b,c] with saved [c] give only the third row
        // checked.
        for (int i = 0; i < mEntries.length; i++) {
            entries.add(new Option(
                    mEntryValues[i], mEntries[i], mNewValues.contains(mEntryValues[i])));
        }

        mOptionsAdapter = new OptionsAdapter(entries);
        list.setAdapter(mOptionsAdapter);
        builder.setView(customView);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList(SAVE_STATE_VALUES, new ArrayList<>(mNewValues));
        outState.putBoolean(SAVE_STATE_CHANGED, mPreferenceChanged);
        outState.putCharSequenceArray(SAVE_STATE_ENTRIES, mEntries);
        outState.putCharSequenceArray(SAVE_STATE_ENTRY_VALUES, mEntryValues);
    }

    /**
     * Does nothing until the adapter exists. For example, options [A✓,B,C✓] with C moved up become
     * [A,C✓,B], so the arrays become A,C,B and mNewValues becomes [A,C].
     */
    protected void reactOnChanges() {
        if(mOptionsAdapter != null) {
            List<Option> options = mOptionsAdapter.getOptions();
            mNewValues.clear();
            for (int i = 0; i < options.size(); i++) {
                mEntries[i] = options.get(i).entry;
                mEntryValues[i] = options.get(i).value;
                if (options.get(i).checked) {
                    mNewValues.add(options.get(i).value.toString());
                }
            }
        }
    }

    /**
     * Mutable holder; the checkbox listener flips checked in place and the move buttons change its
     * position in the adapter list.
     */
    static class Option {

        CharSequence value;
        CharSequence entry;
        boolean checked;

        public Option(CharSequence value, CharSequence entry, boolean checked) {
            this.value = value;
            this.entry = entry;
            this.checked = checked;
        }
    }

    private final class OptionsAdapter extends RecyclerView.Adapter<OptionsAdapter.ViewHolder> {

        private List<Option> mOptions = new ArrayList<>();

        private OptionsAdapter(List<Option> options) {
            mOptions = options;
        }

        @Override
        public OptionsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_multiselect, parent, false);
            OptionsAdapter.ViewHolder vh = new OptionsAdapter.ViewHolder(v);

            return vh;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            final Option option = mOptions.get(position);
            // A row whose value equals "1" can't be toggled or moved.
            final boolean isClearOption = option.value.equals("1");
            holder.title.setText(option.entry);
            // The old listener is removed before setChecked so that binding a recycled row doesn't
            // mark the preference changed.
            holder.checked.setOnCheckedChangeListener(null);
            holder.checked.setChecked(option.checked);
            // Moving is allowed only for checked rows that have a neighbour in that direction and
            // aren't the "1" row.
            holder.up.setEnabled(position != 0 && !isClearOption && option.checked);
            holder.down.setEnabled(position != (mOptions.size() - 1) && !isClearOption && option.checked);

            // The first row and the "1" row get a disabled checkbox and no row click. For other
            // rows, a click anywhere on the row flips the checkbox, which fires the listener
            // below.
            if (isClearOption || position==0) {
                holder.checked.setEnabled(false);
            }
            else {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        holder.checked.setChecked(!option.checked);
                    }
                });
            }

            holder.checked.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // After the option is updated, every row is rebound so that each row's up/down
                    // enablement reflects the new checked state and order.
                    mPreferenceChanged = true;
                    option.checked = isChecked;
                    reactOnChanges();
                    OptionsAdapter.this.notifyDataSetChanged();
                }
            });
            holder.up.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPreferenceChanged = true;
                    // The inner set puts this option at position-1 and returns the displaced
                    // neighbour, which the outer set stores at position. For example, with [A,B,C]
                    // at position 2, C and B swap to give [A,C,B].
                    mOptions.set(position, mOptions.set(position - 1, option));
                    reactOnChanges();
                    OptionsAdapter.this.notifyDataSetChanged();
                }
            });
            holder.down.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPreferenceChanged = true;
                    // The same swap toward the end: for example, [A,B,C] at position 0 becomes
                    // [B,A,C].
                    mOptions.set(position, mOptions.set(position + 1, option));
                    reactOnChanges();
                    OptionsAdapter.this.notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            return mOptions.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            final TextView title;
            final CheckBox checked;
            final Button up;
            final Button down;

            public ViewHolder(View v) {
                super(v);
                title = (TextView) v.findViewById(R.id.title);
                checked = (CheckBox) v.findViewById(R.id.check);
                up = (Button) v.findViewById(R.id.up);
                down = (Button) v.findViewById(R.id.down);
            }
        }

        public List<Option> getOptions() {
            return mOptions;
        }
    }

}
