/*
 * Shows a single-choice list of answers as radio buttons, where an answer whose text is exactly
 * "other" also gets a free-text field beside its button. The choice is tracked by position in
 * selectedPosition. selectedRadioButton lets the old button be unchecked directly when
 * itemCheckChanged moves the choice, and setselectedTextFromPosition then derives selectedText,
 * taking otherText for the "other" row. Listeners hear of each selection, each change to the typed
 * text and the resulting selected text. Touches that no child view takes end up at
 * onEmptyAreaTouched. The host can preset state through setSelectedPosition and setOtherText.
 */
package gr.zaltelin.di.madgik.fernweh.player;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioButton;

import gr.zaltelin.di.madgik.fernweh.R;

import java.util.List;

public class QuestionAnswerListAdapter extends RecyclerView.Adapter<QuestionAnswerListAdapter.ViewHolder> {

    private List<String> answers;
    /**
     * -1 means nothing is selected; setselectedTextFromPosition then skips the list lookup.
     */
    private int selectedPosition = -1;
    /**
     * The checked button of the current choice, unchecked in place when the choice moves so no
     * rebind is needed.
     */
    private RadioButton selectedRadioButton = null;
    /**
     * The text field of the holder currently bound to the "other" row, or null when no bound
     * holder shows it; the click, focus and keyboard code all act on it.
     */
    private EditText otherEditText = null;
    private String selectedText = "";
    private String otherText = "";
    private OnAnswerSelected onAnswerSelectedListener;
    private OnSelectedTextUpdated onSelectedTextUpdatedListener;
    private OnOtherTextUpdated onOtherTextUpdatedListener;
    private OnEmptyAreaTouched onEmptyAreaTouchedListener;
    private Context context;
    private static String TAG = QuestionAnswerListAdapter.class.getName();

    interface OnAnswerSelected {
        void onAnswerSelected(int position);
    }

    interface OnSelectedTextUpdated {
        void onSelectedTextUpdated(String text);
    }

    interface OnOtherTextUpdated {
        void onOtherTextUpdated(String text);
    }

    interface OnEmptyAreaTouched {
        void onEmptyAreaTouched();
    }

    /**
     * Null entries are replaced with "" in the passed list itself, so the later equals("other")
     * tests never meet null.
     */
    QuestionAnswerListAdapter(List<String> answers) {
        this.answers = answers;
        for (int i = 0; i < answers.size(); ++i) {
            if (answers.get(i) == null) {
                answers.set(i, "");
            }
        }
    }

