/*
 * Login and password pair, copied to strings when built.
 */
package com.telvitor.plugin.pandora.api;

import androidx.annotation.Keep;

@Keep
public class Credentials {
    private final String mLogin;
    private final String mPassword;

    /**
     * toString snapshots the char sequences, so later edits to a mutable source do not show; a
     * null argument throws NullPointerException.
     */
    public Credentials(CharSequence login, CharSequence password) {
        this.mLogin = login.toString();
        this.mPassword = password.toString();
    }

    public CharSequence getLogin() {
        return mLogin;
    }

    public CharSequence getPassword() {
        return mPassword;
    }
}
