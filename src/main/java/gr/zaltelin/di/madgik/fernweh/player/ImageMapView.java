/*
 * Shows a bitmap scaled to fit and centred in the view, draws each POI's polygon over it, and
 * turns taps into selection events. setImage decodes the file, subsampled when large. updateMatrix
 * runs again on every size change and builds two matrices: one from image pixels to the view, one
 * from the decoded bitmap to the view. onDraw paints the bitmap with the second and the polygons
 * with the first, and onTap inverts the first so it can test taps in image pixels. The selected
 * POI is shared by drawing and tap handling, and setPoiList clears it. The info box is filled only
 * by setInfoBox.
 */
package gr.zaltelin.di.madgik.fernweh.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

import gr.zaltelin.di.madgik.fernweh.data.POI;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * An image scaled to fit with its POI polygons drawn over it. A tap selects the POI under it,
 * deselects the selected one, or reports an empty area; an info box shows a POI's title and text.
 */
public class ImageMapView extends FrameLayout {

    private static final String TAG = ImageMapView.class.getSimpleName();
    private static final String ASSET_PREFIX = "file:///android_asset/";
    /**
     * Cap on the decoded bitmap's longer side. Larger images are decoded at a power-of-two
     * subsample so the bitmap stays within it.
     */
    private static final int MAX_BITMAP_SIDE = 2048;
    /**
     * Opaque ARGB colours for polygon outlines. onDraw derives each fill from the same colour by
     * masking its alpha down to 0x55.
     */
    private static final int COLOR_POI = 0xFF2196F3;
    private static final int COLOR_VISITED = 0xFF9C27B0;
    private static final int COLOR_SELECTED = 0xFFFF9800;

    public interface OnPoiSelectedListener {
        void onPoiSelected(POI poi);
    }

    public interface OnSelectionCanceledListener {
        void onSelectionCanceled();
    }

    public interface OnEmptyAreaTapListener {
        void onEmptyAreaTapped();
    }

    private Bitmap mBitmap;
    /**
     * Full image size read from the file header, not the size of the possibly subsampled mBitmap.
     * POI coordinates and the fit scale are both based on these values.
     */
    private int mImageWidth;
    private int mImageHeight;
    // Maps image pixels (the POI coordinates) to view coordinates
    private final Matrix mImageMatrix = new Matrix();
    // Maps the (possibly subsampled) bitmap to view coordinates
    private final Matrix mBitmapMatrix = new Matrix();
    private final Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private final TextView mInfoBox;

    /**
     * Never null, because setPoiList replaces null with an empty list. A non-null list is kept by
     * reference.
     */
    private List<POI> mPoiList = new ArrayList<>();
    /**
     * Compared by identity in onDraw and onTap.
     */
    private POI mSelectedPoi;

    private OnPoiSelectedListener mOnPoiSelectedListener;
    private OnSelectionCanceledListener mOnSelectionCanceledListener;
    private OnEmptyAreaTapListener mOnEmptyAreaTapListener;

    public ImageMapView(Context context) {
        this(context, null);
    }

    public ImageMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A FrameLayout skips its own onDraw by default. Clearing this flag is what lets the image
        // and the polygons be painted.
        setWillNotDraw(false);
        float density = getResources().getDisplayMetrics().density;
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setStrokeWidth(2 * density);

