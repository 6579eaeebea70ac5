/*
 * Runs the set-as-sound flow on both screens. A row-menu group picks ringtone, notification or
 * alarm; the screen then goes through the write-settings app-op and the storage permission, and
 * SetRingtoneService writes the track into MediaStore and makes it the default. Tests grant or
 * refuse each step through Robolectric shadows, answer the system screens with receiveResult, and
 * wait for the service's outcome broadcast. A refused step is checked by no service having been
 * started. A successful one is checked by the default's row having the right kind column, the
 * track's title and the asset's exact bytes.
 */
package com.garmera.sabyangambus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.garmera.sabyangambus.host.AudioHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;

/**
 * Set as ringtone, notification sound or alarm (issue 9) on both screens: the permission steps in
 * the screen, then SetRingtoneService writing the track into MediaStore (Robolectric's
 * FakeMediaProvider) and making it the default.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RingtoneTest {
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		// The {0} name pattern puts the screen class into each test's name.
		return Arrays.asList(new Object[][] {{Audio557471.class}, {Audio557473.class}});
	}

	// The row menu groups of the three sounds.
	private static final int RINGTONE = 1;
	private static final int NOTIFICATION = 2;
	private static final int ALARM = 3;

	private final Class<? extends Activity> screen;
	private final Application app = RuntimeEnvironment.getApplication();
	private AudioHost host;
	private SystemHost system;
	private ActivityController<? extends Activity> controller;
	private Activity activity;
	private String outcome; // the SetRingtoneService broadcast
	/**
	 * Registered in setUp and unregistered in tearDown, so each test hears only its own outcome.
	 * assertSoundSet resets it to null before waiting.
	 */
	private final BroadcastReceiver outcomeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			outcome = intent.getAction();
		}
	};

	public RingtoneTest(Class<? extends Activity> screen) {
		this.screen = screen;
	}

	@Before
	public void setUp() throws Exception {
		host = AudioHost.start(AudioHost.PORT);
		system = new SystemHost(app);
		// Storage is mounted for every test; the refusal test removes it to reach the no-storage
		// toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		IntentFilter filter = new IntentFilter("com.garmera.sabyangambus.SetRingtoneService.RINGTONE_SET");
		filter.addAction("com.garmera.sabyangambus.SetRingtoneService.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(outcomeReceiver, filter);
		controller = Robolectric.buildActivity(screen).setup();
		activity = controller.get();
		system.settle();
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(outcomeReceiver);
		// Destroying the controller after each test ends the screen before the host stops.
		controller.pause().stop().destroy();
		host.stop();
	}

	@Test
	public void assetTrackBecomesTheDefaultOfEachKind() throws IOException {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		int[][] kinds = {{RINGTONE, RingtoneManager.TYPE_RINGTONE}, {NOTIFICATION, RingtoneManager.TYPE_NOTIFICATION},
				{ALARM, RingtoneManager.TYPE_ALARM}};
		String[] columns = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION,
				MediaStore.Audio.Media.IS_ALARM};
		for (int k = 0; k < kinds.length; k++) {
			// select is called with a row-menu group and a track type and returns the chosen item.
			// The same asset track is set as each of the three kinds in turn.
			AudioItem item = TrackInfoTest.select(activity, kinds[k][0], AudioItem.Type.ASSET);
			assertSoundSet(kinds[k][1], columns[k], item);
		}
	}

	@Test
	public void writeSettingsScreenComesFirstAndARefusalDropsTheRequest() throws IOException {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// MODE_ERRORED refuses write settings, so the screen shows its confirm dialog before
		// anything else.
		setWriteSettings(AppOpsManager.MODE_ERRORED);
		ShadowActivity.IntentForResult settings = confirmAndOpenWriteSettings();
		// Cancelling the settings screen drops the request, so no service is started.
		shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
		assertNoSoundStarted();

		settings = confirmAndOpenWriteSettings();
		// The app-op is allowed before the result arrives, so the screen sees the permission when
		// the settings screen returns.
		setWriteSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
		assertSoundSet(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.Media.IS_NOTIFICATION,
				TrackInfoTest.row(activity, AudioItem.Type.ASSET));
	}

	@Test
	public void storagePermissionIsAskedForAndADenialDropsTheRequest() throws IOException {
		// The rationale flag is not set yet, so the request goes straight to the permission screen
		// without a dialog.
		TrackInfoTest.select(activity, ALARM, AudioItem.Type.ASSET);
		answerStorageRequest(PackageManager.PERMISSION_DENIED);
		assertNoSoundStarted();

		// Asked again after a denial: the rationale first, then the request, granted this time.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
				Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		AudioItem item = TrackInfoTest.select(activity, ALARM, AudioItem.Type.ASSET);
		assertEquals("To set the sound, the app needs to save the track to storage.", clickOk());
		// Granted before answering, so the screen's own permission check after the answer also
		// passes.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		answerStorageRequest(PackageManager.PERMISSION_GRANTED);
		assertSoundSet(RingtoneManager.TYPE_ALARM, MediaStore.Audio.Media.IS_ALARM, item);
	}

	@Test
	public void liveStreamPhoneWithoutRadioAndMissingStorageAreRefusedWithAToast() {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		TrackInfoTest.select(activity, NOTIFICATION, AudioItem.Type.STREAM);
		// A stream has no file to store, so each kind is refused; notification is the one checked
		// here.
		assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());
		assertNoSoundStarted();

		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
				.setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		TrackInfoTest.select(activity, RINGTONE, AudioItem.Type.ASSET);
		assertEquals("This device has no phone, so it has no ringtone", ShadowToast.getTextOfLatestToast());
		assertNoSoundStarted();

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		TrackInfoTest.select(activity, ALARM, AudioItem.Type.ASSET);
		assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
		assertNoSoundStarted();
		// None of the three defaults was set by any of the refused attempts.
		for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
				RingtoneManager.TYPE_ALARM}) {
			assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
		}
	}

	/** The system's permission screen answers the screen's storage request. */
	private void answerStorageRequest(int result) {
		// Only the storage permission may be requested, one at a time.
		String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
		assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked);
		// Builds the result the system permission screen returns, names and results side by side,
		// then delivers it to the request's own intent so the screen's permission callback runs.
		Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result});
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
				Activity.RESULT_OK, answer);
	}

	private void setWriteSettings(int mode) {
		// Sets the mode only for this app's uid and package, which is the pair the screen's check
		// uses.
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
				.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
	}

	/** Notification sound on the asset row: the confirm dialog's OK opens the system screen. */
	private ShadowActivity.IntentForResult confirmAndOpenWriteSettings() {
		TrackInfoTest.select(activity, NOTIFICATION, AudioItem.Type.ASSET);
		assertEquals("To set the sound, the app needs to change system settings.", clickOk());
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		// The settings screen must be opened for this package only.
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		assertEquals(Uri.parse("package:com.garmera.sabyangambus"), settings.intent.getData());
		return settings;
	}

	/** Clicks OK in the confirm dialog that shows and gives its message. */
	private String clickOk() {
		// Takes the newest dialog. Only one confirm dialog is expected to show at a time.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		system.settle();
		return message;
	}

	private void assertNoSoundStarted() {
		// A null peek means no service start was recorded in this test.
		assertNull(shadowOf(app).peekNextStartedService());
	}

	/** Waits for SetRingtoneService, then checks the default of that type is a new entry with the track. */
	private void assertSoundSet(int type, String kindColumn, AudioItem item) throws IOException {
		outcome = null;
		// Polls on the wall clock for up to 10 seconds, settling in steps, because the outcome
		// broadcast arrives only after the service's work off the main thread.
		long end = System.currentTimeMillis() + 10000;
		while (outcome == null && System.currentTimeMillis() < end) system.settle(50, 1000);
		assertEquals("com.garmera.sabyangambus.SetRingtoneService.RINGTONE_SET", outcome);
		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
		assertNotNull(sound);
		// Queries the default's own MediaStore row, which must have the kind's column set to 1 and
		// the item's title.
		try (Cursor row = app.getContentResolver().query(sound, null, null, null, null)) {
			assertTrue(row.moveToFirst());
			assertEquals(1, row.getInt(row.getColumnIndexOrThrow(kindColumn)));
			assertEquals(item.title, row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
		}
		// Assets are stored under the screen's simple name. For example, screen Audio557473 with
		// uri noon.wav opens Audio557473/noon.wav.
		try (InputStream asset = app.getAssets().open(screen.getSimpleName() + "/" + item.uri);
				InputStream stored = app.getContentResolver().openInputStream(sound)) {
			assertArrayEquals(bytes(asset), bytes(stored));
		}
	}

	private static byte[] bytes(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// Reads in 8192-byte chunks until read returns -1, so the whole stream is compared, not
		// only its first buffer.
		for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
		return out.toByteArray();
	}
}
