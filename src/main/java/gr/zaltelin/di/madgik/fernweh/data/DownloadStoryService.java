/*
 * Downloads one story's files into its local folder on a background worker and reports progress to
 * the caller through a ResultReceiver. For each intent, a HEAD request first checks whether the
 * remote story folder has story.json. If it does, the JSON is parsed for every asset it uses, and
 * only missing files plus story.json are fetched from the story document's attachment list.
 * Otherwise story.zip is streamed and extracted as it arrives. The remote and local paths and the
 * receiver are stored in fields at the start of each intent, and every helper reads them, so they
 * must be set before any download step runs.
 */
package gr.zaltelin.di.madgik.fernweh.data;

import android.app.IntentService;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.os.ResultReceiver;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadStoryService extends IntentService {

    /**
     * Keys for the intent extras and for the Bundles sent to the receiver with the result codes
     * below.
     */
    public static final String TAG_STORY = "story";
    public static final String TAG_RECEIVER = "receiver";
    public static final String TAG_NUMBER_OF_ASSETS = "num_of_assets";
    public static final String TAG_TOTAL_LENGTH = "total_length";
    public static final String TAG_ASSETS_DOWNLOADED = "assets_downloaded";
    public static final String TAG_DOWNLOADED_LENGTH = "downloaded_length";
    /**
     * Node types with no src of their own; findAllAssetsInNode still descends into their children.
     */
    private static final String[] SKIPPABLE_NODES = new String[]{"Story", "Storyline", "Chapter", "Scene", "Presentation"};
    public static final int UPDATE_PROGRESS = 1000;
    public static final int STARTING_DOWNLOAD = 1001;
    public static final int DOWNLOAD_FAILED = 1002;
    public static final int DOWNLOAD_SUCCEED = 1003;
    public static final int PREPARING_DOWNLOAD = 1004;

    private String TAG = this.getClass().getSimpleName();

    String mRemoteStoryPath;
    String mLocalStoryPath;
    ResultReceiver mReceiver;

    private String currentNodeType = null;
    private HashSet<String> nodesToSkip = new HashSet<>(Arrays.asList(SKIPPABLE_NODES));
    /**
     * Collects stripped src names during one findAllAssetsInNode pass; getListOfUsedAssets resets
     * it before each parse.
     */
    private HashSet<String> tempListOfAssets;

    public DownloadStoryService() {
        super("DownloadStoryService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService handles intents one at a time on its own worker thread, so the blocking
        // network and file calls below are allowed.
        Story story = intent.getParcelableExtra(TAG_STORY);
        Log.d(TAG, "Downloading story contents for story " + story.getId());

        mReceiver = intent.getParcelableExtra(TAG_RECEIVER);

        mRemoteStoryPath = story.getUrl(this);
        mLocalStoryPath = story.getLocalFolder();

        // Either an IOException or a JSONException from any step ends the download with
        // DOWNLOAD_FAILED instead of DOWNLOAD_SUCCEED.
        try {
            String mRemoteStoryArchivePath = getRemoteAssetPath("story.zip");
            String mRemoteStoryJsonPath = getRemoteAssetPath("story.json");

            sendMessage(PREPARING_DOWNLOAD);
            // The per-asset listing is preferred; story.zip is checked only when this HEAD request
            // does not return 200.
            HttpURLConnection conn = (HttpURLConnection) new URL(mRemoteStoryJsonPath).openConnection();
            conn.setRequestMethod("HEAD");
            conn.setRequestProperty("Accept-Encoding", "");
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                downloadFromAssets();
            } else {
                HttpURLConnection conn1 = (HttpURLConnection) new URL(mRemoteStoryArchivePath).openConnection();
                conn1.setRequestMethod("HEAD");
                if (conn1.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    downloadFromZipFile();
                } else {
                    throw new FileNotFoundException("Neither " + mRemoteStoryJsonPath + " nor " + mRemoteStoryArchivePath + " is available");
                }
            }
            sendMessage(DOWNLOAD_SUCCEED);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            sendMessage(DOWNLOAD_FAILED);
        }
    }

    private void downloadFromZipFile() throws IOException {
        // Download archive
        HttpURLConnection conn = (HttpURLConnection) new URL(getRemoteAssetPath("story.zip")).openConnection();
        conn.connect();
        BufferedInputStream is;
        is = new BufferedInputStream(conn.getInputStream());

        File localDestinationFolder = new File(mLocalStoryPath);
        String destinationPath = localDestinationFolder.getCanonicalPath();

        // Reads the archive straight from the network stream, so entries are extracted without
        // first saving story.zip; the last flag lets stored entries that use data descriptors be
        // read.
        ZipArchiveInputStream zin = new ZipArchiveInputStream(is, null, false, true);
        // Reports a single asset, with the archive's Content-Length as the total (-1 when the
        // server sends no length).
        startingDownload(1, conn.getContentLength());
        ZipArchiveEntry entry;
        byte[] buffer = new byte[8192];
        int downloadedLength = 0;
        while ((entry = zin.getNextZipEntry()) != null) {
            File extractedFile = new File(localDestinationFolder, entry.getName());
            // Reject entries that would be extracted outside the story folder
            String extractedPath = extractedFile.getCanonicalPath();
            // Paths are compared after canonicalisation, so with destination /data/s an entry
            // "../x" resolves to /data/x and is rejected; appending the separator keeps a sibling
            // such as /data/s2 from passing as a prefix match.
            if (!extractedPath.equals(destinationPath) && !extractedPath.startsWith(destinationPath + File.separator)) {
                throw new IOException("Entry is outside of the target folder: " + entry.getName());
            }
            File baseDirectory = (entry.isDirectory()) ? extractedFile : extractedFile.getParentFile();
            if (!baseDirectory.isDirectory() && !baseDirectory.mkdirs()) {
                throw new FileNotFoundException("Failed to ensure directory: " + baseDirectory.getAbsolutePath());
            }
            if (!entry.isDirectory()) {
                int read;
                FileOutputStream fout = new FileOutputStream(extractedFile);
                // Here read returns -1 at the end of the current entry, not of the whole archive,
                // so the outer loop moves on to the next entry.
                while ((read = zin.read(buffer)) != -1) {
                    fout.write(buffer, 0, read);
                    // Counts extracted bytes across all entries, so the value passed to
                    // progressUpdate keeps growing through the archive.
                    downloadedLength += read;
                    progressUpdate(1, downloadedLength);
                }
                fout.close();
            }
        }
        zin.close();
        conn.disconnect();
    }

    private HashSet<String> getListOfUsedAssets() throws IOException, JSONException {
        HttpURLConnection conn = (HttpURLConnection) new URL(getRemoteAssetPath("story.json")).openConnection();
        conn.connect();
        InputStream is;
        is = conn.getInputStream();

        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }

        reader.close();
        conn.disconnect();
        // Parsing the whole body at once needs the complete text, which is why every line is
        // buffered first.
        JSONObject storyObject = new JSONObject(sb.toString());
        tempListOfAssets = new HashSet<>();
        findAllAssetsInNode(storyObject);
        HashSet<String> assetsUsedSet = new HashSet<String>(tempListOfAssets);
        // story.json is added by hand because it is never a src of any node, yet it must be
        // downloaded and kept by the cleanup task.
        assetsUsedSet.add("story.json");
        return assetsUsedSet;
    }

    private void downloadFromAssets() throws IOException, JSONException {
        HashSet<String> assetsUsedSet = getListOfUsedAssets();

        // Fetch the story document with its attachment list
        HttpURLConnection conn = (HttpURLConnection) new URL(mRemoteStoryPath).openConnection();
        conn.connect();
        InputStream is;
        is = conn.getInputStream();

        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }

        reader.close();
        conn.disconnect();
        // The document at the story's base URL lists the attachments with their lengths in the
        // _attachments object.
        JSONObject storyObject = new JSONObject(sb.toString());
        HashSet<String> assetsToDownload = new HashSet<>();

        // With no _attachments nothing is downloaded or cleaned up, and onHandleIntent still
        // reports DOWNLOAD_SUCCEED.
        if (!storyObject.isNull("_attachments")) {
            int sizeOfZipFile = 0;
            JSONObject attachments = storyObject.getJSONObject("_attachments");

            Iterator<String> it = attachments.keys();
            while (it.hasNext()) {
                String assetName = it.next();
                // Example: with used set {story.json, a.mp3, b.png}, a.mp3 already on disk, b.png
                // absent and lengths 2000 and 300 for story.json and b.png, the queue is
                // {story.json, b.png} with a total of 2300.
                if (assetsUsedSet.contains(assetName)) {
                    if (!isDownloaded(assetName) || isUpdated(assetName)) {
                        assetsToDownload.add(assetName);
                        sizeOfZipFile += attachments.getJSONObject(assetName).getInt("length");
                    }
                }
            }
            // Cleanup runs on another thread while downloads continue. That cannot clash, because
            // it deletes only names outside assetsUsedSet and every queued asset is inside it.
            RemoveUnusedAssetsAsyncTask removeUnusedAssetsTask = new RemoveUnusedAssetsAsyncTask(mLocalStoryPath);
            removeUnusedAssetsTask.execute(assetsUsedSet);
            //Ensure directory exists
            new File(mLocalStoryPath).mkdirs();

            startingDownload(assetsToDownload.size(), sizeOfZipFile);

            int assetsDownloadedNumber = 0;
            int reportProgressTotalLength = 0;
            for (String assetName : assetsToDownload) {
                // Incremented before the transfer, so progress reports carry the 1-based position
                // of the asset now being written.
                assetsDownloadedNumber++;
                HttpURLConnection conn1 = (HttpURLConnection) new URL(getRemoteAssetPath(assetName)).openConnection();
                conn1.connect();
                InputStream s = conn1.getInputStream();
                OutputStream o = new FileOutputStream(getLocalAssetPath(assetName));

                byte[] buffer = new byte[4096];
                int temp;
                while ((temp = s.read(buffer)) != -1) { //-1 means end of file is reached

                    reportProgressTotalLength += temp;

                    // With a total length of 0 no progress is sent, though STARTING_DOWNLOAD has
                    // already gone out with that total.
                    if (sizeOfZipFile > 0) { //we can report progress
                        progressUpdate(assetsDownloadedNumber, reportProgressTotalLength);
                    }

                    o.write(buffer, 0, temp);
                }
                o.close();
                s.close();
                conn1.disconnect();
            }
        }
    }

    /**
     * Recursively walks objects and arrays in document order and adds the file name part of each
     * src it finds.
     */
    private void findAllAssetsInNode(Object obj) throws JSONException {
        if (obj instanceof JSONArray) {
            JSONArray array = (JSONArray) obj;
            for (int i = 0; i < array.length(); i++) {
                Object nextSubNode = array.get(i);
                findAllAssetsInNode(nextSubNode);
            }
        } else if (obj instanceof JSONObject) {
            JSONObject node = (JSONObject) obj;
            //Find current type
            if (!node.isNull("type") && !node.isNull("id")) {
                // currentNodeType is only replaced by nodes that have both type and id, so other
                // nodes are judged by the type last seen in the walk, which may come from an
                // earlier sibling rather than the parent.
                currentNodeType = node.getString("type");
            }

            //Skippable types have no asset src of their own; children are still searched
            if (!nodesToSkip.contains(currentNodeType) && !node.isNull("src")) {
                String src = node.getString("src");
                // Keeps only the part after the last slash, so "media/img/a.png" gives "a.png";
                // with no slash lastIndexOf is -1 and the whole string is kept.
                String strippedSrc = src.substring(src.lastIndexOf('/') + 1);
                tempListOfAssets.add(strippedSrc);
            }

            //Search all children
            Iterator<String> nextNodeIterator = node.keys();
            while (nextNodeIterator.hasNext()) {
                String nextNode = nextNodeIterator.next();

                if (node.get(nextNode) instanceof JSONObject || node.get(nextNode) instanceof JSONArray)
                    findAllAssetsInNode(node.get(nextNode));
            }
        }
    }

    /**
     * Existence alone counts as downloaded; file size and content are not compared with the
     * attachment.
     */
    private boolean isDownloaded(String assetName) {
        //Does it exist? Then we have already downloaded it, no need to download it again.
        return new File(mLocalStoryPath + "/" + assetName).exists();
    }

    /**
     * Makes story.json be fetched on every run even when a local copy exists.
     */
    private boolean isUpdated(String assetName) {
        //Only story.json is always considered updated
        return assetName.equals("story.json");
    }

    /**
     * URLEncoder does form encoding, so a space becomes "+", e.g. "my file.png" gives base +
     * "/my+file.png".
     */
    private String getRemoteAssetPath(String assetName) throws UnsupportedEncodingException {
        return mRemoteStoryPath + "/" + URLEncoder.encode(assetName, "UTF-8");
    }

    private String getLocalAssetPath(String assetName) {
        return mLocalStoryPath + "/" + assetName;
    }

    /**
     * Sends a result code with an empty Bundle, for codes that carry no figures.
     */
    private void sendMessage(int msg) {
        Bundle bundle = new Bundle();
        mReceiver.send(msg, bundle);
    }

    /**
     * Gives the receiver the totals that later UPDATE_PROGRESS values count up toward.
     */
    private void startingDownload(int assets, int totalLength) {
        Bundle bundle = new Bundle();
        bundle.putInt(TAG_NUMBER_OF_ASSETS, assets);
        bundle.putInt(TAG_TOTAL_LENGTH, totalLength);

        mReceiver.send(STARTING_DOWNLOAD, bundle);
    }

    private void progressUpdate(int assetsDownloaded, int reportProgressTotalLength) {
        Bundle bundle = new Bundle();
        bundle.putInt(TAG_ASSETS_DOWNLOADED, assetsDownloaded);
        bundle.putInt(TAG_DOWNLOADED_LENGTH, reportProgressTotalLength);

        mReceiver.send(UPDATE_PROGRESS, bundle);
    }

    /**
     * Deletes entries in the story folder whose names are not in the used-asset set, removing
     * files left over from earlier versions of the story.
     */
    private static class RemoveUnusedAssetsAsyncTask extends AsyncTask<Set<String>, Void, Void> {

        private String localStoryPath;

        RemoveUnusedAssetsAsyncTask(String localStoryPath) {
            this.localStoryPath = localStoryPath;
        }

        @SafeVarargs
        @Override
        protected final Void doInBackground(Set<String>... params) {
            Set<String> usedAssets = params[0];
            File storyFolder = new File(localStoryPath);
            // listFiles returns null when the folder is missing or unreadable; that case is
            // skipped and nothing is deleted.
            File[] someFiles = storyFolder.listFiles();
            if (someFiles != null) {
                for (File someFile : someFiles) {
                    // Only top-level names are compared, so anything inside subfolders is not
                    // checked against the set.
                    if (!usedAssets.contains(someFile.getName())) {
                        someFile.delete();
                    }
                }
            }
            return null;
        }

    }

}
