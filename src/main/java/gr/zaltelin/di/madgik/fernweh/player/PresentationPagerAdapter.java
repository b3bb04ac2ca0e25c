/*
 * Supplies a view pager with one fragment per page held by a PageManager, building each fragment
 * through PageFactory and keeping a position-to-fragment map so callers can reach fragments that
 * are in memory. The constructor subscribes to the manager's page-added callback and answers it
 * with notifyDataSetChanged. That makes the pager call getItemPosition for each live fragment,
 * which looks its page up in the manager. A page that is still found keeps its fragment at its
 * current index, and one that is no longer found has its fragment dropped.
 */
package gr.zaltelin.di.madgik.fernweh.player;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import gr.zaltelin.di.madgik.fernweh.data.Page;

import java.util.HashMap;

public class PresentationPagerAdapter extends FragmentStatePagerAdapter {

    private PageManager mPageManager;
    /**
     * Holds only fragments the pager currently has instantiated: entries are added in getItem and
     * instantiateItem and removed in destroyItem, so getFragment returns null for a position whose
     * fragment is not in memory.
     */
    private HashMap<Integer, Fragment> mPageReferenceMap = new HashMap<>();

    public PresentationPagerAdapter(FragmentManager fm, PageManager pageManager) {
        super(fm);
        this.mPageManager = pageManager;
        this.mPageManager.setOnPageAddedListener(new PageManager.OnPageAddedListener() {
            @Override
            public void onPageAdded() {
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = PageFactory.getFragment(mPageManager.getItem(position));
        mPageReferenceMap.put(position, fragment);
        return fragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // A fragment restored with the pager's state comes back without getItem, so it is kept here.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        mPageReferenceMap.put(position, fragment);
        return fragment;
    }

    @Override
    public int getItemPosition(Object object) {
        // A fragment that is not a PageFragment, or whose page the manager no longer finds
        // (indexOf below zero), gets POSITION_NONE, which makes the pager remove it and ask
        // getItem for a new one.
        if (object instanceof PageFragment) {
            Page page = ((PageFragment)object).getPage();
            int position = mPageManager.indexOf(page);
            if (position >= 0){
                return position;
            }
        }

        return POSITION_NONE;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        mPageReferenceMap.remove(position);
    }

    @Override
    public int getCount() {
        return mPageManager.getCount();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        Page page = mPageManager.getItem(position);
        if (page != null && page.getTitle() != null && page.isShowTitle()) {
            return page.getTitle();
        }

        // An empty title is shown when the page is null, has no title, or has isShowTitle false.
        return "";
    }

    public Fragment getFragment(int position) {
        return mPageReferenceMap.get(position);
    }

    public int getPageId(int currentPosition) {
        Page page = mPageManager.getItem(currentPosition);
        if (page != null) {
            return page.getId();
        } else {
            // -1 stands for a position whose page is null.
            return -1;
        }
    }
}
