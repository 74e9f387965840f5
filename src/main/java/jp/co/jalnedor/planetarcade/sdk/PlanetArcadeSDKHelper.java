/*
 * Connects an app to a separately installed base app's service over binder and validates the app
 * with its manifest app_id and app_key and its signing-certificate hash. A successful validate
 * stores the returned salt, and later score submissions send it as the auth token. validate binds
 * through connectService, and onServiceConnected then calls validate again over the live proxy. A
 * score submitted while unbound is stashed as a ScoreObject, the helper rebinds with isReconnect
 * set, and the score is replayed after validate succeeds. isStarted guards against duplicate
 * binds, and destroy releases the bind.
 */
package jp.co.jalnedor.planetarcade.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.EmptyStackException;

import jp.co.jalnedor.planetarcade.data.remote.IRemoteScoreCallback;
import jp.co.jalnedor.planetarcade.data.remote.IRemoteService;
import jp.co.jalnedor.planetarcade.data.remote.IRemoteValidateCallBack;

public final class PlanetArcadeSDKHelper {
	private static final String TAG = "PlanetArcadeSDKHelper";
	/**
	 * Read from this app's manifest meta-data in the constructor and sent with each validate and
	 * submitScore call.
	 */
	private String mAppId, mAppKey;
	private Context mContext;
	private static final String SERVICE_CLASS = "jp.co.jalnedor.planetarcade.data.remote.PlanetArcadeService";
	private static final String ORIGINAL_PACKAGENAME = "net.planetarcade";
	/**
	 * Static, so one setting covers every helper instance and gates all PlanetArcadeSDKLog output.
	 */
	private static boolean mDebugMode = false;
	/**
	 * Salt from a successful validate; submitScore sends it as the auth token and destroy as the
	 * disconnect token.
	 */
	private String mSalt;
	/**
	 * Set when a bind is attempted and cleared when it fails or destroy unbinds; while set,
	 * connectService returns early, so repeated validate calls don't bind twice.
	 */
	private boolean isStarted;
	/**
	 * Set while a rebind started by submitScore is pending; it sends the next validate outcome to
	 * the stashed score's callback instead of onValidateCallback.
	 */
	private boolean isReconnect;
	/**
	 * The single score held back while a rebind and validate run, replayed from the validate
	 * onSuccess callback.
	 */
	private ScoreObject tmpScoreObject;
	private OnValidateCallback onValidateCallback;
	
	/**
	 * FAILURE_CONNECT_ERROR and FAILURE_BASE_APP_NOT_FOUND are the only codes this class produces
	 * itself; any errorCode the service reports is forwarded unchanged.
	 */
	public static final int FAILURE_APP_ID_KEY_NOT_EXIST = 1;
	public static final int FAILURE_KEY_HASH_INVALID = 2;
	public static final int FAILURE_KEY_HASH_INCORRECT = 3;
	public static final int FAILURE_PACKAGE_NAME_INVALID = 4;
	public static final int FAILURE_PACKAGE_NAME_NOT_INSTALL = 5;
	public static final int FAILURE_CONNECT_ERROR = 6;
	public static final int FAILURE_VALIDATE_FAI = 7;
	public static final int FAILURE_TOKEN_INVALID = 8;
	public static final int FAILURE_TOKEN_EXPIRED = 9;
	public static final int FAILURE_CLIENT_ID_EMPTY = 10;
	public static final int FAILURE_MAIN_SCORE_EMPTY = 11;
	public static final int FAILURE_USER_NOT_FOUND = 12;
	public static final int FAILURE_BASE_APP_NOT_FOUND = 13;
	
	public PlanetArcadeSDKHelper(Context context) {
		mContext = context;
		mAppId = getMetaData(context, "app_id");
		mAppKey = getMetaData(context, "app_key");
	}

	/**
	 * 設定されている情報を元にサーバーからvalidateを受けているか確認を行います
	 * 
	 * @return 受けている：true それ以外：false
	 */
	public boolean isValidated() {
		// Both checks are needed: the binder can be connected before validate has succeeded, and a
		// salt can remain after the service disconnects.
		return (mRemoteService != null && !TextUtils.isEmpty(mSalt));
	}

	private void connectService() {
		if (isStarted) {
			PlanetArcadeSDKLog.d("RemoteService not yet started");
			return;
		}
		isStarted = true;
		// packageNameExists only sees packages with a launcher activity, so a base app without one
		// is treated as not installed.
		boolean isInstallBaseApp = packageNameExists(mContext,
				getPackageNameOriginal(mContext));
		if (isInstallBaseApp) {
			// Targets an explicit component in the base app, which may be a suffixed variant found
			// by getPackageNameOriginal. A bind that fails, as when the base app lacks or doesn't
			// export the service, is handled as a missing base app below.
			Intent intentService = new Intent(IRemoteService.class.getName());
			intentService
					.setClassName(getPackageNameOriginal(mContext), SERVICE_CLASS);
			isInstallBaseApp = mContext.bindService(intentService, mServiceConnection,
					Context.BIND_AUTO_CREATE);
			PlanetArcadeSDKLog.d("RemoteService start connecting....");
		}
		if (!isInstallBaseApp) {
			// Reset so that a later validate or submitScore tries again once the base app is
			// installed, instead of calling a service that never connected. A score stashed for a
			// reconnect is reported as failed.
			isStarted = false;
			if (isReconnect && tmpScoreObject != null && tmpScoreObject.getScoreCallback() != null) {
				tmpScoreObject.getScoreCallback().onFailure(FAILURE_BASE_APP_NOT_FOUND, "PlantArcade not install.");
			}
			isReconnect = false;
			if (onValidateCallback != null) {
				onValidateCallback.onFailure(FAILURE_BASE_APP_NOT_FOUND, "PlantArcade not install.");
			}
		}
	}

