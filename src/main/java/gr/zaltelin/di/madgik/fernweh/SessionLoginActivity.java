/*
 * Collects the users of a session before it starts and returns them to the caller. The floating
 * button opens a barcode scanner, and each scanned JSON result becomes a SessionUser in mUserList.
 * A user row's button opens a prompt, and while it is open the next NFC read is parsed into that
 * user's SessionObject. The adapter renders the same mUserList and reports button presses,
 * long-presses and an emptied selection back here, where a contextual action mode deletes the
 * selected users. Proceed returns the list as JSON under TAG_USER_LIST with RESULT_OK. It does so
 * only once every user has an object, unless the skip-NFC preference is on.
 */
package gr.zaltelin.di.madgik.fernweh;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import gr.zaltelin.di.madgik.fernweh.dashboard.BarcodeScannerActivity;
import gr.zaltelin.di.madgik.fernweh.data.catal.SessionObject;
import gr.zaltelin.di.madgik.fernweh.data.catal.SessionUser;
import gr.zaltelin.di.madgik.fernweh.helper.AlertDialogFragment;
import gr.zaltelin.di.madgik.fernweh.test.NFCReaderActivity;

import java.util.ArrayList;
import java.util.List;

public class SessionLoginActivity extends NFCReaderActivity {

    public static final int REQUEST_CODE = 999;
    /**
     * Extra key of the result intent; its value is the Gson JSON array of all collected users.
     */
    public static final String TAG_USER_LIST = "user_list";

