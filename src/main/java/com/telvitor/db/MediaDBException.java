/*
 * Checked exception that pairs a TYPE code with a free-text detail. All constructors funnel into
 * the (TYPE, String) form, so the type and both message forms are always set together. getMessage
 * returns the type text joined to the detail by a space, while getRawMessage returns only the
 * detail.
 */
package com.telvitor.db;

@SuppressWarnings("WeakerAccess")
public class MediaDBException extends Exception {

    private final String mRawMessage;
    private TYPE mType;

    public MediaDBException(TYPE type) {
        this(type, "");
    }

    public String getRawMessage() {
        return mRawMessage;
    }

    public TYPE getType() {
        return mType;
    }

    public MediaDBException(String msg) {
        this(TYPE.CUSTOM, msg);
    }

    public MediaDBException(TYPE type, String msg) {
        // The stored message is type text, a space, then the detail: INVALID_ID with detail "42"
        // gives "Invalid ID 42". With the one-argument TYPE constructor the detail is "", which
        // leaves a trailing space.
        super(type.mMsg + " " + msg);

        this.mRawMessage = msg;
        this.mType = type;
    }

    public enum TYPE {
        MEDIADB_EXCEPTION_NO_ITEM_FOUND(null),
        MEDIADB_EXCEPTION_NOT_LOGGED(null),
        MEDIADB_EXCEPTION_INTERNET_NOT_CONNECTED(null),
        MEDIADB_EXCEPTION_NETWORK_ERROR(null),
        MEDIADB_EXCEPTION_NATIVE_ERROR("Native error"),
        MEDIADB_EXCEPTION_LIB_NOT_LOADED("Library not loaded"),
        MEDIADB_EXCEPTION_INPUT_PARAMETER_IS_INVALID("Input parameter is invalid"),
        MEDIADB_EXCEPTION_INVALID_ID("Invalid ID"),
        MEDIADB_EXCEPTION_CATEGORY_NOT_FOUND("Category not found"),
        MEDIADB_EXCEPTION_NO_PARENT("No parent"),
        MEDIADB_EXCEPTION_NOT_INITIALIZED("MediaDB not init"),
        MEDIADB_EXCEPTION_NOT_SUPPORTED("Not supported"),
        MEDIADB_EXCEPTION_NOT_CHANGE_AT_SCANNING("Not change at scanning"),
        MEDIADB_EXCEPTION_NOT_ADD_CATEGORY_ITEM_AT_SCANNING("Not added category item at MediaDB scanning"),
        MEDIADB_EXCEPTION_NOT_FOUND("Not found"),
        MEDIADB_EXCEPTION_NO_CACHE_DATA("No cache data"),
        /**
         * CUSTOM's text is "", so a CUSTOM message starts with the separating space.
         */
        PLUGIN_CUSTOM_MESSAGE(null),
        CUSTOM("");

        private String mMsg;

        TYPE(String msg) {
            // A null text falls back to the constant's own name, so NO_ITEM_FOUND reports
            // "MEDIADB_EXCEPTION_NO_ITEM_FOUND".
            this.mMsg = msg != null ? msg : name();
        }
    }
}
