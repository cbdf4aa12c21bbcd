// Stand-in for Blur of the Genius graphics library (net.qiujuer.genius.graphics), which no
// registry serves. Written from the app's caller, ProductDetailsFragment, which blurs the TV
// detail background: a box blur in plain Java, run across the rows and then across the columns.
package net.qiujuer.genius.graphics;

import android.graphics.Bitmap;

/**
 * Bitmap blurring.
 */
public final class Blur {

	private Blur() {
	}

	/** Returns a blurred copy of the bitmap; each pixel becomes the mean of its radius around it. */
	public static Bitmap onStackBlurClip(Bitmap bitmap, int radius) {
		Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		int w = result.getWidth(), h = result.getHeight();
		int[] pixels = new int[w * h];
		int[] turned = new int[w * h];
		result.getPixels(pixels, 0, w, 0, 0, w, h);
		blurRows(pixels, turned, w, h, radius);
		blurRows(turned, pixels, h, w, radius);
		result.setPixels(pixels, 0, w, 0, 0, w, h);
		return result;
	}

	/** Blurs each row of {@code in} (w by h) and writes it as a column of {@code out} (h by w). */
	private static void blurRows(int[] in, int[] out, int w, int h, int radius) {
		int div = 2 * radius + 1;
		for (int y = 0; y < h; y++) {
			int row = y * w, a = 0, r = 0, g = 0, b = 0;
			for (int i = -radius; i <= radius; i++) {
				int c = in[row + Math.min(Math.max(i, 0), w - 1)];
				a += c >>> 24;
				r += (c >> 16) & 0xff;
				g += (c >> 8) & 0xff;
				b += c & 0xff;
			}
			for (int x = 0; x < w; x++) {
				out[x * h + y] = (a / div) << 24 | (r / div) << 16 | (g / div) << 8 | b / div;
				int add = in[row + Math.min(x + radius + 1, w - 1)];
				int sub = in[row + Math.max(x - radius, 0)];
				a += (add >>> 24) - (sub >>> 24);
				r += ((add >> 16) & 0xff) - ((sub >> 16) & 0xff);
				g += ((add >> 8) & 0xff) - ((sub >> 8) & 0xff);
				b += (add & 0xff) - (sub & 0xff);
			}
		}
	}
}
