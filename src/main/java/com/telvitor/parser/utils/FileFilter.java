/*
 * Empty abstract base; its protected constructor allows creation only through subclasses.
 */
package com.telvitor.parser.utils;

public abstract class FileFilter {

    protected FileFilter() {
        super();
    }
}
