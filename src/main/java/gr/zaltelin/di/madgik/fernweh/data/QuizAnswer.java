/*
 * Holds one answer card of a quiz: whether it is the correct one, plus optional prompt, image,
 * text and audio strings set through setters after the empty constructor. It is Parcelable so
 * lists of answers can travel in intents and saved state.
 */
package gr.zaltelin.di.madgik.fernweh.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One card of a quiz page: right or wrong, with its prompt, image, text and audio.
 */
public class QuizAnswer implements Parcelable {

    private boolean correct;
    private String prompt;
    private String image;
    private String text;
    private String audio;

    /**
     * Leaves every string null and correct false until the setters run.
     */
    public QuizAnswer() {
    }

    public boolean isCorrect() {
        return correct;
    }

    public void setCorrect(boolean correct) {
        this.correct = correct;
    }

    public String getPrompt() {
        return prompt;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getAudio() {
        return audio;
    }

    public void setAudio(String audio) {
        this.audio = audio;
    }

    /*
     * PARCEL PART
     */

    public QuizAnswer(Parcel in) {
        // The index order must match the array written in writeToParcel.
        String[] data = new String[4];
        // Exactly four slots, matching the four strings writeToParcel puts in its array;
        // Parcel.readStringArray fills the array only when the lengths agree.
        in.readStringArray(data);
        prompt = data[0];
        image = data[1];
        text = data[2];
        audio = data[3];
        // Read after the strings because writeToParcel writes the flag last; a byte of 1 means
        // true.
        correct = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringArray(new String[]{prompt, image, text, audio});
        dest.writeByte((byte) (correct ? 1 : 0));
    }

    public static final Parcelable.Creator<QuizAnswer> CREATOR = new Parcelable.Creator<QuizAnswer>() {
        public QuizAnswer createFromParcel(Parcel in) {
            return new QuizAnswer(in);
        }

        public QuizAnswer[] newArray(int size) {
            return new QuizAnswer[size];
        }
    };
}
