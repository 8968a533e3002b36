/*
 * Remote interface of the push agent service. The stub implements it on the service side and the
 * proxy forwards it over binder transactions; every method may throw RemoteException.
 */
package unnamed;

import android.os.IInterface;
import android.os.RemoteException;

public interface PushAgentBinderInterface extends IInterface
{
	public abstract void connect() throws RemoteException;
	
	public abstract void reconnect() throws RemoteException;
	
	public abstract void setUserInfo(java.lang.String _strUserNo, java.lang.String _strDeviceID)
		throws RemoteException;
	
	public abstract java.lang.String[] getStatus() throws RemoteException;
	
	public abstract int getVersion() throws RemoteException;
}
