/*
 * Defines a two-method Binder interface, proc and error, that one process calls to notify another.
 * Stub runs on the receiving side: onTransact reads the arguments from the Parcel and calls the
 * matching method on the subclass. Proxy runs on the calling side and writes the arguments to a
 * Parcel, then sends them with transact. The arguments must be written by Proxy and read by Stub
 * in the same order. A boolean is sent as an int, 1 or 0.
 */
package com.nortavia.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface Callback extends IInterface {
	public void proc(int cmmd, boolean local, String para) throws RemoteException;

	public void error(int type, String info) throws RemoteException;

	public static abstract class Stub extends Binder implements Callback {
		private static final String DESCRIPTOR = "com.nortavia.service.Callback";

		/**
		 * Transaction codes are offsets from FIRST_CALL_TRANSACTION, and both sides must use the
		 * same codes.
		 */
		static final int TRANSACTION_proc = (IBinder.FIRST_CALL_TRANSACTION + 0);

		static final int TRANSACTION_error = (IBinder.FIRST_CALL_TRANSACTION + 1);

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Returns the Stub itself when the binder lives in this process, wraps a remote binder in
		 * a Proxy, and returns null for null.
		 */
		public static Callback asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof Callback))) {
				return ((Callback) iin);
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			// Answers the framework's descriptor query without calling any method.
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_proc: {
				// Rejects a Parcel whose interface token, written by writeInterfaceToken in Proxy,
				// differs from DESCRIPTOR.
				data.enforceInterface(DESCRIPTOR);
				int _arg0;
				_arg0 = data.readInt();
				boolean _arg1;
				// Any nonzero int reads as true, matching Proxy's 1 or 0 encoding.
				_arg1 = (0 != data.readInt());
				String _arg2;
				_arg2 = data.readString();
				this.proc(_arg0, _arg1, _arg2);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_error: {
				data.enforceInterface(DESCRIPTOR);
				int _arg0;
				_arg0 = data.readInt();
				String _arg1;
				_arg1 = data.readString();
				this.error(_arg0, _arg1);
				reply.writeNoException();
				return true;
			}
			}
			// Codes not handled here fall to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements Callback {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public void proc(int cmmd, boolean local, String para) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(cmmd);
					_data.writeInt(((local) ? (1) : (0)));
					_data.writeString(para);
					// Flags 0 make the call block until the reply arrives, and readException
					// rethrows any exception the remote side wrote.
					mRemote.transact(Stub.TRANSACTION_proc, _data, _reply, 0);
					_reply.readException();
				} finally {
					// Recycling in finally returns both parcels to the pool even when transact
					// throws.
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void error(int type, String info) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(type);
					_data.writeString(info);
					mRemote.transact(Stub.TRANSACTION_error, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}
}
