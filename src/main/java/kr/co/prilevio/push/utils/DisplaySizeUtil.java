/*
 * Scales sizes laid out for a 720x1280 reference screen to the real display. initDisplaySettings
 * fixes the ratios once and ignores later calls. Until it runs, every ratio is 0, so each convert
 * method returns 0.
 */
package kr.co.prilevio.push.utils;

public class DisplaySizeUtil {

	public final static int DISPLAY_STANDARD_WIDTH = 720;
	public final static int DISPLAY_STANDARD_HEIGHT = 1280;

	private static boolean m_bInit = false;
	private static float m_fWidthRate;
	private static float m_fHeightRate;
	private static float m_fEtcSizeRate; // text size convert 
	
	public static void initDisplaySettings(int nScreenDensity, int nScreenLayout, int nDisplayWidth, int nDisplayHeight) {
		if (!m_bInit) {
			m_bInit = true;
			
			m_fWidthRate = (float)nDisplayWidth / DISPLAY_STANDARD_WIDTH;
			m_fHeightRate = (float)nDisplayHeight / DISPLAY_STANDARD_HEIGHT;
			// Text uses the smaller of the two ratios. For example, a 1080x1800 display gives a
			// width ratio of 1.5 and a height ratio of 1.40625, so text scales by 1.40625.
			m_fEtcSizeRate = m_fWidthRate > m_fHeightRate ? m_fHeightRate : m_fWidthRate;
		}
	}
	
	public static int convertWidth(int nPixelWidth) {
		// Adding 0.5 before the int cast rounds positive results to the nearest pixel.
		return (1.0f == m_fWidthRate) ? nPixelWidth : (int)(nPixelWidth * m_fWidthRate + 0.5f);
	}
	
	public static int convertHeight(int nPixelHeight) {
		return (1.0f == m_fHeightRate) ? nPixelHeight : (int)(nPixelHeight * m_fHeightRate + 0.5f);
	}
	
	public static int convertEtcSize(int nPixelSize) {
		return (1.0f == m_fEtcSizeRate) ? nPixelSize : (int)(nPixelSize * m_fEtcSizeRate + 0.5f);
	}
}
