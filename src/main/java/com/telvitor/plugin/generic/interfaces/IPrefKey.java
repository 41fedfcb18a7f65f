/*
 * Marker interface with no members, so implementing it requires nothing.
 */
package com.telvitor.plugin.generic.interfaces;

public interface IPrefKey {
}
