/*
 * Checks the update step of the box's start against the local server's version file. When the
 * server reports version 2, the activity enqueues one download of update/ott-2.apk and shows a
 * progress dialog. When the finished file is not an APK of this app, the download is removed and
 * nothing else starts. When the versions match, nothing is downloaded.
 */
package com.weltaro.ott;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

/** Update check: the box's start checks the stand-in's version file. */
public class BoxUpdateTest extends BoxTest {
	/**
	 * Looked up again on each call, so the lambdas given to waitFor read the current request
	 * count.
	 */
	private ShadowDownloadManager downloads() {
		return shadowOf((DownloadManager) act.getSystemService(Context.DOWNLOAD_SERVICE));
	}

	@Test
	public void newerVersionIsDownloadedAndAForeignFileRemoved() throws Exception {
		// The server reports version 2, newer than the version the launched box reports in its
		// log.
		server.setLatestVersion(2);
		launch("1", "101");
		waitFor(() -> downloads().getRequestCount() == 1);
		assertEquals(server.baseUrl() + "update/ott-2.apk", shadowOf(downloads().getRequest(0)).getUri().toString());
		waitFor(() -> ShadowAlertDialog.getLatestDialog() != null);
		assertEquals("正在下載程式更新檔……", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());

		// the stand-in's file is no APK of this app
		act.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
		// Removing the download brings the request count to 0, and the activity neither finishes
		// nor starts an installer.
		waitFor(() -> downloads().getRequestCount() == 0);
		assertFalse(act.isFinishing());
		assertNull(shadowOf(act).getNextStartedActivity());
	}

	@Test
	public void equalVersionDoesNothing() throws Exception {
		launch("1", "101");
		waitFor(() -> text(R.id.log).contains("Lastest ver 1, Current ver 1"));
		// Gives a late download time to be enqueued, so that the zero count below means none was.
		Thread.sleep(300);
		assertEquals(0, downloads().getRequestCount());
		assertNull(ShadowAlertDialog.getLatestDialog());
	}
}
