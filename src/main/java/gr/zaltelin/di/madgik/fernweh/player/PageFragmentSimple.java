/*
 * Shows a page made of an optional zoomable image and optional HTML text, and lets a button switch
 * between the two. The layout may lack any of these views, so each is null-checked before use. The
 * page's dominant element picks what is visible first: "image", "text" or "both". Taps on the
 * image or the text call onPageTap. The page audio is handed to the media player service in start.
 */
package gr.zaltelin.di.madgik.fernweh.player;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.widget.NestedScrollView;
import android.text.Html;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;

import gr.zaltelin.di.madgik.fernweh.R;
import gr.zaltelin.di.madgik.fernweh.data.Page;
import gr.zaltelin.di.madgik.fernweh.helper.HtmlTagHandler;
import gr.zaltelin.di.madgik.fernweh.helper.Util;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

/**
 * Template simple.
 */
public class PageFragmentSimple extends PageFragment {

    private String TAG = this.getClass().getSimpleName();

    private TextView textView;
    /**
     * Null when the inflated layout has no zoomable image view; every use is guarded.
     */
    private ImageViewTouchScroll imageViewTouch;
    public Page mPage;
    private NestedScrollView nestedScrollView;
    @Override
    public void onCreateViewFinished(Page page, View fragmentView) {
        super.onCreateViewFinished(page, fragmentView);

        mPage = page;

        FrameLayout mToggleLayout = fragmentView.findViewById(R.id.fragment_simple_layout_toggle_text_image);
        imageViewTouch = fragmentView.findViewById(R.id.fragment_simple_imageview_touch);
        nestedScrollView  = fragmentView.findViewById(R.id.fragment_simple_scrollview);

        textView = fragmentView.findViewById(R.id.fragment_simple_text);


        // With no image there is nothing to toggle to, so the text is forced visible and the
        // toggle button is hidden.
        if (imageViewTouch != null) {
            if (mPage.getImage() != null) {

                imageViewTouch.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);

                // Runs whenever a new drawable is set, which includes Glide's result. The minimum
                // scale stays at 1; "both" also caps the maximum at 1, which stops zooming in, and
                // any other value allows up to 3x.
                imageViewTouch.setOnDrawableChangedListener(new ImageViewTouchBase.OnDrawableChangeListener() {
                    @Override
                    public void onDrawableChanged(Drawable drawable) {

                        imageViewTouch.setMinScale(1.0f);
                        if (mPage.getDominantElement() != null && mPage.getDominantElement().equals("both"))
                            imageViewTouch.setMaxScale(1f);
                        else
                            imageViewTouch.setMaxScale(3f);
                    }
                });

                imageViewTouch.setSingleTapListener(new ImageViewTouch.OnImageViewTouchSingleTapListener() {
                    @Override
                    public void onSingleTapConfirmed() {
                        onPageTap();
                    }
                });

                // Wrapping the touch view in a Glide target makes the loaded drawable go through
                // the view's drawable setter, which fires the listener above. dontAnimate sets the
                // result directly, without a fade. On failure the large placeholder is shown.
                final GlideDrawableImageViewTarget glideDrawableImageViewTarget = new GlideDrawableImageViewTarget(imageViewTouch);
                Glide.with(this).load(mPage.getImage())
                        .error(R.drawable.placeholder_large).dontAnimate().signature(Util.getSignatureFromFilePath(mPage.getImage())).into(glideDrawableImageViewTarget);
            }
            else{
                hideImage();
                showText();
                if(mToggleLayout!=null)
                    mToggleLayout.setVisibility(View.GONE);
            }
        }

        if (textView != null) {
            if (mPage.getText() != null) {

                // Any h1 to h6 tag switches the whole TextView to the medium size. getDimension
                // returns pixels, so the unit must be PX to avoid scaling it twice.
                if (mPage.getText().contains("<h1>") || mPage.getText().contains("<h2>") || mPage.getText().contains("<h3>") || mPage.getText().contains("<h4>") || mPage.getText().contains("<h5>") || mPage.getText().contains("<h6>")) {
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_medium));
                }

                Spanned spannedString;
                // API 24 and up need the overload with a mode flag; older versions only have the
                // two-argument form. Both pass the custom tag handler so the same tags are
                // handled.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    spannedString = Html.fromHtml(mPage.getText(), Html.FROM_HTML_MODE_LEGACY, null, new HtmlTagHandler());
                else
                    spannedString = Html.fromHtml(mPage.getText(), null, new HtmlTagHandler());


                textView.setText(spannedString);
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onPageTap();
                    }
                });
            }
            else{
                // Missing text hides both the scroll container and the text, and also the toggle,
                // since there is nothing to switch to.
                hideText();
                if(mToggleLayout!=null)
                    mToggleLayout.setVisibility(View.GONE);
            }
        }

        // The initial state is set only when both views exist. "both" and unknown or null values
        // leave whatever visibility the earlier branches set.
        if(imageViewTouch!=null && textView!=null) {
            final ImageButton toggleTextImage = fragmentView.findViewById(R.id.fragment_simple_btn_toggle_text_image);

            if (mPage.getDominantElement() != null) {
                switch (mPage.getDominantElement()) {
                    case "image":
                        showImage();
                        hideText();
                        if (toggleTextImage != null) {
                            toggleTextImage.setImageResource(R.drawable.ic_text);
                        }
                        break;
                    case "both":
                        break;
                    case "text":
                        hideImage();
                        showText();
                        if (toggleTextImage != null) {
                            toggleTextImage.setImageResource(R.drawable.ic_image);
                        }
                        break;
                }
            }
            if (toggleTextImage != null) {
                toggleTextImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The choice is made only by the image's visibility. With "both", where
                        // both are visible, the first tap shows the text and hides the image.
                        if (imageViewTouch.getVisibility() == View.VISIBLE) {
                            showText();
                            hideImage();
                            toggleTextImage.setImageResource(R.drawable.ic_image);
                        } else {
                            hideText();
                            showImage();
                            toggleTextImage.setImageResource(R.drawable.ic_text);

                        }
                    }
                });
            }
        }
    }

    @Override
    public void start() {
        super.start();

        // Hands the page audio to the service with true, as the quiz page does.
        mMediaPlayerService.setSource(mPage.getAudio(), true);
    }

    @Override
    public void restart() {
        // Guarded because the service may not be available yet.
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
        // Uses false instead of start's true, so the audio is loaded with the other flag when
        // jumping to the end.
        mMediaPlayerService.setSource(mPage.getAudio(), false);
    }

    /**
     * The scroll container and the text view are always shown or hidden together, so neither is
     * left visible on its own.
     */
    private void showText(){
        if(nestedScrollView!=null)
            nestedScrollView.setVisibility(View.VISIBLE);

        if(textView!=null)
            textView.setVisibility(View.VISIBLE);
    }

    private void hideText(){
        if(nestedScrollView!=null)
            nestedScrollView.setVisibility(View.GONE);

        if(textView!=null)
            textView.setVisibility(View.GONE);
    }
    private void showImage(){
        if(imageViewTouch!=null)
            imageViewTouch.setVisibility(View.VISIBLE);
    }
    private void hideImage(){
        if(imageViewTouch!=null)
            imageViewTouch.setVisibility(View.GONE);
    }
}
