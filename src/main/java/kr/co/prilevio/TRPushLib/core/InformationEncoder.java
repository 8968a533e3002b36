/*
 * Turns a string into a text form twice its length and back again, adding an offset from tCode to
 * each character, with the offset cycling every five positions. Each input character becomes a
 * two-character pair whose layout depends on the shifted value. decodingStrDecrypt reads that
 * layout to undo the shift, so both methods must share tCode and the cycle length.
 */
package kr.co.prilevio.TRPushLib.core;

public class InformationEncoder {
	
	
	private static char tCode[] = { };
	
	
	public static String encodingStrEncrypt(String strData) {

		if ( strData == null || strData.length() == 0 ) {
			return "";
		}
		
		int nIni = 0;		
		int nTcnt = 0;
		int nDec = 0;
		// the code table is cycled every 5 characters
		int nSize = 5;
	
		
		// Doubling the input only sizes the builder to two characters per input character, and the
		// loop overwrites every slot.
		StringBuilder encByteStr = new StringBuilder( strData + strData );
		StringBuilder asciiStr = new StringBuilder( strData );
		
		char cBuf;
		
		for( nIni = 0; nIni < asciiStr.length(); nIni++ ) { // iterate the whole string

			cBuf = asciiStr.charAt( nIni );
	        	
			nDec = tCode[nTcnt++] + cBuf;
	        	
			if ( nDec == 61 ) { // '=' is written as "}}"
	        	encByteStr.setCharAt( (nIni * 2), (char)125 );
	        	encByteStr.setCharAt( (nIni * 2) + 1, (char)125 );
			} else if ( nDec >= 128 ) {
	        	encByteStr.setCharAt( (nIni * 2), (char)127 );
	            nDec = nDec - 127;
	            encByteStr.setCharAt( (nIni * 2 + 1), (char)(nDec + 50) );
	        } else {
	        	encByteStr.setCharAt( (nIni * 2), (char)nDec );
	        	encByteStr.setCharAt( (nIni * 2 + 1), (char)127 );
	        }
        
			if( nTcnt == nSize )
	        	nTcnt = 0;
        
		}
		
		return encByteStr.toString();
	}
	
	public static String decodingStrDecrypt( String strData ) {
		if ( strData == null || strData.length() == 0 ) {
			return ""; 
		}
		
		String decStr = "";
		int nIni = 0;
		int nTcnt = 0;
		int nDec = 0;

		// the code table is cycled every 5 characters
		int nSize = 5;
		
		// Only whole pairs are read, so a trailing odd character is ignored.
		for ( nIni = 0; nIni < ( strData.length() ) / 2; nIni++ ) {
            if (strData.charAt(nIni * 2) == (char)125
                && strData.charAt( nIni * 2 + 1 ) == (char)125 ) {
            	nDec = 61 - tCode[nTcnt];
            	decStr = decStr + (char)nDec;
            } else if ( strData.charAt(nIni * 2 + 1) == (char)127) {
            	nDec = ( strData.charAt( nIni * 2 ) ) - tCode[nTcnt];
            	decStr = decStr + (char) (nDec);
            } else {

            	nDec = ( strData.charAt( nIni * 2 ) + strData.charAt( nIni * 2 + 1 ) ) - 50 - tCode[nTcnt];
                decStr = decStr + (char) (nDec);
            }
			nTcnt++;

            if (nTcnt == nSize)
                nTcnt = 0;
        }
		return decStr;
	}
}
