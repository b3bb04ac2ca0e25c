/*
 * Plays a conversation one speech at a time. start empties the shown list, adds the first speech
 * and plays its audio. Each media completion advances the index and adds and plays the next speech
 * until the last one, then broadcasts completion. moveToEnd shows every speech at once without
 * playing and turns off auto-advance. Tapping a list item replays that speech if its audio file
 * exists on disk.
 */
package gr.zaltelin.di.madgik.fernweh.player;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import gr.zaltelin.di.madgik.fernweh.R;
import gr.zaltelin.di.madgik.fernweh.data.Page;
import gr.zaltelin.di.madgik.fernweh.helper.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PageFragmentConversation extends PageFragment implements ConversationListClickListener {

    private String TAG = getClass().getSimpleName();
    private ConversationListAdapter mConversationListAdapter;
    /**
     * mConversation is the page's full list; mConversationList is the growing subset the adapter
     * shows. The adapter holds that same list, so every change needs notifyDataSetChanged.
     */
    private List<ConversationSpeech> mConversation, mConversationList = new ArrayList<>();
    /**
     * Index into mConversation of the speech last played; playSpeech sets it and each completion
     * increments it.
     */
    private int currentSpeechPosition;
    private RecyclerView mStoriesRecList;
    /**
     * True after reset and false after moveToEnd. Once false, any completion just broadcasts
     * MESSAGE_COMPLETED.
     */
    private boolean autoProceed = true;
    /**
     * start sets started and clears finished; stop sets finished, so a completion arriving after
     * stop queues no further speech.
     */
    private boolean started = false;
    private boolean finished = false;

    @Override
    protected void onCreateViewFinished(Page page, View view) {
        super.onCreateViewFinished(page, view);



        ImageView image = view.findViewById(R.id.image);

        // Without an image the view is removed from its parent, so there is no image to tap for
        // onPageTap.
        if(page.getImage() != null) {
            Glide.with(this)
                    .load(page.getImage())
                    .placeholder(R.drawable.placeholder_large)
                    .error(R.drawable.placeholder_large)
                    .dontAnimate()
                    .signature(Util.getSignatureFromFilePath(page.getImage()))
                    .into(image);

            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onPageTap();
                }
            });
        } else {
            Log.w(TAG, "No image provided in page");
            ((ViewGroup)image.getParent()).removeView(image);
        }

        mConversation = page.getConversation();

        // Create new LinearLayout Manager for the story list (responsible for where items are placed)

        mConversationListAdapter = new ConversationListAdapter(mConversationList, this);

        mStoriesRecList = view.findViewById(R.id.recyclerview_conversation);
        mStoriesRecList.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        mStoriesRecList.setLayoutManager(llm);

        mStoriesRecList.setAdapter(mConversationListAdapter);







    }

    @Override
    public void conversationListClicked(int position) {
        // A click moves currentSpeechPosition to that item, so auto-advance continues from the
        // clicked speech.
        if (hasSpeech(position))
            playSpeech(position);
    }

    @Override
    public void start() {
        super.start();

        started = true;
        finished = false;

        // Clearing first means the list grows from empty, starting with speech 0.
        reset();
        currentSpeechPosition = 0;
        addNewSpeech(currentSpeechPosition);
    }

    @Override
    public void restart() {
        start();
    }

    @Override
    public void stop() {
        super.stop();
        if (mMediaPlayerService != null)
            mMediaPlayerService.stop();

        finished = true;
    }

    @Override
    public void moveToEnd() {
        super.moveToEnd();

        mConversationList.clear();
        mConversationList.addAll(mConversation);
        mConversationListAdapter.notifyDataSetChanged();
        autoProceed = false;

        broadcastMessage(MESSAGE_COMPLETED);
    }

    /**
     * An error counts as a completion, so the conversation moves on instead of stopping at a
     * broken speech.
     */
    @Override
    protected void onMediaError() {
        onMediaCompleted();
    }

    @Override
    protected void onMediaCompleted() {
        currentSpeechPosition++;

        // Example with 3 speeches: after the third ends the index becomes 3, which is at least 3,
        // so completion is broadcast. After the first ends it becomes 1 and speech 1 is added and
        // played.
        if (currentSpeechPosition >= mConversation.size() && autoProceed)
            broadcastMessage(MESSAGE_COMPLETED);
        else if (!autoProceed)
            broadcastMessage(MESSAGE_COMPLETED);
        else if (started && !finished)
            addNewSpeech(currentSpeechPosition);
    }

    private void reset() {
        mConversationList.clear();
        mConversationListAdapter.notifyDataSetChanged();
        autoProceed = true;
    }

    private void addNewSpeech(int position) {
        if (mConversation != null && position >= 0 && position < mConversation.size()) {
            // Prevents a duplicate row when the next speech is already shown, for example after
            // clicking back to an earlier item; it is still played.
            if (!mConversationList.contains(mConversation.get(position))) {
                mConversationList.add(mConversation.get(position));
                mConversationListAdapter.notifyDataSetChanged();
            }

            playSpeech(position);
        }
    }

    private void playSpeech(int position) {

        // The true argument starts playback at once; currentSpeechPosition is updated so the next
        // completion advances from here.
        mMediaPlayerService.setSource(mConversation.get(position).getAudioPath(), true);
        currentSpeechPosition = position;
        mStoriesRecList.scrollToPosition(currentSpeechPosition);
    }

    private boolean hasSpeech(int position) {
        ConversationSpeech speech = mConversation.get(position);

        File file = new File(speech.getAudioPath());
        return file.exists();

    }

}
