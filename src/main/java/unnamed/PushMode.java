package unnamed;

/**
 * How the push agent is distributed (ThunderRiderPush.SERVICE_DISTRIBUTE_TYPE).
 */
public enum PushMode {
	/** 내장형: the agent service runs inside the app. */
	Inner,
	/** 분리형: the agent is a separate app that has to be installed. */
	Separate
}
