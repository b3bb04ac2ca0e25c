/*
 * Lists quiz answers as cards, using an image layout when dominantElement is "image" and a text
 * layout otherwise, and marks tapped answers as right or wrong. A click listener set once per
 * holder records the tapped answer in tappedAnswers, colours its card at once, shows a check or
 * cross icon and then tells the listener. onBindViewHolder repaints from tappedAnswers, so a
 * recycled card carries the marking of the answer it now shows. Nothing here stops further taps,
 * so several answers can end up marked.
 */
package gr.zaltelin.di.madgik.fernweh.player;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import gr.zaltelin.di.madgik.fernweh.R;
import gr.zaltelin.di.madgik.fernweh.data.QuizAnswer;
import gr.zaltelin.di.madgik.fernweh.helper.Util;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class QuizAnswerListAdapter extends RecyclerView.Adapter<QuizAnswerListAdapter.ViewHolder> {

    private String dominantElement;
    private OnAnswerSelected onAnswerSelectedListener;
    private List<QuizAnswer> quizAnswers;
    /**
     * Membership follows QuizAnswer's own equality, and entries are never removed, so a tapped
     * answer stays marked for the adapter's life.
     */
    private Set<QuizAnswer> tappedAnswers = new HashSet<>();
    /**
     * Taken from the parent in onCreateViewHolder and used by Glide and for colour lookups.
     */
    private Context context;
    private static String TAG = QuizAnswerListAdapter.class.getName();

    interface OnAnswerSelected {
        void onAnswerSelected(QuizAnswer answer);
    }

    QuizAnswerListAdapter(List<QuizAnswer> quizAnswers, String dominantElement) {
        this.quizAnswers = quizAnswers;
        this.dominantElement = dominantElement;
    }

    @Override
    public int getItemCount() {
        return quizAnswers.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        View view;
        LayoutInflater inflater = LayoutInflater.from(context);

        // A null dominantElement, or any value other than "image", gives the text layout.
        if (dominantElement != null && dominantElement.equals("image")){
            view = inflater.inflate(R.layout.list_item_quiz_answer_images, parent, false);
        } else {
            view = inflater.inflate(R.layout.list_item_quiz_answer, parent, false);
        }
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        QuizAnswer answer = quizAnswers.get(position);
        // A null answer leaves the recycled holder showing whatever it was last bound to.
        if (answer != null){
            // vImage and vPrompt are null when the inflated layout lacks those views, and that
            // part is then skipped.
            if (holder.vImage != null) {
                String image = answer.getImage();
                if (image != null) {
                    holder.vImage.setVisibility(View.VISIBLE);
                    // Glide loads the image with a signature that Util derives from the same path.
                    Glide.with(context).load(image)
                            .signature(Util.getSignatureFromFilePath(image))
                            .into(holder.vImage);
                } else {
                    holder.vImage.setVisibility(View.GONE);
                }
            }

            if (holder.vPrompt != null) {
                // An empty prompt is hidden just like a null one.
                if (answer.getPrompt() != null && !answer.getPrompt().equals("")) {
                    holder.vPrompt.setText(answer.getPrompt());
                    holder.vPrompt.setVisibility(View.VISIBLE);
                } else {
                    holder.vPrompt.setVisibility(View.GONE);
                }
            }

            // A recycled card shows the marking of its own answer, or none if it wasn't tapped.
            View background = holder.itemView.findViewById(R.id.quiz_answer_wrapper);
            ImageView checkmark = holder.itemView.findViewById(R.id.quiz_answer_checkmark);
            if (tappedAnswers.contains(answer)) {
                background.setBackgroundColor(ContextCompat.getColor(context, answer.isCorrect() ? R.color.quiz_correct_answer : R.color.quiz_wrong_answer));
                checkmark.setImageResource(answer.isCorrect() ? R.drawable.ic_correct : R.drawable.ic_wrong);
                checkmark.setVisibility(View.VISIBLE);
            } else {
                background.setBackground(null);
                checkmark.setVisibility(View.GONE);
            }
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        TextView vPrompt;
        ImageView vImage;

        ViewHolder(View itemView) {
            super(itemView);

            CardView cardView = itemView.findViewById(R.id.quiz_answer_cardview);

            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at click time because the listener lives as long as the
                    // holder; taps with NO_POSITION, such as on a card being removed, are ignored.
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        QuizAnswer answer = quizAnswers.get(position);
                        // Tapping an already tapped answer repaints the same marking and calls the
                        // listener again.
                        tappedAnswers.add(answer);

                        // The view passed in is the card, so the wrapper and checkmark are looked
                        // up inside the tapped card.
                        View background = view.findViewById(R.id.quiz_answer_wrapper);
                        ImageView checkmark = view.findViewById(R.id.quiz_answer_checkmark);

                        if (answer.isCorrect()) {
                            background.setBackgroundColor(ContextCompat.getColor(context, R.color.quiz_correct_answer));
                            checkmark.setImageResource(R.drawable.ic_correct);
                        } else {
                            background.setBackgroundColor(ContextCompat.getColor(context, R.color.quiz_wrong_answer));
                            checkmark.setImageResource(R.drawable.ic_wrong);
                        }
                        checkmark.setVisibility(View.VISIBLE);

                        if (onAnswerSelectedListener != null) {
                            onAnswerSelectedListener.onAnswerSelected(answer);
                        }
                    }
                }
            });

            vImage = cardView.findViewById(R.id.quiz_answer_image);
            vPrompt = cardView.findViewById(R.id.quiz_answer_prompt);
        }
    }

    void setOnAnswerSelectedListener(OnAnswerSelected listener) {
        onAnswerSelectedListener = listener;
    }
}
