/*
 * Wraps a ProgressDialog in a DialogFragment so it lasts across configuration changes. Title,
 * maximum and progress are kept in fields: the setters write them and also update the dialog when
 * it exists, onCreateDialog copies them into each new dialog, and onSaveInstanceState and onCreate
 * carry them across recreation. dismiss is routed to dismissAllowingStateLoss.
 */
package gr.zaltelin.di.madgik.fernweh.helper;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A progress dialog kept in a DialogFragment. Arguments: "title", "progress_style"
 * (STYLE_HORIZONTAL: a horizontal bar with a maximum) and "cancelable". It may be updated before
 * its dialog exists.
 */
public class ProgressDialogFragment extends DialogFragment {

    private static final String STATE_TITLE = "state_title";
    private static final String STATE_MAX = "state_max";
    private static final String STATE_PROGRESS = "state_progress";

    /**
     * Mirrors of the dialog's values; the dialog is rebuilt from them, so a value set before
     * onCreateDialog is not lost.
     */
    private String mTitle;
    private int mMax = 100;
    private int mProgress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments act as an empty bundle, which makes the dialog cancelable and leaves
        // it without a title.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        setCancelable(args.getBoolean("cancelable", true));
        if (savedInstanceState != null) {
            mTitle = savedInstanceState.getString(STATE_TITLE);
            mMax = savedInstanceState.getInt(STATE_MAX);
            mProgress = savedInstanceState.getInt(STATE_PROGRESS);
        } else if (mTitle == null) {
            mTitle = args.getString("title");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setTitle(mTitle);
        Bundle args = getArguments();
        // Max and progress apply only to the horizontal style; otherwise the dialog keeps its
        // default spinner style and the values just stay stored.
        if (args != null && args.getInt("progress_style") == ProgressDialog.STYLE_HORIZONTAL) {
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setMax(mMax);
            dialog.setProgress(mProgress);
        }
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_TITLE, mTitle);
        outState.putInt(STATE_MAX, mMax);
        outState.putInt(STATE_PROGRESS, mProgress);
    }

    public void setTitle(String title) {
        mTitle = title;
        if (getDialog() != null) {
            getDialog().setTitle(title);
        }
    }

    public void setMax(int max) {
        mMax = max;
        // Before onCreateDialog getDialog() is null, so only the field is updated and the dialog
        // picks it up when built.
        if (getDialog() != null) {
            ((ProgressDialog) getDialog()).setMax(max);
        }
    }

    public void updateProgress(int progress) {
        mProgress = progress;
        if (getDialog() != null) {
            ((ProgressDialog) getDialog()).setProgress(progress);
        }
    }

    /**
     * Also works once the activity has saved its state, e.g. a download ending in the background.
     */
    @Override
    public void dismiss() {
        dismissAllowingStateLoss();
    }
}
