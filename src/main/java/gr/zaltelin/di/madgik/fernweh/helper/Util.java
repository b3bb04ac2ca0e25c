/*
 * Static helpers used across the app: reading a whole file as UTF-8 text, building Glide cache
 * signatures from a file's path, modification time and size, and disabling a whole view tree.
 */
package gr.zaltelin.di.madgik.fernweh.helper;

import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.signature.StringSignature;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * Small helpers for files, Glide cache keys and views.
 */
public class Util {

    public static String loadJSONFromFile(String path) throws IOException {
        return FileUtils.readFileToString(new File(path), "UTF-8");
    }

    /**
     * A Glide cache key that changes whenever the file at path changes.
     */
    public static Key getSignatureFromFilePath(String path) {
        File file = new File(path == null ? "" : path);
        // Example: path img.png with lastModified 123 and length 456 gives the key
        // img.png@123@456; a missing file gives 0 for both, so replacing or editing the file
        // changes the key.
        return new StringSignature(path + "@" + file.lastModified() + "@" + file.length());
    }

    /**
     * Recurses depth-first so every descendant, not only the top view, ends up disabled.
     */
    public static void setViewAndChildrenDisabled(View view) {
        view.setEnabled(false);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setViewAndChildrenDisabled(group.getChildAt(i));
            }
        }
    }
}
