package kr.co.prilevio.TRPushLib;

/**
 * Interface definition for callbacks to be invoked to receive alarm from
 * agent
 */

public interface AgentStatusListener {
	/**
	 * Called with the user number the agent check was made for.
	 */
	void onNeedUpdateAgent(String userNo);
	void onNeedInstallAgent(String userNo);
	void onSuccess(String userNo);
}
