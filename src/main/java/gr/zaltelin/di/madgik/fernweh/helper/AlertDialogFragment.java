/*
 * Builds a support-library alert dialog inside a DialogFragment, configured through the nested
 * Builder. The Builder creates the fragment up front, records the title, message and button texts
 * as string resource ids in the arguments bundle, and stores the click listeners directly on the
 * fragment. show hands the fragment to the activity's fragment manager, after which onCreateDialog
 * turns the recorded ids into an AlertDialog.
 */
package gr.zaltelin.di.madgik.fernweh.helper;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

/**
 * An alert dialog kept in a DialogFragment, built with its {@link Builder}.
 */
public class AlertDialogFragment extends DialogFragment {

    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_POSITIVE = "positive";
    private static final String ARG_NEGATIVE = "negative";

    private DialogInterface.OnClickListener mPositiveListener;
    private DialogInterface.OnClickListener mNegativeListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // An id of 0 means the part was never set, since getInt returns 0 for a missing key; such
        // parts are left out, so a dialog with only setMessage has no title and no buttons.
        if (args.getInt(ARG_TITLE) != 0) {
            builder.setTitle(args.getInt(ARG_TITLE));
        }
        if (args.getInt(ARG_MESSAGE) != 0) {
            builder.setMessage(args.getInt(ARG_MESSAGE));
        }
        if (args.getInt(ARG_POSITIVE) != 0) {
            builder.setPositiveButton(args.getInt(ARG_POSITIVE), mPositiveListener);
        }
        if (args.getInt(ARG_NEGATIVE) != 0) {
            builder.setNegativeButton(args.getInt(ARG_NEGATIVE), mNegativeListener);
        }
        return builder.create();
    }

    public static class Builder {

        private final Context mContext;
        /**
         * The fragment exists from the start, so setCancelable and the listeners act on the same
         * instance that show displays.
         */
        private final AlertDialogFragment mFragment = new AlertDialogFragment();
        private final Bundle mArgs = new Bundle();

        /**
         * context must be a FragmentActivity, whose fragment manager shows the dialog.
         */
        public Builder(Context context) {
            mContext = context;
            // Arguments are attached before any setter runs; onCreateDialog reads the setters'
            // values back through getArguments.
            mFragment.setArguments(mArgs);
        }

        public Builder setTitle(int titleId) {
            mArgs.putInt(ARG_TITLE, titleId);
            return this;
        }

        public Builder setMessage(int messageId) {
            mArgs.putInt(ARG_MESSAGE, messageId);
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            mArgs.putInt(ARG_POSITIVE, textId);
            // A listener cannot go into the Bundle, so it is set on the fragment's field.
            mFragment.mPositiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            mArgs.putInt(ARG_NEGATIVE, textId);
            mFragment.mNegativeListener = listener;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            mFragment.setCancelable(cancelable);
            return this;
        }

        public void show() {
            // The cast fails with a ClassCastException when the context given to the Builder is
            // not a FragmentActivity.
            mFragment.show(((FragmentActivity) mContext).getSupportFragmentManager(), "alert_dialog");
        }
    }
}
