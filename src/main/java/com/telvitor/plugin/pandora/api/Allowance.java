/*
 * A result object with one flag, read through isAllowed.
 */
package com.telvitor.plugin.pandora.api;

import androidx.annotation.Keep;

@Keep
class Allowance {
    boolean isAllowed;

    public boolean isAllowed() {
        return isAllowed;
    }
}