	private void reConnectService() {
		isStarted = false;
		isReconnect = true;
		PlanetArcadeSDKLog.d("RemoteService reconnect....");
		connectService();
	}

	/**
	 * サーバーにSDKから接続要求を送ります
	 * 
	 * @param pOnValidateCallback
	 */
	public void validate(OnValidateCallback pOnValidateCallback) {
		// Stored first so that onServiceConnected, which calls validate again once the bind
		// completes, can pass the same callback on; without a connection this call only starts the
		// bind.
		onValidateCallback = pOnValidateCallback;
		if (mRemoteService == null) {
			PlanetArcadeSDKLog.d("RemoteService not connect.");
			connectService();
		} else {
			try {
				PlanetArcadeSDKLog.d("RemoteService validating...");
				mRemoteService.validate(mAppId, mAppKey,
						getHashKey(mContext), mContext.getPackageName(),
						new IRemoteValidateCallBack.Stub() {

							@Override
							public void onSuccess(String salt)
									throws RemoteException {
								PlanetArcadeSDKLog
										.d("IRemoteValidateCallBack onSuccess");
								mSalt = salt;
								// During a rebind the outcome belongs to the stashed score, so the
								// validate callback is not told; isReconnect is cleared before the
								// replay so later validate outcomes go back to onValidateCallback.
								if (onValidateCallback != null && !isReconnect) {
									onValidateCallback.onSuccess();
								}
								if (isReconnect && tmpScoreObject != null) {
									isReconnect = false;
									submitScoreBasic(tmpScoreObject.getClientId(), tmpScoreObject.getMainScore(), tmpScoreObject.getSubScore(), tmpScoreObject.getEntryLevel(), tmpScoreObject.getScoreCallback());
								}
							}

							@Override
							public void onFailure(int errorCode,
									String errorMessage) throws RemoteException {
								PlanetArcadeSDKLog
										.d("IRemoteValidateCallBack onFailure errorCode -> "
												+ errorCode
												+ " errorMessage "
												+ errorMessage);
								if (onValidateCallback != null && !isReconnect) {
									onValidateCallback.onFailure(errorCode,
											errorMessage);
								}
								if (isReconnect && tmpScoreObject != null) {
									isReconnect = false;
									if (tmpScoreObject.getScoreCallback() != null) {
										tmpScoreObject.getScoreCallback().onFailure(errorCode, errorMessage);
									}
								}
							}
						});
			} catch (RemoteException e) {
				// Reported to onValidateCallback as FAILURE_CONNECT_ERROR; the stashed score's
				// callback is not called from here.
				Log.e(TAG, e.getMessage());
				if (onValidateCallback != null) {
					onValidateCallback.onFailure(FAILURE_CONNECT_ERROR,
							e.getMessage());
				}
			}
		}
	}

	/**
	 * スコアを送信する
	 * 
	 * @param clientId
	 * @param mainScore
	 * @param subScore
	 * @param callback
	 */
	public void submitScore(String clientId, int mainScore, int subScore,
			OnScoreCallback callback) {
		submitScoreBasic(clientId, mainScore, subScore, 0, callback);
	}
	public void submitScoreWithLevel(String clientId, int mainScore, int subScore, int entryLevel, OnScoreCallback callback) {
		submitScoreBasic(clientId, mainScore, subScore, entryLevel, callback);
	}
	
