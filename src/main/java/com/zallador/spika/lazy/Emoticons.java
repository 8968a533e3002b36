/*
 * Keeps one process-wide emoticon list: getInstance creates the holder lazily, setEmoticons fills
 * it, and the lookups scan it by identifier; the list stays null until setEmoticons runs.
 */
package com.zallador.spika.lazy;

import android.graphics.Bitmap;

import com.ixvato.vsns.hairbotox.couchdb.model.Emoticon;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Emoticons {
	private static Emoticons sInstance = null;

	private List<Emoticon> mEmoticons = null;

	private Emoticons() {

	}

	public List<Emoticon> getEmoticons() {
		return sInstance.mEmoticons;
	}

	public void setEmoticons( List<Emoticon> emoticons ) {
		// Copies the given list, so later changes to the caller's list do not alter lookups.
		sInstance.mEmoticons = new ArrayList<Emoticon>(emoticons);
	}

	public static Emoticons getInstance() {
		if (sInstance == null) {
			sInstance = new Emoticons();
		}
		return sInstance;
	}

	/**
	 * Linear scan returning the first emoticon whose identifier equals the argument, or null when
	 * none does.
	 */
	public Emoticon getItem( String identifier ) {
		Emoticon item = null;
		if (!sInstance.mEmoticons.isEmpty()) {
			Iterator<Emoticon> iterator = sInstance.mEmoticons.iterator();
			while (iterator.hasNext()) {
				Emoticon emoticon = iterator.next();
				if (emoticon.getIdentifier().equals(identifier)) {
					item = emoticon;
					break;
				}
			}
		}
		return item;
	}

	/**
	 * Same scan as getItem, returning the first match's bitmap.
	 */
	public Bitmap getItemBitmap( String identifier ) {
		Bitmap item = null;
		if (!sInstance.mEmoticons.isEmpty()) {
			Iterator<Emoticon> iterator = sInstance.mEmoticons.iterator();
			while (iterator.hasNext()) {
				Emoticon emoticon = iterator.next();
				if (emoticon.getIdentifier().equals(identifier)) {
					item = emoticon.getBitmap();
					break;
				}
			}
		}
		return item;
	}
}
