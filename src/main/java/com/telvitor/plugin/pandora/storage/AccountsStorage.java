/*
 * Keeps the signed-in accounts, the partner login and the current user id in plugin preferences,
 * as JSON or as a plain string. Each value is cached in a field that is filled from preferences
 * the first time it is read. The shared lock wraps each preference read or write together with the
 * field it updates. Writers save a new copy of the account list instead of editing the cached one.
 * A CredentialsProvider built over this instance reads the partner, user id and device id back
 * through the getters, and the optional listener hears about changes of the current user.
 */
package com.telvitor.plugin.pandora.storage;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telvitor.dashlinq.utils.PluginPreferences;
import com.telvitor.plugin.pandora.api.Account;
import com.telvitor.plugin.pandora.api.Partner;
import com.telvitor.plugin.pandora.api.PartnerAuthRequest;

import java.lang.reflect.Type;
import java.util.LinkedList;
import java.util.List;

public class AccountsStorage {

    /**
     * Callback for a switch of the current user; it receives null after logout.
     */
    public interface IAccountChangedListener{
        void onCurrentUserChanged(String userId);
    }

    private final Object lock = new Object();

    private final PluginPreferences preferences;
    private final CredentialsProvider credentialsProvider;
    private final IAccountChangedListener listener;
    private final Gson gson;

    /**
     * Null here means not yet loaded; each getter loads its field on first use.
     */
    private Partner partner = null;
    private List<Account> accounts = null;
    private String currentUserId = null;

    public AccountsStorage(PluginPreferences preferences, IAccountChangedListener listener){
        this.preferences = preferences;
        this.listener = listener;
        credentialsProvider = new CredentialsProvider(this);
        gson = new Gson();
    }

    /**
     * Serializes before taking the lock, so only the field swap and the preference write happen
     * under it; the list passed in becomes the cached list.
     */
    private void saveAccounts(List<Account> accounts) {
        String json = gson.toJson(accounts);

        synchronized (lock) {
            this.accounts = accounts;
            preferences.applyString("pandora_accounts", json);
        }
    }

    public static PartnerAuthRequest createPartnerAuthRequest(){
        return new PartnerAuthRequest(
                "android",
                "YOUR_PARTNER_PASSWORD",
                "android-generic",
                "5"
        );
    }

    /**
     * An absent or empty stored value gives a new empty list rather than null, so callers can
     * iterate without a check.
     */
    private List<Account> loadAccounts(){
        String json;

        synchronized (lock){
            json = preferences.getString("pandora_accounts", null);
        }

        if(!TextUtils.isEmpty(json)){
            Type type = new TypeToken<List<Account>>() {}.getType();
            return gson.fromJson(json, type);
        } else {
            return new LinkedList<>();
        }
    }

    private String loadCurrentUserId(){
        String userId;
        synchronized (lock){
            userId = preferences.getString("pandora_current_user_id", null);
        }
        return userId;
    }

    private Partner loadPartner(){
        String json;

        synchronized (lock){
            json = preferences.getString("pandora_partner", null);

            if(json == null){
                return null;
            }
        }

        return gson.fromJson(json, Partner.class);
    }

    public void setCurrentUserId(String userId){
        // The listener hears only non-null ids, and it is told before the new id is stored, so
        // during the callback getCurrentUserId still returns the old value.
        if(userId != null && listener != null){
            listener.onCurrentUserChanged(userId);
        }

        synchronized (lock) {
            currentUserId = userId;
            preferences.applyString("pandora_current_user_id", userId);
        }
    }

    public String getCurrentUserId(){
        if(currentUserId == null){
            currentUserId = loadCurrentUserId();
        }

        return currentUserId;
    }

    Partner getPartner(){
        if(partner == null){
            partner = loadPartner();
        }

        return partner;
    }

    public boolean isSubscriber(){
        Account account = getCurrentAccount();
        return account != null && account.isSubscriber();
    }

    /**
     * Removes only the current-user key; the saved accounts and the partner stay in preferences.
     */
    public void logout(){
        synchronized (lock){
            preferences.removeKey("pandora_current_user_id");
            currentUserId = null;
        }

        if(listener != null){
            listener.onCurrentUserChanged(null);
        }
    }

    /**
     * Compares the current id with each saved account's user id; an unset or empty id, an empty
     * list or no match all give null.
     */
    public Account getCurrentAccount(){
        String userId = getCurrentUserId();

        if(TextUtils.isEmpty(userId)){
            return null;
        }

        List<Account> list = getAccounts();

        if(list.isEmpty()){
            return null;
        }

        for(Account account  : list){
            if(TextUtils.equals(userId, account.getUserId()))
                return account;
        }

        return null;
    }

    String getDeviceId(){
        Account account = getCurrentAccount();
        if(account != null){
            return account.getDeviceId();
        } else {
            return null;
        }
    }

    /**
     * Besides returning the token, this pushes the partner's time offset and the token into the
     * credentials provider. It needs both a current account and a saved partner; otherwise it
     * changes nothing and returns null.
     */
    public String getUserAuthToken(){
        Partner partner = getPartner();
        Account account = getCurrentAccount();

        if(account == null || partner == null){
            return null;
        }

        credentialsProvider.setTimeOffset(partner.getTimeDifference());
        String userAuthToken = account.getUserAuthToken();
        credentialsProvider.setAuthTokenOverride(userAuthToken);
        return userAuthToken;
    }

    /**
     * Does nothing when no account is current; otherwise saveAccount moves the changed account to
     * the end of the list.
     */
    public void setDeviceId(String deviceId) {
        Account account = getCurrentAccount();

        if(account != null){
            account.setDeviceId(deviceId);
            saveAccount(account);
        }
    }

    public List<Account> getAccounts(){
        if(accounts == null){
            accounts = loadAccounts();
        }

        return accounts;
    }

    public CredentialsProvider getCredentialsProvider() {
        return credentialsProvider;
    }

    /**
     * The write is skipped only when a cached partner equals the new one, so the first save after
     * start always reaches preferences.
     */
    void savePartner(Partner partner){

        Partner oldPartner = this.partner;
        if(oldPartner != null && oldPartner.equals(partner)){
            return;
        }

        String json = gson.toJson(partner);

        synchronized (lock){
            this.partner = partner;
            preferences.applyString("pandora_partner", json);
        }
    }

    /**
     * Relies on Account equality: an equal entry is dropped and the new one goes to the end of the
     * list. A copy is edited, so a list that another thread is walking is never changed under it.
     */
    void saveAccount(Account account){
        List<Account> list = new LinkedList<>(getAccounts());
        if(list.contains(account)){
            list.remove(account);
        }

        list.add(account);
        saveAccounts(list);
    }

    public void removeAccount(String userId){
        // Logging out first clears the current id and tells the listener null before the entry is
        // removed.
        if(TextUtils.equals(getCurrentUserId(), userId)){
            logout();
        }

        List<Account> list = new LinkedList<>(getAccounts());

        // Find the index of the account with the given user id
        int pos;
        for(pos = 0; pos < list.size() &&! TextUtils.equals(userId, list.get(pos).getUserId()); pos++){
        }

        // An unknown user id leaves the list unchanged, but it is still written back.
        if(pos < list.size()){
            list.remove(pos);
        }

        saveAccounts(list);
    }
}
