/*
 * Holds the story pages loaded so far, pulling them one at a time from StoryTellingEngine. The
 * constructor loads the first page synchronously. Later pages are added through runOnUiThread, and
 * the listener is notified after each add. A JSON failure while loading a later page adds an empty
 * page with an empty template instead.
 */
package gr.zaltelin.di.madgik.fernweh.player;

import android.app.Activity;
import android.util.Log;

import gr.zaltelin.di.madgik.fernweh.data.Page;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class PageManager {

    private String TAG = this.getClass().getSimpleName();

    private List<Page> mPageList;
    private StoryTellingEngine mStorytellingEngine;
    private Activity mActivityContext;
    private PageManager.OnPageAddedListener mOnPageAddedListener;

    public PageManager(Activity activityContext, String storyPath) {
        mActivityContext = activityContext;
        mPageList = new ArrayList<>();

        mStorytellingEngine = new StoryTellingEngine(mActivityContext, storyPath);

        // Load first page
        Page page;
        try {
            page = mStorytellingEngine.next();

            if (page != null)
                mPageList.add(page);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "Could not load first page");
        }
    }

    public int getCount() {
        return mPageList.size();
    }

    /**
     * Positions at or past the end, and any position in an empty list, give null instead of
     * throwing.
     */
    public Page getItem(int position) {
        if (!mPageList.isEmpty() && position < mPageList.size())
            return mPageList.get(position);
        else
            return null;
    }

    public int indexOf(Page page) {
        return mPageList.indexOf(page);
    }

    public void loadNextPage() {
        loadNextPage(-1);
    }

    /**
     * -1 is a sentinel that lets the engine pick the next page; any other value asks the engine
     * for that page index.
     */
    public void loadNextPage(int nextPageIndex) {
        Page page;
        try {
            if (nextPageIndex == -1)
               page = mStorytellingEngine.next();
            else
                page = mStorytellingEngine.next(nextPageIndex);


            // A null page adds nothing and does not call the listener.
            if (page != null) {
                addPage(page);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Could not load next page. Loading empty page instead.");
            e.printStackTrace();
            // The empty page still goes through addPage, so the listener fires even when loading
            // fails.
            addEmptyPage();
        }
    }

    public boolean isTheLastPage(int position) {
        // For an empty list this is true only for -1.
        return position == mPageList.size() - 1;
    }

    public boolean isBranchingPoint(int position) {
        Page page = mPageList.get(position);
        return (page.hasBranchingPoint());
    }

    public void setOnPageAddedListener(OnPageAddedListener onPageAddedListener) {
        mOnPageAddedListener = onPageAddedListener;
    }

    /**
     * Off the UI thread, the page is added only when the posted runnable runs, so getCount right
     * after loadNextPage may not include it yet. On the UI thread it runs at once.
     */
    private void addPage(Page page) {
        // Add the page and notify the listener on the UI thread
        final Page newPage = page;
        mActivityContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mPageList.add(newPage);

                if (mOnPageAddedListener != null) {
                    mOnPageAddedListener.onPageAdded();
                }
            }
        });
    }

    private void addEmptyPage() {
        Page emptyPage = new Page();
        emptyPage.setTemplate("");
        addPage(emptyPage);
    }


    public static abstract class OnPageAddedListener {
        public abstract void onPageAdded();
    }
}
