package image.effects.transform.blur;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;
import com.wellavik.musicplayer.music.mp3.edge.model.BitmapBlur;

/**
 * Picasso transformation that blurs the loaded image with the given radius, after scaling it down
 * by the sampling factor (0 or 1 keeps the size).
 */
public class BlurTransformation implements Transformation {

    private final int radius;
    private final int sampling;

    public BlurTransformation(int radius, int sampling) {
        this.radius = radius;
        this.sampling = sampling;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        Bitmap blurred = BitmapBlur.blur(source, sampling > 1 ? 1f / sampling : 1f, radius);
        source.recycle();
        return blurred;
    }

    @Override
    public String key() {
        return "BlurTransformation(radius=" + radius + ", sampling=" + sampling + ")";
    }
}