        int padding = (int) (12 * density);
        mInfoBox = new TextView(context);
        mInfoBox.setBackgroundColor(0xCC000000);
        mInfoBox.setTextColor(Color.WHITE);
        mInfoBox.setPadding(padding, padding, padding, padding);
        mInfoBox.setVisibility(GONE);
        // Added as a child, so it is drawn after onDraw and sits over the image along the bottom
        // edge.
        addView(mInfoBox, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    /**
     * @param path a file path or a file:///android_asset/ URL
     */
    public void setImage(String path) {
        // Clearing the bitmap first means a null path, a failed decode or a non-positive size
        // leaves no bitmap. Drawing and hit-testing are then skipped.
        mBitmap = null;
        if (path != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass fills only outWidth and outHeight and allocates no pixels. The
            // positive-size check below keeps a failed read from reaching the second decode.
            options.inJustDecodeBounds = true;
            decode(path, options);
            mImageWidth = options.outWidth;
            mImageHeight = options.outHeight;
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            // Example: a 5000×3000 image gives 5000/1, then 5000/2 = 2500, then 5000/4 = 1250 ≤
            // 2048, so inSampleSize becomes 4 and the bitmap is about 1250×750.
            while (Math.max(mImageWidth, mImageHeight) / options.inSampleSize > MAX_BITMAP_SIDE) {
                options.inSampleSize *= 2;
            }
            if (mImageWidth > 0 && mImageHeight > 0) {
                mBitmap = decode(path, options);
            }
        }
        // If the view has no size yet, updateMatrix returns early and onSizeChanged computes the
        // matrices later. requestLayout is needed because onMeasure depends on the new image's
        // aspect ratio.
        updateMatrix();
        requestLayout();
        invalidate();
    }

    public void setPoiList(List<POI> poiList) {
        // The previous selection may not belong to the new list, so it and the info box are
        // cleared.
        mPoiList = poiList != null ? poiList : new ArrayList<POI>();
        clearSelection();
    }

    /**
     * Also makes poi the selected one, so it is recoloured on the next draw. With both title and
     * text null, the box is hidden. Otherwise the title is shown bold, with the text on the
     * following line.
     */
    public void setInfoBox(POI poi, String title, String text) {
        mSelectedPoi = poi;
        SpannableStringBuilder info = new SpannableStringBuilder();
        if (title != null) {
            info.append(title);
            // The span is set before the text is appended, so it covers only the title.
            info.setSpan(new StyleSpan(Typeface.BOLD), 0, info.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (text != null) {
            if (info.length() > 0) info.append('\n');
            info.append(text);
        }
        mInfoBox.setText(info);
        mInfoBox.setVisibility(info.length() > 0 ? VISIBLE : GONE);
        invalidate();
    }

    public void setOnPoiSelectedListener(OnPoiSelectedListener listener) {
        mOnPoiSelectedListener = listener;
    }

    public void setOnSelectionCanceled(OnSelectionCanceledListener listener) {
        mOnSelectionCanceledListener = listener;
    }

    public void setOnEmptyAreaTapListener(OnEmptyAreaTapListener listener) {
        mOnEmptyAreaTapListener = listener;
    }

    private Bitmap decode(String path, BitmapFactory.Options options) {
        if (!path.startsWith(ASSET_PREFIX)) {
            return BitmapFactory.decodeFile(path, options);
        }
        try (InputStream in = getContext().getAssets().open(path.substring(ASSET_PREFIX.length()))) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            Log.w(TAG, "Cannot open " + path);
            return null;
        }
    }

    private void clearSelection() {
        mSelectedPoi = null;
        mInfoBox.setVisibility(GONE);
        invalidate();
    }

    private void updateMatrix() {
        // Waits until there is both a bitmap and a non-zero size. onSizeChanged calls this again
        // once the view is laid out.
        if (mBitmap == null || getWidth() == 0 || getHeight() == 0) return;
        // The smaller ratio makes the whole image fit. Example: view 1080×1920, image 2000×1000
        // gives min(0.54, 1.92) = 0.54. The image then shows at 1080×540, shifted down by (1920 −
        // 540) / 2 = 690.
        float scale = Math.min(getWidth() / (float) mImageWidth, getHeight() / (float) mImageHeight);
        mImageMatrix.setScale(scale, scale);
        mImageMatrix.postTranslate((getWidth() - mImageWidth * scale) / 2f, (getHeight() - mImageHeight * scale) / 2f);
        mBitmapMatrix.set(mImageMatrix);
        // preScale first maps bitmap pixels to image pixels. With inSampleSize 4 the factor is
        // about 4, which undoes the subsampling. The actual decoded size is used rather than the
        // sample size.
        mBitmapMatrix.preScale(mImageWidth / (float) mBitmap.getWidth(), mImageHeight / (float) mBitmap.getHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Without an exact height the view takes the image's aspect ratio
        if (mBitmap != null && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            // A non-null bitmap implies a positive image width, so this cannot divide by zero.
            // Example: width 1080 and an image of 2000×1000 give a height of 540. An AT_MOST limit
            // caps this height, and UNSPECIFIED keeps it.
            int height = MeasureSpec.getSize(widthMeasureSpec) * mImageHeight / mImageWidth;
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
                height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
            }
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmap == null) return;
        canvas.drawBitmap(mBitmap, mBitmapMatrix, mBitmapPaint);
        for (POI poi : mPoiList) {
            List<Point> points = poi.getAreaPoints();
            // POIs with no points or fewer than three are not drawn. onTap still asks them whether
            // they contain a tap.
            if (points == null || points.size() < 3) continue;
            mPath.reset();
            mPath.moveTo(points.get(0).x, points.get(0).y);
            for (int i = 1; i < points.size(); i++) {
                mPath.lineTo(points.get(i).x, points.get(i).y);
            }
            mPath.close();
            // The path is built in image pixels and then transformed, so POI coordinates stay
            // valid at any view size. The single mPath is reused and reset for each POI.
            mPath.transform(mImageMatrix);
            int color = poi == mSelectedPoi ? COLOR_SELECTED : poi.isVisited() ? COLOR_VISITED : COLOR_POI;
            // The mask keeps the RGB bits and replaces the alpha with 0x55, giving a fill about
            // one third opaque.
            mFillPaint.setColor(color & 0x55FFFFFF);
            mStrokePaint.setColor(color);
            canvas.drawPath(mPath, mFillPaint);
            canvas.drawPath(mPath, mStrokePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Claiming ACTION_DOWN is what makes the view receive the rest of the gesture. Any
        // ACTION_UP counts as a tap, even one that ends a drag.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            return true;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            onTap(event.getX(), event.getY());
            return true;
        }
        return super.onTouchEvent(event);
    }

    private void onTap(float x, float y) {
        POI tapped = null;
        Matrix inverse = new Matrix();
        // The tap is mapped back into image pixels, where POI.contains works. If there is no
        // bitmap or the inversion fails, tapped stays null and the tap counts as an empty area.
        if (mBitmap != null && mImageMatrix.invert(inverse)) {
            float[] point = {x, y};
            inverse.mapPoints(point);
            // The last POI drawn is on top
            for (POI poi : mPoiList) {
                // There is no break, so where polygons overlap, the later list entry is kept.
                if (poi.contains(point[0], point[1])) tapped = poi;
            }
        }
        if (tapped == null) {
            if (mOnEmptyAreaTapListener != null) mOnEmptyAreaTapListener.onEmptyAreaTapped();
        } else if (tapped == mSelectedPoi) {
            clearSelection();
            if (mOnSelectionCanceledListener != null) mOnSelectionCanceledListener.onSelectionCanceled();
        } else {
            // Selecting a new POI hides the previous POI's info box and marks the new one visited.
            // It is drawn in the selected colour until it is deselected, then in the visited
            // colour. The listener may call setInfoBox to show the new POI's info.
            mSelectedPoi = tapped;
            tapped.setVisited(true);
            mInfoBox.setVisibility(GONE);
            invalidate();
            if (mOnPoiSelectedListener != null) mOnPoiSelectedListener.onPoiSelected(tapped);
        }
    }
}
