package gr.zaltelin.di.madgik.fernweh.dashboard;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import gr.zaltelin.di.madgik.fernweh.R;
import gr.zaltelin.di.madgik.fernweh.data.Organization;

/**
 * The {@link Fragment} displayed in the first tab of {@link OrganizationActivity} showing details of
 * the organization.
 */
public class OrganizationDetailsFragment extends Fragment {

    /**
     * Reads the organization from the host activity's intent, whose extras must be present. A
     * missing organization or description leaves the text as inflated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.fragment_organization_details, container, false);

        // Get passed organization object
        Organization organization = getActivity().getIntent().getExtras().getParcelable(OrganizationActivity.ORGANIZATION_TAG);

        // Get views
        TextView descriptionTextView = (TextView) rootView.findViewById(R.id.textview_organization_description);

        // Fill views with data
        if (descriptionTextView != null && organization != null && organization.getDescription() != null) {
            descriptionTextView.setText(organization.getDescription());
        }

        return rootView;
    }
}
