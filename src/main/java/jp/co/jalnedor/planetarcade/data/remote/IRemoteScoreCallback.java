/*
 * Carries the answer to a score submission between processes: success, or failure with an error
 * code and message. A receiver extends Stub and implements both methods, and a sender turns the
 * IBinder it received into an IRemoteScoreCallback with asInterface. When the receiver is in
 * another process that yields a Proxy, which writes the descriptor token and the arguments into a
 * parcel and sends a one-way transaction with no reply. Stub.onTransact checks the token, reads
 * the arguments back in the same order and calls the matching method.
 */
package jp.co.jalnedor.planetarcade.data.remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract through which the base app's service answers submitScore.
 */
public interface IRemoteScoreCallback extends IInterface {

	public abstract void onSuccess() throws RemoteException;

	public abstract void onFailure(int errorCode, String errorMessage)
			throws RemoteException;

	public abstract class Stub extends Binder implements IRemoteScoreCallback {
		private static final String DESCRIPTOR = "jp.co.jalnedor.planetarcade.data.remote.IRemoteScoreCallback";
		/**
		 * Both processes must agree on these codes, so giving the methods other offsets would
		 * route a call to the wrong method.
		 */
		static final int TRANSACTION_onSuccess = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_onFailure = (IBinder.FIRST_CALL_TRANSACTION + 1);

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IRemoteScoreCallback asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			// The object comes back only when it was attached in this process, so a local callback
			// is called directly without parceling.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IRemoteScoreCallback))) {
				return ((IRemoteScoreCallback) iin);
			}
			return new IRemoteScoreCallback.Stub.Proxy(obj);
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
			case TRANSACTION_onSuccess: {
				data.enforceInterface(DESCRIPTOR);
				this.onSuccess();
				return true;
			}
			case TRANSACTION_onFailure: {
				data.enforceInterface(DESCRIPTOR);
				int errorCode = data.readInt();
				String errorMessage = data.readString();
				this.onFailure(errorCode, errorMessage);
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IRemoteScoreCallback {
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
			public void onSuccess() throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// One-way, like the calls it answers: the service does not wait on the game.
					mRemote.transact(Stub.TRANSACTION_onSuccess, _data, null,
							FLAG_ONEWAY);
				} finally {
					// Recycling in finally returns the pooled parcel even when transact throws.
					_data.recycle();
				}
			}

			@Override
			public void onFailure(int errorCode, String errorMessage)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Must stay in the order onTransact reads: the int first, then the string.
					_data.writeInt(errorCode);
					_data.writeString(errorMessage);
					mRemote.transact(Stub.TRANSACTION_onFailure, _data, null,
							FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}
		}
	}
}
