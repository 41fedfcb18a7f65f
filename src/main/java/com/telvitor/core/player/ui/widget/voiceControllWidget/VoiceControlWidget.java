/*
 * Turns a clickable view into the entry point for a voice-command dialog that offers a call action
 * and a navigate action. A dialog item click stores the picked item's id, and a later
 * handleCommand(query) sends the recognized text either to a phone-call intent or to a navigation
 * intent. The VoiceControl helper is set up in the constructor, started on each showDialog and
 * released in onDestroy. A static flag records whether the dialog was open at destruction, so the
 * next instance reopens it without the spoken prompt.
 */
package com.telvitor.core.player.ui.widget.voiceControllWidget;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.telvitor.core.R;
import com.telvitor.navi.NavigationUtil;
import com.telvitor.utils.Logger;
import com.telvitor.vline.navbar.NavigationBar;
import com.telvitor.vline.navbar.VoiceControl;

public class VoiceControlWidget {
    public static final int SPEACH_COMAND_REQUEST = 2020;
    private static final String TAG = VoiceControlWidget.class.getSimpleName();
    /**
     * Static so it outlives the instance: onDestroy sets it from the dialog's visibility, the
     * constructor reads it, and showDialog clears it so only one reopen skips the prompt.
     */
    private static boolean isNeedReopenDialog = false;
    private Activity mContext;
    private View mView;
    private VoiceControlWidgetListener listener;
    /**
     * Starts at 0, which matches no resource id, so handleCommand falls to its toast branch until
     * a dialog item has been clicked.
     */
    private int mSelectedItem;
    private Dialog mDialog;
    private VoiceControl mVoiceControl = new VoiceControl();
    /**
     * Shared by both dialog items; the id is stored before the listener is told, so handleCommand
     * already sees the choice if the listener calls it.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mSelectedItem = v.getId();

            if (listener != null)
                listener.onVoiceControlWidgetClick(v);

            // dismiss() does not fire the cancel listener set in showDialog, so speech is not
            // cancelled on an item click.
            mDialog.dismiss();
        }
    };

    public VoiceControlWidget(Activity context, View view, VoiceControlWidgetListener listener) {
        mContext = context;
        mView = view;
        this.listener = listener;
        // The anchor view notifies the listener first and then opens the dialog.
        final View.OnClickListener viewClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onVoiceControlWidgetClick(v);
                }

                showDialog();
            }
        };
        if (mView != null)
            mView.setOnClickListener(viewClickListener);

        // Must run before the reopen below, because showDialog drives mVoiceControl.
        mVoiceControl.init(mContext);

        if (isNeedReopenDialog)
            showDialog();

    }

    /**
     * The query is put after "tel:" as given, and ACTION_CALL dials without a confirmation screen;
     * a SecurityException (for example, no call permission) is only logged.
     */
    private void call(String query) {
        try {
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse("tel:" + query));
            mContext.startActivity(intent);
        } catch (SecurityException e) {
            Logger.e(e.getMessage(), e);
        }
    }

    /**
     * The intent is registered with NavigationBar under its own package before it is started. On
     * failure the user gets a toast, and in both cases the finally block resumes audio.
     */
    private void navigate(String query) {
        Intent appIntent = NavigationUtil.getNavigateIntentByPlace(query);
        try {
            NavigationBar.setup(mContext, 1, appIntent.getPackage(), appIntent);
            mContext.startActivity(appIntent);
        } catch (ActivityNotFoundException | SecurityException e) {
            Toast.makeText(mContext, R.string.error_app_not_found, Toast.LENGTH_SHORT)
                    .show();
            Logger.e(TAG, e.getMessage(), e);
        } finally {
            mVoiceControl.resumeAudio();
        }
    }

    public void handleCommand(String query) {
        if (mSelectedItem == R.id.voice_command_navigate) {
            navigate(query);
        } else if (mSelectedItem == R.id.voice_command_call) {
            call(query);
        } else {
            Toast.makeText(mContext, "handleCommand= " + query, Toast.LENGTH_SHORT).show();
        }
    }

    public void onCancelVoiceRecognition() {
        mVoiceControl.onCancelVoiceRecognition();
    }

    /**
     * isShowing() is read before dismiss(), because after dismiss it would always report false and
     * no reopen would happen.
     */
    public void onDestroy() {
        mView = null;
        mContext = null;
        listener = null;
        mVoiceControl.uninit();
        if (mDialog != null) {
            isNeedReopenDialog = mDialog.isShowing();

            mDialog.dismiss();
            mDialog = null;
        }
    }

    /**
     * Recognition starts before the dialog is built. A fresh open speaks the prompt, while a
     * reopen only clears the flag.
     */
    public void showDialog() {
        mVoiceControl.btStartVoiceRecognition(true);

        if (isNeedReopenDialog) {
            isNeedReopenDialog = false;
        } else {
            mVoiceControl.speak(R.string.select_action);
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
        final View viewDialog = mContext.getLayoutInflater().inflate(R.layout.voice_control_dialog, null);

        final View call = viewDialog.findViewById(R.id.voice_command_call);
        final View navigate = viewDialog.findViewById(R.id.voice_command_navigate);

        alertDialogBuilder.setView(viewDialog);
        alertDialogBuilder.setCancelable(true);


        // The old dialog is closed first so that one dialog shows at a time and mDialog always
        // refers to the visible one.
        if (mDialog != null) {
            mDialog.dismiss();
        }
        mDialog = alertDialogBuilder.show();
        mDialog.setCanceledOnTouchOutside(true);
        // Set after show(), once the dialog window exists: the width comes from a dimension
        // resource and the height wraps the content.
        mDialog.getWindow().setLayout((int) mContext.getResources().getDimension(R.dimen.voice_dialog_width), ViewGroup.LayoutParams.WRAP_CONTENT);

        // Cancelling through back or an outside touch stops any speech that is still playing.
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mVoiceControl.cancelSpeaking();
            }
        });


        call.setOnClickListener(onClickListener);
        navigate.setOnClickListener(onClickListener);
    }

    /**
     * onVoiceControlWidgetClick gets both anchor-view clicks and dialog-item clicks, which are
     * told apart by the view id.
     */
    public interface VoiceControlWidgetListener {
        void getVoiceControlWidgetVoiceCommand() throws ActivityNotFoundException;

        void onVoiceControlWidgetClick(View v);
    }

}
