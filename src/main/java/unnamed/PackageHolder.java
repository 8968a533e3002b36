/*
 * Mutable holder for one package name, null until set, which toString returns as is.
 */
package unnamed;

public final class PackageHolder {
	public String packageName = null;
	
	public PackageHolder(PushServiceLocator locator) {
	}
	
	@Override
	public final String toString() {
		return packageName;
	}
}
