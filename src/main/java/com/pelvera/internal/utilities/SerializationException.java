/*
 * Checked exception for Json failures. Its constructors take a message, a cause or both and pass
 * them straight to Exception.
 */
package com.pelvera.internal.utilities;

/**
 * Checked failure of Json serialization or deserialization.
 */
public class SerializationException extends Exception {

    public SerializationException(String message) {
        super(message);
    }

    public SerializationException(Throwable cause) {
        super(cause);
    }

    public SerializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