    @Override
    public int getItemCount() {
        return answers != null ? answers.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Kept for the keyboard calls, so hideKeyboard does nothing until the first holder has
        // been created.
        context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.list_item_question_answer, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        String answer = answers.get(position);
        // The literal "other" marks the free-text choice; its button shows a prefix string instead
        // of the word itself.
        if (answer.equals("other")) {
            holder.radioButton.setText(R.string.question_other_option_prefix);
            // The radio button leaves the rest of the row to the text field.
            ViewGroup.LayoutParams params = holder.radioButton.getLayoutParams();
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            holder.radioButton.setLayoutParams(params);
            otherEditText = holder.editText;
            holder.editText.setText(otherText);
            holder.editText.setVisibility(View.VISIBLE);
            holder.editText.clearFocus();
            holder.editText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // While a finger is on the field the parent is told not to intercept, so a
                    // drag inside the field isn't taken over by the parent; the request is dropped
                    // on ACTION_UP, and returning false leaves the field to handle the touch
                    // itself.
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                    if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                        view.getParent().requestDisallowInterceptTouchEvent(false);
                    }
                    return false;
                }
            });

            // The watcher of an earlier bind is replaced, so each keystroke is handled once.
            holder.editText.removeTextChangedListener(holder.textWatcher);
            holder.textWatcher = new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Each keystroke updates otherText and recomputes selectedText, which changes
                    // only while "other" is the chosen row; the selected-text listener is called
                    // either way.
                    otherText = s.toString();
                    if (onOtherTextUpdatedListener != null) {
                        onOtherTextUpdatedListener.onOtherTextUpdated(otherText);
                    }
                    setselectedTextFromPosition();
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Enter inserts a newline, so the last newline is removed and the keyboard
                    // hidden, making Enter act as done; the deletion changes the text again and
                    // re-runs this watcher, so any earlier newline is removed in the next pass.
                    for (int i = s.length() - 1; i >= 0; --i) {
                        if (s.charAt(i) == '\n'){
                            s.delete(i, i+1);
                            hideKeyboard();
                            break;
                        }

                    }

                }
            };
            holder.editText.addTextChangedListener(holder.textWatcher);

            // Focusing the field chooses the "other" row, and losing focus hides the keyboard, so
            // notifyKeyboardHidden closes it by clearing focus.
            holder.editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    if (b){
                        itemCheckChanged(holder.radioButton);
                    } else {
                        hideKeyboard();
                    }
                }
            });
        } else {
            holder.radioButton.setText(answer);
            ViewGroup.LayoutParams params = holder.radioButton.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            holder.radioButton.setLayoutParams(params);
            holder.editText.setVisibility(View.GONE);
            // A holder that showed the "other" field no longer does.
            if (otherEditText == holder.editText)
                otherEditText = null;
        }

        // handle checked option
        if (position == selectedPosition) {
            holder.radioButton.setChecked(true);
            selectedRadioButton = holder.radioButton;
        } else {
            holder.radioButton.setChecked(false);
        }


        // The tag carries the row's position to itemCheckChanged; it is reset on each bind so a
        // recycled button reports its current row.
        holder.radioButton.setTag(position);
        holder.radioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // After choosing the row, focus leaves the "other" field when it belongs to
                // another row; when it is this row's field it takes focus and the keyboard is
                // shown.
                itemCheckChanged(holder.radioButton);
                if (otherEditText != null) {
                    if (otherEditText != holder.editText) {
                        //other editText is different from current holder
                        otherEditText.clearFocus();
                    } else {
                        // other edit text is the one in this holder
                        otherEditText.requestFocusFromTouch();
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.showSoftInput(otherEditText, 0);
                        }
                    }
                }
            }
        });

        // Every touch that reaches the row itself is consumed, and only ACTION_UP is reported as
        // an empty-area touch, so one tap gives one call.
        holder.itemView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() != MotionEvent.ACTION_UP){
                    return true;
                }

                if (onEmptyAreaTouchedListener != null) {
                    onEmptyAreaTouchedListener.onEmptyAreaTouched();
                }
                return true;
            }
        });
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        private RadioButton radioButton;
        private EditText editText;
        private TextWatcher textWatcher;

        ViewHolder(View itemView) {
            super(itemView);
            radioButton = itemView.findViewById(R.id.question_answer_radioButton);
            editText = itemView.findViewById(R.id.question_answer_editText);
        }
    }

    /**
     * The old button is unchecked and the text recomputed only when the position differs; the
     * listener is called on every click, even a repeated one. Example: with row 0 chosen, clicking
     * row 2 unchecks row 0's button, sets selectedPosition to 2 and selectedText to answers[2].
     */
    private void itemCheckChanged(RadioButton button) {
        int tag = (int) button.getTag();
        if (selectedPosition != tag) {
            if (selectedRadioButton != null) {
                selectedRadioButton.setChecked(false);
            }

            selectedRadioButton = button;
            selectedRadioButton.setChecked(true);
            selectedPosition = tag;
            setselectedTextFromPosition();
        }

        if (onAnswerSelectedListener != null) {
            onAnswerSelectedListener.onAnswerSelected(selectedPosition);
        }
    }

    private void setselectedTextFromPosition() {
        // With nothing chosen, selectedText keeps its last value ("" at first) and the listener
        // still receives it.
        if (selectedPosition >= 0) {
            String text = answers.get(selectedPosition);
            if (text.equals("other")) {
                selectedText = otherText;
            } else {
                selectedText = text;
            }
        }

        if (onSelectedTextUpdatedListener != null) {
            onSelectedTextUpdatedListener.onSelectedTextUpdated(selectedText);
        }
    }

    /**
     * notifyDataSetChanged rebinds all rows so the checks follow the new position; no range check
     * is made here.
     */
    void setSelectedPosition(int position) {
        this.selectedPosition = position;
        setselectedTextFromPosition();
        notifyDataSetChanged();
    }

    /**
     * Nothing is redrawn; the field shows this text the next time the "other" row is bound.
     */
    void setOtherText(String text) {
        otherText = text;
    }

    void notifyKeyboardHidden() {
        if (otherEditText != null){
            otherEditText.clearFocus();
        }
    }

    /**
     * Needs both the stored context and a bound "other" field; otherwise nothing happens.
     */
    void hideKeyboard() {
        if (context != null){
            if (otherEditText != null) {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(otherEditText.getWindowToken(), 0);
                }
            }
        }
    }

    void setOnAnswerSelectedListener(OnAnswerSelected listener) {
        onAnswerSelectedListener = listener;
    }

    void setOnSelectedTextUpdatedListener(OnSelectedTextUpdated listener) {
        onSelectedTextUpdatedListener = listener;
    }

    void setOnOtherTextUpdatedListener(OnOtherTextUpdated listener){
        onOtherTextUpdatedListener = listener;
    }

    void setOnEmptyAreaTouchedListener(OnEmptyAreaTouched listener) {
        onEmptyAreaTouchedListener = listener;
    }
}
