/*
 * Defines a binder interface for validating an app, submitting scores and ending a session. Stub
 * decodes incoming transactions and calls the matching method on a service object, and Proxy
 * encodes calls into Parcels for a remote binder. validate and submitScore are sent one-way and
 * report their outcome only through the callback binder passed with them. disconnect blocks for a
 * reply and rethrows any exception the service wrote. Each Proxy method writes its arguments in
 * the exact order the matching onTransact case reads them, so the two sides must change together.
 */
package jp.co.jalnedor.planetarcade.data.remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRemoteService extends IInterface {

	public abstract void validate(String app_id, String app_key,
			String hash_key, String package_name, IRemoteValidateCallBack callback)
			throws RemoteException;

	public abstract void disconnect(String auth_token) throws RemoteException;

	public abstract void submitScore(String app_id, String app_key,
			String hash_key, String package_name, String auth_token,
			String external_user_id, int main_score, int sub_score,
			int entry_level, IRemoteScoreCallback callback)
			throws RemoteException;

	public abstract class Stub extends Binder implements IRemoteService {
		/**
		 * Every Proxy call writes this as the interface token and onTransact checks it with
		 * enforceInterface, so a caller using another descriptor is rejected before any argument
		 * is read.
		 */
		private static final String DESCRIPTOR = "jp.co.jalnedor.planetarcade.data.remote.IRemoteService";
		/**
		 * Codes are offsets from FIRST_CALL_TRANSACTION and must be numbered identically on both
		 * ends; renumbering one side would make onTransact run a different method on the same
		 * Parcel.
		 */
		static final int TRANSACTION_validate = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_disconnect = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_submitScore = (IBinder.FIRST_CALL_TRANSACTION + 2);

		public Stub() {
			// Registering this object under DESCRIPTOR lets asInterface find it in the same
			// process through queryLocalInterface and skip the Proxy.
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Returns null for a null binder, the object itself when the binder lives in this process,
		 * and otherwise a Proxy that forwards each call through transact.
		 */
		public static IRemoteService asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IRemoteService))) {
				return ((IRemoteService) iin);
			}
			return new IRemoteService.Stub.Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_validate: {
				data.enforceInterface(DESCRIPTOR);
				String app_id = data.readString();
				String app_key = data.readString();
				String hash_key = data.readString();
				String package_name = data.readString();
				// A null callback written by the Proxy arrives as a null binder, which asInterface
				// turns into a null callback for the implementation.
				IRemoteValidateCallBack callback = IRemoteValidateCallBack.Stub
						.asInterface(data.readStrongBinder());
				// No reply is written because the Proxy sends this call one-way with no reply
				// Parcel; the result travels back through the callback.
				this.validate(app_id, app_key, hash_key, package_name, callback);
				return true;
			}
			case TRANSACTION_disconnect: {
				data.enforceInterface(DESCRIPTOR);
				String auth_token = data.readString();
				this.disconnect(auth_token);
				// Marks the reply as successful so that readException on the Proxy side returns
				// normally.
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_submitScore: {
				data.enforceInterface(DESCRIPTOR);
				String app_id = data.readString();
				String app_key = data.readString();
				String hash_key = data.readString();
				String package_name = data.readString();
				String auth_token = data.readString();
				String external_user_id = data.readString();
				int main_score = data.readInt();
				int sub_score = data.readInt();
				int entry_level = data.readInt();
				IRemoteScoreCallback callback = IRemoteScoreCallback.Stub
						.asInterface(data.readStrongBinder());
				this.submitScore(app_id, app_key, hash_key, package_name,
						auth_token, external_user_id, main_score, sub_score,
						entry_level, callback);
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IRemoteService {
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
			public void validate(String app_id, String app_key,
					String hash_key, String package_name,
					IRemoteValidateCallBack callback) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(app_id);
					_data.writeString(app_key);
					_data.writeString(hash_key);
					_data.writeString(package_name);
					_data.writeStrongBinder((((callback != null) ? callback
							.asBinder() : null)));
					// With FLAG_ONEWAY and no reply Parcel, transact returns without waiting for
					// the service, so the outcome is seen only through the callback.
					mRemote.transact(Stub.TRANSACTION_validate, _data, null,
							FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void disconnect(String auth_token) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(auth_token);
					// Flags 0 make this call block until the service replies; readException then
					// rethrows an exception the service recorded in the reply.
					mRemote.transact(Stub.TRANSACTION_disconnect, _data, _reply,
							0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void submitScore(String app_id, String app_key,
					String hash_key, String package_name, String auth_token,
					String external_user_id, int main_score, int sub_score,
					int entry_level, IRemoteScoreCallback callback)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(app_id);
					_data.writeString(app_key);
					_data.writeString(hash_key);
					_data.writeString(package_name);
					_data.writeString(auth_token);
					_data.writeString(external_user_id);
					_data.writeInt(main_score);
					_data.writeInt(sub_score);
					_data.writeInt(entry_level);
					_data.writeStrongBinder((((callback != null) ? callback
							.asBinder() : null)));
					mRemote.transact(Stub.TRANSACTION_submitScore, _data, null,
							FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}
		}
	}
}
