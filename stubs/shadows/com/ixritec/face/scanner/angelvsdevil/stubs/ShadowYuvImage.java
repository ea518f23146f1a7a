// Stand-in for the device's YuvImage JPEG encoder, which Robolectric lacks: the NV21 data of the
// rect becomes ARGB pixels, a Bitmap, and a JPEG at the quality asked.
package com.ixritec.face.scanner.angelvsdevil.stubs;

import android.graphics.Bitmap;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.OutputStream;

@Implements(YuvImage.class)
public class ShadowYuvImage {

	@Implementation
	protected static boolean nativeCompressToJpeg(byte[] data, int format, int width, int height,
			int[] offsets, int[] strides, int quality, OutputStream stream, byte[] tempStorage) {
		// The format argument is ignored and data is always read as NV21, unlike Android's
		// YuvImage, which also encodes YUY2; tempStorage goes unused.
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int lum = data[offsets[0] + y * strides[0] + x] & 0xff;
				int uv = offsets[1] + (y / 2) * strides[1] + (x / 2) * 2;
				int v = (data[uv] & 0xff) - 128;
				int u = (data[uv + 1] & 0xff) - 128;
				pixels[y * width + x] = 0xff000000
						| clamp(lum + 1.402f * v) << 16
						| clamp(lum - 0.344f * u - 0.714f * v) << 8
						| clamp(lum + 1.772f * u);
			}
		}
		return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
				.compress(Bitmap.CompressFormat.JPEG, quality, stream);
	}

	private static int clamp(float value) {
		return Math.max(0, Math.min(255, Math.round(value)));
	}
}
