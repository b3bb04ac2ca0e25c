package gr.zaltelin.di.madgik.fernweh.player;

/**
 * Told which speech of a conversation list was tapped.
 */
public interface ConversationListClickListener {
    void conversationListClicked(int position);
}
