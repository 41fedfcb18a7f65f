/*
 * Package-private IOException subtype, carrying no message or cause, recognised by its type.
 */
package tools.environment;

import java.io.IOException;

final class NoSecondaryStorageException extends IOException {

    public NoSecondaryStorageException() {
    }
}
