/*
 * Serializable options for LoginActivity, stored whole as an intent extra. The controller and
 * plugin name are set in the constructor, and username and disableUsername are chained setters
 * that return this. The controller is serialized with it, which is why LoginController extends
 * Serializable.
 */
package com.telvitor.dashlinq.utils.login;

import androidx.annotation.StringRes;

import java.io.Serializable;

public class LoginArgs implements Serializable {

	private LoginController mLoginController;
	private String mUsername;
	/**
	 * Has an effect only when a non-empty username is also set.
	 */
	private boolean mDisableUsername;
	private int mPluginNameRes;

	@SuppressWarnings("WeakerAccess")
	public LoginArgs(LoginController controller, @StringRes int pluginNameRes) {
		mLoginController = controller;
		mPluginNameRes = pluginNameRes;
	}

	@SuppressWarnings("WeakerAccess")
	public LoginArgs disableUsername(boolean disableUsername) {
		mDisableUsername = disableUsername;
		return this;
	}

	@SuppressWarnings("WeakerAccess")
	public LoginController getLoginController() {
		return mLoginController;
	}

	@SuppressWarnings("WeakerAccess")
	@StringRes
	public int getPluginNameRes() {
		return mPluginNameRes;
	}

	@SuppressWarnings("WeakerAccess")
	public String getUsername() {
		return mUsername;
	}

	@SuppressWarnings("WeakerAccess")
	public boolean isDisableUsername() {
		return mDisableUsername;
	}

	@SuppressWarnings("WeakerAccess")
	public LoginArgs username(String username) {
		mUsername = username;
		return this;
	}
}
