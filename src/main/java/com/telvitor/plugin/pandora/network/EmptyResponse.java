/*
 * Response type with no fields, for calls whose result body is not read.
 */
package com.telvitor.plugin.pandora.network;

class EmptyResponse {
    EmptyResponse() {
    }
}
