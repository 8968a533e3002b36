/*
 * Catalogues the chat emoticons: each constant bundles an integer type code, a string resource id
 * for its label, a drawable resource id for its image and a preview image URL. Type codes run 0 to
 * 47 in declaration order, so each code matches the constant's ordinal. getItem turns a code back
 * into its constant, and getString resolves the label text at call time. Several later constants
 * reuse an earlier label resource, so the label does not identify an emoticon; the type code and
 * the drawable do.
 */
package com.ixvato.vsns.hairbotox.data;

import com.ixvato.vsns.hairbotox.R;
import com.ixvato.vsns.hairbotox.app.VsnsApp;

public enum EmoticonData
{
	/**
	 * Type codes must stay unique: getItem returns the first constant whose code matches, so a
	 * duplicated code would hide the later constant.
	 */
	HI(0, R.string.emoticon_hi, R.drawable.emoticon_hi_n, "http://media.example/wordpress/wp-content/uploads/2014/06/emoticon_preview_hi.png"),
	OK(1, R.string.emoticon_ok, R.drawable.emoticon_ok_n, "http://media.example/wordpress/wp-content/uploads/2014/06/emoticon_preview_ok.png"),
	CURIOUS(2, R.string.emoticon_curious, R.drawable.emoticon_curious_n, "http://media.example/wordpress/wp-content/uploads/2014/06/emoticon_preview_curious.png"),
	ANGRY(3, R.string.emoticon_angry, R.drawable.emoticon_angry_n, "http://media.example/wordpress/wp-content/uploads/2014/06/emoticon_preview_angry.png"),
	CRY(4, R.string.emoticon_cry, R.drawable.emoticon_cry_n, "http://media.example/wordpress/wp-content/uploads/2014/06/emoticon_preview_cry.png"),
	SULK(5, R.string.emoticon_sulk, R.drawable.emoticon_sulk_n, "http://media.example/wordpress/wp-content/uploads/2014/06/emoticon_preview_sulk.png"),
	VACATION(6, R.string.emoticon_vacation, R.drawable.emoticon_vacation_n, "http://media.example/wordpress/wp-content/uploads/2014/06/emoticon_preview_vacation.png"),
	SLEEP(7, R.string.emoticon_sleep, R.drawable.emoticon_sleep_n, "http://media.example/wordpress/wp-content/uploads/2014/06/emoticon_preview_sleep.png"),
	DESPAIR(8, R.string.emoticon_despair, R.drawable.emoticon_despair_n, "http://media.example/wordpress/wp-content/uploads/2014/08/emoticon_preview_despair.png"),
	WOW(9, R.string.emoticon_wow, R.drawable.emoticon_wow_n, "http://media.example/wordpress/wp-content/uploads/2014/08/emoticon_preview_wow.png"),
	NO(10, R.string.emoticon_no, R.drawable.emoticon_no_n, "http://media.example/wordpress/wp-content/uploads/2014/08/emoticon_preview_no.png"),
	SMILE(11, R.string.emoticon_smile, R.drawable.emoticon_smile_n, "http://media.example/wordpress/wp-content/uploads/2014/08/emoticon_preview_smile.png"),
	LOVE(12, R.string.emoticon_love, R.drawable.emoticon_love_n, "http://media.example/wordpress/wp-content/uploads/2014/08/emoticon_preview_love.png"),
	SORRY(13, R.string.emoticon_sorry, R.drawable.emoticon_sorry_n, "http://media.example/wordpress/wp-content/uploads/2014/08/emoticon_preview_sorry.png"),
	GOOD(14, R.string.emoticon_good, R.drawable.emoticon_good_n, "http://media.example/wordpress/wp-content/uploads/2014/08/emoticon_preview_good.png"),
	SUPRISED(15, R.string.emoticon_surprised, R.drawable.emoticon_surprised_n, "http://media.example/wordpress/wp-content/uploads/2014/08/emoticon_preview_surprised.png"),
	TIRED(16, R.string.emoticon_tired, R.drawable.emoticon_tired_n, "http://media.example/wordpress/wp-content/uploads/2014/09/emoticon_preview_tired.png"),
	BEST(17, R.string.emoticon_best, R.drawable.emoticon_best_n, "http://media.example/wordpress/wp-content/uploads/2014/09/emoticon_preview_best.png"),
	BIRTHDAY(18, R.string.emoticon_birthday, R.drawable.emoticon_birthday_n, "http://media.example/wordpress/wp-content/uploads/2014/09/emoticon_preview_birthday.png"),
	ALCOHOL(19, R.string.emoticon_alcohol, R.drawable.emoticon_alcohol_n, "http://media.example/wordpress/wp-content/uploads/2014/09/emoticon_preview_alcohol.png"),
	BAH(20, R.string.emoticon_bah, R.drawable.emoticon_bah_n, "http://media.example/wordpress/wp-content/uploads/2014/09/emoticon_preview_bah.png"),
	BUSY(21, R.string.emoticon_busy, R.drawable.emoticon_busy_n, "http://media.example/wordpress/wp-content/uploads/2014/09/emoticon_preview_busy.png"),
	HAPPY(22, R.string.emoticon_happy, R.drawable.emoticon_happy_n, "http://media.example/wordpress/wp-content/uploads/2014/09/emoticon_preview_happy.png"),
	THANKS(23, R.string.emoticon_thanks, R.drawable.emoticon_thanks_n, "http://media.example/wordpress/wp-content/uploads/2014/09/emoticon_preview_thanks.png"),

