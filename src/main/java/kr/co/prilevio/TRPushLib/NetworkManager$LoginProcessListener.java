package kr.co.prilevio.TRPushLib;

/**
 * Adds new-user and error callbacks to the agent status callbacks.
 */
public interface NetworkManager$LoginProcessListener extends AgentStatusListener {
    public void onNewUser();
    public void onError(int nErrorCode, String strUrl, String strTitle);
}
