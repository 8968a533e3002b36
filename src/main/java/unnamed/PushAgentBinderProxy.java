/*
 * Client-side forwarder used when the binder belongs to another process. Each call obtains request
 * and reply parcels, writes the interface token and any string arguments, and calls transact with
 * the matching code. It then rethrows any exception the remote side wrote, reads the result, and
 * recycles both parcels in finally. The write order must match the read order in the stub's
 * onTransact.
 */
package unnamed;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

final class PushAgentBinderProxy implements PushAgentBinderInterface
{
	private IBinder mRemote;
	
	PushAgentBinderProxy(IBinder remote)
	{
		mRemote = remote;
	}
	
	@Override
	public final IBinder asBinder()
	{
		return mRemote;
	}
	
	@Override
	public final void connect() throws RemoteException
	{
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(PushAgentBinderStub.DESCRIPTOR);
			mRemote.transact(PushAgentBinderStub.TRANSACTION_connect, _data, _reply, 0);
			// readException must come first because the stub writes the no-exception marker before
			// any result; skipping it would shift every later read.
			_reply.readException();
		}
		finally {
			_reply.recycle();
			_data.recycle();
		}
	}
	
	@Override
	public final void reconnect() throws RemoteException
	{
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(PushAgentBinderStub.DESCRIPTOR);
			mRemote.transact(PushAgentBinderStub.TRANSACTION_reconnect, _data, _reply, 0);
			_reply.readException();
		}
		finally {
			_reply.recycle();
			_data.recycle();
		}
	}
	
	@Override
	public final void setUserInfo(java.lang.String _strUserNo, java.lang.String _strDeviceID)
		throws RemoteException
	{
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(PushAgentBinderStub.DESCRIPTOR);
			// The user number is written before the device id, which is the order in which the
			// stub reads its two arguments.
			_data.writeString(_strUserNo);
			_data.writeString(_strDeviceID);
			mRemote.transact(PushAgentBinderStub.TRANSACTION_setUserInfo, _data, _reply, 0);
			_reply.readException();
		}
		finally {
			_reply.recycle();
			_data.recycle();
		}
	}
	
	@Override
	public final java.lang.String[] getStatus() throws RemoteException
	{
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		java.lang.String[] _result;
		try {
			_data.writeInterfaceToken(PushAgentBinderStub.DESCRIPTOR);
			mRemote.transact(PushAgentBinderStub.TRANSACTION_getStatus, _data, _reply, 0);
			_reply.readException();
			_result = _reply.createStringArray();
		}
		finally {
			_reply.recycle();
			_data.recycle();
		}
		// The result is returned after the finally block, so both parcels are recycled even when
		// transact or readException throws.
		return _result;
	}
	
	@Override
	public final int getVersion() throws RemoteException
	{
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		int _result;
		try {
			_data.writeInterfaceToken(PushAgentBinderStub.DESCRIPTOR);
			mRemote.transact(PushAgentBinderStub.TRANSACTION_getVersion, _data, _reply, 0);
			_reply.readException();
			_result = _reply.readInt();
		}
		finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}
}
