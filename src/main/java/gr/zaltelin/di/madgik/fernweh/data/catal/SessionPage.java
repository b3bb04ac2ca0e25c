package gr.zaltelin.di.madgik.fernweh.data.catal;

import java.util.Date;

/**
 * A page visited during a session, with its start and finish times and the branch chosen on it.
 */
public class SessionPage {
    public int id;
    public String title;
    public boolean is_branching_point;
    public Integer choice_made;
    public String time_started = String.valueOf(new Date().getTime());
    public String time_finished;
}
