// Stand-in for the device's face detector, which Robolectric lacks (it finds no face there): the
// face is the box of pixels that clearly differ from the bitmap's corner colour, its midpoint the
// box's centre and its eye distance a third of the box's width. A plain bitmap has no face. The
// platform's own checks of size and faces[] stay; the bitmap must be RGB_565.
package com.ixritec.face.scanner.angelvsdevil.stubs;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.FaceDetector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(FaceDetector.class)
public class ShadowFaceDetector {

	private static final int CLEAR_DIFFERENCE = 96;

	private float mMidPointX;
	private float mMidPointY;
	private float mEyesDist;

	@Implementation
	protected int fft_detect(Bitmap bitmap) {
		if (bitmap.getConfig() != Bitmap.Config.RGB_565) {
			throw new IllegalArgumentException("Only RGB_565 bitmaps are supported");
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		int corner = pixels[0];
		int left = width, top = height, right = -1, bottom = -1;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int pixel = pixels[y * width + x];
				if (Math.abs(Color.red(pixel) - Color.red(corner))
						+ Math.abs(Color.green(pixel) - Color.green(corner))
						+ Math.abs(Color.blue(pixel) - Color.blue(corner)) > CLEAR_DIFFERENCE) {
					left = Math.min(left, x);
					right = Math.max(right, x);
					top = Math.min(top, y);
					bottom = Math.max(bottom, y);
				}
			}
		}
		if (right < 0) {
			return 0;
		}
		mMidPointX = (left + right) / 2f;
		mMidPointY = (top + bottom) / 2f;
		mEyesDist = (right - left + 1) / 3f;
		// At most one face is ever found, where the platform detector can report up to the
		// maxFaces given to its constructor.
		return 1;
	}

	@Implementation
	protected void fft_get_face(FaceDetector.Face face, int i) {
		// The argument i is ignored and the confidence is always 1, where the platform detector
		// fills each face with its own measured confidence.
		ReflectionHelpers.setField(face, "mConfidence", 1f);
		ReflectionHelpers.setField(face, "mMidPointX", mMidPointX);
		ReflectionHelpers.setField(face, "mMidPointY", mMidPointY);
		ReflectionHelpers.setField(face, "mEyesDist", mEyesDist);
	}
}
