package com.ixvato.vsns.hairbotox.util;

/**
 * 한글 초성 검색<br>
 *
 * 검색어에 초성(ㄱ~ㅎ)이 있으면, 그 자리의 글자를 초성으로 바꾼 문자열을 돌려준다.
 * 호출하는 쪽은 돌려받은 문자열에 검색어가 들어 있는지(indexOf)로 찾는다.
 * 예) getHangulInitialSound("홍길동", "ㄱㄷ") → "홍ㄱㄷ", getHangulInitialSound("홍길동", "길") → "홍길동"
 */
public class HangulUtils {

	private static final char HANGUL_BEGIN = 0xAC00;	// 가
	private static final char HANGUL_END = 0xD7A3;		// 힣
	private static final int JUNGSEONG_JONGSEONG_COUNT = 21 * 28;

	private static final char[] CHOSEONG = {
		'ㄱ', 'ㄲ', 'ㄴ', 'ㄷ', 'ㄸ', 'ㄹ', 'ㅁ', 'ㅂ', 'ㅃ', 'ㅅ',
		'ㅆ', 'ㅇ', 'ㅈ', 'ㅉ', 'ㅊ', 'ㅋ', 'ㅌ', 'ㅍ', 'ㅎ'
	};

	/**
	 * @param value 검색 대상 (이름, 주소 등)
	 * @param keyword 검색어. 완성된 글자와 초성이 섞여 있어도 된다.
	 * @return 검색어에 초성이 없으면 value 그대로. 초성이 있으면 검색어와 맞는 첫 자리의 글자를 초성으로 바꾼 value,
	 * 맞는 자리가 없으면 모든 글자를 초성으로 바꾼 value.
	 */
	public static String getHangulInitialSound(String value, String keyword) {
		if (!hasInitialSound(keyword)) {
			return value;
		}

		for (int start = 0; start + keyword.length() <= value.length(); start++) {
			if (matches(value, start, keyword)) {
				StringBuilder result = new StringBuilder(value);
				for (int i = 0; i < keyword.length(); i++) {
					if (isInitialSound(keyword.charAt(i))) {
						result.setCharAt(start + i, getInitialSound(value.charAt(start + i)));
					}
				}
				return result.toString();
			}
		}

		StringBuilder result = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			result.append(getInitialSound(value.charAt(i)));
		}
		return result.toString();
	}

	/**
	 * value의 start 자리부터 keyword와 맞는지. 초성 자리는 그 글자의 초성이 같으면 맞는다.
	 */
	private static boolean matches(String value, int start, String keyword) {
		for (int i = 0; i < keyword.length(); i++) {
			char k = keyword.charAt(i);
			char v = value.charAt(start + i);
			if (isInitialSound(k) ? getInitialSound(v) != k : v != k) {
				return false;
			}
		}
		return true;
	}

	private static boolean hasInitialSound(String keyword) {
		for (int i = 0; i < keyword.length(); i++) {
			if (isInitialSound(keyword.charAt(i))) {
				return true;
			}
		}
		return false;
	}

	private static boolean isInitialSound(char c) {
		for (char choseong : CHOSEONG) {
			if (c == choseong) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 한글 글자의 초성. 한글 글자가 아니면 그대로.
	 */
	private static char getInitialSound(char c) {
		if (c < HANGUL_BEGIN || c > HANGUL_END) {
			return c;
		}
		return CHOSEONG[(c - HANGUL_BEGIN) / JUNGSEONG_JONGSEONG_COUNT];
	}
}
