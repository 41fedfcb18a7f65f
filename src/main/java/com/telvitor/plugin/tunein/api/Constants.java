/*
 * Holds fixed request parameters; partner id, serial, default locale and version are appended as
 * query parameters to every tune URL that BaseTrack builds.
 */
package com.telvitor.plugin.tunein.api;

public final class Constants {
    public static final String PROVIDER = "ggl";
    public static final String PARTNERID = "YOUR_PARTNER_ID";
    public static final String SERIAL = "YOUR_SERIAL";
    public static final String VERSION = "13.1";
    public static final String USERAGENT = "TuneIn Radio/13.1 (Android 19; sdk; Java)";
    public static final String DEFAULT_LOCALE = "en_US";
}
