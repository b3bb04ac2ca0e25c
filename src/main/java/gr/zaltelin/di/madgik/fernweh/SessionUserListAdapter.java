/*
 * RecyclerView adapter that shows the activity's user list plus one trailing footer row holding
 * the proceed button. Each user row shows a 1-based number, the name, any object title and an
 * add-or-change-object button, and presses are forwarded to listeners set by the activity. A
 * long-press starts a multi-selection kept in selected; taps then toggle rows, and emptying the
 * selection notifies the activity. stopSelecting and deleteSelectedItems end that mode. The list
 * is shared with the activity, which adds users and calls notifyDataSetChanged.
 */
package gr.zaltelin.di.madgik.fernweh;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import gr.zaltelin.di.madgik.fernweh.data.catal.SessionUser;

import java.util.HashSet;
import java.util.List;

public class SessionUserListAdapter extends RecyclerView.Adapter<SessionUserListAdapter.SessionUsersViewHolder> {

    private static final int VIEW_TYPE_CELL = 100;
    private static final int VIEW_TYPE_FOOTER = 101;
    private String TAG = SessionUserListAdapter.class.getName();
    private List<SessionUser> userList;
    /**
     * Assigned only in the constructor, so add-object buttons hidden once never need to be made
     * visible again.
     */
    private Boolean mSkippableNfcEnabled;
    private Context mContext;
    private OnUserButtonPressed onUserButtonPressedListener;
    private OnProceedButtonPressed onProceedButtonPressed;
    private OnItemLongClickListener onItemLongClickListener;
    /**
     * Points at the footer button created last; getItemCount updates its visibility.
     */
    private Button proceedButton;
    private OnAllItemsUnselectedListener onAllItemsUnselectedListener;
    /**
     * Holds user objects rather than positions; deleteSelectedItems removes exactly these from the
     * list.
     */
    private HashSet<SessionUser> selected = new HashSet<SessionUser>();
    /**
     * True from the long-press that starts a selection until stopSelecting or deleteSelectedItems.
     */
    private boolean selecting = false;

    interface OnUserButtonPressed {
        void onButtonPressed(int position);
    }

    interface OnProceedButtonPressed {
        void onButtonPressed();
    }

    interface OnItemLongClickListener {
        void onItemLongClicked(int position);
    }

    interface OnAllItemsUnselectedListener {
        void onAllItemsUnselected();
    }

    SessionUserListAdapter(List<SessionUser> userList, Boolean mSkippableNfcEnabled, Context context) {
        this.userList = userList;
        this.mSkippableNfcEnabled = mSkippableNfcEnabled;
        this.mContext = context;
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so a user's id shifts when rows above it are deleted.
        return position;
    }

    @Override
    public int getItemCount() {
        // Counting also sets the proceed button: with one user the count is 2 and the button is
        // hidden; with two users the count is 3 and it shows.
        if (proceedButton != null) {
            if (userList.size() >= 2) {
                proceedButton.setVisibility(View.VISIBLE);
            } else {
                proceedButton.setVisibility(View.GONE);
            }
        }

        return userList.size() + 1; // account for proceed button
    }

    @Override
    public int getItemViewType(int position) {
        // The footer sits at index userList.size(), one past the last user.
        if (position == userList.size()) {
            return VIEW_TYPE_FOOTER;
        } else {
            return VIEW_TYPE_CELL;
        }
    }

