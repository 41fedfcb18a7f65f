/*
 * Runs SideButtonHelper.sendClickEvent on a background thread, then on the UI thread enables the
 * pressed button again and, after a failure, sets its checked look from the media state that the
 * GUI origin sees. The failure passes from doInBackground to onPostExecute through the inherited
 * mException field.
 */
package com.telvitor.dashlinq.bg;

import android.content.Context;

import com.telvitor.aalinq.service.IStreamService;
import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.dashlinq.ui.customElements.CustomImageButton;
import com.telvitor.dashlinq.utils.SideButtonHelper;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.IMediaControl;

import java.lang.ref.SoftReference;

/**
 * Sends one click of a player action or side button to the stream service off the UI thread. The
 * caller disables the button before starting the task; it is enabled again when the task ends.
 * A task cancelled by a newer click leaves the button alone, since the newer task enables it.
 * A failure is logged and shown by AbsBGTask, and the button's checked look, which the press
 * already flipped, is set back from the current media state.
 */
public class ControlButtonOnClickTask extends AbsBGTask<Void, Void, Void> {

    private final TrackCategoryItem mItem;
    private final IStreamService.UI_BUTTON mButton;
    /**
     * Soft references let the view and context be collected while the task runs. When the view is
     * gone, onPostExecute stops after the superclass's work.
     */
    private final SoftReference<CustomImageButton> mView;
    private final SoftReference<Context> mContext;

    public ControlButtonOnClickTask(TrackCategoryItem item, IStreamService.UI_BUTTON button, CustomImageButton view, Context context) {
        super(null, context);
        mItem = item;
        mButton = button;
        mView = new SoftReference<CustomImageButton>(view);
        mContext = new SoftReference<Context>(context);
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            SideButtonHelper.sendClickEvent(mContext.get(), mItem, null, mButton);
        } catch (IStreamService.StreamServiceException e) {
            // Only StreamServiceException is kept. The superclass handles it in onPostExecute,
            // which is called before the view work below.
            mException = e;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Called first so that the inherited error handling runs even when the view has been
        // collected and the method returns early.
        super.onPostExecute(result);

        CustomImageButton view = mView.get();
        if (view == null) return;

        view.setEnabled(true);
        if (mException != null) {
            // The state is read for MEDIA_CONTROL_ORIGIN_GUI, so the button matches what the
            // screen shows and not what another control origin reports.
            IMediaControl.MediaState state = StreamServiceConnection.get().getMediaControl()
                    .getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI);
            view.setChecked(SideButtonHelper.isSelectedButton(state, mButton));
        }
    }
}
