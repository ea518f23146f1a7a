// Stand-in for the VK SDK's VKShareDialog: shows the text, link and image that would be posted;
// posting to VK is not rebuilt, so its one button cancels.
package com.vk.sdk.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.ImageView;

import com.vk.sdk.api.photo.VKUploadImage;

public class VKShareDialog extends DialogFragment {

	public interface VKShareDialogListener {
		void onVkShareComplete(int postId);

		void onVkShareCancel();
	}

	private CharSequence mText;
	private String mLinkTitle;
	private String mLink;
	private VKUploadImage[] mImages;
	private VKShareDialogListener mListener;

	public VKShareDialog setText(CharSequence text) {
		mText = text;
		return this;
	}

	public VKShareDialog setAttachmentLink(String title, String link) {
		mLinkTitle = title;
		mLink = link;
		return this;
	}

	public VKShareDialog setAttachmentImages(VKUploadImage[] images) {
		mImages = images;
		return this;
	}

	public VKShareDialog setShareDialogListener(VKShareDialogListener listener) {
		mListener = listener;
		return this;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setMessage(mText + "\n\n" + mLinkTitle + "\n" + mLink)
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (mListener != null) {
							mListener.onVkShareCancel();
						}
					}
				});
		// Only the first image is shown, where the VK SDK's dialog shows every attached image.
		if (mImages != null && mImages.length > 0) {
			ImageView image = new ImageView(getActivity());
			image.setImageBitmap(mImages[0].mImageData);
			builder.setView(image);
		}
		return builder.create();
	}
}
