// Stand-in for the VK SDK's VKCaptchaDialog: the stand-in sign-in never asks for a captcha.
package com.vk.sdk.dialogs;

import com.vk.sdk.api.VKError;

public class VKCaptchaDialog {

	public VKCaptchaDialog(VKError captchaError) {
	}

	public void show() {
	}
}
