/*
 * Generic page wrapper: items holds one page of T, and offset and limit place it within total
 * results.
 */
package com.telvitor.plugin.spotify.api;

import androidx.annotation.Keep;

import java.util.List;

/**
 * One page of a Web API list: next is null on the last page.
 */
@Keep
class Pager<T> {
    public String href;
    public List<T> items;
    public int limit;
    public String next;
    public int offset;
    public String previous;
    public int total;
}
