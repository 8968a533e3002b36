package unnamed;

import kr.co.prilevio.TRPushLib.ThunderRiderPushServiceManager;

/**
 * Holds a package name for ThunderRiderPushServiceManager; toString returns it, and it may be null.
 */
public final class ValueHolder {
	public String value = null;

	public ValueHolder(ThunderRiderPushServiceManager manager) {
	}

	public final void copyFrom(ValueHolder other) {
		value = other.value;
	}

	@Override
	public final String toString() {
		return value;
	}
}
