/*
 * Declares a result type with no fields or methods, so an instance carries no values.
 */
package com.telvitor.plugin.pandora.network;

class TrackResult {
}
