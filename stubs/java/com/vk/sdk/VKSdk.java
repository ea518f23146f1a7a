// Stand-in for the VK SDK's VKSdk (sign-in to VK is not rebuilt here): authorize signs in at once.
package com.vk.sdk;

public class VKSdk {

	private static VKSdkListener sListener;
	private static boolean sSignedIn = false;

	public static void initialize(VKSdkListener listener, String appId) {
		sListener = listener;
	}

	/**
	 * Signs in and calls onReceiveNewToken at once, unlike the VK SDK, which opens a sign-in
	 * screen first.
	 */
	public static void authorize(String... scope) {
		sSignedIn = true;
		sListener.onReceiveNewToken(new VKAccessToken());
	}

	public static boolean wakeUpSession() {
		return sSignedIn;
	}
}
