/*
 * Supplies request credentials by reading the partner, the current user and the device id from
 * AccountsStorage on each call. It also holds two values of its own: a server time offset and an
 * auth token override. The login callbacks turn API results into a saved Partner or Account and
 * refresh those two values, and AccountsStorage.getUserAuthToken refreshes them too.
 */
package com.telvitor.plugin.pandora.storage;

import com.telvitor.plugin.pandora.api.Account;
import com.telvitor.plugin.pandora.api.Partner;
import com.telvitor.plugin.pandora.api.PartnerResult;
import com.telvitor.plugin.pandora.api.UserResult;
import com.telvitor.plugin.pandora.utils.EncryptionUtils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class CredentialsProvider {
    private final AccountsStorage accountsStorage;
    private String authTokenOverride = null;
    /**
     * Seconds added to the local clock; zero until a partner login or a token read sets it.
     */
    private long timeOffset;

    CredentialsProvider(AccountsStorage accountsStorage) {
        this.accountsStorage = accountsStorage;
    }

    void setTimeOffset(long timeOffset) {
        this.timeOffset = timeOffset;
    }

    public String getDeviceId() {
        return accountsStorage.getDeviceId();
    }

    public String getPartnerAuthToken() {
        Partner partner = accountsStorage.getPartner();
        if (partner != null) {
            return partner.getPartnerAuthToken();
        } else {
            return null;
        }
    }

    public String getPartnerId() {
        Partner partner = accountsStorage.getPartner();
        if (partner != null) {
            return partner.getPartnerId();
        } else {
            return null;
        }
    }

    public long getServerTime() {
        // Local epoch seconds plus the offset: local 1000 with offset -10 gives 990.
        return System.currentTimeMillis() / 1000L + timeOffset;
    }

    public String getAuthTokenOverride() {
        return authTokenOverride;
    }

    public String getUserId() {
        return accountsStorage.getCurrentUserId();
    }

    public void onUserLogin(UserResult result) {
        // Read before the current user changes, so the device id comes from the account that was
        // current until now and carries over to the new one.
        String deviceId = accountsStorage.getDeviceId();
        Account account = new Account(
                result.getUserId(),
                result.getUsername(),
                result.getUserAuthToken(),
                result.getWebname(),
                result.isSubscriber(),
                deviceId
        );
        setAuthTokenOverride(result.getUserAuthToken());
        // The user id is set before the account is saved, so a listener reacting to the change may
        // not yet find the new account in the list.
        accountsStorage.setCurrentUserId(account.getUserId());
        accountsStorage.saveAccount(account);
    }

    public void onPartnerLogin(PartnerResult result) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Offset is the decrypted sync time minus local seconds: local 1000 and sync 990 give -10.
        // A decryption failure throws before anything is saved.
        long timeOffset = EncryptionUtils.decryptToLong(result.getSyncTime()) - (System.currentTimeMillis() / 1000L);
        Partner partner = new Partner(result.getPartnerAuthToken(), result.getPartnerId(), timeOffset);
        accountsStorage.savePartner(partner);
        setTimeOffset(timeOffset);
    }

    public void clearAuthTokenOverride() {
        this.authTokenOverride = null;
    }

    public void setAuthTokenOverride(String authTokenOverride) {
        this.authTokenOverride = authTokenOverride;
    }
}
