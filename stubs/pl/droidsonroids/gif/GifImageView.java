/*
 * Stand-in: a small stand-in for android-gif-drawable, whose GIF decoder is native Android code
 * that cannot be loaded on the JVM here (see the README). It is written from the app's callers
 * and has only the members they use.
 */
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows a GifDrawable (its first frame) set with setImageDrawable.
 */
public class GifImageView extends ImageView {

    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
