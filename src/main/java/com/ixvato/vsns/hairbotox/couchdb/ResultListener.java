/*
 * Callback pair that receives either the typed result on success or a failure signal that carries
 * no cause.
 */
package com.ixvato.vsns.hairbotox.couchdb;

public interface ResultListener<T> {
    public void onResultsSucceded(T result);
    public void onResultsFail();
}
