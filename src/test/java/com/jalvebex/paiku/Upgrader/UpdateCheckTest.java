/*
 * Drives the update check two ways against a test server whose update reply each test sets first.
 * The first group starts PaikuActivity and follows the reply to what the user sees: the update
 * dialog and its don't-remind box, a mandatory notice that finishes the screen, a market details
 * page, or a download that is signature-checked and handed to the installer. The second group
 * calls NotificationUpdate.onResult and onProgress directly on a bare Activity, or drives
 * UpdateManager through its listener, and counts the dialogs, toasts and notifications that
 * result. The package manager shadow is set up per test to report installed packages, archive
 * signatures and intent resolution.
 */
package com.jalvebex.paiku.Upgrader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalvebex.paiku.PaikuActivity;
import com.jalvebex.paiku.R;
import com.jalvebex.paiku.ServerTestCase;
import com.jalvebex.paiku.Utils.PaikuPreference;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** The update check PaikuActivity starts, against the replacement server's update method. */
public class UpdateCheckTest extends ServerTestCase
{
	/**
	 * Package name of the app under test; the package manager records and the downloaded file name
	 * are both keyed on it.
	 */
	private static final String PKG = "com.jalvebex.paiku";

	/**
	 * Every test starts with external storage reported as mounted and with no UpdateManager left
	 * from an earlier test.
	 */
	@Before
	public void mountStorageAndDropEarlierManager()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		UpdateManager.release();
	}

	@After
	public void dropManager()
	{
		// the UpdateManager singleton outlives the test
		UpdateManager.release();
	}

	/** Starts the main screen; release() drops the activity a start keeps and resets the server path. */
	private static PaikuActivity start()
	{
		UpdateManager.release();
		// The host is written before the activity is built, so the check the activity starts
		// reaches this test's server.
		PaikuPreference.writeServerHost(server.host());
		// setup() takes the activity through create, start, resume and visible before it is
		// returned.
		return Robolectric.buildActivity(PaikuActivity.class).setup().get();
	}

	private static AlertDialog awaitDialog() throws InterruptedException
	{
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String text(Dialog dialog, int id)
	{
		// The cast is unchecked: the id must name a TextView in the dialog, or this throws
		// ClassCastException, and a missing view throws NullPointerException.
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private static ShadowNotificationManager notifications(Activity activity)
	{
		// Posted notifications are read from this shadow by id; the download and progress tests
		// use id 1.
		return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private static ShadowPackageManager host()
	{
		// Tests write into this shadow what the package manager should report, because no real
		// packages are installed.
		return shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
	}

	/** Host's part: the installed app and the archive at path are signed with the keys given. */
	private static void signatures(String path, String installedKey, String archiveKey)
	{
		// The record returned here is the one the package manager hands out for PKG, so setting
		// its signatures changes what the installed app reports.
		host().getInternalMutablePackageInfo(PKG).signatures = new Signature[] { new Signature(installedKey) };
		// The archive record registered for path is what getPackageArchiveInfo returns for the
		// downloaded file; equal keys let the install go on, different keys get the file rejected.
		PackageInfo archive = new PackageInfo();
		archive.packageName = PKG;
		archive.signatures = new Signature[] { new Signature(archiveKey) };
		host().setPackageArchiveInfo(path, archive);
	}

	private static File downloadedApk()
	{
		// The download is expected at PKG plus ".apk" in the app's files directory; tests register
		// signatures for this path before the download and check its existence and length after.
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), PKG + ".apk");
	}

	/**
	 * A reply offering a version with a download URI on the test server, e.g. offer("2.0", "2")
	 * points at /files/update-2.apk on that host.
	 */
	private static UpdateResponse offer(String name, String code)
	{
		UpdateResponse r = new UpdateResponse();
		r.setVersionName(name);
		r.setVersionCode(code);
		r.setChangeLog("Faster uploads");
		r.setDownloadUri("http://" + server.host() + "/files/update-" + code + ".apk");
		return r;
	}

	private static UpdateResponse notice(UpdateResponse r, int id, int level, String message)
	{
		// All three notice fields are set as strings, so notice(r, 3, 0, ...) gives notifyId "3"
		// and notifyLevel "0".
		r.setNotifyId(String.valueOf(id));
		r.setNotifyLevel(String.valueOf(level));
		r.setNotifyMessage(message);
		return r;
	}

	// ---------------------------------------------------------------- jobs from the app's start

	@Test
	public void newerVersionShowsUpdateDialogUntilItsDontRemindBoxIsTicked() throws Exception
	{
		// Code 2 is above the installed code 1, and no apk bytes are given since this test never
		// downloads.
		server.setUpdate("2.0", 2, "Faster uploads", null);
		PaikuActivity activity = start();
		AlertDialog dialog = awaitDialog();
		// The title is the formatted dialog message with the version name; the change log fills
		// the body.
		assertEquals(activity.getString(R.string.str_update_dialog_msg, "2.0"), text(dialog, R.id.text_update_title));
		assertEquals("Faster uploads", text(dialog, R.id.text_update_change_log));
		((CheckBox) dialog.findViewById(R.id.cb_update)).setChecked(true);
		// Ticking the box before the negative button is what records the offered code in the
		// Update preferences.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals("2", activity.getSharedPreferences("Update", Context.MODE_PRIVATE).getString("VersionCode", null));

		// Starting again while code 2 is still offered adds no dialog: the shown count stays at
		// the first start's one.
		start();
		settle();
		assertEquals(1, ShadowDialog.getShownDialogs().size());

		// a later version than the one ticked shows again
		server.setUpdate("3.0", 3, "Fixes", null);
		start();
		awaitDialog();
		assertEquals(2, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void sameVersionShowsNothing() throws Exception
	{
		// the seed offers 1.0 (code 1), the version the app has
		start();
		settle();
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
	}

	@Test
	public void mandatoryNoticeClosesMainScreenWhenCancelled() throws Exception
	{
		server.setUpdate("2.0", 2, "Faster uploads", null);
		// Notice id 7 at level 0 arrives together with an offered version.
		server.setNotice(7, 0, "This version is no longer supported");
		PaikuActivity activity = start();
		AlertDialog dialog = awaitDialog();
		assertEquals("This version is no longer supported", text(dialog, R.id.text_update_change_log));
		// The don't-remind box is hidden, so this dialog cannot be silenced the way the plain
		// update dialog can.
		assertEquals(View.GONE, dialog.findViewById(R.id.cb_update).getVisibility());
		assertFalse(activity.isFinishing());
		// Finishing is checked before and after the cancel, so it is the cancel, not the dialog's
		// appearance, that finishes the activity.
		dialog.cancel();
		idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void okOpensFirstInstalledMarketNamedInReply() throws Exception
	{
		server.setUpdate("2.0", 2, "Faster uploads", null);
		// Markets are named in order and the first is not installed, so the app must skip it and
		// pick the second.
		server.setMarkets("com.absent.market", "com.present.market");
		// host's part: only the second market is installed, and it opens details pages
		PackageInfo market = new PackageInfo();
		market.packageName = "com.present.market";
		host().installPackage(market);
		// Built here to compare with the started intent; filterEquals matches action, data, type,
		// package, component and categories but ignores extras.
		Intent details = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PKG));
		details.setPackage("com.present.market");
		ResolveInfo page = new ResolveInfo();
		page.activityInfo = new ActivityInfo();
		page.activityInfo.packageName = "com.present.market";
		page.activityInfo.name = "com.present.market.Details";
		host().addResolveInfoForIntent(details, page);

		PaikuActivity activity = start();
		awaitDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertTrue(String.valueOf(started), details.filterEquals(started));
		// No apk is fetched when a market takes the update.
		assertFalse(downloadedApk().exists());
	}

	@Test
	public void okDownloadsApkChecksItAndHandsItToInstaller() throws Exception
	{
		// the main screen was opened and left with back twice; the app is started again in the
		// same process
		PaikuPreference.writeServerHost(server.host());
		ActivityController<PaikuActivity> left = Robolectric.buildActivity(PaikuActivity.class).setup();
		settle();
		left.get().onBackPressed();
		left.get().onBackPressed();
		// The second activity below is built without start(), so no release() runs and the manager
		// from the first activity is still in place.
		left.pause().stop().destroy();
		// over 21 MB: its bytes times 100 pass the int range
		byte[] apk = new byte[22 * 1024 * 1024];
		// The apk is 23,068,672 bytes; times 100 that is 2,306,867,200, above Integer.MAX_VALUE of
		// 2,147,483,647.
		server.setUpdate("2.0", 2, "Faster uploads", apk);
		// Installed and archive keys match, so the downloaded file passes the signature check.
		signatures(downloadedApk().getPath(), "0102", "0102");
		PaikuActivity activity = Robolectric.buildActivity(PaikuActivity.class).setup().get();
		awaitDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The array lets the lambda keep the intent it polls for; getNextStartedActivity takes
		// each intent off the queue, so the poll must save what it finds.
		Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
		// The installer is reached with ACTION_VIEW, the package-archive MIME type and a file URI
		// of the downloaded apk.
		assertEquals(Intent.ACTION_VIEW, started[0].getAction());
		assertEquals("application/vnd.android.package-archive", started[0].getType());
		assertEquals(Uri.fromFile(downloadedApk()), started[0].getData());
		// The full length shows the whole body was written before the installer was started.
		assertEquals(apk.length, downloadedApk().length());
		// 100 % took the progress notification away
		assertEquals(0, notifications(activity).size());
	}

	@Test
	public void failedDownloadShowsFailedNotification() throws Exception
	{
		server.setUpdate("2.0", 2, "Faster uploads", null);
		signatures(downloadedApk().getPath(), "0102", "0102");
		PaikuActivity activity = start();
		AlertDialog dialog = awaitDialog();
		// the server moves on to 2.1 before the user says OK: the 2.0 apk is no longer there
		server.setUpdate("2.1", 3, "Fixes", null);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> notifications(activity).getNotification(1) != null);
		Notification failed = notifications(activity).getNotification(1);
		// A failed download is posted under id 1 with the system download-done icon, the update
		// title and the download-fail text, and no installer intent follows.
		assertEquals(android.R.drawable.stat_sys_download_done, failed.icon);
		assertEquals(activity.getString(R.string.str_update_title), shadowOf(failed).getContentTitle());
		assertEquals(activity.getString(R.string.toast_download_fail), shadowOf(failed).getContentText());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void apkSignedWithAnotherKeyIsDeletedNotInstalled() throws Exception
	{
		server.setUpdate("2.0", 2, "Faster uploads", null);
		// The installed key and the archive key differ, so the signature check must refuse the
		// file.
		signatures(downloadedApk().getPath(), "0102", "0a0b");
		PaikuActivity activity = start();
		awaitDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> notifications(activity).getNotification(1) != null);
		assertEquals(activity.getString(R.string.toast_download_fail),
				shadowOf(notifications(activity).getNotification(1)).getContentText());
		// The refused file is removed and reported with the same failure text as a failed
		// download.
		assertFalse(downloadedApk().exists());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	// ---------------------------------------------------------------- NotificationUpdate's rules

	private static Activity screen()
	{
		// A plain Activity starts no update check of its own, so only the replies a test feeds in
		// reach NotificationUpdate.
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void errorSameVersionOrFatalNoticeWithoutUriShowNothing()
	{
		NotificationUpdate nu = new NotificationUpdate(screen());
		nu.onResult(UpdateManager.ResultType.UPDATE_ERROR, null); // rc other than 0
		nu.onResult(UpdateManager.ResultType.UPDATE, new UpdateResponse()); // rc 0, nothing offered
		// A level 0 notice with no download URI has nothing to offer the user.
		nu.onResult(UpdateManager.ResultType.UPDATE, notice(new UpdateResponse(), 3, 0, "Must update"));
		idle();
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
		// None of the three replies leads to a dialog or a toast.
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void noticeLevelsShowDialogOrToastEveryTimeOrOncePerNotifyId()
	{
		NotificationUpdate nu = new NotificationUpdate(screen());
		// level, dialogs, toasts after two replies with the same notifyid (no version offered)
		int[][] cases = { { 1, 2, 0 }, { 2, 1, 0 }, { 4, 0, 2 }, { 8, 0, 1 } };
		for (int[] c : cases) {
			// Counts are taken before each round and compared as differences, because dialogs and
			// toasts from earlier rounds stay recorded.
			int dialogs = ShadowDialog.getShownDialogs().size();
			int toasts = ShadowToast.shownToastCount();
			// Each level is also its own notify id, so every round starts with an id not seen
			// before: level 2 gives one dialog for two replies and level 8 one toast, while levels
			// 1 and 4 show on both.
			UpdateResponse r = notice(new UpdateResponse(), c[0], c[0], "Maintenance tonight");
			nu.onResult(0, r);
			nu.onResult(0, r);
			idle();
			assertEquals("level " + c[0], c[1], ShadowDialog.getShownDialogs().size() - dialogs);
			assertEquals("level " + c[0], c[2], ShadowToast.shownToastCount() - toasts);
		}
		// Level 8's toast is the latest toast, and level 2's dialog is the latest dialog, holding
		// the message in its change-log view.
		assertEquals("Maintenance tonight", ShadowToast.getTextOfLatestToast());
		assertEquals("Maintenance tonight", text(ShadowAlertDialog.getLatestAlertDialog(), R.id.text_update_change_log));
	}

	@Test
	public void versionDialogFollowsNoticeDialogButComesWithToast()
	{
		Activity activity = screen();
		NotificationUpdate nu = new NotificationUpdate(activity);
		// A level 1 notice with a version on offer shows only the notice dialog at first.
		nu.onResult(0, notice(offer("2.0", "2"), 1, 1, "Please update"));
		idle();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		// The notice dialog's positive button brings up the version dialog, whose title is the
		// formatted version message.
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(activity.getString(R.string.str_update_dialog_msg, "2.0"),
				text(ShadowAlertDialog.getLatestAlertDialog(), R.id.text_update_title));

		// Level 4 with a version: one toast, and the version dialog adds to the two counted after
		// the press, giving 3.
		nu.onResult(0, notice(offer("2.0", "2"), 2, 4, "Please update"));
		idle();
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals(3, ShadowDialog.getShownDialogs().size());

		// dialog and toast: the notice dialog alone offers the version
		nu.onResult(0, notice(offer("2.0", "2"), 3, 5, "Please update"));
		idle();
		// Level 5 is 1 plus 4: the toast count goes from 1 to 2 and dialogs from 3 to 4, one
		// notice dialog and no separate version dialog.
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals(4, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void versionOfferedOverHttpsShowsUpdateDialog()
	{
		UpdateResponse r = offer("2.0", "2");
		// Only the scheme changes from offer's http to https.
		r.setDownloadUri("https://" + server.host() + "/files/update-2.apk");
		new NotificationUpdate(screen()).onResult(0, r);
		idle();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void downloadForClosedScreenFailsOnce() throws Exception
	{
		server.setUpdate("2.0", 2, "Faster uploads", null);
		// Without start(), the server path is given to UpdateManager directly.
		UpdateManager.setUpdateServerPath(server.host());
		Activity activity = screen();
		// Array elements can be incremented from the anonymous listener, where locals could not.
		int[] calls = new int[2]; // results, failures
		UpdateManager um = UpdateManager.instance(activity);
		um.setListener(new IUpdateListener() {
			@Override public void onProgress(int percent) { }
			@Override public void onResult(int result, UpdateResponse info) { calls[0]++; }
			@Override public void onFailed() { calls[1]++; }
		});
		// The check must have answered before update() is called; finishing the activity in
		// between makes the download start for a closing screen.
		um.checkUpdate();
		waitFor(() -> calls[0] > 0);
		activity.finish();
		um.update();
		waitFor(() -> calls[1] > 0);
		// settle() after the first failure gives time for a second report, which would raise the
		// count to 2.
		settle();
		assertEquals(1, calls[1]);
	}

	@Test
	public void checkAnsweredAfterMainScreenClosedCrashesNothing() throws Exception
	{
		server.setUpdate("2.0", 2, "Faster uploads", null);
		List<Throwable> crashes = new ArrayList<>();
		// Uncaught exceptions on any thread are collected instead of ending the run; finally
		// restores the earlier handler for later tests.
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
		try {
			// As in UserDetailActivityTest, holding the server's lock keeps its reply back, here
			// until the main screen is finished and paused, so the check is answered only after
			// the screen closed.
			synchronized (server) {
				UpdateManager.release();
				PaikuPreference.writeServerHost(server.host());
				ActivityController<PaikuActivity> main = Robolectric.buildActivity(PaikuActivity.class).setup();
				main.get().finish();
				main.pause();
			}
			settle();
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		// Comparing with an empty list prints any collected exceptions if the test fails.
		assertEquals(List.of(), crashes);
	}

	@Test
	public void progressIsOngoingNotificationUntilDone()
	{
		Activity activity = screen();
		NotificationUpdate nu = new NotificationUpdate(activity);
		// 40 % posts notification 1 as an ongoing event with the progress layout; applying its
		// RemoteViews gives the text "40%" and a bar at 40.
		nu.onProgress(40);
		Notification n = notifications(activity).getNotification(1);
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(R.layout.status_bar_ongoing_event_progress_bar, n.contentView.getLayoutId());
		View shown = n.contentView.apply(activity, null);
		assertEquals("40%", ((TextView) shown.findViewById(R.id.progress_text)).getText().toString());
		assertEquals(40, ((ProgressBar) shown.findViewById(R.id.progress_bar)).getProgress());
		// 100 % removes notification 1 instead of showing a full bar.
		nu.onProgress(100);
		assertNull(notifications(activity).getNotification(1));
	}
}
