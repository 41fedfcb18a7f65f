/*
 * Login logic plugged into LoginActivity; it is Serializable because it travels inside LoginArgs.
 */
package com.telvitor.dashlinq.utils.login;

import androidx.annotation.StringRes;

import java.io.Serializable;

public interface LoginController extends Serializable{
	void onStart(LoginCallback loginCallback);
	void login(String user, String password);
	/**
	 * LoginActivity treats any result above zero as an error message id.
	 */
	@StringRes int validateUser(String user);
	void onStop(boolean isFinishingActivity);
	void reset();
}