    private final String TAG = getClass().getSimpleName();
    private List<SessionUser> mUserList;
    private SessionUserListAdapter mUserListAdapter;
    private TextView userListEmptyTextView;
    /**
     * Index into mUserList of the user whose object tag is awaited; -1 means handleNfcResult
     * ignores reads.
     */
    private int currentUserScanning = -1;
    /**
     * Kept so handleNfcResult can close the prompt once a tag has been read.
     */
    private AlertDialog objectScanPromptDialog;
    /**
     * Non-null only while the contextual bar is shown, so a second long-press does not start
     * another one.
     */
    private ActionMode mActionMode;
    /**
     * Parses barcode and tag payloads and serializes the returned list; with HTML escaping off,
     * characters such as < or & are written literally instead of as unicode escapes.
     */
    private Gson gson = new GsonBuilder()
            .disableHtmlEscaping()
            .create();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_session_login);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SessionLoginActivity.this, BarcodeScannerActivity.class);
                startActivityForResult(intent, BarcodeScannerActivity.REQUEST_CODE);
            }
        });


        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // The preference chooses the intro text and goes to the adapter, which hides every
        // add-object button when it is true.
        Boolean mSkipNfcEnabled = sp.getBoolean(getResources().getString(R.string.settings_skip_nfc_key), false);


        this.userListEmptyTextView = (TextView) findViewById(R.id.session_login_user_list_empty);
        if (mSkipNfcEnabled) {
            userListEmptyTextView.setText(R.string.session_login_intro_text_no_nfc);
        } else {
            userListEmptyTextView.setText(R.string.session_login_intro_text);
        }

        // The adapter receives this same list instance, so additions here and deletions made by
        // the adapter are seen on both sides; each change must be followed by a notify call.
        mUserList = new ArrayList<>();

        mUserListAdapter = new SessionUserListAdapter(mUserList, mSkipNfcEnabled, this);

        mUserListAdapter.setOnUserButtonPressed(new SessionUserListAdapter.OnUserButtonPressed() {
            @Override
            public void onButtonPressed(int position) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(SessionLoginActivity.this);

                View dialogLayout = getLayoutInflater().inflate(R.layout.dialog_session_login_object_scan,null);

                String username = mUserList.get(position).name;
                // A null name falls back to a fixed label in the prompt text.
                if (username == null) {
                    username = "Unknown user";
                }

                TextView promptText = (TextView) dialogLayout.findViewById(R.id.session_login_object_scan_prompt_text);
                promptText.setText(String.format(getResources().getString(R.string.session_login_object_scan_title),username));


                dialogBuilder.setView(dialogLayout);
                dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        currentUserScanning = -1;
                        dialog.dismiss();
                    }
                });
                // Back presses and taps outside the dialog do not go through the negative button,
                // so the index is also reset here.
                dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        currentUserScanning = -1;
                    }
                });

                objectScanPromptDialog = dialogBuilder.create();
                objectScanPromptDialog.show();

                // Set after the dialog is shown, so the next NFC read is stored on this user.
                // Cancel, back or a tap outside puts it back to -1.
                currentUserScanning = position;

            }
        });

        mUserListAdapter.setOnProceedButtonPressed(new SessionUserListAdapter.OnProceedButtonPressed() {
            @Override
            public void onButtonPressed() {

                // Read again at press time, so it reflects the current setting rather than the
                // value read in onCreate.
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(SessionLoginActivity.this);
                Boolean mSkipNfcEnabled = sp.getBoolean(getResources().getString(R.string.settings_skip_nfc_key), false);


                // Example: with three users and one lacking an object, the message is shown and
                // the activity stays open; with skip-NFC on, the same list is returned. An empty
                // list passes the check, but the adapter only shows proceed from two users on.
                if (!allUsersHaveObjects() && !mSkipNfcEnabled) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SessionLoginActivity.this);
                    builder.setMessage(R.string.session_login_missing_objects);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                } else {
                    Intent returnIntent = new Intent();
                    // Each user is serialized with any object attached to it.
                    returnIntent.putExtra(TAG_USER_LIST, gson.toJson(mUserList));
                    setResult(RESULT_OK, returnIntent);
                    finish();
                }

            }
        });

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.session_login_user_list);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(mUserListAdapter);

        mUserListAdapter.setOnItemLongClickListener(new SessionUserListAdapter.OnItemLongClickListener() {
            @Override
            public void onItemLongClicked(int position) {
                if(mActionMode!=null) return;
                mActionMode = startSupportActionMode(mActionModeCallback);
            }
        });

        // Fires when the last selected row is tapped off; finishing the mode runs
        // onDestroyActionMode, which also clears the adapter's selection.
        mUserListAdapter.setOnAllItemsUnselectedListener(new SessionUserListAdapter.OnAllItemsUnselectedListener() {
            @Override
            public void onAllItemsUnselected() {
                if (mActionMode != null) {
                    mActionMode.finish();
                    mActionMode = null;
                }
            }
        });

        // The list starts empty, so this shows the intro text.
        checkIfListEmpty();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == BarcodeScannerActivity.REQUEST_CODE) {
            if (resultCode == RESULT_OK) {

                // Built once and shown on either failure path below.
                Toast failToast = Toast.makeText(this, "Failed to read user details due to wrong data formation", Toast.LENGTH_LONG);

                // The scanner returns its text in the result's data URI, which is parsed here as a
                // SessionUser JSON object.
                String barcode = intent.getData().toString();

                try {
                    SessionUser user = gson.fromJson(barcode, SessionUser.class);
                    // A null result or a missing name or id shows the failure toast instead of
                    // adding the user.
                    if (user != null && user.name != null && user.id != null) {
                        mUserList.add(user);
                        mUserListAdapter.notifyDataSetChanged();
                        checkIfListEmpty();
                    } else {
                        failToast.show();
                    }

                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                    failToast.show();
                }

            }
        }
    }

    @Override
    protected void handleNfcResult(NfcResult result) {

        // Reads outside a prompt are dropped, because no user has been picked to receive the
        // object.
        if (currentUserScanning >= 0) {

            SessionUser user = mUserList.get(currentUserScanning);

            Toast failToast = Toast.makeText(this, "Failed to read object details due to wrong data formation", Toast.LENGTH_LONG);

            try {
                SessionObject object = gson.fromJson(result.message, SessionObject.class);
                if (object != null) {
                    // The tag id from the read replaces any unique_id in the tag's JSON.
                    object.unique_id = result.tagId;
                }

                // The object is attached only if it has both title and id, and it replaces any
                // earlier object of that user.
                if (object != null && object.title != null && object.id != null) {
                    user.object = object;
                    mUserListAdapter.notifyDataSetChanged();
                } else {
                    failToast.show();
                }
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
                failToast.show();
            }

            // The prompt closes and the index resets after every read, even a failed one, so
            // another try needs the user button again.
            objectScanPromptDialog.dismiss();
            currentUserScanning = -1;

        }

    }

    /**
     * Toggles the intro text; called after each addition and deletion.
     */
    private void checkIfListEmpty() {
        if (mUserList.isEmpty()) {
            userListEmptyTextView.setVisibility(View.VISIBLE);
        } else {
            userListEmptyTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true on an empty list, because there is no user to fail the check.
     */
    private boolean allUsersHaveObjects() {
        for (SessionUser user : mUserList) {
            if (user.object == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Back asks first; only the exit button passes the press on to the superclass.
     */
    @Override
    public void onBackPressed() {

        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(SessionLoginActivity.this);
        builder.setTitle(R.string.dialog_exiting_presentation_activity_title)
                .setMessage(R.string.dialog_exiting_presentation_activity_message)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_exiting_presentation_activity_exit_btn, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        SessionLoginActivity.super.onBackPressed();
                    }
                })
                .setNegativeButton(R.string.dialog_exiting_presentation_activity_abort_btn, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        builder.show();
    }

    /**
     * ActionMode callback for creating/managing the ActionMode purposes
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_session_login_context_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            int id = item.getItemId();
            switch (id) {
                case R.id.delete_users:
                    // Removes the selected users from the shared list; the intro text is then
                    // refreshed in case nothing is left.
                    mUserListAdapter.deleteSelectedItems();
                    checkIfListEmpty();
                    mode.finish(); // Action picked, so close the CAB
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mActionMode = null;
            mUserListAdapter.stopSelecting();
        }
    };

}
