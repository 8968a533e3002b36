/*
 * Single-method unit of work that returns a typed result or fails with a JSON, I/O or Spika error.
 */
package com.ixvato.vsns.hairbotox.couchdb;

import java.io.IOException;

import org.json.JSONException;

public interface Command<T> {
    public T execute() throws JSONException, IOException, SpikaException;
}
