/*
 * Declares one no-argument callback, onLoadingMore, for listeners to implement.
 */
package com.telvitor.core.player.Interface;

public interface IAdapterListener {
    public void onLoadingMore();
}
