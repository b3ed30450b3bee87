// Stand-in for android-gif-drawable's pl.droidsonroids.gif.GifImageView (a GIF renderer whose native code does not load here): a plain ImageView.
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that would animate GIFs. Here it shows what ImageView shows: a GIF's first frame.
 */
public class GifImageView extends ImageView {

    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GifImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
