/*
 * Stand-in: a small stand-in for android-gif-drawable, whose GIF decoder is native Android code
 * that cannot be loaded on the JVM here (see the README). It is written from the app's callers
 * and has only the members they use.
 */
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;

import java.io.IOException;

/**
 * Shows the first frame of a GIF resource, decoded with BitmapFactory. It does not animate.
 */
public class GifDrawable extends BitmapDrawable {

    /**
     * @throws Resources.NotFoundException when the resource does not exist
     * @throws IOException                 when the resource cannot be decoded as an image
     */
    public GifDrawable(Resources res, int id) throws Resources.NotFoundException, IOException {
        super(res, decodeFirstFrame(res, id));
    }

    private static Bitmap decodeFirstFrame(Resources res, int id) throws IOException {
        Bitmap firstFrame = BitmapFactory.decodeResource(res, id);
        if (firstFrame == null) {
            throw new IOException("Cannot decode GIF resource " + id);
        }
        return firstFrame;
    }

    /**
     * Frees the frame. A recycled drawable draws nothing.
     */
    public void recycle() {
        Bitmap bitmap = getBitmap();
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Rewinds to the first frame, which is the only frame shown here, so nothing changes.
     */
    public void reset() {
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Bitmap bitmap = getBitmap();
        if (bitmap != null && !bitmap.isRecycled()) {
            super.draw(canvas);
        }
    }
}
