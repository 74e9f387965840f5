package jp.co.jalnedor.planetarcade.data.remote;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import static jp.co.jalnedor.planetarcade.sdk.PlanetArcadeSDKHelper.*;

/**
 * Stand-in for the service of the separately installed base app (package net.planetarcade), an
 * outside program that is not part of this SDK. It is compiled with the tests only. It knows one
 * registered game, checks what the SDK sends against it, hands out salts as live tokens and
 * records the scores sent with a live token.
 */
public class PlanetArcadeService extends Service {
	private String mAppId, mAppKey, mKeyHash, mPackageName;
	/** The salts handed out and not yet dropped by disconnect. */
	public final Set<String> tokens = new HashSet<String>();
	/** Each recorded score: client id, main, sub, entry level. */
	public final List<Object[]> scores = new ArrayList<Object[]>();

	public void register(String appId, String appKey, String keyHash, String packageName) {
		mAppId = appId;
		mAppKey = appKey;
		mKeyHash = keyHash;
		mPackageName = packageName;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	private final IRemoteService.Stub mBinder = new IRemoteService.Stub() {
		@Override
		public void validate(String appId, String appKey, String keyHash,
				String packageName, IRemoteValidateCallBack callback)
				throws RemoteException {
			if (mAppId == null || !mAppId.equals(appId) || !mAppKey.equals(appKey)) {
				callback.onFailure(FAILURE_APP_ID_KEY_NOT_EXIST, "App id or key not registered.");
			} else if (!mKeyHash.equals(keyHash)) {
				callback.onFailure(FAILURE_KEY_HASH_INCORRECT, "Key hash incorrect.");
			} else if (!mPackageName.equals(packageName)) {
				callback.onFailure(FAILURE_PACKAGE_NAME_INVALID, "Package name invalid.");
			} else {
				String salt = UUID.randomUUID().toString();
				tokens.add(salt);
				callback.onSuccess(salt);
			}
		}

		@Override
		public void disconnect(String authToken) throws RemoteException {
			tokens.remove(authToken);
		}

		@Override
		public void submitScore(String appId, String appKey, String keyHash,
				String packageName, String authToken, String clientId,
				int mainScore, int subScore, int entryLevel,
				IRemoteScoreCallback callback) throws RemoteException {
			if (!tokens.contains(authToken)) {
				callback.onFailure(FAILURE_TOKEN_INVALID, "Token invalid.");
			} else if (TextUtils.isEmpty(clientId)) {
				callback.onFailure(FAILURE_CLIENT_ID_EMPTY, "Client id empty.");
			} else {
				scores.add(new Object[] { clientId, mainScore, subScore, entryLevel });
				callback.onSuccess();
			}
		}
	};
}
