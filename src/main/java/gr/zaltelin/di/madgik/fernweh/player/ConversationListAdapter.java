/*
 * Binds a list of ConversationSpeech items to rows of list_item_conversation, each showing an
 * optional image loaded with Glide and the speech text. Row taps go back to the
 * ConversationListClickListener with the row's adapter position. The adapter reads the list it was
 * given on every bind, so the owner changes that list and then notifies the adapter.
 */
package gr.zaltelin.di.madgik.fernweh.player;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import gr.zaltelin.di.madgik.fernweh.R;
import gr.zaltelin.di.madgik.fernweh.helper.Util;

import java.util.List;

/**
 * Shows the speeches of a conversation, each with its character's image and text; a tap reports
 * the speech's position.
 */
public class ConversationListAdapter extends RecyclerView.Adapter<ConversationListAdapter.ViewHolder> {

    private List<ConversationSpeech> speeches;
    private ConversationListClickListener clickListener;

    public ConversationListAdapter(List<ConversationSpeech> speeches, ConversationListClickListener clickListener) {
        // The caller's list is stored as is, not copied.
        this.speeches = speeches;
        this.clickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        return speeches.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_conversation, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ConversationSpeech speech = speeches.get(position);
        String image = speech.getImagePath();
        // Rows are recycled, so both branches set visibility; without VISIBLE here a row that once
        // had no image would stay hidden.
        if (TextUtils.isEmpty(image)) {
            holder.vImage.setVisibility(View.GONE);
        } else {
            holder.vImage.setVisibility(View.VISIBLE);
            // The placeholder shows while loading and on failure; the signature built from the
            // file's time and size makes Glide reload the image when the file at that path
            // changes.
            Glide.with(holder.vImage.getContext()).load(image)
                    .placeholder(R.drawable.placeholder_small)
                    .error(R.drawable.placeholder_small)
                    .dontAnimate()
                    .signature(Util.getSignatureFromFilePath(image))
                    .into(holder.vImage);
        }
        holder.vText.setText(speech.getText());
    }

    /**
     * Non-static so the click handler can reach the adapter's clickListener.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        ImageView vImage;
        TextView vText;

        ViewHolder(View itemView) {
            super(itemView);
            vImage = itemView.findViewById(R.id.conversation_image);
            vText = itemView.findViewById(R.id.conversation_text);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // During layout changes the position can be NO_POSITION; such taps, and taps
                    // with no listener, are ignored.
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION && clickListener != null) {
                        clickListener.conversationListClicked(position);
                    }
                }
            });
        }
    }
}
