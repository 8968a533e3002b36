package com.ixvato.vsns.hairbotox;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
