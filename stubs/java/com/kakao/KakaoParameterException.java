/*
 * Stand-in for the KakaoLink SDK's exception: a link message part is missing or invalid.
 */
package com.kakao;

public class KakaoParameterException extends Exception {

	private static final long serialVersionUID = 1L;

	public KakaoParameterException(String message) {
		super(message);
	}
}
