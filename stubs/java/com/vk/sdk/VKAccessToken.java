// Stand-in for the VK SDK's VKAccessToken: the token of a signed-in session.
package com.vk.sdk;

public class VKAccessToken {
}
