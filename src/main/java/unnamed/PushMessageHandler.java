package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import kr.co.prilevio.TRPushLib.ThunderRiderPush;

/**
 * Hands a received push message (what = MESSAGE_TYPE_RECEIVE_PUSH_MESSAGE) to the app's MsgReceivedListener
 * on the main thread.
 */
public final class PushMessageHandler extends Handler {

	public PushMessageHandler(ThunderRiderPush push) {
		super(Looper.getMainLooper());
		mPush = push;
	}

	@Override
	public final void handleMessage(Message message) {
		if (message.what == ThunderRiderPush.MESSAGE_TYPE_RECEIVE_PUSH_MESSAGE && mPush.isHandlePushMessage()) {
			mPush.m_listenerMsgReceived.onMsgReceived(message.obj);
		}
	}

	private ThunderRiderPush mPush;
}
