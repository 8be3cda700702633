package com.tl.uic.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Screenshots of views.
 */
public final class EnhancedImageUtil {

    private EnhancedImageUtil() {
    }

    /**
     * Draws the view into a bitmap and writes it as a PNG in the app's cache folder, under a name
     * made from the arguments.
     *
     * @return true when written; false for no view, a view with no size or a failed write
     */
    public static Boolean snapShot(View view, String name, String logicalPageName, String className) {
        // A view not yet laid out has zero size, and Bitmap.createBitmap rejects a zero width or
        // height.
        if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return false;
        }
        // ARGB_8888 takes 4 bytes per pixel, so 1080×1920 needs about 8.3 MB.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Anything but letters, digits, underscore, dot or hyphen becomes "_", so "My Page" gives
        // "My_Page". The same arguments overwrite the same file.
        String fileName = (className + "_" + logicalPageName + "_" + name).replaceAll("[^\\w.-]", "_") + ".png";
        try (FileOutputStream out = new FileOutputStream(new File(view.getContext().getCacheDir(), fileName))) {
            // PNG is lossless, so the quality of 100 has no effect.
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            LogInternal.logException(e, "Error writing screenshot " + fileName);
            return false;
        } finally {
            // Recycled on success and on failure alike; the bitmap is not used after this.
            bitmap.recycle();
        }
    }
}
