/*
 * Draws a Glide input bitmap fitted and centred on a canvas of the requested size, and fills the
 * uncovered bands with one colour taken from the whole input. The result comes from Glide's bitmap
 * pool, and so does the intermediate fitted copy, which goes back to the pool. The cache key,
 * equals and hashCode all combine the class ID with path, so two instances match only when their
 * paths are equal.
 */
package it.gear.mobilereplica.utils.glidetransformations;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.security.MessageDigest;

/**
 * Fits a cover into the card size and fills the empty space around it with the cover's average colour.
 * The image path is part of the cache key.
 */
public class FillSpaceTransformation extends BitmapTransformation {

	private static final String ID = "it.gear.mobilereplica.utils.glidetransformations.FillSpaceTransformation";

	private final String path;

	public FillSpaceTransformation(String path) {
		this.path = path;
	}

	@Override
	protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
		// Scales the input to fit inside outWidth x outHeight while keeping its aspect ratio, so
		// at most one dimension is smaller than the target.
		Bitmap fitted = TransformationUtils.fitCenter(pool, toTransform, outWidth, outHeight);
		Bitmap result = pool.get(outWidth, outHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		// Scaling the whole input down to a single pixel with filtering averages its pixels into
		// one colour, which fills the entire canvas before the cover is drawn on top.
		canvas.drawColor(Bitmap.createScaledBitmap(toTransform, 1, 1, true).getPixel(0, 0));
		// Centres the fitted image: for a 300 x 400 target and a 300 x 200 fitted bitmap it is
		// drawn at (0, 100), leaving 100 px bands above and below.
		canvas.drawBitmap(fitted, (outWidth - fitted.getWidth()) / 2f, (outHeight - fitted.getHeight()) / 2f, null);
		// fitCenter can hand back the input itself when no scaling is needed, and that bitmap is
		// not pooled here.
		if (fitted != toTransform)
			pool.put(fitted);
		return result;
	}

	@Override
	public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
		messageDigest.update((ID + path).getBytes(CHARSET));
	}

	@Override
	public boolean equals(Object o) {
		// Consistent with hashCode, which hashes the same ID plus path.
		return o instanceof FillSpaceTransformation && TextUtils.equals(path, ((FillSpaceTransformation) o).path);
	}

	@Override
	public int hashCode() {
		return (ID + path).hashCode();
	}
}