    @Override
    public SessionUsersViewHolder onCreateViewHolder(ViewGroup parent,
                                                     int viewType) {
        View v;
        Context context = parent.getContext();

        switch (viewType) {
            case VIEW_TYPE_CELL:

                v = LayoutInflater.from(context)
                        .inflate(R.layout.list_item_user_session_loign, parent, false);

                return new SessionUsersViewHolder(v);

            // Any type other than a cell builds the footer and wires its button once here.
            default:

                v = LayoutInflater.from(context)
                        .inflate(R.layout.list_item_user_session_login_proceed_btn, parent, false);

                proceedButton = v.findViewById(R.id.session_login_proceed_btn);
                // Starts hidden until getItemCount sees at least two users.
                proceedButton.setVisibility(View.GONE);
                proceedButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onProceedButtonPressed != null) {
                            onProceedButtonPressed.onButtonPressed();
                        }
                    }
                });

                return new SessionUsersViewHolder(v);

        }
    }

    @Override
    public void onBindViewHolder(final SessionUsersViewHolder holder, final int position) {

        // Exclude footer
        if (position < userList.size()) {

            final SessionUser user = userList.get(position);

            if (holder.vUserNum != null) {
                holder.vUserNum.setText(""+(position+1));
            }

            if (user.name != null && holder.vUserName != null) {
                holder.vUserName.setText(user.name);
            }

            // A present title shows the object row and the change-object label; otherwise the row
            // is hidden and the add label is shown.
            if ((user.object != null) && (user.object.getTitle(mContext) != null) && (holder.vUserObject != null)) {
                holder.vUserObject.setText(user.object.getTitle(mContext));
                holder.vUserAddObjectBtn.setText(R.string.session_login_btn_change_object);
                holder.vUserObjectLinearLayout.setVisibility(View.VISIBLE);
            } else {
                holder.vUserAddObjectBtn.setText(mContext.getString(R.string.session_login_btn_add_object));
                holder.vUserObjectLinearLayout.setVisibility(View.GONE);
            }

            if (mSkippableNfcEnabled){
                holder.vUserAddObjectBtn.setVisibility(View.GONE);
            }

            holder.vUserAddObjectBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onUserButtonPressedListener != null) {
                        // Reports the position captured at bind time; after additions and
                        // deletions notifyDataSetChanged rebinds rows with fresh positions.
                        onUserButtonPressedListener.onButtonPressed(position);
                    }
                }
            });

            // Set on every bind, so recycled views show the selection state of their current user.
            holder.vSelectedOverlay.setVisibility(selected.contains(user) ? View.VISIBLE : View.GONE);
            holder.position = position;
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Selection starts only when none is running and a listener is set; the press
                    // is consumed in every case, so no tap follows it.
                    if(!selecting) {
                        if (onItemLongClickListener != null) {
                            Log.d(TAG, "starting selection with " + position);
                            selecting = true;
                            selected.add(userList.get(position));
                            // The overlay is changed directly for immediate feedback instead of
                            // waiting for a rebind.
                            View relativeLayout = v.findViewById(R.id.session_user_selected_overlay);
                            relativeLayout.setVisibility(View.VISIBLE);
                            onItemLongClickListener.onItemLongClicked(position);
                        }
                    }
                    return true;
                }
            });

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps do nothing outside selection mode.
                    if (selecting) {
                        SessionUser user = userList.get(position);
                        if (selected.contains(user)) {
                            Log.d(TAG, "unselecting " + position);
                            selected.remove(user);
                            View relativeLayout = v.findViewById(R.id.session_user_selected_overlay);
                            relativeLayout.setVisibility(View.GONE);
                        } else {
                            Log.d(TAG, "selecting " + position);
                            selected.add(user);
                            View relativeLayout = v.findViewById(R.id.session_user_selected_overlay);
                            relativeLayout.setVisibility(View.VISIBLE);
                        }
                        // Once the last row is unselected, the activity is told so it can close
                        // its action mode.
                        if (selected.size() < 1) {
                            if (onAllItemsUnselectedListener != null) {
                                onAllItemsUnselectedListener.onAllItemsUnselected();
                            }
                        }
                    }
                }
            });

        }
    }

    void setOnUserButtonPressed(OnUserButtonPressed listener) {
        this.onUserButtonPressedListener = listener;
    }

    void setOnProceedButtonPressed(OnProceedButtonPressed listener) {
        this.onProceedButtonPressed = listener;
    }

    void setOnItemLongClickListener(OnItemLongClickListener listener) {
        this.onItemLongClickListener = listener;
    }

    void setOnAllItemsUnselectedListener(OnAllItemsUnselectedListener listener) {
        this.onAllItemsUnselectedListener = listener;
    }

    /**
     * Called from the activity's onDestroyActionMode; the rebind hides every overlay.
     */
    void stopSelecting() {
        this.selecting = false;
        selected.clear();
        notifyDataSetChanged();
    }

    void deleteSelectedItems() {
        // Removes each list element contained in the selection from the shared list; the activity
        // then updates its intro text and finishes the mode.
        userList.removeAll(this.selected);
        this.notifyDataSetChanged();
        selecting = false;
        selected.clear();
    }

    /**
     * The footer also uses this holder, and lookups for ids missing from its layout give null
     * fields, so the footer position is never bound.
     */
    static class SessionUsersViewHolder extends RecyclerView.ViewHolder {

        TextView vUserNum;
        TextView vUserName;
        View vUserObjectLinearLayout;
        TextView vUserObject;
        Button vUserAddObjectBtn;
        FrameLayout vSelectedOverlay;

        protected int position;

        SessionUsersViewHolder(View itemView) {
            super(itemView);
            vUserNum = itemView.findViewById(R.id.session_user_num);
            vUserName = itemView.findViewById(R.id.session_user_name);
            vUserObjectLinearLayout = itemView.findViewById(R.id.session_user_object_linearlayout);
            vUserObject = itemView.findViewById(R.id.session_user_object_textview);
            vUserAddObjectBtn = itemView.findViewById(R.id.session_user_add_object_btn);
            vSelectedOverlay = itemView.findViewById(R.id.session_user_selected_overlay);
        }
    }

}
