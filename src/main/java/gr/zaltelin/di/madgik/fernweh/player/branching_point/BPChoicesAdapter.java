/*
 * Feeds a branching point's choices into a RecyclerView as cards, inflating a text-row or
 * image-tile layout according to the template string given at construction. Each view holder
 * remembers the adapter position it was last bound to. A tap on its card passes that position back
 * through a callback built in onCreateViewHolder, which looks up the branch, notifies the
 * registered OnBranchSelectedListener and marks the branch selected. onBindViewHolder paints each
 * card from its branch: image and title are shown or hidden by null checks, plus the suggested
 * icon, dimming for visited branches and a highlight colour for the selected one.
 */
package gr.zaltelin.di.madgik.fernweh.player.branching_point;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import gr.zaltelin.di.madgik.fernweh.R;
import gr.zaltelin.di.madgik.fernweh.dashboard.StoryListAdapter;
import gr.zaltelin.di.madgik.fernweh.helper.Util;

import java.util.List;

class BPChoicesAdapter extends RecyclerView.Adapter<BPChoicesAdapter.ChoiceViewHolder> {

    /**
     * Taken from the parent ViewGroup in onCreateViewHolder and reused by onBindViewHolder for
     * Glide and colour lookups, so a holder must be created before any bind.
     */
    private Context context;
    private String TAG = StoryListAdapter.class.getName();

    /**
     * Indexed directly by adapter position, both when binding and when a card is clicked.
     */
    private List<Branch> branchList;
    /**
     * Compared against BranchingPoint.TEMPLATE_TEXT and TEMPLATE_IMAGES; any other value makes
     * onCreateViewHolder log an error and return null.
     */
    private String template;

    private OnBranchSelectedListener onBranchSelectedListener;

    BPChoicesAdapter(List<Branch> branchList, String template) {
        this.branchList = branchList;
        this.template = template;
    }

    @Override
    public int getItemCount() {
        return this.branchList.size();
    }

    @Override
    public ChoiceViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        context = viewGroup.getContext();

        View view;

        switch (template) {
            case BranchingPoint.TEMPLATE_TEXT:
                view = LayoutInflater.from(context).inflate(R.layout.branching_point_text_list_item, viewGroup, false);
                break;
            case BranchingPoint.TEMPLATE_IMAGES:
                view = LayoutInflater.from(context).inflate(R.layout.branching_point_images_list_item, viewGroup, false);
                break;
            default:
                Log.e(TAG, "Unknown branching point template");
                return null;
        }

        // The click callback turns the holder's stored position into a branch. The listener is
        // called first, then the branch is flagged selected; the flag reaches the card on its next
        // bind, since onBindViewHolder reads isSelected.
        return new ChoiceViewHolder(view, new ChoiceViewHolder.ChoiceViewHolderClicks() {
            @Override
            public void onClick(final int choiceId) {
                Branch selectedBranch = branchList.get(choiceId);

                // Call listener
                if (onBranchSelectedListener != null) {
                    onBranchSelectedListener.onBranchSelected(selectedBranch);
                }

                // update UI accordingly
                selectedBranch.setSelected(true);
            }
        });
    }

    @Override
    public void onBindViewHolder(ChoiceViewHolder choiceViewHolder, int i) {

        // A null entry leaves the card's views as they were from their previous bind; only the
        // stored position below is refreshed.
        Branch branch = branchList.get(i);

        if (branch != null) {
            // Each view reference is null-checked because findViewById returns null for an id
            // absent from the inflated layout.
            if (choiceViewHolder.vImage != null) {
                String imagePath = branch.getImagePath();
                if (imagePath != null) {
                    choiceViewHolder.vImage.setVisibility(View.VISIBLE);
                    // Util.getSignatureFromFilePath supplies the Glide cache signature for this
                    // path, so a cached bitmap is reused only while that signature stays the same.
                    Glide.with(context).load(imagePath).asBitmap().signature(Util.getSignatureFromFilePath(imagePath)).into(choiceViewHolder.vImage);
                } else {
                    choiceViewHolder.vImage.setVisibility(View.GONE);
                }

            }
            if (choiceViewHolder.vTItle != null) {
                if (branch.getTitle() != null) {
                    choiceViewHolder.vTItle.setText(branch.getTitle());
                    choiceViewHolder.vTItle.setVisibility(View.VISIBLE);
                } else {
                    choiceViewHolder.vTItle.setVisibility(View.GONE);
                }
            } else {
                Log.e(TAG, "Couldn't find the textView to set the teaser");
            }
            if (choiceViewHolder.vSuggested != null) {
                if (branch.isSuggested()) {
                    choiceViewHolder.vSuggested.setVisibility(View.VISIBLE);
                } else {
                    choiceViewHolder.vSuggested.setVisibility(View.GONE);
                }
            } else {
                Log.e(TAG, "Couldn't find the imageView of the 'suggested' icon");
            }

            // Visited branches are drawn at 40% opacity. The else branch resets alpha to 1 because
            // a recycled card keeps the alpha set for its earlier branch.
            if (branch.isVisited()) {
                choiceViewHolder.cardView.setAlpha(0.4f);
            } else {
                choiceViewHolder.cardView.setAlpha(1f);
            }

            // Both colours are set explicitly for the same reason: a recycled card would otherwise
            // keep the highlight of a previously selected branch.
            if (branch.isSelected()) {
                choiceViewHolder.cardView.setCardBackgroundColor(context.getResources().getColor(R.color.speechBubbleBackground1));
            } else {
                choiceViewHolder.cardView.setCardBackgroundColor(context.getResources().getColor(R.color.cardview_light_background));
            }

        }

        // Stored here because the click handler reads this field, not getAdapterPosition, to pick
        // the branch.
        choiceViewHolder.position = i;
    }

    /**
     * Holds the card's child views and forwards card taps, as the stored position, to the
     * adapter's ChoiceViewHolderClicks callback.
     */
    static class ChoiceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        CardView cardView;
        ImageView vImage;
        TextView vTItle;
        ImageView vSuggested;
        int position;
        private ChoiceViewHolderClicks mListener;

        ChoiceViewHolder(View itemView, ChoiceViewHolderClicks listener) {
            super(itemView);
            mListener = listener;

            // The card is the view given this holder as click listener, so its id must exist in
            // both item layouts or setOnClickListener below throws a NullPointerException.
            cardView = (CardView) itemView.findViewById(R.id.cardwview_bp_choice);
            cardView.setOnClickListener(this);

            vImage = (ImageView) itemView.findViewById(R.id.image_bp_choice);
            vTItle = (TextView) itemView.findViewById(R.id.text_bp_choice);
            vSuggested = (ImageView) itemView.findViewById(R.id.image_bp_choice_suggested);
        }

        @Override
        public void onClick(View v){
            mListener.onClick(position);
        }

        interface ChoiceViewHolderClicks {
            void onClick(int position);
        }
    }

    void setOnBranchSelectedListener(OnBranchSelectedListener listener) {
        this.onBranchSelectedListener = listener;
    }

    /**
     * Ids equal positions, so an id follows the slot rather than the branch in it.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Implemented in BPFragment to broadcast the chosen branch id.
     */
    interface OnBranchSelectedListener {
        void onBranchSelected(Branch branch);
    }

}
