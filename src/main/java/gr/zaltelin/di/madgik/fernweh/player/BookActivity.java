/*
 * Reads a Book from the intent and shows its pages in a ViewPager, one ImageMapView per page. The
 * pager adapter builds each page's view from the page's image and POI list and wires POI selection
 * to that view's info box, while the page-change listener and the initial call keep the indicator
 * text in step with the visible page. A missing book or page list becomes an empty list, giving
 * zero pages and a hidden indicator.
 */
package gr.zaltelin.di.madgik.fernweh.player;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import gr.zaltelin.di.madgik.fernweh.BaseActivity;
import gr.zaltelin.di.madgik.fernweh.R;
import gr.zaltelin.di.madgik.fernweh.data.Book;
import gr.zaltelin.di.madgik.fernweh.data.BookPage;
import gr.zaltelin.di.madgik.fernweh.data.POI;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the pages of the book passed as extra "book" full screen, one at a time, each page's
 * image with its hotspots; a selected hotspot shows its title and text.
 */
public class BookActivity extends BaseActivity {

    private List<BookPage> mPages;
    private TextView mPageIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book);

        Book book = getIntent().getParcelableExtra("book");
        mPages = book != null && book.getBookPages() != null ? book.getBookPages() : new ArrayList<BookPage>();

        mPageIndicator = (TextView) findViewById(R.id.book_page_indicator);
        ViewPager viewPager = (ViewPager) findViewById(R.id.book_viewpager);
        viewPager.setAdapter(new BookPagerAdapter());
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showPageIndicator(position);
            }
        });
        // The page-change listener does not fire for the first page, so the indicator is set for
        // it here.
        showPageIndicator(0);
    }

    private void showPageIndicator(int position) {
        if (mPages.isEmpty()) {
            mPageIndicator.setVisibility(View.GONE);
            return;
        }
        // Positions are 0-based and the shown number 1-based: position 2 of 5 pages passes 3 and 5
        // to the format string.
        String indicator = getString(R.string.book_page_indicator, position + 1, mPages.size());
        String title = mPages.get(position).getTitle();
        // A titled page shows its title, two spaces, then the indicator; an untitled page shows
        // just the indicator.
        mPageIndicator.setText(title != null ? title + "  " + indicator : indicator);
    }

    private class BookPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mPages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page's view itself, so identity is the test.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            BookPage page = mPages.get(position);
            final ImageMapView imageMapView = new ImageMapView(BookActivity.this);
            imageMapView.setImage(page.getImage());
            imageMapView.setPoiList(page.getPoiList());
            // The listener writes into the same imageMapView it belongs to, so the info box
            // appears on the page that was touched.
            imageMapView.setOnPoiSelectedListener(new ImageMapView.OnPoiSelectedListener() {
                @Override
                public void onPoiSelected(POI poi) {
                    imageMapView.setInfoBox(poi, poi.getTitle(), poi.getText());
                }
            });
            container.addView(imageMapView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return imageMapView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view that instantiateItem added once the pager drops that page.
            container.removeView((View) object);
        }
    }
}
