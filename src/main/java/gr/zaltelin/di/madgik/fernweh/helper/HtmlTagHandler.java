package gr.zaltelin.di.madgik.fernweh.helper;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

import java.util.Stack;

/**
 * Renders numbered and bulleted lists for Html.fromHtml, once customizeListTags has renamed their
 * tags so that Html passes them to this handler.
 */
public class HtmlTagHandler implements Html.TagHandler {

    private static final String UL = "customul";
    private static final String OL = "customol";
    private static final String LI = "customli";

    private final Stack<String> mLists = new Stack<>();
    private final Stack<Integer> mCounters = new Stack<>();

    /**
     * Renames ul, ol and li tags to customul, customol and customli.
     */
    public static String customizeListTags(String html) {
        return html.replaceAll("(?i)<(/?)(ul|ol|li)\\b", "<$1custom$2");
    }

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (tag.equalsIgnoreCase(UL) || tag.equalsIgnoreCase(OL)) {
            if (opening) {
                mLists.push(tag.toLowerCase());
                mCounters.push(0);
            } else if (!mLists.isEmpty()) {
                mLists.pop();
                mCounters.pop();
            }
            endLine(output);
        } else if (tag.equalsIgnoreCase(LI)) {
            endLine(output);
            if (opening) {
                // Nested lists are indented one tab per level
                for (int i = 1; i < mLists.size(); i++) {
                    output.append('\t');
                }
                if (!mLists.isEmpty() && mLists.peek().equals(OL)) {
                    int number = mCounters.pop() + 1;
                    mCounters.push(number);
                    output.append(String.valueOf(number)).append(". ");
                } else {
                    output.append("\u2022 ");
                }
            }
        }
    }

    private static void endLine(Editable output) {
        if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
            output.append('\n');
        }
    }
}
