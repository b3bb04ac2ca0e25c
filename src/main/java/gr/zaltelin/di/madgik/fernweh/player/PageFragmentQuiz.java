/*
 * Builds a quiz page from a Page: it shows the optional question text and image and lists the
 * answers in a two-column grid or a single list. Each tap on an answer opens a shared popup for
 * that answer and switches the audio to it. The Next control is disabled in start and is enabled
 * once every answer flagged correct has been tapped. The answers still pending live in a local
 * list that the selection listener captures. Audio always goes through the inherited media player
 * service.
 */
package gr.zaltelin.di.madgik.fernweh.player;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import gr.zaltelin.di.madgik.fernweh.R;
import gr.zaltelin.di.madgik.fernweh.data.Page;
import gr.zaltelin.di.madgik.fernweh.data.QuizAnswer;
import gr.zaltelin.di.madgik.fernweh.helper.Util;

import java.util.ArrayList;
import java.util.List;

public class PageFragmentQuiz extends PageFragment {

    private String TAG = this.getClass().getSimpleName();
    private Page mPage;
    /**
     * Popup container looked up once in onCreateViewFinished and reused by every showPopup call,
     * so showPopup must not run before the view has been created.
     */
    private View popupRootView;


    @Override
    protected void onCreateViewFinished(Page page, View fragmentView) {
        super.onCreateViewFinished(page, fragmentView);

        // Kept for start and moveToEnd, which read the page audio after the view has been built.
        mPage = page;

        popupRootView = fragmentView.findViewById(R.id.quiz_popup_root);

        TextView question = fragmentView.findViewById(R.id.quiz_question);
        // A missing question is set to GONE rather than left empty, so it takes no space above the
        // image and the answers.
        if (mPage.getQuizQuestion() != null) {
            question.setText(mPage.getQuizQuestion());
        }
        else {
            question.setVisibility(View.GONE);
        }

        ImageView questionImage = fragmentView.findViewById(R.id.quiz_image);
        if (mPage.getImage() != null) {
            // Glide's signature is part of its cache key, so the value built from the image path
            // keeps this load's cache entry tied to that path.
            Glide.with(getContext()).load(mPage.getImage()).signature(Util.getSignatureFromFilePath(mPage.getImage())).into(questionImage);
        }
        else {
            questionImage.setVisibility(View.GONE);
        }

        final RecyclerView recyclerView = fragmentView.findViewById(R.id.quiz_answerlist);
        recyclerView.setHasFixedSize(true);
        final StaggeredGridLayoutManager mLayoutManager;

        // Only the exact value "image" selects the staggered two-column grid; null or any other
        // value falls through to the vertical single-column list.
        if (mPage.getDominantElement() != null && mPage.getDominantElement().equals("image")) {
            mLayoutManager = new StaggeredGridLayoutManager(2, LinearLayoutManager.VERTICAL); // LinearLayoutManager otherwise
            // Lets items move between columns to close gaps left by answers of different heights.
            mLayoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS);
            // After each global layout pass the span assignments are invalidated, so the grid
            // recomputes the columns once item heights change. The listener stays registered for
            // the life of this view tree.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    mLayoutManager.invalidateSpanAssignments();
                }
            });
            recyclerView.setLayoutManager(mLayoutManager);
        }
        else {
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        }

        // A null list hides the answer list, shows the empty indicator and attaches no adapter.
        List<QuizAnswer> answerList = mPage.getQuizAnswers();

        // To check if we have finished roaming the correct options
        final List<QuizAnswer> correctAnswerList = new ArrayList<>();
        if (answerList != null) {
            // Example: answers A (correct), B (wrong) and C (correct) give the list [A, C].
            for (QuizAnswer quizAnswer: answerList) {
                if (quizAnswer.isCorrect()) {
                    correctAnswerList.add(quizAnswer);
                }
            }

            QuizAnswerListAdapter mAdapter = new QuizAnswerListAdapter(answerList, mPage.getDominantElement());

            mAdapter.setOnAnswerSelectedListener(new QuizAnswerListAdapter.OnAnswerSelected() {
                @Override
                public void onAnswerSelected(QuizAnswer quizAnswer) {
                    // The popup is filled and shown before the audio switches, so it appears even
                    // while the audio source changes.
                    showPopup(quizAnswer);

                    // An answer with audio replaces the current source, passing true as start
                    // does. Without audio the source is removed, so earlier page or answer audio
                    // does not carry on under the popup.
                    if (quizAnswer.getAudio() != null)
                        mMediaPlayerService.setSource(quizAnswer.getAudio(), true);
                    else
                        mMediaPlayerService.removeSource();

                    // Tapping A turns [A, C] into [C]; tapping C empties it and enables Next. A
                    // repeated tap is a no-op remove, and wrong answers never touch the list. Once
                    // the list is empty, any correct tap calls enableNext again.
                    if (quizAnswer.isCorrect()) {
                        correctAnswerList.remove(quizAnswer);
                        if (correctAnswerList.isEmpty()) {
                            enableNext();
                        }
                    }
                }
            });
            recyclerView.setAdapter(mAdapter);
        }
        else {
            recyclerView.setVisibility(View.GONE);
            fragmentView.findViewById(R.id.quiz_empty_indicator).setVisibility(View.VISIBLE);
        }

    }

    /**
     * Reuses the same popup views for every answer, so every view must be set or hidden on each
     * call.
     */
    private void showPopup(QuizAnswer quizAnswer) {
        ImageView answerImage = popupRootView.findViewById(R.id.quiz_popup_answer_image);
        TextView answerPrompt = popupRootView.findViewById(R.id.quiz_popup_answer_prompt);
        ImageView answerCheckmark = popupRootView.findViewById(R.id.quiz_popup_answer_checkmark);
        TextView answerText = popupRootView.findViewById(R.id.quiz_popup_text);
        ImageButton exitButton = popupRootView.findViewById(R.id.quiz_popup_exit_button);

        // The GONE branch matters because the popup is reused: without it, a previous answer's
        // image would stay on screen for an answer that has none.
        if (quizAnswer.getImage() != null) {
            answerImage.setVisibility(View.VISIBLE);
            Glide.with(getContext()).load(quizAnswer.getImage()).signature(Util.getSignatureFromFilePath(quizAnswer.getImage())).into(answerImage);
        }
        else {
            answerImage.setVisibility(View.GONE);
        }
        answerPrompt.setText(quizAnswer.getPrompt());
        answerText.setText(quizAnswer.getText());
        // The checkmark icon is chosen only by isCorrect, so the icon matches what the listener
        // counts towards enabling Next.
        if (quizAnswer.isCorrect()) {
            answerCheckmark.setImageResource(R.drawable.ic_correct);
        }
        else {
            answerCheckmark.setImageResource(R.drawable.ic_wrong);
        }
        popupRootView.setVisibility(View.VISIBLE);

        // A new listener replaces the previous one on each call. Closing the popup also removes
        // the audio source, so answer audio stops with it.
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupRootView.setVisibility(View.GONE);
                mMediaPlayerService.removeSource();
            }
        });
    }


    /**
     * The message string is the only contract with whatever receives broadcastMessage; both
     * helpers must keep the same spelling as their receiver.
     */
    private void disableNext() {
        broadcastMessage("disable_next");
    }

    private void enableNext() {
        broadcastMessage("enable_next");
    }

    /**
     * Sets the page audio and disables Next. The pending list is not rebuilt here, so taps from
     * before a restart of the page still count.
     */
    @Override
    public void start() {
        super.start();

        mMediaPlayerService.setSource(mPage.getAudio(), true);
        disableNext();
    }

    @Override
    public void restart() {
        // Guarded because the service may not be available yet; start and moveToEnd call it
        // without a check.
        if (mMediaPlayerService != null)
            mMediaPlayerService.play();
    }

    @Override
    public void stop() {
        super.stop();

        if (mMediaPlayerService != null)
            mMediaPlayerService.stop();
    }

    @Override
    public void moveToEnd() {
        super.moveToEnd();
        // Passes false where start passes true, so the page audio is loaded with a different flag
        // when the page is jumped to its end.
        mMediaPlayerService.setSource(mPage.getAudio(), false);
    }
}
