/*
 * Shows a question page with an optional image and audio, lets the user pick one answer from a
 * list (plus a free-text 'other' entry when the page allows it), and turns that choice into a
 * session input record. The selected position, selected text, other text and answered flag are
 * saved to the instance bundle and restored before the view is built. onCreateViewFinished then
 * pushes them into the answer list adapter. The adapter's callbacks update that state and
 * broadcast whether Next may be enabled, and start applies the same rule again whenever the page
 * is shown. After getSessionInput returns an answer, the page is marked answered and its choices
 * stay disabled, even after the fragment is recreated.
 */
package gr.zaltelin.di.madgik.fernweh.player;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.GsonBuilder;

import gr.zaltelin.di.madgik.fernweh.R;
import gr.zaltelin.di.madgik.fernweh.data.Page;
import gr.zaltelin.di.madgik.fernweh.data.catal.SessionUserInput;
import gr.zaltelin.di.madgik.fernweh.helper.Util;

import java.util.ArrayList;
import java.util.List;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

/**
 * Fragment containing code for handling a PageQuestion page
 */
public class PageFragmentQuestion extends PageFragment implements SessionInputProvider {

    // Constants for saving state
    private static final String OTHER_TEXT_KEY = "other_text";
    private static final String SLECTED_ANSWER_POS_KEY = "selected_answer_pos";
    private static final String SLECTED_ANSWER_TEXT_KEY = "selected_answer_text";
    private static final String ANSWERED_KEY = "answered";

    /**
     * Appended as an extra entry at the end of the answer list, so the adapter can show the
     * free-text 'other' row at that position.
     */
    public static final String OTHER_TAG = "other";

    // Constants for broadcast data
    public static final String MESSAGE_QUESTION_DATA = "question_data";

    private RecyclerView answersRecView;
    /**
     * Copy of the page's answers, with OTHER_TAG possibly added; it stays null when the page has
     * no answers, and the adapter is then never created.
     */
    private List<String> answerList;
    private Page mPage;
    /**
     * Index into answerList; -1 means nothing is selected yet.
     */
    private int selectedAnswerPos;
    private String selectedAnswerText;
    /**
     * Set only by getSessionInput, so a page counts as answered once its input has been collected,
     * not merely when an option is tapped.
     */
    private boolean answered;
    private String otherText;

    private String TAG = getClass().getSimpleName();
    QuestionAnswerListAdapter questionAnswerListAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Restore this fragments state
        if (savedInstanceState != null) {
            // Restoring before super.onCreateView matters, because onCreateViewFinished reads
            // these fields to rebuild the adapter's selection.
            answered = savedInstanceState.getBoolean(ANSWERED_KEY);
            selectedAnswerPos = savedInstanceState.getInt(SLECTED_ANSWER_POS_KEY);
            selectedAnswerText = savedInstanceState.getString(SLECTED_ANSWER_TEXT_KEY);
            otherText = savedInstanceState.getString(OTHER_TEXT_KEY);
        }
        else{
            answered = false;
            // Empty strings rather than null keep the length() checks in the listeners and in
            // start from failing on a fresh page.
            selectedAnswerPos = -1;
            selectedAnswerText = "";
            otherText = "";
        }


        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save this fragments state
        outState.putBoolean(ANSWERED_KEY,answered);
        outState.putInt(SLECTED_ANSWER_POS_KEY,selectedAnswerPos);
        outState.putString(SLECTED_ANSWER_TEXT_KEY,selectedAnswerText);
        outState.putString(OTHER_TEXT_KEY,otherText);

