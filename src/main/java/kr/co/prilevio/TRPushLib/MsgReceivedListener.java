package kr.co.prilevio.TRPushLib;

/**
 * Interface definition for callbacks to be invoked when recieve warning msg
 */

public interface MsgReceivedListener {
	/**
	 * The payload type is left to the implementer.
	 */
	void onMsgReceived(Object obj);
}
