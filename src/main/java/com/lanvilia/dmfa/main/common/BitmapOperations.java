/*
 * Loads a small preview of an image file in two decoding passes, first reading only its size and
 * then decoding it scaled down by a power of two.
 */
package com.lanvilia.dmfa.main.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapOperations {

	private static final int THUMB_SIZE = 96;

	// a down-sampled thumbnail, or null when the file is no image
	public static Bitmap decodeBitmapThumb(String path) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			// Bounds of zero or less mean the decoder could not read the file as an image.
			if (options.outWidth <= 0 || options.outHeight <= 0)
				return null;

			int sampleSize = 1;
			// Doubles the sample size while halving once more still leaves both sides at least 96
			// pixels: a 1000x800 image goes 1, 2, 4, 8 and stops there (1000/16 is 62), giving
			// about 125x100.
			while (options.outWidth / (sampleSize * 2) >= THUMB_SIZE && options.outHeight / (sampleSize * 2) >= THUMB_SIZE)
				sampleSize *= 2;

			options.inJustDecodeBounds = false;
			options.inSampleSize = sampleSize;
			return BitmapFactory.decodeFile(path, options);
		} catch (Throwable e) {
			return null;
		}
	}

}
