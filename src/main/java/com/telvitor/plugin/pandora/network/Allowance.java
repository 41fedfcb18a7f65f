/*
 * Carries one allowed flag, read through isAllowed.
 */
package com.telvitor.plugin.pandora.network;

class Allowance {

    boolean isAllowed;

    public boolean isAllowed() {
        return isAllowed;
    }
}
