package gr.zaltelin.di.madgik.fernweh.player;

import android.content.Context;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import gr.zaltelin.di.madgik.fernweh.config.ServerAndFilesConfig;
import gr.zaltelin.di.madgik.fernweh.data.Story;

/**
 * Test helper: writes a downloaded story's folder (story.json built from small JSON strings, with
 * ' for ", and tiny placeholder asset files, each playable for 1 s) where the app looks for it.
 */
final class StoryFolder {

    private StoryFolder() {
    }

    /** Writes the story and its assets; returns the Story the app would pass around. */
    static Story write(Context context, String storyJson, String... assets) throws IOException {
        ServerAndFilesConfig.init(context);
        Story story = new Story("s1", null, "Test story", "Short", "Long", null, null, null, null, "org1", 0);
        File folder = new File(story.getLocalFolder());
        folder.mkdirs();
        save(new File(folder, "story.json"), storyJson);
        for (String asset : assets) {
            File file = new File(folder, asset);
            save(file, "x");
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        return story;
    }

    /** The whole story.json: its first node is the container whose children are walked. */
    static String story(String... nodes) {
        return "{'data':{},'nodes':[" + node(0, "Presentation", "", nodes) + "]}";
    }

    /** A node of the story tree; data is the inside of its data object. */
    static String node(int id, String type, String data, String... children) {
        return ("{'id':" + id + ",'type':'" + type + "','data':{" + data + "},'nodes':["
                + String.join(",", children) + "]}").replace('\'', '"');
    }

    /** A Page node of the given template titled title. */
    static String page(int id, String template, String title, String data) {
        return node(id, "Page", "'template':'" + template + "','title':'" + title + "'" + (data.isEmpty() ? "" : "," + data));
    }

    private static void save(File file, String text) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        }
    }
}
