/*
 * Tests what each page template lets the reader do before Next is enabled, using the question and
 * quiz templates. Every test plays a two-page story whose first page holds the template under test
 * and whose second page is a plain page, so Next always has somewhere to go. The tests click views
 * in the pager's current fragment and settle the main looper before checking. They also bind fresh
 * adapter view holders to several positions in a row, which checks that a recycled row shows only
 * what its latest answer sets. setUp and tearDown start and stop the shared media service and
 * WorkManager for each test.
 */
package gr.zaltelin.di.madgik.fernweh.player;

import android.app.Application;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import gr.zaltelin.di.madgik.fernweh.R;

import static gr.zaltelin.di.madgik.fernweh.player.StoryFolder.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PageFragmentRulesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        startHost(app);
    }

    @After
    public void tearDown() {
        stopHost();
    }

    /**
     * The data string is the inside of page 1's data object, written with ' in place of ".
     */
    private PresentationActivity play(String data, String template) throws Exception {
        return StoryFolder.play(app, write(app, story(page(1, template, "Page", data), page(2, "simple", "After", "'text':'x'"))));
    }

    @Test
    public void questionEnablesNextAfterAnAnswerOrOtherText() throws Exception {
        // Setting 'other' adds a third row at index 2, after the two listed answers.
        PresentationActivity a = play("'question':'Which?','answers':[{'text':'A'},{'text':'B'}],'other':true", "question");
        View next = a.findViewById(R.id.button_next);
        RecyclerView answers = current(a).getView().findViewById(R.id.question_answerlist);
        RadioButton first = answers.getChildAt(0).findViewById(R.id.question_answer_radioButton);
        RadioButton other = answers.getChildAt(2).findViewById(R.id.question_answer_radioButton);
        EditText otherText = answers.getChildAt(2).findViewById(R.id.question_answer_editText);
        assertEquals(app.getString(R.string.question_other_option_prefix), other.getText().toString());
        // Next stays disabled until the page has a valid answer.
        assertFalse(next.isEnabled());

        // Choosing the other option is not enough on its own: Next waits for non-empty text, and
        // clearing the text disables it again.
        other.performClick();
        settle();
        assertFalse(next.isEnabled());
        otherText.setText("Mine");
        settle();
        assertTrue(next.isEnabled());
        otherText.setText("");
        settle();
        assertFalse(next.isEnabled());

        // A regular answer enables Next by itself and unchecks the other option, so only one row
        // is checked at a time.
        first.performClick();
        settle();
        assertTrue(next.isEnabled());
        assertTrue(first.isChecked());
        assertFalse(other.isChecked());

        QuestionAnswerListAdapter adapter = (QuestionAnswerListAdapter) answers.getAdapter(); // a row bound again
        // A single holder is bound to a plain answer and then to the other row; only its final
        // layout is checked.
        QuestionAnswerListAdapter.ViewHolder row = adapter.createViewHolder(answers, 0);
        adapter.bindViewHolder(row, 0);
        adapter.bindViewHolder(row, 2);
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, row.itemView.findViewById(R.id.question_answer_radioButton).getLayoutParams().width);
    }

    @Test
    public void questionWithoutAnswersShowsTheEmptyIndicator() throws Exception {
        // The question has no answers key at all.
        View page = current(play("'question':'Which?'", "question")).getView();
        assertEquals(View.VISIBLE, page.findViewById(R.id.question_empty_indicator).getVisibility());
    }

    @Test
    public void quizMarksCardsAndEnablesNextOnceEveryRightAnswerWasFound() throws Exception {
        // Three answers: indexes 0 and 2 are right and index 1 is wrong. Index 2 has an empty
        // prompt and no text or image.
        PresentationActivity a = play("'question':'Which?','answers':[{'value':true,'prompt':'R1','text':'Right','image':{'src':'i.png'}},"
                + "{'value':false,'prompt':'W','text':'Wrong'},{'value':true,'prompt':''}]", "quiz");
        View next = a.findViewById(R.id.button_next);
        RecyclerView cards = current(a).getView().findViewById(R.id.quiz_answerlist);
        View popup = current(a).getView().findViewById(R.id.quiz_popup_root);
        assertFalse(next.isEnabled());

        // Clicking the wrong card marks it, opens the popup with that answer's text, and leaves
        // Next disabled.
        View wrong = cards.getChildAt(1);
        wrong.performClick();
        settle();
        assertCard(wrong, R.drawable.ic_wrong, R.color.quiz_wrong_answer);
        assertEquals(View.VISIBLE, popup.getVisibility());
        assertEquals("Wrong", ((TextView) popup.findViewById(R.id.quiz_popup_text)).getText().toString());
        assertFalse(next.isEnabled());
        QuizAnswerListAdapter adapter = (QuizAnswerListAdapter) cards.getAdapter(); // a card bound again shows its own answer's marking
        // Binding the holder to the wrong answer and then to the first answer, which has not been
        // found yet, checks that the wrong marking does not stay on the card.
        QuizAnswerListAdapter.ViewHolder recycled = adapter.createViewHolder(cards, 0);
        adapter.bindViewHolder(recycled, 1);
        assertCard(recycled.itemView, R.drawable.ic_wrong, R.color.quiz_wrong_answer);
        adapter.bindViewHolder(recycled, 0);
        assertEquals(View.GONE, recycled.itemView.findViewById(R.id.quiz_answer_checkmark).getVisibility());

        // The first right answer is clicked twice. The repeat still counts as one found answer, so
        // with index 2 still unfound Next stays disabled.
        cards.getChildAt(0).performClick();
        cards.getChildAt(0).performClick();
        settle();
        assertCard(cards.getChildAt(0), R.drawable.ic_correct, R.color.quiz_correct_answer);
        // The popup shows the image of the first answer, which has one.
        assertEquals(View.VISIBLE, popup.findViewById(R.id.quiz_popup_answer_image).getVisibility());
        assertFalse(next.isEnabled());
        // Index 2 is the last right answer not yet found, so Next becomes enabled.
        cards.getChildAt(2).performClick();
        settle();
        assertTrue(next.isEnabled());

        popup.findViewById(R.id.quiz_popup_exit_button).performClick();
        assertEquals(View.GONE, popup.getVisibility());

        // a card bound again shows the image and prompt of its new answer
        QuizAnswerListAdapter images = new QuizAnswerListAdapter(((PageFragment) current(a)).getPage().getQuizAnswers(), "image");
        // Answer 2 has an empty prompt and no image. Binding it just before answer 0 checks that
        // answer 0 still gets both its image and its prompt shown.
        QuizAnswerListAdapter.ViewHolder card = images.createViewHolder(cards, 0);
        images.bindViewHolder(card, 1);
        images.bindViewHolder(card, 2);
        images.bindViewHolder(card, 0);
        assertEquals(View.VISIBLE, card.vImage.getVisibility());
        assertEquals(View.VISIBLE, card.vPrompt.getVisibility());
    }

    /**
     * Checks that the checkmark is visible, that it was created from the given drawable resource,
     * and that the wrapper's background is a ColorDrawable with the resolved color.
     */
    private void assertCard(View card, int mark, int color) {
        ImageView checkmark = card.findViewById(R.id.quiz_answer_checkmark);
        assertEquals(View.VISIBLE, checkmark.getVisibility());
        assertEquals(mark, shadowOf(checkmark.getDrawable()).getCreatedFromResId());
        assertEquals(ContextCompat.getColor(app, color),
                ((ColorDrawable) card.findViewById(R.id.quiz_answer_wrapper).getBackground()).getColor());
    }
}
