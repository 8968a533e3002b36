package unnamed;

import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import kr.co.prilevio.TRPushLib.GCMManager;
import kr.co.prilevio.TRPushLib.etc.LogUtility;

/**
 * Registers with GCM off the main thread and reports the registration id (or the failure) to the
 * manager's listener.
 */
public final class GcmRegisterTask extends AsyncTask<Void, Void, String> {
	/** Delay (ms) the listener is told to wait before registering again. */
	private static final int RETRY_DELAY_MS = 5000;

	private GCMManager mManager;
	private String mSenderId;

	public GcmRegisterTask(GCMManager manager, String senderId) {
		mManager = manager;
		mSenderId = senderId;
	}

	@Override
	protected final String doInBackground(Void... params) {
		try {
			if (mManager.m_pGcm == null) {
				mManager.m_pGcm = GoogleCloudMessaging.getInstance(mManager.m_pContext);
			}
			mManager.m_strRegId = mManager.m_pGcm.register(mSenderId);
			LogUtility.common_l(false, mManager.tag, "Device registered, registration ID=" + mManager.m_strRegId);
			return mManager.m_strRegId;
		} catch (IOException e) {
			LogUtility.common_l(true, mManager.tag, "GCM register error :" + e.getMessage());
			return null;
		}
	}

	@Override
	protected final void onPostExecute(String regId) {
		if (regId != null) {
			mManager.m_pGcmListener.onGcmRegisterSuccess(regId);
		} else {
			mManager.m_pGcmListener.onGcmRegisterFail(RETRY_DELAY_MS);
		}
	}
}