	/**
	 * From here on, variants such as BEST2 reuse the base emoticon's label resource but have their
	 * own drawable, so getString returns the same text for BEST and BEST2.
	 */
	BEST2(24, R.string.emoticon_best, R.drawable.emoticon_best2_n, "http://media.example/wordpress/wp-content/uploads/2015/05/emoticon_preview_best2.png"),
	CURIOUS2(25, R.string.emoticon_curious, R.drawable.emoticon_curious2_n, "http://media.example/wordpress/wp-content/uploads/2015/05/emoticon_preview_curious2.png"),
	FANTASTIC(26, R.string.emoticon_fantastic, R.drawable.emoticon_fantastic_n, "http://media.example/wordpress/wp-content/uploads/2015/05/emoticon_preview_fantastic.png"),
	GREETING(27, R.string.emoticon_greeting, R.drawable.emoticon_greeting_n, "http://media.example/wordpress/wp-content/uploads/2015/05/emoticon_preview_greeting.png"),
	JUMP(28, R.string.emoticon_jump, R.drawable.emoticon_jump_n, "http://media.example/wordpress/wp-content/uploads/2015/05/emoticon_preview_jump.png"),
	/**
	 * LOVEYOU shares the love label with LOVE and LOVE2, giving three constants with one text.
	 */
	LOVEYOU(29, R.string.emoticon_love, R.drawable.emoticon_loveyou_n, "http://media.example/wordpress/wp-content/uploads/2015/05/emoticon_preview_loveyou.png"),
	THANKS2(30, R.string.emoticon_thanks, R.drawable.emoticon_thanks2_n, "http://media.example/wordpress/wp-content/uploads/2015/05/emoticon_preview_thanks2.png"),
	ZZANG(31, R.string.emoticon_zzang, R.drawable.emoticon_zzang_n, "http://media.example/wordpress/wp-content/uploads/2015/05/emoticon_preview_zzang.png"),
	
