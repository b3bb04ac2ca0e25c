/*
 * Picks the CouchDB base URL for requests from the server option in the default shared
 * preferences: the built-in constant when the option equals its default, otherwise a URL built
 * from the saved custom host.
 */
package gr.zaltelin.di.madgik.fernweh.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import gr.zaltelin.di.madgik.fernweh.R;

public class NetworkHelper {

    public static String getCouchBaseURL(Context context) {

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        String currentServerOption = sharedPrefs.getString(
                context.getResources().getString(R.string.settings_server_options_key),
                context.getResources().getString(R.string.settings_server_options_default)
        );

        if (currentServerOption.equals(context.getResources().getString(R.string.settings_server_options_default))) {
            return ServerAndFilesConfig.COUCHDB_BASE_URL;
        } else {
            String currentCustomServerAddr = sharedPrefs.getString(
                    context.getResources().getString(R.string.settings_server_custom_key),
                    context.getResources().getString(R.string.settings_server_custom_default)
            );
            String customCouchDBURL = "http://" + currentCustomServerAddr + ":5984";
            return customCouchDBURL;
        }

    }
}
