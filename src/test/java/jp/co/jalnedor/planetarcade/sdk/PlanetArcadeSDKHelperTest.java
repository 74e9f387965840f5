/*
 * Runs the SDK helper under Robolectric against the base app's service class PlanetArcadeService.
 * setUp installs the game package with its ids and a signature and registers the same values in
 * the service. It also makes a bind to the base app's service component return the service's
 * binder, wrapped so that every call crosses parcels. Each test then drives validate, submitScore,
 * destroy or the static helpers. It checks what the game's callbacks heard, recorded as codes, and
 * what the service kept in its tokens and scores.
 */
package jp.co.jalnedor.planetarcade.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import jp.co.jalnedor.planetarcade.data.remote.IRemoteScoreCallback;
import jp.co.jalnedor.planetarcade.data.remote.IRemoteValidateCallBack;
import jp.co.jalnedor.planetarcade.data.remote.PlanetArcadeService;

@RunWith(RobolectricTestRunner.class)
public class PlanetArcadeSDKHelperTest {
	private static final String BASE_APP = "net.planetarcade";
	private static final String SERVICE_CLASS = "jp.co.jalnedor.planetarcade.data.remote.PlanetArcadeService";
	/**
	 * The game's signature: expectedHash derives the hash the service registers from these same
	 * bytes, so helper and service agree only while both use this array.
	 */
	private static final byte[] SIGNATURE = { 0x30, 0x01, 0x02, 0x03 };

	/** Records what a game's callback hears, as "success" or the error code. */
	private static class Heard implements OnValidateCallback, OnScoreCallback {
		final List<String> events = new ArrayList<String>();

		public void onSuccess() {
			events.add("success");
		}

		public void onFailure(int errorCode, String message) {
			events.add(String.valueOf(errorCode));
		}
	}

	private Application app;
	private ShadowPackageManager packages;
	private PlanetArcadeService service;
	/**
	 * Separate recorders keep validate answers apart from score answers.
	 */
	private final Heard validated = new Heard();
	private final Heard scored = new Heard();

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		packages = shadowOf(app.getPackageManager());
		PackageInfo game = new PackageInfo();
		game.packageName = app.getPackageName();
		game.applicationInfo = new ApplicationInfo();
		game.applicationInfo.packageName = game.packageName;
		game.applicationInfo.metaData = new Bundle();
		// These match the id and key passed to service.register below, and a mismatch would make
		// validation fail.
		game.applicationInfo.metaData.putString("app_id", "game-1");
		game.applicationInfo.metaData.putString("app_key", "secret");
		game.signatures = new Signature[] { new Signature(SIGNATURE) };
		packages.installPackage(game);

