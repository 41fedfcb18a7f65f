// Stand-in for the task that registers a GROM hardware purchase with the vendor's server, which cannot
// be reached from here: starting it does nothing.
package com.telvitor.webapi;

public class GROMConnectPurchaseTask {

    public enum GROM_CONNECT {BT, HW}

    public static void startTask(GROM_CONNECT type) {
    }
}
