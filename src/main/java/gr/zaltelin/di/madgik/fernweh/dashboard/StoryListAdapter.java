/*
 * Binds a list of Story objects to cards in a RecyclerView. Each card shows a circular cover
 * image, the title and the short description, and turns dimmed with a label when the story is
 * discontinued. Tapping a card opens StoryActivity with that story. The list is held by reference,
 * so its owner changes the contents and then calls notifyDataSetChanged.
 */
package gr.zaltelin.di.madgik.fernweh.dashboard;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Parcelable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

import gr.zaltelin.di.madgik.fernweh.R;
import gr.zaltelin.di.madgik.fernweh.data.Story;

import java.util.List;

public class StoryListAdapter extends RecyclerView.Adapter<StoryListAdapter.ViewHolder> {

    /**
     * The caller's list itself, not a copy; StoryListFragment clears and refills this same list.
     */
    private List<Story> storyList;

    // The context we use for utility methods, such as resource utils
    private Context context;

    public StoryListAdapter(List<Story> stories) {
        storyList = stories;
    }

    @Override
    public int getItemCount() {
        return storyList.size();
    }

    @Override
    public StoryListAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int pos) {
        // Binding and click handling rely on this context. It is set before any binding, because
        // RecyclerView creates a holder before it binds one.
        context = viewGroup.getContext();
        View itemView = LayoutInflater.

                from(context).

                inflate(R.layout.list_item_stories, viewGroup, false);

        return new StoryListAdapter.ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(StoryListAdapter.ViewHolder viewHolder, int i) {
        Story story = storyList.get(i);

        // Null entries are skipped and the holder is left as it was.
        if (story == null) {
            return;
        }

        if (viewHolder.vIcon != null) {
            final ImageView imageView = viewHolder.vIcon;
            // Loaded as a bitmap so that setResource can wrap it in a circular drawable. The small
            // placeholder covers both loading and failure.
            Glide.with(context)
                    .load(story.getImage())
                    .asBitmap()
                    .centerCrop()
                    .placeholder(R.drawable.placeholder_small)
                    .error(R.drawable.placeholder_small)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(new BitmapImageViewTarget(imageView) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            RoundedBitmapDrawable circularBitmapDrawable =
                                    RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                            circularBitmapDrawable.setCircular(true);
                            imageView.setImageDrawable(circularBitmapDrawable);
                        }
                    });
        }

        if (viewHolder.vTitle != null) {
            viewHolder.vTitle.setText(story.getTitle());
        }

        if (viewHolder.vDescription != null) {
            viewHolder.vDescription.setText(story.getShortDescription());
        }

        // Styling is applied only when all four views exist. Each branch sets the label, the alpha
        // and both colours, so a recycled holder does not keep the other state's look.
        if(viewHolder.vDiscontinued != null
                && viewHolder.vTitle != null
                && viewHolder.vIcon != null
                && viewHolder.vDescription != null)
            if(story.isDiscontinued()) {
                viewHolder.vDiscontinued.setVisibility(View.VISIBLE);
                viewHolder.vIcon.setAlpha(0.7f);
                viewHolder.vTitle.setTextColor(context.getResources().getColor(
                        R.color.textColorSecondaryAlpha));
                viewHolder.vDescription.setTextColor(context.getResources().getColor(
                        R.color.textColorSecondaryAlpha));
            } else {
                // INVISIBLE rather than GONE keeps the label's space in the layout.
                viewHolder.vDiscontinued.setVisibility(View.INVISIBLE);
                viewHolder.vIcon.setAlpha(1.0f);
                viewHolder.vTitle.setTextColor(context.getResources().getColor(
                        R.color.textColorPrimary));
                viewHolder.vDescription.setTextColor(context.getResources().getColor(
                        R.color.textColorSecondary));
            }
    }


    class ViewHolder extends RecyclerView.ViewHolder {

        ImageView vIcon;
        TextView vTitle;
        TextView vDescription;
        TextView vDiscontinued;

        ViewHolder(View v) {
            super(v);
            CardView cardView = (CardView) v.findViewById(R.id.list_item_stories_card);
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // NO_POSITION comes back when the item has been removed or its position is not
                    // yet known after a data change; the click is then ignored.
                    int pos = getAdapterPosition();
                    if (pos != RecyclerView.NO_POSITION) {
                        // Uses STORY_TAG as the key, the same key StoryActivity reads the story
                        // with.
                        Intent storyIntent = new Intent(context, StoryActivity.class)
                                .putExtra(StoryActivity.STORY_TAG, (Parcelable) storyList.get(pos));
                        context.startActivity(storyIntent);
                    }
                }
            });
            vIcon = (ImageView) cardView.findViewById(R.id.story_icon);
            vTitle = (TextView) cardView.findViewById(R.id.story_title);
            vDescription = (TextView) cardView.findViewById(R.id.story_desc);
            vDiscontinued = (TextView) cardView.findViewById(R.id.label_discontinued);
        }
    }
}
