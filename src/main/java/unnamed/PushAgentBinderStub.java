/*
 * Server-side base for the agent binder: a subclass supplies the five methods. onTransact decodes
 * each incoming transaction, checks the interface token, calls the method, and writes a
 * no-exception marker followed by any result. asInterface returns the local object when the binder
 * lives in the caller's process and a proxy otherwise.
 */
package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class PushAgentBinderStub extends Binder implements PushAgentBinderInterface
{
	/**
	 * The proxy writes this descriptor and the stub checks it, so it must match on both sides or
	 * enforceInterface rejects the call.
	 */
	static final java.lang.String DESCRIPTOR = "kr.co.prilevio.TRPushAgent.BinderInterfaceService";
	
	public PushAgentBinderStub()
	{
		this.attachInterface(this, DESCRIPTOR);
	}
	
	public static PushAgentBinderInterface asInterface(IBinder obj)
	{
		if ((obj==null)) {
			return null;
		}
		// queryLocalInterface returns the object attached in the constructor only when obj is this
		// same local binder.
		IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
		if (((iin!=null)&&(iin instanceof PushAgentBinderInterface))) {
			return ((PushAgentBinderInterface)iin);
		}
		return new PushAgentBinderProxy(obj);
	}
	
	@Override public IBinder asBinder()
	{
		return this;
	}
	
	@Override public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
	{
		switch (code)
		{
			case INTERFACE_TRANSACTION:
			{
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_connect:
			{
				data.enforceInterface(DESCRIPTOR);
				this.connect();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_reconnect:
			{
				data.enforceInterface(DESCRIPTOR);
				this.reconnect();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_setUserInfo:
			{
				data.enforceInterface(DESCRIPTOR);
				java.lang.String _arg0;
				_arg0 = data.readString();
				java.lang.String _arg1;
				_arg1 = data.readString();
				this.setUserInfo(_arg0, _arg1);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_getStatus:
			{
				data.enforceInterface(DESCRIPTOR);
				java.lang.String[] _result = this.getStatus();
				reply.writeNoException();
				reply.writeStringArray(_result);
				return true;
			}
			case TRANSACTION_getVersion:
			{
				data.enforceInterface(DESCRIPTOR);
				int _result = this.getVersion();
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
		}
		// Codes not listed fall back to Binder's default handling.
		return super.onTransact(code, data, reply, flags);
	}
	
	/**
	 * The codes are offsets from FIRST_CALL_TRANSACTION that the proxy also uses, so they must
	 * stay identical on both sides.
	 */
	static final int TRANSACTION_connect = (IBinder.FIRST_CALL_TRANSACTION + 0);
	
	static final int TRANSACTION_reconnect = (IBinder.FIRST_CALL_TRANSACTION + 1);
	
	static final int TRANSACTION_setUserInfo = (IBinder.FIRST_CALL_TRANSACTION + 2);
	
	static final int TRANSACTION_getStatus = (IBinder.FIRST_CALL_TRANSACTION + 3);
	
	static final int TRANSACTION_getVersion = (IBinder.FIRST_CALL_TRANSACTION + 4);
}
