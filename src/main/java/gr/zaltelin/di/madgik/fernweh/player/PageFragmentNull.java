package gr.zaltelin.di.madgik.fernweh.player;

import android.view.View;

import gr.zaltelin.di.madgik.fernweh.data.Page;

/**
 * Fragment containing code for handling a PageNull page
 */
public class PageFragmentNull extends PageFragment{

    @Override
    protected void onCreateViewFinished(Page page, View view) {
        super.onCreateViewFinished(page,view);

        // Entire page is clickable
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap anywhere on the page is forwarded to the shared page-tap handling.
                onPageTap();
            }
        });
    }

    @Override
    public void start() {
        super.start();

        // Update content for this page
        mMediaPlayerService.setSource("");
    }

    @Override
    public void restart() {
        // This page has no input to reset, so restarting is the same as starting.
        start();
    }

}
