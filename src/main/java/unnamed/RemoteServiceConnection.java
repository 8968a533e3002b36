/*
 * Android ServiceConnection callback that stores the bound service's stub on
 * ThunderRiderPushServiceManager and sets it to null when the service disconnects. On connect it
 * asks the stub to reconnect once if the manager flagged that need, then calls handleUnBindService
 * and clears mBinding.
 */
package unnamed;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import kr.co.prilevio.TRPushLib.ThunderRiderPushServiceManager;
import kr.co.prilevio.TRPushLib.etc.LogUtility;

public final class RemoteServiceConnection implements ServiceConnection
{
	private ThunderRiderPushServiceManager serviceManager;
    /**
     * 생성자.
     */
    public RemoteServiceConnection(ThunderRiderPushServiceManager manager)
    {
        this.serviceManager = manager;
    }

    @Override
    public final void onServiceConnected(final ComponentName className, final IBinder binder)
    {
        serviceManager.mServiceStub = PushAgentBinderStub.asInterface(binder);
        LogUtility.common_l(false, serviceManager.tag, "onServiceConnected(); mServiceStub: " + serviceManager.mServiceStub);

        try 
        {
			if( serviceManager.mServiceStub != null && serviceManager.mbNeedToReconnect )
			{
				// The flag is cleared before the remote call, so a reconnect that throws is not
				// retried on the next connection.
				serviceManager.mbNeedToReconnect = false;
                serviceManager.mServiceStub.reconnect();
			}
		}
        catch (RemoteException e)
        {
			e.printStackTrace();
		}
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        // Runs whether or not reconnect threw, since both catch blocks swallow the exception.
        serviceManager.handleUnBindService();
        serviceManager.mBinding = false;
    }

    @Override
    public final void onServiceDisconnected(ComponentName className)
    {
        LogUtility.common_l(true, serviceManager.tag, "onServiceDisconnected(); mServiceStub set null");
        serviceManager.mServiceStub = null;
    }
}
