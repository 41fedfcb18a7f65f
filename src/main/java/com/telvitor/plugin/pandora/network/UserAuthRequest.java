/*
 * Builds the user login request in two forms: a username-and-password login, and through
 * buildDeviceAuth a device login carrying a user token and device id. Both forms carry the partner
 * token and sync time. They share a long set of flags that default to true, and
 * includeAdvertiserAttributes is the only one that defaults to false.
 */
package com.telvitor.plugin.pandora.network;

class UserAuthRequest extends BaseRequest {
    boolean returnHasUsedTrial = true;
    boolean returnUserstate = true;
    boolean includeAccountMessage = true;
    boolean includeUserWebname = true;
    boolean includeListeningHours = true;
    boolean includeShowUserRecommendations = true;
    boolean includeAdvertiserAttributes = false;
    boolean returnIsSubscriber = true;
    boolean includeDailySkipLimit = true;
    boolean includeSkipDelay = true;
    boolean includePandoraOneInfo = true;
    boolean includeDemographics = true;
    boolean includeAdAttributes = true;
    boolean returnStationList = true;
    boolean includeStationArtUrl = true;
    boolean includeStationSeeds = true;
    boolean includeShuffleInsteadOfQuickMix = true;
    boolean stationArtSize = true;
    boolean returnCollectTrackLifetimeStats = true;
    boolean xplatformAdCapable = true;
    boolean complimentarySponsorSupported = true;
    boolean includeSubscriptionExpiration = true;
    boolean includeFacebook = true;
    boolean includeTwitter = true;
    boolean includeGoogleplay = true;
    boolean includeStatsCollectorConfig = true;
    boolean includeABTesting = true;
    boolean includeExtraParams = true;
    boolean includeFlexParams = true;
    boolean returnGenreStations = true;
    boolean returnAllStations = true;

    /**
     * Each login form fills only its own fields here; the others stay null.
     */
    String deviceId;
    String partnerAuthToken;
    String username;
    String password;
    String userAuthToken;
    String loginType;

    /**
     * Sets only the partner token and sync time; loginType, credentials and device fields stay
     * null until a caller or buildDeviceAuth fills them.
     */
    public UserAuthRequest(String partnerAuthToken, long syncTime) {
        super(syncTime);
        this.partnerAuthToken = partnerAuthToken;
    }

    /**
     * Converts both char sequences with toString, so a null username or password throws
     * NullPointerException before the request exists; loginType becomes user.
     */
    public UserAuthRequest(CharSequence username, CharSequence password, String partnerAuthToken, long syncTime) {
        super(syncTime);
        this.partnerAuthToken = partnerAuthToken;
        this.username = username.toString();
        this.password = password.toString();
        this.syncTime = syncTime;
        this.loginType = "user";
    }

    /**
     * Starts from the token-and-time constructor, then sets loginType to deviceId and adds the
     * user token and device id, leaving username and password null.
     */
    public static UserAuthRequest buildDeviceAuth(String deviceId, String userAuthToken, String partnerAuthToken, long syncTime) {
        UserAuthRequest request = new UserAuthRequest(partnerAuthToken, syncTime);
        request.loginType = "deviceId";
        request.userAuthToken = userAuthToken;
        request.deviceId = deviceId;
        return request;
    }
}