        super.onSaveInstanceState(outState);
    }


    @Override
    protected void onCreateViewFinished(Page page, View view) {
        super.onCreateViewFinished(page, view);

        mPage = page;

        TextView questionView = (TextView) view.findViewById(R.id.question_question);

        if (mPage.getQuestion()!=null) {
            // Set text of question
            questionView.setText(mPage.getQuestion());
        }
        // Disable view
        else {
            questionView.setVisibility(View.GONE);
        }

        ImageView imageView = (ImageView) view.findViewById(R.id.question_image);
        // The Glide signature is derived from the file path, so a changed image file at a known
        // path is not served from a stale cache entry.
        if (mPage.getImage()!=null) {

            // Load image
            Glide .with(getContext())
                    .load(mPage.getImage())
                    .signature(Util.getSignatureFromFilePath(mPage.getImage()))
                    .into(imageView);
        }
        // Disable view
        else {
            imageView.setVisibility(View.GONE);
        }



        answersRecView = (RecyclerView) view.findViewById(R.id.question_answerlist);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        answersRecView.setHasFixedSize(true);

        // use a linear layout manager (vertical)
        answersRecView.setLayoutManager(new LinearLayoutManager(getContext()));

        // Copy the answers of the page, if it has any
        if (mPage.getAnswers() != null)
            answerList = new ArrayList<>(mPage.getAnswers());

        // Include hidden 'other' option if enabled
        if (mPage.hasOtherOption() && answerList != null)
            answerList.add(OTHER_TAG);

        // If there are answers to be shown
        if(answerList!= null) {
            questionAnswerListAdapter = new QuestionAnswerListAdapter(answerList);
            answersRecView.setAdapter(questionAnswerListAdapter);

            // Brings back the highlighted row after recreation; -1 leaves every row unselected.
            if (selectedAnswerPos >= 0)
                questionAnswerListAdapter.setSelectedPosition(selectedAnswerPos);

            if (otherText != null)
                questionAnswerListAdapter.setOtherText(otherText);

            // Disable user input if answered
            if (answered)
                disableChoices();
            else {
                questionAnswerListAdapter.setOnAnswerSelectedListener(new QuestionAnswerListAdapter.OnAnswerSelected() {
                    @Override
                    public void onAnswerSelected(int position) {
                        selectedAnswerPos = position;
                        // Tapping a row only records its position; Next turns on only once the
                        // adapter has also reported non-empty selected text through the listener
                        // below.
                        setNextEnabled(selectedAnswerPos>=0 && selectedAnswerText.length()>0);
                    }
                });
                questionAnswerListAdapter.setOnOtherTextUpdatedListener(new QuestionAnswerListAdapter.OnOtherTextUpdated() {
                    @Override
                    public void onOtherTextUpdated(String otherText) {
                        PageFragmentQuestion.this.otherText = otherText;
                        // Editing the other text does not change selectedAnswerText itself, so
                        // this re-check uses whatever text the adapter last reported.
                        setNextEnabled(selectedAnswerPos>=0 && selectedAnswerText.length()>0);
                    }
                });
                questionAnswerListAdapter.setOnSelectedTextUpdatedListener(new QuestionAnswerListAdapter.OnSelectedTextUpdated() {
                    @Override
                    public void onSelectedTextUpdated(String selectedText) {
                        PageFragmentQuestion.this.selectedAnswerText = selectedText;
                        setNextEnabled(selectedAnswerPos>=0 && selectedAnswerText.length()>0);
                    }
                });
                questionAnswerListAdapter.setOnEmptyAreaTouchedListener(new QuestionAnswerListAdapter.OnEmptyAreaTouched() {
                    @Override
                    public void onEmptyAreaTouched() {
                        // Touching an empty part of the list behaves like tapping the page.
                        onPageTap();
                    }
                });
            }
        } else{
            answersRecView.setVisibility(View.GONE);
            view.findViewById(R.id.question_empty_indicator).setVisibility(View.VISIBLE);
        }


        // The listener is registered on the activity rather than on this view, so every question
        // page that is created adds one.
        KeyboardVisibilityEvent.setEventListener(
                getActivity(),
                new KeyboardVisibilityEventListener() {
                    @Override
                    public void onVisibilityChanged(boolean isOpen) {
                        // The listener is attached to the activity, so the active check limits it
                        // to the page currently shown, and a page without answers has no adapter.
                        if (!isOpen && PageFragmentQuestion.this.active && questionAnswerListAdapter != null) {
                            questionAnswerListAdapter.notifyKeyboardHidden();
                        }
                    }
                });

    }

    /**
     * Next is controlled indirectly, through a broadcast that the hosting player handles.
     */
    private void setNextEnabled(boolean isEnabled)
    {
        if (isEnabled)
            broadcastMessage("enable_next");
        else
            broadcastMessage("disable_next");
    }

    private void disableChoices() {

        // Fade out all elements
        answersRecView.setAlpha(0.3f);
        // Disable all elements
        Util.setViewAndChildrenDisabled(answersRecView);
    }

    @Override
    public void start() {
        super.start();

        // The second argument differs from moveToEnd, which passes false for the same source.
        mMediaPlayerService.setSource(mPage.getAudio(), true);

        // Fragment cannot proceed until an answer has been chosen, unless it has been answered
        if (selectedAnswerPos < 0)
            setNextEnabled(false);
        else if (mPage.hasOtherOption() && answerList.get(selectedAnswerPos).equals(OTHER_TAG))
            if (selectedAnswerText.length() > 0) {
                setNextEnabled(true);
            }
            else{
                setNextEnabled(false);
            }
        else
            setNextEnabled(true);
    }

    @Override
    public void restart(){
        // Restarting replays the page audio; the selection and the Next state are left as they
        // are.
        if (mMediaPlayerService!=null) {
            mMediaPlayerService.play();
        }
    }


    @Override
    public void stop() {
        super.stop();

        // Stop the audio player
        if (mMediaPlayerService!=null) {
            mMediaPlayerService.stop();
        }

        // The adapter is created in onCreateViewFinished, and only for a page with answers.
        if (questionAnswerListAdapter != null)
            questionAnswerListAdapter.hideKeyboard();
    }


    @Override
    public boolean hasProvidedInput() {
        return this.answered;
    }

    @Override
    public SessionUserInput getSessionInput() {

        // If a valid answer has been selected
        if (selectedAnswerPos>= 0 && !selectedAnswerText.equals("") ) {

            new GsonBuilder()
                    .disableHtmlEscaping()
                    .create();

            // Construct session user object
            SessionUserInput userInput = new SessionUserInput();
            userInput.type = "question";
            if (mPage.getQuestionId()!= null) {
                userInput.input_id = mPage.getQuestionId();
            }
            userInput.question = mPage.getQuestion();
            // The position is stored as a string, and for an 'other' choice it is the index of the
            // appended OTHER_TAG entry.
            userInput.answer_pos = String.valueOf(selectedAnswerPos);
            userInput.answer = selectedAnswerText;

            // Fragment cannot be accessed again
            answered = true;
            disableChoices();

            return userInput;
        }
        else{
            Log.e(TAG,"Could not retrieve valid answer");
            // Callers get null when nothing valid is selected, so they must check for it.
            return null;
        }

    }

    @Override
    public void moveToEnd() {
        // Reaching the end disables the choices without setting answered, so on a recreated
        // fragment the choices come back enabled unless getSessionInput has run.
        super.moveToEnd();

        // The end of the page should replace media with default
        mMediaPlayerService.setSource(mPage.getAudio(), false);

        // Visually disable the page
        disableChoices();
    }

}
