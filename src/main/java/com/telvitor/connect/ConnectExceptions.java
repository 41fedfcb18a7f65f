/*
 * Groups five checked exception types for the connect package, each carrying only a message, so
 * callers can tell failure kinds apart by type when catching.
 */
package com.telvitor.connect;

/**
 * Package-private holder; the nested types are static, so they need no outer instance.
 */
class ConnectExceptions {

    static class ParamsOutOfBoundsException extends Exception {
        ParamsOutOfBoundsException(String message) {
            super(message);
        }
    }

    static class ParamsInvalidException extends Exception {
        ParamsInvalidException(String message) {
            super(message);
        }
    }

    static class InvalidGroupException extends Exception {
        InvalidGroupException(String message) {
            super(message);
        }
    }

    static class InternalErrorException extends Exception {
        InternalErrorException(String message) {
            super(message);
        }
    }

    static class CommandUnrecognizedException extends Exception {
        CommandUnrecognizedException(String message) {
            super(message);
        }
    }

}