	/**
	 * Codes continue without gaps from 31, so a new constant should take the next free code, 48,
	 * to keep codes equal to ordinals.
	 */
	ASK(32, R.string.emoticon_ask, R.drawable.emoticon_ask_n, "http://media.example/wordpress/wp-content/uploads/2015/06/emoticon_preview_ask.png"),
	GOOD2(33, R.string.emoticon_good, R.drawable.emoticon_good2_n, "http://media.example/wordpress/wp-content/uploads/2015/06/emoticon_preview_good2.png"),
	HI2(34, R.string.emoticon_hi, R.drawable.emoticon_hi2_n, "http://media.example/wordpress/wp-content/uploads/2015/06/emoticon_preview_hi2.png"),
	LOVE2(35, R.string.emoticon_love, R.drawable.emoticon_love2_n, "http://media.example/wordpress/wp-content/uploads/2015/06/emoticon_preview_love2.png"),
	SHY(36, R.string.emoticon_shy, R.drawable.emoticon_shy_n, "http://media.example/wordpress/wp-content/uploads/2015/06/emoticon_preview_shy.png"),
	SORRY2(37, R.string.emoticon_sorry, R.drawable.emoticon_sorry2_n, "http://media.example/wordpress/wp-content/uploads/2015/06/emoticon_preview_sorry2.png"),
	WELCOME(38, R.string.emoticon_welcome, R.drawable.emoticon_welcome_n, "http://media.example/wordpress/wp-content/uploads/2015/06/emoticon_preview_welcome.png"),
	WOW2(39, R.string.emoticon_wow, R.drawable.emoticon_wow2_n, "http://media.example/wordpress/wp-content/uploads/2015/06/emoticon_preview_wow2.png"),
	CONGRATULATION(40, R.string.emoticon_congratulation, R.drawable.emoticon_congratulation_n, "http://media.example/wordpress/wp-content/uploads/2015/06/emoticon_preview_congratulation.png"),
	EMBARRASS(41, R.string.emoticon_embarrass, R.drawable.emoticon_embarrass_n, "http://media.example/wordpress/wp-content/uploads/2015/06/emoticon_preview_embarrass.png"),
	OK2(42, R.string.emoticon_ok, R.drawable.emoticon_ok2_n, "http://media.example/wordpress/wp-content/uploads/2015/06/emoticon_preview_ok2.png"),
	PLEASE(43, R.string.emoticon_please, R.drawable.emoticon_please_n, "http://media.example/wordpress/wp-content/uploads/2015/06/emoticon_preview_please.png"),
	/**
	 * SORRY3 is the third constant on the sorry label, alongside SORRY and SORRY2.
	 */
	SORRY3(44, R.string.emoticon_sorry, R.drawable.emoticon_sorry3_n, "http://media.example/wordpress/wp-content/uploads/2015/06/emoticon_preview_sorry3.png"),
	UNCOMFORTABLE(45, R.string.emoticon_uncomfortable, R.drawable.emoticon_uncomfortable_n, "http://media.example/wordpress/wp-content/uploads/2015/06/emoticon_preview_uncomfortable.png"),
	YEAH(46, R.string.emoticon_yeah, R.drawable.emoticon_yeah_n, "http://media.example/wordpress/wp-content/uploads/2015/06/emoticon_preview_yeah.png"),
	YES(47, R.string.emoticon_yes, R.drawable.emoticon_yes_n, "http://media.example/wordpress/wp-content/uploads/2015/06/emoticon_preview_yes.png")
	;

	/**
	 * Integer code that getItem matches on; unlike the label resource, it is unique per constant.
	 */
	private int mType;
	/**
	 * Label string resource id, shared by several constants, for example OK and OK2.
	 */
	private int mStrResId;
	private int mImgResId;
	/**
	 * Preview image location, returned as given by getImageUrl; nothing here loads or checks it.
	 */
	private String mImageUrl;

	/**
	 * The fields are assigned only here, so each constant's values stay fixed once the enum is
	 * initialised.
	 */
	private EmoticonData(int type, int strResId, int imgResId, String imageUrl) {
		mType = type;
		mStrResId = strResId;
		mImgResId = imgResId;
		mImageUrl = imageUrl;
	}

	/**
	 * Returns the code that getItem accepts; for each constant it equals ordinal(), though nothing
	 * enforces that.
	 */
	public int getType() {
		return mType;
	}

	public int getStrResId() {
		return mStrResId;
	}

	/**
	 * Looks up the label text on every call through the object returned by VsnsApp.getActivity(),
	 * so the result follows that context's current resources and nothing is cached here.
	 */
	public String getString() {
		return VsnsApp.getActivity().getString(mStrResId);
	}

	/**
	 * Drawable resource id for the emoticon image; unlike the label id, it differs for every
	 * constant.
	 */
	public int getImgResId() { 
		return mImgResId;
	}

	public String getImageUrl() { 
		return mImageUrl;
	}


	/**
	 * Maps a type code back to its constant by scanning values() in declaration order, which is
	 * linear in the 48 constants; for example, getItem(24) returns BEST2.
	 */
	public static EmoticonData getItem(int type) {

		for(EmoticonData val : EmoticonData.values()) {
			if(val.getType()==type) {
				return val;
			}
		}
		// Any code with no constant, such as -1 or 48, ends here with an IllegalArgumentException
		// whose message carries the code, e.g. "Unknown Type = 48".
		throw new IllegalArgumentException("Unknown Type = " + type) ;
	}


}
