package gr.zaltelin.di.madgik.fernweh.data;

import android.graphics.BitmapFactory;

/**
 * Reads only an image's bounds and derives a sample size and the downsampled dimensions from them.
 */
public class TiledImage {

    private String filePath; // the file path of the image which this object refers to

    private int width;
    private int height;

    private int sampleSize;

    private int tileWidth;
    private int tileHeight;

    public TiledImage(String filePath) {
        this.filePath = filePath;
        init();
    }

    public String getFilePath() {
        return filePath;
    }

    public int getSampleSize() {
        return sampleSize;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getTileWidth() {
        return tileWidth;
    }

    public int getTileHeight() {
        return tileHeight;
    }

    private void init(){
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the dimensions are read and no bitmap is allocated. If the file cannot be decoded,
        // outWidth and outHeight are -1.
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(filePath, options);
        width = options.outWidth;
        height = options.outHeight;

        sampleSize = 1;

        // images with a side of 2048 pixels or more are downsampled
        if (width >= 2048 || height >= 2048) {
            // the larger dimension is limited to 2048 and the other one is scaled proportionally
            if (width >= height) {
                // The third argument bounds the width and the fourth bounds the height. For
                // 4000x3000 the limits are 2048x1536, both ratios round to 2, and the image
                // becomes 2000x1500.
                sampleSize = calculateSampleSize(width, height, 2048, 2048 * height / width);
            } else {
                sampleSize = calculateSampleSize(width, height, 2048 * width / height, 2048);
            }
            // Integer division, so odd sizes round down.
            width = width / sampleSize;
            height = height / sampleSize;
        }

        // A single tile covers the whole scaled image.
        tileWidth = width;
        tileHeight = height;
    }

    private int calculateSampleSize(int imageWidth, int imageHeight, int verticalLimit, int horizontalLimit) {
        int sampleSize = 1;
        if (imageHeight > horizontalLimit || imageWidth > verticalLimit) {
            // Calculate ratios of height and width to requested height and width
            final int heightRatio = Math.round((float) imageHeight / (float) horizontalLimit);
            final int widthRatio = Math.round((float) imageWidth / (float) verticalLimit);
            // Choose the smallest ratio as inSampleSize value,
            // this ensures both dimensions will be greater than or equal to the requested dimensions
            sampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return sampleSize;
    }
}
