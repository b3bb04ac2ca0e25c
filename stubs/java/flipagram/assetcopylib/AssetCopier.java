/*
 * Stand-in for the asset copier library, which no registry serves: copies a bundled asset file into
 * a folder, and with file scanning on, hands the copy to the media scanner.
 */
package flipagram.assetcopylib;

import android.content.Context;
import android.media.MediaScannerConnection;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class AssetCopier {

    private final Context context;
    private boolean fileScanning;

    public AssetCopier(Context context) {
        this.context = context;
    }

    public AssetCopier withFileScanning() {
        fileScanning = true;
        return this;
    }

    public void copy(String assetPath, File destDir) throws IOException {
        File target = new File(destDir, new File(assetPath).getName());
        try (InputStream in = context.getAssets().open(assetPath)) {
            FileUtils.copyInputStreamToFile(in, target);
        }
        if (fileScanning) {
            MediaScannerConnection.scanFile(context, new String[]{target.getPath()}, null, null);
        }
    }
}
