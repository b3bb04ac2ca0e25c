package gr.zaltelin.di.madgik.fernweh;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import gr.zaltelin.di.madgik.fernweh.config.ServerAndFilesConfig;

/**
 * Base of the app's screens: sets up the app's file paths before any screen uses them.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ServerAndFilesConfig.init(this);
        super.onCreate(savedInstanceState);
    }
}
