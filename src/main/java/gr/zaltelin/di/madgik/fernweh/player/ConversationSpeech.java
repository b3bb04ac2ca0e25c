/*
 * Holds one speech's image path, text and audio path and lets it travel inside a Parcel.
 * writeToParcel writes the three strings in a fixed order, and the private Parcel constructor
 * reads them back in that same order through CREATOR, so an Android Intent or Bundle can carry a
 * speech.
 */
package gr.zaltelin.di.madgik.fernweh.player;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One speech of a conversation page: the speaking character's image, the text and its audio.
 */
public class ConversationSpeech implements Parcelable {

    private String imagePath;
    private String text;
    private String audioPath;

    public ConversationSpeech(String imagePath, String text, String audioPath) {
        this.imagePath = imagePath;
        this.text = text;
        this.audioPath = audioPath;
    }

    /**
     * Reads the strings in exactly the order writeToParcel writes them. Changing one order without
     * the other would silently swap image, text and audio values.
     */
    private ConversationSpeech(Parcel in) {
        imagePath = in.readString();
        text = in.readString();
        audioPath = in.readString();
    }

    public String getImagePath() {
        return imagePath;
    }

    public String getText() {
        return text;
    }

    public String getAudioPath() {
        return audioPath;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(imagePath);
        dest.writeString(text);
        dest.writeString(audioPath);
    }

    /**
     * Android looks up this public static field by name to rebuild instances from a Parcel.
     * newArray only allocates the array and leaves every element null.
     */
    public static final Parcelable.Creator<ConversationSpeech> CREATOR = new Parcelable.Creator<ConversationSpeech>() {
        public ConversationSpeech createFromParcel(Parcel in) {
            return new ConversationSpeech(in);
        }

        public ConversationSpeech[] newArray(int size) {
            return new ConversationSpeech[size];
        }
    };
}
