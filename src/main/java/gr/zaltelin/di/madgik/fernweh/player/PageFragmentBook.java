/*
 * Shows a book's cover, and its fullscreen button opens BookActivity with the book as the "book"
 * extra. The page's own audio goes through the shared media service. start passes true to
 * setSource and moveToEnd passes false, matching the autostart choice made in prepare. restart
 * calls play and stop halts the service, both only when a service is present.
 */
package gr.zaltelin.di.madgik.fernweh.player;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import gr.zaltelin.di.madgik.fernweh.R;
import gr.zaltelin.di.madgik.fernweh.data.Book;
import gr.zaltelin.di.madgik.fernweh.data.Page;
import gr.zaltelin.di.madgik.fernweh.helper.Util;

public class PageFragmentBook extends PageFragment {

    private Page mPage;

    @Override
    protected void onCreateViewFinished(Page page, View view) {
        super.onCreateViewFinished(page, view);

        // Kept here because the base class's page field is private and start and moveToEnd need
        // the page's audio.
        mPage = page;

        ImageView coverView = view.findViewById(R.id.page_book_imageview_cover);
        TextView enterFullscreenView = view.findViewById(R.id.page_book_btn_enter_fullscreen);

        final Book book = page.getBook();

        // Without a book the cover stays empty and the button gets no click listener.
        if(book != null) {
            // If the cover fails to load, the large placeholder is shown instead.
            Glide.with(this)
                    .load(book.getCoverImage())
                    .error(R.drawable.placeholder_large)
                    .dontAnimate()
                    .signature(Util.getSignatureFromFilePath(book.getCoverImage()))
                    .into(coverView);

            enterFullscreenView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), BookActivity.class);
                    intent.putExtra("book", book);
                    startActivity(intent);
                }
            });
        }
    }

    @Override
    public void start() {
        super.start();
        mMediaPlayerService.setSource(mPage.getAudio(), true);
    }

    @Override
    public void restart() {
        if (mMediaPlayerService != null)
            mMediaPlayerService.play();
    }

    @Override
    public void stop() {
        super.stop();
        if (mMediaPlayerService != null)
            mMediaPlayerService.stop();
    }

    @Override
    public void moveToEnd() {
        super.moveToEnd();
        mMediaPlayerService.setSource(mPage.getAudio(), false);
    }



}
