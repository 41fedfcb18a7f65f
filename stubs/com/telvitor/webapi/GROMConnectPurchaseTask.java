// The maker's registration of a GROM hardware purchase (its car board linked over USB/ADB, or its Bluetooth
// device), written from its callers: it reports the hardware link for every Google account to the vendor's
// account and purchase server (DashLinQAPI, the stand-in that cannot reach it, so every report fails as with no
// network). Registering changes nothing here: the app's premium and trial state stays as PurchaseManager has it.
package com.telvitor.webapi;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.telvitor.dashlinq.App;
import com.telvitor.utils.Logger;

public class GROMConnectPurchaseTask {

    private static final String TAG = GROMConnectPurchaseTask.class.getSimpleName();

    public enum GROM_CONNECT {BT, HW}

    public static void startTask(final GROM_CONNECT type) {
        final Account[] accounts = AccountManager.get(App.get()).getAccountsByType("com.google");
        new Thread(new Runnable() {
            @Override
            public void run() {
                DashLinQAPI api = new DashLinQAPI();
                for (Account account : accounts) {
                    try {
                        api.purchase(account.name, "GROM_" + type.name());
                    } catch (Exception e) {
                        Logger.e(TAG, "GROM " + type + " purchase not registered: " + e.getMessage());
                    }
                }
            }
        }, TAG).start();
    }
}
