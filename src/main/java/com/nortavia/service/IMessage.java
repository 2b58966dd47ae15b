/*
 * Binder interface for requests, module registrations, two login calls and a boolean system
 * command. Stub is the service side: onTransact reads each call's arguments in the order Proxy
 * writes them and calls the matching method. Proxy is the client side: it packs each call into a
 * Parcel under the interface token and blocks for the reply. Callbacks travel as strong binders,
 * so the service can call back into the client's process.
 */
package com.nortavia.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * MsgService 对外提供的接口，由 MsgLayer 绑定调用。
 */
public interface IMessage extends IInterface {
	public void req(int cmd, String m, int msgType, Callback cbk) throws RemoteException;

	public void reg(int cmd, int moudleId, int msgType, Callback cbk) throws RemoteException;

	public void loginDelay(String usr, String pwd, Callback cbk) throws RemoteException;

	public void login(String usr, String pwd, Callback cbk) throws RemoteException;

	public boolean sys(int command, String para) throws RemoteException;

	public static abstract class Stub extends Binder implements IMessage {
		/**
		 * Interface token written by Proxy and checked by Stub; both must hold the same text or
		 * enforceInterface rejects the call.
		 */
		private static final String DESCRIPTOR = "com.nortavia.service.IMessage";

		/**
		 * Each method has a fixed code offset from FIRST_CALL_TRANSACTION; Stub and Proxy must
		 * agree on these numbers.
		 */
		static final int TRANSACTION_req = (IBinder.FIRST_CALL_TRANSACTION + 0);

		static final int TRANSACTION_reg = (IBinder.FIRST_CALL_TRANSACTION + 1);

		static final int TRANSACTION_loginDelay = (IBinder.FIRST_CALL_TRANSACTION + 2);

		static final int TRANSACTION_login = (IBinder.FIRST_CALL_TRANSACTION + 3);

		static final int TRANSACTION_sys = (IBinder.FIRST_CALL_TRANSACTION + 4);

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Returns the local object when the binder lives in this process, so calls skip
		 * parcelling; otherwise it wraps the remote binder in a Proxy. A null binder gives null.
		 */
		public static IMessage asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IMessage))) {
				return ((IMessage) iin);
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
			case INTERFACE_TRANSACTION: {
				// Answers interface-descriptor queries with this interface's token.
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_req: {
				data.enforceInterface(DESCRIPTOR);
				int _arg0;
				_arg0 = data.readInt();
				String _arg1;
				_arg1 = data.readString();
				int _arg2;
				_arg2 = data.readInt();
				Callback _arg3;
				// 回调以 binder 传递
				_arg3 = Callback.Stub.asInterface(data.readStrongBinder());
				this.req(_arg0, _arg1, _arg2, _arg3);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_reg: {
				data.enforceInterface(DESCRIPTOR);
				int _arg0;
				_arg0 = data.readInt();
				int _arg1;
				_arg1 = data.readInt();
				int _arg2;
				_arg2 = data.readInt();
				Callback _arg3;
				_arg3 = Callback.Stub.asInterface(data.readStrongBinder());
				this.reg(_arg0, _arg1, _arg2, _arg3);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_loginDelay: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0;
				_arg0 = data.readString();
				String _arg1;
				_arg1 = data.readString();
				Callback _arg2;
				_arg2 = Callback.Stub.asInterface(data.readStrongBinder());
				this.loginDelay(_arg0, _arg1, _arg2);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_login: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0;
				_arg0 = data.readString();
				String _arg1;
				_arg1 = data.readString();
				Callback _arg2;
				_arg2 = Callback.Stub.asInterface(data.readStrongBinder());
				this.login(_arg0, _arg1, _arg2);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_sys: {
				data.enforceInterface(DESCRIPTOR);
				int _arg0;
				_arg0 = data.readInt();
				String _arg1;
				_arg1 = data.readString();
				boolean _result = this.sys(_arg0, _arg1);
				reply.writeNoException();
				// The boolean crosses as an int, 1 or 0; Proxy turns it back with readInt != 0.
				reply.writeInt(((_result) ? (1) : (0)));
				return true;
			}
			}
			// Unknown codes go to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IMessage {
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
			public void req(int cmd, String m, int msgType, Callback cbk) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(cmd);
					_data.writeString(m);
					_data.writeInt(msgType);
					// A null callback is sent as a null binder, which Stub's
					// Callback.Stub.asInterface turns back into null.
					_data.writeStrongBinder((((cbk != null)) ? (cbk.asBinder()) : (null)));
					mRemote.transact(Stub.TRANSACTION_req, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void reg(int cmd, int moudleId, int msgType, Callback cbk) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(cmd);
					_data.writeInt(moudleId);
					_data.writeInt(msgType);
					_data.writeStrongBinder((((cbk != null)) ? (cbk.asBinder()) : (null)));
					mRemote.transact(Stub.TRANSACTION_reg, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void loginDelay(String usr, String pwd, Callback cbk) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(usr);
					_data.writeString(pwd);
					_data.writeStrongBinder((((cbk != null)) ? (cbk.asBinder()) : (null)));
					mRemote.transact(Stub.TRANSACTION_loginDelay, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void login(String usr, String pwd, Callback cbk) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(usr);
					_data.writeString(pwd);
					_data.writeStrongBinder((((cbk != null)) ? (cbk.asBinder()) : (null)));
					mRemote.transact(Stub.TRANSACTION_login, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public boolean sys(int command, String para) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(command);
					_data.writeString(para);
					mRemote.transact(Stub.TRANSACTION_sys, _data, _reply, 0);
					_reply.readException();
					// Read only after readException, since the result follows the exception header
					// in the reply.
					_result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
		}
	}
}
