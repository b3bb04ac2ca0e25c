/*
 * Tests SettingsActivity's preference screen: the server option switches between default and
 * custom, which enables the custom address field, and the summaries follow the stored values.
 * click() finds a preference's row in the fragment's list, performs the item click and returns any
 * activity it started, while choose() and type() work through the list and text dialogs that such
 * a click opens. The tests also check that the write-objects, upload-sessions and update-app
 * entries start the expected screens and that the update link follows the chosen server.
 */
package gr.zaltelin.di.madgik.fernweh;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private Context context;
    private SettingsActivity activity;
    private PreferenceFragment fragment;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    private void open() {
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Idling lets the fragment transaction commit, so findFragmentById can find the preference
        // fragment.
        shadowOf(Looper.getMainLooper()).idle();
        fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private Preference preference(int key) {
        // Keys are string resources, so each preference is looked up by its resolved string.
        return fragment.findPreference(context.getString(key));
    }

    /** Taps the preference's row in the settings list. */
    private Intent click(int key) {
        ListView listView = fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = listView.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Compared by identity with the preference object, so only that preference's row is
            // clicked.
            if (adapter.getItem(i) == preference(key)) {
                listView.performItemClick(adapter.getView(i, null, listView), i, adapter.getItemId(i));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the next started activity, which is null when the click only opened a dialog or
        // toggled a value.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Picks a value in the list dialog of the server option. */
    private void choose(String value) {
        click(R.string.settings_server_options_key);
        // The index comes from the preference's entry values, so the dialog item clicked matches
        // the value asked for.
        int index = ((ListPreference) preference(R.string.settings_server_options_key)).findIndexOfValue(value);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types an address in the text dialog of the custom server. */
    private void type(String address) {
        click(R.string.settings_server_custom_key);
        ((EditTextPreference) preference(R.string.settings_server_custom_key)).getEditText().setText(address);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsChangeServerAndOpenTheirScreens() {
        open();
        Preference option = preference(R.string.settings_server_options_key);
        Preference custom = preference(R.string.settings_server_custom_key);
        // Fresh preferences show the default option and the built-in address, with the custom
        // field disabled.
        assertEquals("default", option.getSummary());
        assertEquals("127.0.0.1", custom.getSummary());
        assertFalse(custom.isEnabled());

        choose("custom");
        assertTrue(custom.isEnabled());
        assertEquals("custom", option.getSummary());
        type("10.1.2.3");
        assertEquals("10.1.2.3", custom.getSummary());

        assertEquals(ObjectWriterActivity.class.getName(), click(R.string.settings_write_objects_key).getComponent().getClassName());
        assertEquals(SessionsUploaderActivity.class.getName(), click(R.string.settings_upload_sessions_key).getComponent().getClassName());
        Intent update = click(R.string.settings_update_app_key);
        assertEquals(Intent.ACTION_VIEW, update.getAction());
        // The update link is built from the custom address typed just above.
        assertEquals("http://10.1.2.3:5984/narralive/android-app/museum-stories.apk", update.getDataString());
        // Clicking the checkbox row flips the stored skip-NFC flag from its default false to true.
        click(R.string.settings_skip_nfc_key);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.settings_skip_nfc_key), false));
    }

    @Test
    public void storedCustomServerIsShownUntilDefaultIsChosen() {
        // Stored before open(), so the screen builds from the custom values.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.settings_server_options_key), "custom")
                .putString(context.getString(R.string.settings_server_custom_key), "10.1.2.3").commit();
        open();
        Preference option = preference(R.string.settings_server_options_key);
        Preference custom = preference(R.string.settings_server_custom_key);
        assertEquals("custom", option.getSummary());
        assertEquals("10.1.2.3", custom.getSummary());
        assertTrue(custom.isEnabled());

        choose("default");
        assertFalse(custom.isEnabled());
        assertEquals("default", option.getSummary());
        // Once default is chosen, the update link no longer uses the custom address and points at
        // the default server.
        assertEquals("http://203.0.113.10/couchdb/narralive/android-app/museum-stories.apk",
                click(R.string.settings_update_app_key).getDataString());
    }
}
