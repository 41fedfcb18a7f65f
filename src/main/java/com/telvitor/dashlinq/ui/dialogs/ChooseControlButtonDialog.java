/*
 * Shows a full-screen grid of control-button icons from which the user picks the button for one
 * side. newInstance packs the side and a track category item into the arguments. onCreate builds
 * the candidate list from these through SideButtonHelper, and onCreateView lays it out as a grid.
 * A tap passes the chosen button to the listener registered for this dialog's side through
 * setOnclickListener, then closes the dialog. The hosting activity receives the instance through
 * IDialogFragment so it can register those listeners.
 */
package com.telvitor.dashlinq.ui.dialogs;

import android.os.Bundle;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.telvitor.aalinq.service.IStreamService.UI_BUTTON;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.utils.SideButtonHelper;
import com.telvitor.dashlinq.utils.SideButtonHelper.SIDE_BUTTON;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.recyclerview.RecyclerViewItemClickSupport;
import com.telvitor.recyclerview.WrappableGridLayoutManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChooseControlButtonDialog extends BaseDialogFragment {

    /**
     * Keys shared by newInstance and onCreate; both values go through putSerializable, so their
     * types must stay Serializable.
     */
    public static final String EXTRA_KEY_TRACK_CATEGORY_ITEM = "trackCetegoryItem";
    public static final String EXTRA_KEY_BUTTON_TAG = "buttonTag";

    /**
     * Stays null when the arguments or either stored value is missing, which makes onCreateView
     * dismiss the dialog.
     */
    private List<UI_BUTTON> mControlButtonList;
    SIDE_BUTTON mSideButton;

    /**
     * At most one listener per side; a tap only reads the entry for mSideButton. The map is held
     * in memory only, so it starts empty again whenever the fragment is recreated.
     */
    private Map<SIDE_BUTTON, OnClickListener> mClickListener = new HashMap<>();

    public interface OnClickListener {
        void onClick(UI_BUTTON button);
    }

    /**
     * The screen that sets the click listeners; the dialog hands itself to it when it is created.
     */
    public interface IDialogFragment {
        void setDialogInstance(ChooseControlButtonDialog dialog);
    }

    public static ChooseControlButtonDialog newInstance(SIDE_BUTTON sideButton, TrackCategoryItem trackCategoryItem) {
        final ChooseControlButtonDialog f = new ChooseControlButtonDialog();

        Bundle args = new Bundle();
        args.putSerializable(EXTRA_KEY_BUTTON_TAG, sideButton);
        args.putSerializable(EXTRA_KEY_TRACK_CATEGORY_ITEM, trackCategoryItem);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity gets the instance before the arguments are read, so it can attach listeners
        // with setOnclickListener, including on a recreated dialog.
        if (getActivity() instanceof IDialogFragment) {
            ((IDialogFragment) getActivity()).setDialogInstance(this);
        }

        Bundle args = getArguments();
        if (args != null){
            mSideButton = (SIDE_BUTTON) args.getSerializable(EXTRA_KEY_BUTTON_TAG);
            TrackCategoryItem trackCategoryItem = (TrackCategoryItem) args.getSerializable(EXTRA_KEY_TRACK_CATEGORY_ITEM);

            // Either value missing leaves mControlButtonList null.
            if (trackCategoryItem == null || mSideButton == null) {
                return;
            }

            mControlButtonList = SideButtonHelper.getSupportedButton(trackCategoryItem);

            // Remove the button already assigned to the opposite side
            switch (mSideButton) {
                // List.remove(Object) drops only the first equal entry; nothing is removed when
                // the opposite side's button is not in the list.
                case SIDE_BUTTON_LEFT:
                    mControlButtonList.remove(SideButtonHelper.getButton(trackCategoryItem, SIDE_BUTTON.SIDE_BUTTON_RIGHT));
                    break;
                case SIDE_BUTTON_RIGHT:
                    mControlButtonList.remove(SideButtonHelper.getButton(trackCategoryItem, SIDE_BUTTON.SIDE_BUTTON_LEFT));
                    break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.choose_control_button_dialog, container, false);
        initFullScreen();

        // With fewer than two candidates there is nothing to choose between, so the dialog closes
        // and returns the view without an adapter.
        if (mControlButtonList == null || mControlButtonList.size() < 2) {
            dismiss();
            return view;
        }

        // Columns are the rounded-up square root of the count, giving a near-square grid: 5
        // buttons give ceil(2.24) = 3 columns over two rows, 4 buttons give 2.
        int spanCount = (int) Math.ceil(Math.sqrt(mControlButtonList.size()));

        WrappableGridLayoutManager layoutManager = new WrappableGridLayoutManager(getContext(), spanCount);
        RecyclerView recyclerView = ((RecyclerView) view.findViewById(R.id.recycler_view));
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(new RecyclerViewAdapter(mControlButtonList));

        RecyclerViewItemClickSupport.addTo(recyclerView).setOnItemClickListener(new RecyclerViewItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView parent, int position, View v) {
                // The listener is looked up at tap time, so one registered after the view was
                // built still applies.
                OnClickListener listener = mClickListener.get(mSideButton);
                if (listener != null) {
                    RecyclerView.Adapter adapter = parent.getAdapter();
                    if (adapter != null) {
                        listener.onClick(((RecyclerViewAdapter) adapter).getItem(position));
                    }
                }

                // Every tap closes the dialog, whether or not a listener is registered.
                dismiss();
            }
        });

        return view;
    }

    private static final class RecyclerViewAdapter extends RecyclerView.Adapter<ViewHolder> {

        private List<UI_BUTTON> mItems;

        private RecyclerViewAdapter(List<UI_BUTTON> items) {
            this.mItems = items;
        }

        public UI_BUTTON getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.update(mItems.get(position));
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.choose_control_button_dialog_item, parent, false);
            return new ViewHolder(v);
        }
    }

    private static final class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView mIcon;

        public ViewHolder(View view) {
            super(view);
            mIcon = ((ImageView) view.findViewById(R.id.imageView));
        }

        public void update(UI_BUTTON button) {
            mIcon.setImageResource(SideButtonHelper.getIcon(button));
        }
    }

    /**
     * A null listener unregisters that side; a non-null one replaces any earlier listener for it.
     */
    public void setOnclickListener(SIDE_BUTTON tag, OnClickListener listener) {
        if (listener == null) {
            mClickListener.remove(tag);
        } else {
            mClickListener.put(tag, listener);
        }
    }
}
