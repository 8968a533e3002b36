/*
 * Checked exception that carries only a message; VsnsAsyncTask catches it alongside the JSON and
 * I/O errors.
 */
package com.ixvato.vsns.hairbotox.couchdb;

public class SpikaException extends Exception {
    public SpikaException(String message) {
        super(message);
    }
}
