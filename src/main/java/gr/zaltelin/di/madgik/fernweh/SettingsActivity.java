/*
 * Shows the app's preference screen and wires up its entries. One entry opens the app package file
 * on the CouchDB server through ACTION_VIEW, two entries open other activities, and a server pair
 * chooses between the default CouchDB address and a custom one. The fragment reads the saved
 * server option and custom address from the default shared preferences and shows them as
 * summaries. It enables the custom-address entry only when the option is not the default. Change
 * listeners keep the summaries and the enabled state in step as values change, using the same keys
 * that NetworkHelper reads when it builds request URLs.
 */
package gr.zaltelin.di.madgik.fernweh;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import gr.zaltelin.di.madgik.fernweh.config.NetworkHelper;
import gr.zaltelin.di.madgik.fernweh.config.ServerAndFilesConfig;

public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment fills the activity's content area; the activity sets no layout of its own.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingsFragment())
                .commit();
    }

    public static class SettingsFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Has to run before the findPreference calls, which find nothing until the resource
            // has been added.
            addPreferencesFromResource(R.xml.preferences);

            // This lookup has no null check, unlike the ones below, so the preferences resource
            // must define this key.
            Preference updateAppPreference = findPreference(getString(R.string.settings_update_app_key));
            updateAppPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Example: with the default server this gives base/narralive/android-app/<apk
                    // name>, and ACTION_VIEW hands that URL to whatever app handles it.
                    Uri uri = Uri.parse(NetworkHelper.getCouchBaseURL(getActivity())).buildUpon()
                            .appendPath(ServerAndFilesConfig.COUCHDB_FERNWEH_SUBPATH)
                            .appendPath(ServerAndFilesConfig.COUCHDB_ANDROID_APP_SUBPATH)
                            .appendPath(getResources().getString(R.string.couchdb_apk_name))
                            .build();
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                    // Returning true marks the click as handled.
                    return true;
                }
            });

            Preference writeObjectsPreference = findPreference(getString(R.string.settings_write_objects_key));
            // The null check lets a preference screen without this entry still load.
            if (writeObjectsPreference != null) {
                writeObjectsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = new Intent(getActivity(), ObjectWriterActivity.class);
                        startActivity(intent);
                        return true;
                    }
                });
            }

            Preference uploadSessionsPreference = findPreference(getString(R.string.settings_upload_sessions_key));
            if (uploadSessionsPreference != null) {
                uploadSessionsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = new Intent(getActivity(), SessionsUploaderActivity.class);
                        startActivity(intent);
                        return true;
                    }
                });
            }

            // Uses the same keys and defaults as NetworkHelper, so the summaries match the server
            // that requests will actually use.
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            String currentServerOption = sharedPrefs.getString(
                    getResources().getString(R.string.settings_server_options_key),
                    getResources().getString(R.string.settings_server_options_default)
            );

            String currentCustomServerAddr = sharedPrefs.getString(
                    getResources().getString(R.string.settings_server_custom_key),
                    getResources().getString(R.string.settings_server_custom_default)
            );

            final Preference serverOption = findPreference(
                    getResources().getString(R.string.settings_server_options_key)
            );

            final Preference serverCustom = findPreference(
                    getResources().getString(R.string.settings_server_custom_key)
            );

            // Both entries are needed for the enable/disable link; when only one of them exists,
            // that one is disabled.
            if (serverOption != null && serverCustom != null) {
                serverOption.setSummary(currentServerOption);
                serverCustom.setSummary(currentCustomServerAddr);

                // The custom address matters only when a non-default option is chosen, which is
                // the same test NetworkHelper applies.
                if (currentServerOption.equals(getResources().getString(R.string.settings_server_options_default))) {
                    serverCustom.setEnabled(false);
                } else {
                    serverCustom.setEnabled(true);
                }

                // The listener runs before the new value is saved, so it works from newValue
                // rather than from shared preferences; returning true lets the value be stored.
                serverOption.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        String newValueStr = newValue.toString();
                        if (newValueStr.equals(getResources().getString(R.string.settings_server_options_default))) {
                            serverCustom.setEnabled(false);
                        } else {
                            serverCustom.setEnabled(true);
                        }
                        serverOption.setSummary(newValueStr);
                        return true;
                    }
                });

                serverCustom.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        String newValueStr = newValue.toString();
                        serverCustom.setSummary(newValueStr);
                        return true;
                    }
                });

            } else if (serverOption != null) {
                serverOption.setEnabled(false);
            } else if (serverCustom != null) {
                serverCustom.setEnabled(false);
            }

        }

    }
}
