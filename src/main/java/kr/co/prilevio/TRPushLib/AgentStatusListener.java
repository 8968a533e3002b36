package kr.co.prilevio.TRPushLib;

/**
 * Interface definition for callbacks to be invoked to receive alarm from
 * agent
 */

public interface AgentStatusListener {
	/**
	 * Called with the server-side version string.
	 */
	void onNeedUpdateAgent(String serverVersion);
	void onNeedInstallAgent(String serverVersion);
	void onSuccess(String userNo);
}
