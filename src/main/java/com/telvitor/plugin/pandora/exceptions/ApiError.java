/*
 * Maps numeric Pandora API error codes to enum constants, each carrying an Android string resource
 * for its message and a flag for user display. PandoraApiException resolves a code by scanning
 * values() in declaration order, and the first exact match wins. Connection uses -1, which none of
 * the other constants use. It also serves as the fallback for any code not listed.
 */
package com.telvitor.plugin.pandora.exceptions;

import com.telvitor.dashlinq.R;

public enum ApiError {
    /**
     * Code -1 marks a local connectivity failure. PandoraApiException also falls back to this
     * constant for unrecognized codes, and then keeps the raw detail message instead of this
     * resource.
     */
    Connection(-1, R.string.no_network_connection_available, true),
    Internal(0, R.string.error_internal, false),
    Maintenance(1, R.string.error_maintenance, false),
    MissingMethod(2, R.string.error_missing_method, false),
    MissingAuthToken(3, R.string.error_missing_auth_token, false),
    MissingPartnerId(4, R.string.error_missing_partner_id, false),
    MissingUserId(5, R.string.error_missing_user_id, false),
    SecureProtocolRequired(6, R.string.error_secure_protocol_required, false),
    CertificateRequired(7, R.string.error_certificate_required, false),
    ParameterTypeMismatch(8, R.string.error_parameter_type_mismatch, false),
    ParameterMissing(9, R.string.error_parameter_missing, false),
    ParameterValueInvalid(10, R.string.error_parameter_value_invalid, false),
    WrongApiVersion(11, R.string.error_wrong_api_version, false),
    LicensingRestrictions(12, R.string.error_licensing_restrictions, true),
    InsufficientConnectivity(13, R.string.error_insufficient_connectivity, true),
    UnknownMethodName(14, R.string.error_unknown_method_name, false),
    WrongProtocol(15, R.string.error_wrong_protocol, false),
    /**
     * Codes jump from 15 to 1000 here. Lookups compare exact values, so a code in a gap resolves
     * to Connection.
     */
    ReadOnlyMode(1000, R.string.error_read_only_mode, false),
    InvalidAuthToken(1001, R.string.error_invalid_auth_token, false),
    InvalidPartnerLogin(1002, R.string.error_invalid_partner_login, true),
    ListenerNotAuthorized(1003, R.string.error_listener_not_authorized, true),
    UserNotAuthorized(1004, R.string.error_user_not_authorized, false),
    MaxStationsReached(1005, R.string.error_max_stations_reached, true),
    StationDoesNotExist(1006, R.string.error_station_does_not_exist, true),
    ComplimentaryPeriodAlreadyInUse(1007, R.string.error_complimentary_period_already_in_use, true),
    CallNotAllowed(1008, R.string.error_call_not_allowed, true),
    DeviceNotFound(1009, R.string.error_device_not_found, true),
    PartnerNotAuthorized(1010, R.string.error_partner_not_authorized, true),
    InvalidUsername(1011, R.string.error_invalid_username, true),
    InvalidPassword(1012, R.string.error_invalid_password, true),
    UsernameAlreadyExists(1013, R.string.error_username_already_exists, true),
    DeviceAlreadyAssociatedToAccount(1014, R.string.error_device_already_associated_to_account, true),
    UpgradeDeviceModelInvalid(1015, R.string.error_upgrade_device_model_invalid, true),
    ExplicitPinIncorrect(1018, R.string.error_explicit_pin_incorrect, true),
    ExplicitPinMalformed(1020, R.string.error_explicit_pin_malformed, true),
    DeviceModelInvalid(1023, R.string.error_device_model_invalid, true),
    ZipCodeInvalid(1024, R.string.error_zip_code_invalid, true),
    BirthYearInvalid(1025, R.string.error_birth_year_invalid, true),
    BirthYearTooYoung(1026, R.string.error_birth_year_too_young, true),
    InvalidCountryCode(1027, R.string.error_invalid_country_code, true),
    InvalidGender(1027, R.string.error_invalid_gender, true),
    DeviceDisabled(1034, R.string.error_device_disabled, true),
    DailyTrialLimitReached(1035, R.string.error_daily_trial_limit_reached, true),
    InvalidSponsor(1036, R.string.error_invalid_sponsor, true),
    UserAlreadyUsedTrial(1037, R.string.error_user_already_used_trial, true),
    PlaylistExceeded(1039, R.string.error_playlist_exceeded, true),
    OnlyRadioPlayback(1069, R.string.error_radio_playback, true);

    /**
     * Numeric code that PandoraApiException.fromCode matches exactly.
     */
    private final int mCode;
    /**
     * String resource ID, resolved through App.get().getString when the exception's message is
     * read.
     */
    private final int mMessageRes;
    /**
     * Set per constant in the table above and exposed through PandoraApiException.isShowUser.
     */
    private final boolean mShowUser;

    ApiError(int code, int messageRes, boolean showUser) {
        mCode = code;
        mMessageRes = messageRes;
        mShowUser = showUser;
    }

    public int getCode() {
        return mCode;
    }

    public int getMessageRes() {
        return mMessageRes;
    }

    public boolean isShowUser() {
        return mShowUser;
    }
}
