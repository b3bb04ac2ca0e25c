/*
 * Binds a list of Organization objects to RecyclerView cards showing a circular logo, the name and
 * the description, and opens OrganizationActivity for the tapped card. The adapter keeps the
 * caller's list itself, so getItemCount, binding and click handling all read that same list. The
 * context captured when a holder is created is shared by logo loading and the click intent.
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
import gr.zaltelin.di.madgik.fernweh.data.Organization;

import java.util.List;

/**
 * {@link OrganizationListAdapter} exposes a list of organizations
 * to a {@link android.support.v7.widget.RecyclerView}
 */
public class OrganizationListAdapter extends RecyclerView.Adapter<OrganizationListAdapter.ViewHolder> {

    private List<Organization> organizationList;
    private Context context;

    /**
     * The list is kept by reference, not copied; changes to it show only after the usual
     * RecyclerView notify calls.
     */
    public OrganizationListAdapter(List<Organization> organizationList) {
        this.organizationList = organizationList;
    }

    @Override
    public int getItemCount() {
        return organizationList.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // Stored so that onBindViewHolder and the click handler, which have no parent at hand, can
        // use it. Every bind comes after at least one creation, so it is set by then.
        context = parent.getContext();
        View view = LayoutInflater.from(context)
                .inflate(R.layout.list_item_organizations, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Organization organization = organizationList.get(position);
        // A null entry leaves the holder untouched, so a recycled card would keep the previous
        // organization's content.
        if (organization != null) {
            if (holder.vLogo != null) {
                final ImageView imageView = holder.vLogo;
                Glide.with(context)
                        .load(organization.getLogo())
                        .asBitmap()
                        .centerCrop()
                        .placeholder(R.drawable.placeholder_small)
                        .error(R.drawable.placeholder_small)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(new BitmapImageViewTarget(imageView) {
                            // Replaces the target's default so the decoded bitmap, already
                            // center-cropped, is drawn as a circle instead of a square.
                            @Override
                            protected void setResource(Bitmap resource) {
                                RoundedBitmapDrawable circularBitmapDrawable =
                                        RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                                circularBitmapDrawable.setCircular(true);
                                imageView.setImageDrawable(circularBitmapDrawable);
                            }
                        });
            }
            if (holder.vName != null) {
                holder.vName.setText(organization.getName());
            }
            if (holder.vDescription != null) {
                holder.vDescription.setText(organization.getDescription());
            }
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        ImageView vLogo;
        TextView vName;
        TextView vDescription;

        ViewHolder(View itemView) {
            super(itemView);
            CardView list_item_organization = (CardView) itemView.findViewById(R.id.list_item_organization_card);
            // The layout must contain this card id. The position is read at click time rather than
            // captured at bind time, because recycled holders change position; NO_POSITION occurs
            // while the holder is being removed or during layout changes, and such clicks are
            // ignored.
            list_item_organization.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        // The cast picks the Parcelable overload of putExtra, matching the
                        // getParcelable read in OrganizationActivity.
                        Intent intent = new Intent(context, OrganizationActivity.class)
                                .putExtra(OrganizationActivity.ORGANIZATION_TAG, (Parcelable) organizationList.get(position));
                        context.startActivity(intent);
                    }
                }
            });
            vLogo = (ImageView) itemView.findViewById(R.id.organization_logo);
            vName = (TextView) itemView.findViewById(R.id.organization_name);
            vDescription = (TextView) itemView.findViewById(R.id.organization_desc);
        }
    }
}