		service = new PlanetArcadeService();
		service.register("game-1", "secret", expectedHash(), app.getPackageName());
		// Any bind to this component connects to the service's binder, wrapped by remote.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(BASE_APP, SERVICE_CLASS), remote(service.onBind(null)));
	}

	/** Stands for a binder of another process: its interface is reached only through parcels. */
	private static IBinder remote(final IBinder stub) {
		// The wrapper has no attached interface, so queryLocalInterface on it yields null and
		// asInterface builds a Proxy, exercising the parcel code instead of a direct call.
		return new Binder() {
			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
					throws RemoteException {
				return stub.transact(code, data, reply, flags);
			}
		};
	}

	@After
	public void tearDown() {
		// Debug mode is static state, and resetting it keeps logsOnlyInDebugMode independent of
		// test order.
		PlanetArcadeSDKHelper.setDebugMode(false);
	}

	/**
	 * Registers a launcher activity for the base app package; a test that skips this sees the
	 * missing-base-app code 13.
	 */
	private void installBaseApp() {
		ComponentName launcher = new ComponentName(BASE_APP, BASE_APP + ".MainActivity");
		packages.addActivityIfNotPresent(launcher);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		packages.addIntentFilterForActivity(launcher, filter);
	}

	private static String expectedHash() throws Exception {
		// SHA-1 gives 20 bytes, so Base64 gives 28 characters: seven 4-character groups, the last
		// one padded.
		byte[] digest = MessageDigest.getInstance("SHA-1").digest(SIGNATURE);
		return java.util.Base64.getEncoder().encodeToString(digest);
	}

	private PlanetArcadeSDKHelper validatedHelper() {
		installBaseApp();
		PlanetArcadeSDKHelper helper = new PlanetArcadeSDKHelper(app);
		helper.validate(validated);
		// Binding completes through work posted to the main looper, and idling delivers the
		// connection and the validate answer before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
		return helper;
	}

	@Test
	public void validateSucceeds() {
		PlanetArcadeSDKHelper helper = validatedHelper();
		assertEquals(List.of("success"), validated.events);
		assertTrue(helper.isValidated());
	}

	@Test
	public void validateReportsTheServiceFailure() {
		// Re-registering with another hash makes the service fail the key-hash check, which the
		// game hears as code 3.
		service.register("game-1", "secret", "another-hash", app.getPackageName());
		PlanetArcadeSDKHelper helper = validatedHelper();
		assertEquals(List.of("3"), validated.events);
		assertFalse(helper.isValidated());
	}

	@Test
	public void missingBaseAppIsReportedOnEveryTry() {
		PlanetArcadeSDKHelper helper = new PlanetArcadeSDKHelper(app);
		helper.validate(validated);
		// Each submitScore tries to reconnect again instead of calling a missing service.
		helper.submitScore("player", 1, 0, scored);
		helper.submitScore("player", 2, 0, scored);
		// There are three failures, one from validate and one for each submitScore, because each
		// retry also reports to the validate callback.
		assertEquals(List.of("13", "13", "13"), validated.events);
		assertEquals(List.of("13", "13"), scored.events);
		assertFalse(helper.isValidated());
	}

	@Test
	public void submitScoreRecordsTheScore() {
		PlanetArcadeSDKHelper helper = validatedHelper();
		helper.submitScore("player", 100, 7, scored);
		helper.submitScoreWithLevel("player", 200, 8, 3, scored);
		assertEquals(List.of("success", "success"), scored.events);
		// A plain submitScore records entry level 0, while submitScoreWithLevel passes its level,
		// here 3.
		assertArrayEquals(new Object[] { "player", 100, 7, 0 }, service.scores.get(0));
		assertArrayEquals(new Object[] { "player", 200, 8, 3 }, service.scores.get(1));
	}

	@Test
	public void submitScoreReportsTheServiceFailure() {
		PlanetArcadeSDKHelper helper = validatedHelper();
		// An empty client id passes the token check but fails the client-id check, heard as code
		// 10, and nothing is recorded.
		helper.submitScore("", 100, 7, scored);
		assertEquals(List.of("10"), scored.events);
		assertTrue(service.scores.isEmpty());
	}

	@Test
	public void submitScoreResendsAfterTheBindingDrops() {
		PlanetArcadeSDKHelper helper = validatedHelper();
		ServiceConnection connection = shadowOf(app).getBoundServiceConnections().get(0);
		// Calling the helper's own connection stands for the base app's process dropping the
		// binding.
		connection.onServiceDisconnected(new ComponentName(BASE_APP, SERVICE_CLASS));
		assertFalse(helper.isValidated());

		helper.submitScore("player", 100, 7, scored);
		// A second score while the reconnect is binding is refused, not sent to a null service.
		helper.submitScore("player", 101, 7, scored);
		shadowOf(Looper.getMainLooper()).idle();
		// The second score is refused at once with code 6, while the first waits for the reconnect
		// and is sent once the looper idles.
		assertEquals(List.of("6", "success"), scored.events);
		assertArrayEquals(new Object[] { "player", 100, 7, 0 }, service.scores.get(0));
		// The game's validate callback still holds only the first success, because the reconnect
		// adds no event there.
		assertEquals(List.of("success"), validated.events);
		assertTrue(helper.isValidated());
	}

	@Test
	public void callbacksCrossTheParcelContract() throws Exception {
		final List<String> heard = new ArrayList<String>();
		// Wrapping each stub in remote makes asInterface return a Proxy, so every call is written
		// to a parcel and read back from it.
		IRemoteValidateCallBack validate = IRemoteValidateCallBack.Stub.asInterface(remote(
				new IRemoteValidateCallBack.Stub() {
					public void onSuccess(String salt) {
						heard.add(salt);
					}

					public void onFailure(int errorCode, String errorMessage) {
						heard.add(errorCode + " " + errorMessage);
					}
				}));
		IRemoteScoreCallback score = IRemoteScoreCallback.Stub.asInterface(remote(
				new IRemoteScoreCallback.Stub() {
					public void onSuccess() {
						heard.add("scored");
					}

					public void onFailure(int errorCode, String errorMessage) {
						heard.add(errorCode + " " + errorMessage);
					}
				}));
		validate.onSuccess("salt");
		validate.onFailure(3, "hash");
		score.onSuccess();
		score.onFailure(8, "token");
		// transact on an in-process Binder runs onTransact before it returns, so the list fills in
		// call order.
		assertEquals(List.of("salt", "3 hash", "scored", "8 token"), heard);
	}

	@Test
	public void destroyDisconnectsAndUnbinds() {
		PlanetArcadeSDKHelper helper = validatedHelper();
		assertEquals(1, service.tokens.size());
		helper.destroy();
		// destroy must hand the token back through disconnect, which empties the service's token
		// set, and must unbind the one connection.
		assertTrue(service.tokens.isEmpty());
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}

	@Test
	public void hashKeyIsBase64OfTheSignatureDigest() throws Exception {
		String hash = PlanetArcadeSDKHelper.getHashKey(app);
		assertEquals(expectedHash(), hash);
		assertEquals(28, hash.length());

		PackageInfo unsigned = new PackageInfo();
		unsigned.packageName = app.getPackageName();
		unsigned.applicationInfo = new ApplicationInfo();
		unsigned.applicationInfo.packageName = unsigned.packageName;
		// Reinstalling the package without signatures leaves nothing to digest, so getHashKey
		// returns null.
		packages.installPackage(unsigned);
		assertNull(PlanetArcadeSDKHelper.getHashKey(app));
	}

	@Test
	public void logsOnlyInDebugMode() {
		// With debug mode off, as tearDown leaves it, nothing reaches the PlanetArcadeSDK tag.
		PlanetArcadeSDKLog.d("hidden");
		assertTrue(ShadowLog.getLogsForTag("PlanetArcadeSDK").isEmpty());
		PlanetArcadeSDKHelper.setDebugMode(true);
		PlanetArcadeSDKLog.d("shown");
		assertEquals("shown", ShadowLog.getLogsForTag("PlanetArcadeSDK").get(0).msg);
	}
}
