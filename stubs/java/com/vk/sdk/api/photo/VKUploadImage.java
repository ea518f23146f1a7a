// Stand-in for the VK SDK's VKUploadImage: an image to attach to a post.
package com.vk.sdk.api.photo;

import android.graphics.Bitmap;

public class VKUploadImage {

	public final Bitmap mImageData;

	public VKUploadImage(Bitmap data, VKImageParameters parameters) {
		mImageData = data;
	}
}
