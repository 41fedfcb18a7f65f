/*
 * Results a LoginController reports back to the login screen.
 */
package com.telvitor.dashlinq.utils.login;

import androidx.annotation.StringRes;

public interface LoginCallback {
	void onLoading();
	void onSuccess(String userId);
	/**
	 * The int form takes a string resource id; the String form takes message text.
	 */
	void onError(@StringRes int msg);
	void onError(String msg);
}
