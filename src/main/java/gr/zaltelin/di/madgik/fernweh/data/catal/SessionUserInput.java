package gr.zaltelin.di.madgik.fernweh.data.catal;

/**
 * An input given during a session: a question's answer or an object scanned on an NFC page.
 */
public class SessionUserInput {
    public String type;
    public String input_id;
    public String prompt;
    public SessionObject object;
    public String question;
    public String answer_pos;
    public String answer;
}