	private void submitScoreBasic(String clientId, int mainScore, int subScore, int entryLevel, OnScoreCallback callback) {
		// Three cases: unbound with no rebind pending stashes this score and rebinds; unbound with
		// a rebind pending fails at once; connected submits directly with mSalt as the token.
		if (mRemoteService == null && !isReconnect) {
			tmpScoreObject = new ScoreObject(clientId, mainScore, subScore, entryLevel, callback);
			reConnectService();
		} else if (mRemoteService == null) {
			// A reconnect is still binding and only one score waits for it.
			if (callback != null) {
				callback.onFailure(FAILURE_CONNECT_ERROR, "RemoteService reconnecting.");
			}
		} else {
			PlanetArcadeSDKLog.d("submitScoreBasic clientId " + clientId);
			try {
				mRemoteService.submitScore(mAppId, mAppKey,
						getHashKey(mContext), mContext.getPackageName(), mSalt,
						clientId, mainScore, subScore, entryLevel, new IRemoteScoreCallback.Stub() {
							@Override
							public void onSuccess() throws RemoteException {
								PlanetArcadeSDKLog
										.d("IRemoteScoreCallback onSuccess");
								if (callback != null) {
									callback.onSuccess();
								}
	
							}
	
							@Override
							public void onFailure(int errorCode,
									String errorMessage) throws RemoteException {
								PlanetArcadeSDKLog
										.d("IRemoteScoreCallback onFailure errorCode -> "
												+ errorCode
												+ " errorMessage "
												+ errorMessage);
								if (callback != null) {
									callback.onFailure(errorCode, errorMessage);
								}
							}
						});
			} catch (RemoteException e) {
				e.printStackTrace();
				PlanetArcadeSDKLog.e(TAG, e.getMessage());
				if (callback != null) {
					callback.onFailure(FAILURE_CONNECT_ERROR, e.getMessage());
				}
			}
		}
	}
	
	/**
	 * Takes the SHA-1 digest of the first signing certificate and Base64-encodes it; trim drops
	 * the line break Base64.DEFAULT appends. Returns null if the package or SHA-1 is unavailable
	 * or a null is met, and that null is then sent to the service.
	 */
	public static String getHashKey(Context context) {
		try {
			PackageManager packageManager = context.getPackageManager();
			String packageName = context.getPackageName();
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			PackageInfo pInfo = packageManager.getPackageInfo(packageName,
					PackageManager.GET_SIGNATURES);
			md.update(pInfo.signatures[0].toByteArray());
			return Base64.encodeToString(md.digest(), Base64.DEFAULT).trim();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (EmptyStackException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Debug Modeにする
	 */
	public static void setDebugMode(boolean debugMode) {
		mDebugMode = debugMode;
	}

	public static boolean isDebugMode() {
		return mDebugMode;
	}

	private ServiceConnection mServiceConnection = new ServiceConnection() {

		// Called when the connection with the service is established
		public void onServiceConnected(ComponentName name, IBinder service) {
			mRemoteService = IRemoteService.Stub.asInterface(service);
			PlanetArcadeSDKLog
					.d("RemoteService Binding is done - Service connected");
			// During a rebind null is passed, which also overwrites the stored onValidateCallback,
			// so only the stashed score hears this validate's outcome.
			validate(isReconnect ? null : onValidateCallback);
		}

		// Called when the connection with the service disconnects unexpectedly
		public void onServiceDisconnected(ComponentName name) {
			// isStarted stays true here, so a later validate won't bind again by itself, while
			// submitScore rebinds through reConnectService.
			mRemoteService = null;
			PlanetArcadeSDKLog
					.d("RemoteService Binding - Service disconnected");
		}
	};

	private IRemoteService mRemoteService;

	/**
	 * Returns an empty string when the manifest can't be read or has no meta-data bundle;
	 * otherwise it returns what Bundle.getString gives, which is null for a missing key.
	 */
	private String getMetaData(Context context, String key) {
		String value = "";
		try {
			ApplicationInfo ai = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			value = bundle.getString(key);
		} catch (PackageManager.NameNotFoundException e) {
			PlanetArcadeSDKLog.e("Failed to load meta-data, NameNotFound: "
					+ e.getMessage());
		} catch (NullPointerException e) {
			PlanetArcadeSDKLog.e("Failed to load meta-data, NullPointer: "
					+ e.getMessage());
		} catch (Exception e) {
			PlanetArcadeSDKLog.e(e.getMessage());
		}
		return value;
	}

	private String getPackageNameOriginal(Context context) {
		// Suffixes are tried in this order and the first installed variant wins; for example, with
		// both the .dev and .prod variants installed, .dev is used. With none installed the bare
		// name is returned even if it is absent too, and connectService checks it separately.
		String[] suffixes = { ".dev", ".dev.sandbox", ".prod",
				".prod.sandbox", ".stag", ".stag.sandbox", ".sandbox" };
		for (String suffix : suffixes) {
			String packageName = ORIGINAL_PACKAGENAME + suffix;
			if (packageNameExists(context, packageName)) {
				return packageName;
			}
		}
		return ORIGINAL_PACKAGENAME;
	}

	private static boolean packageNameExists(Context context, String packageName) {
		PackageManager pm = context.getPackageManager();
		Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
		if (launchIntent == null) {
			return false;
		} else {
			return true;
		}
	}

	public void destroy() {
		Log.d(TAG, "RemoteService destroy");
		// The salt is sent as the auth token if the service is connected. A bind that is pending,
		// or kept after an unexpected disconnect, is released too.
		if (mRemoteService != null) {
			try {
				mRemoteService.disconnect(mSalt);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		// Unbinding only while isStarted is set avoids calling unbindService on a connection that
		// isn't bound, which the platform rejects with an exception.
		if (isStarted) {
			mContext.unbindService(mServiceConnection);
			isStarted = false;
		}
	}

}
