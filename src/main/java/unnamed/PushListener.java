package unnamed;

/**
 * Events of a PushConnection, called on the connection's own thread (PushEventSender passes them on to the
 * service's handler).
 */
public interface PushListener {
	/** A push arrived from the server. */
	void onMessageReceived(Packet packet);

	/** The server refused the login; errorCode is the LOGIN_ACK res value. */
	void onLoginError(int errorCode);

	void onLoginSuccess();

	/** The server answered a DELETE_APP: the number of apps still registered for this user and device. */
	void onAppRemoved(int remainingApps);
}
