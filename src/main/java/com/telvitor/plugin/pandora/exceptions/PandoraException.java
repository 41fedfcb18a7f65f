/*
 * Base exception for the plugin, extending IOException so it passes through any method that
 * already declares IOException.
 */
package com.telvitor.plugin.pandora.exceptions;

import java.io.IOException;

public class PandoraException extends IOException {
    public PandoraException(String detailMessage) {
        super(detailMessage);
    }
}
