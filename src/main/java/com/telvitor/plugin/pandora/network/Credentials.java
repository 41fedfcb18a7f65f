/*
 * Holds a login and password, turned into Strings at construction so that later edits to a mutable
 * CharSequence passed in do not change them.
 */
package com.telvitor.plugin.pandora.network;

public class Credentials {

    private final String mLogin;
    private final String mPassword;

    public Credentials(CharSequence login, CharSequence password) {
        mLogin = login.toString();
        mPassword = password.toString();
    }

    public CharSequence getLogin() {
        return mLogin;
    }

    public CharSequence getPassword() {
        return mPassword;
    }
}
