/*
 * Pairs an emoticon identifier with its bitmap; both are set only in the constructor and read back
 * through the two getters, with no setters.
 */
package com.ixvato.vsns.hairbotox.couchdb.model;

import android.graphics.Bitmap;

/**
 * 서버 이모티콘: 식별자와 내려받은 이미지.
 */
public class Emoticon {
    private String mIdentifier;
    private Bitmap mBitmap;

    public Emoticon(String identifier, Bitmap bitmap) {
        mIdentifier = identifier;
        mBitmap = bitmap;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }
}
