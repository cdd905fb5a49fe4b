package com.ralnevan.android.sdk;

/**
 * Thrown when the API key in the manifest is missing or is not a version 4 UUID. Unchecked,
 * because the SDK's entry points are called without a try.
 */
public class InvalidFormatException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public InvalidFormatException(String message) {
        super(message);
    }
}
