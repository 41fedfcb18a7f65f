/*
 * A plain holder with no logic; callers fill in and read both fields.
 */
package com.telvitor.plugin.spotify.playback;

/**
 * A web access token and how long it stays valid, in seconds.
 */
public class Tokens {
    public String accessToken;
    public int expireTime;
}
