package kr.co.prilevio.TRPushLib;

/**
 * Interface definition for callbacks to be invoked when recieve gcm register result 
 */

public interface GcmReceivedListener {
    /**
     * nRetryDelayTerm is the delay to wait before trying registration again.
     */
    void onGcmRegisterFail(int nRetryDelayTerm);
    void onGcmRegisterSuccess(String strRegId);
}
