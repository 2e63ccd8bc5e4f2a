/*
 * Drives the box's ad paths: an ad at a program's bookmark, click-through from it, the red key's
 * skip, an ad cut off by leaving the activity, a VAST with no MediaFile, and the preload ad shown
 * before any content on a fresh start. Content is played by seeking the VideoView shadow and
 * waiting for the activity's play timer to see the new position, so ads are started by the
 * activity's own checks and not by the test. The end of an ad is simulated by calling the
 * completion listener the activity set on the ad player.
 */
package com.weltaro.ott;

import static android.os.Looper.getMainLooper;
import static android.view.KeyEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.view.View;

import com.weltaro.ott.netapi.ApiRequest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Box ads: ads at the program's bookmarks and the preload ad, the test playing the device's part. */
public class BoxAdsTest extends BoxTest {
	/** The content plays at from for a tick of the play timer, then reaches to. */
	private void playThrough(int from, int to) throws Exception {
		// Waiting for a timer tick at from before seeking on gives the timer one position below
		// the bookmark before the jump past it; for 101, 5000 then 12000 straddles its 10 s
		// bookmark.
		video.seekTo(from);
		waitFor(() -> act.mVideoPlayTimer.lastTriggeredAt == from);
		video.seekTo(to);
	}

	private void launchWithAds(String ch, String program) throws Exception {
		launch(ch, program);
		// The ad list must be loaded before playback starts, or the timer would have no bookmarks
		// to check; a program without ads gets an empty list, not null.
		waitFor(() -> act.mInsertionAds != null);
		video.start();
	}

	/** Program 101 plays past its 10 s bookmark and the ad shows. */
	private void adAtBookmarkOf101() throws Exception {
		launchWithAds("1", "101");
		playThrough(5000, 12000);
		waitFor(() -> ad.getVisibility() == View.VISIBLE);
	}

	private void adEnds() {
		// Robolectric's VideoView never finishes on its own, so completion is triggered by hand.
		shadowOf(ad).getOnCompletionListener().onCompletion(new MediaPlayer());
	}

	private boolean programInfoOpens() {
		// Program info opening on OK shows the keys belong to the content again, not to an ad.
		press(KEYCODE_DPAD_CENTER);
		return act.getSupportFragmentManager().findFragmentById(R.id.program_info_frame) != null;
	}

	@Test
	public void bookmarkPlaysTheAdAndCompletionResumesContent() throws Exception {
		adAtBookmarkOf101();
		// ad2's VAST, fetched for 101's bookmark, names this media file on the test server.
		assertEquals(server.baseUrl() + "media/ad2.mp4", uri(ad));
		assertFalse(video.isPlaying());
		// While an ad plays, the channel number label shows the ad marker instead.
		assertEquals("廣告", text(R.id.chno));
		adEnds();
		// Completion hides the ad player and resumes the content where it stopped.
		assertEquals(View.INVISIBLE, ad.getVisibility());
		assertTrue(video.isPlaying());
		assertTrue(programInfoOpens());
	}

	@Test
	public void clickThroughUsesUpTheNextSlotAndRedSkips() throws Exception {
		adAtBookmarkOf101();
		// OK during an ad is the click-through: it opens picture page 9 and hides the ad.
		press(KEYCODE_DPAD_CENTER);
		Intent page = shadowOf(act).getNextStartedActivity();
		assertEquals(DummyImageActivity.class.getName(), page.getComponent().getClassName());
		assertEquals(9, page.getIntExtra("no", -1));
		assertEquals(View.INVISIBLE, ad.getVisibility());

		// back from the page the content goes on where it was
		ctl.pause().stop().restart().resume();
		// The activity logs the resumed position, 12000, the point the ad had interrupted.
		waitFor(() -> text(R.id.log).contains("101.mp4 at 12000"));
		video.start();
		// The bookmark passed between 55 s and 62 s plays no ad, because the click-through used up
		// that slot.
		playThrough(55000, 62000);
		waitFor(() -> text(R.id.log).contains("ClickThrough consumed"));
		assertEquals(View.INVISIBLE, ad.getVisibility());
		assertTrue(video.isPlaying());

		// Crossing the 10 s bookmark again shows an ad, so only one slot was consumed; red then
		// skips it and returns the keys to the content.
		playThrough(5000, 12000);
		waitFor(() -> ad.getVisibility() == View.VISIBLE);
		press(KEYCODE_PROG_RED);
		assertEquals(View.INVISIBLE, ad.getVisibility());
		assertTrue(programInfoOpens());
	}

	@Test
	public void adInterruptedByLeavingReplaysOnce() throws Exception {
		adAtBookmarkOf101();
		// Leaving and returning during the ad makes the activity fetch ad2's VAST a second time
		// and show the ad again.
		ctl.pause().stop().restart().resume();
		waitFor(() -> server.requests().stream().filter("GET /ads/vast/ad2.xml"::equals).count() == 2);
		waitFor(() -> ad.getVisibility() == View.VISIBLE);
		adEnds();
		// After the replayed ad ends, switching to channel 3 must not bring the ad back, so it
		// replays once only.
		press(KEYCODE_3, KEYCODE_ENTER);
		waitFor(() -> uri(video).contains("/media/3"));
		assertEquals(View.INVISIBLE, ad.getVisibility());
	}

	@Test
	public void vastWithoutMediaFileLeavesContentPlayingWithItsKeys() throws Exception {
		launchWithAds("3", "301");
		playThrough(15000, 25000);
		// ad4's VAST has no MediaFile, so fetching it yields no ad.
		waitFor(() -> server.requests().contains("GET /ads/vast/ad4.xml"));
		// Nothing visible marks that the ad was given up, so the test sleeps and drains the main
		// looper to let any pending ad start run before asserting none did.
		Thread.sleep(500);
		shadowOf(getMainLooper()).idle();
		assertEquals(View.INVISIBLE, ad.getVisibility());
		assertTrue(video.isPlaying());
		assertTrue(programInfoOpens());
	}

	@Test
	public void preloadAdPlaysFirstAfterTenMinutes() throws Exception {
		// With no program given, launch writes no preferences, so the box starts with the preload
		// ad.
		launch("1", null);
		waitFor(() -> uri(ad) != null);
		assertEquals(server.baseUrl() + "media/ad0.mp4", uri(ad));
		assertEquals("廣告", text(R.id.chno));
		// The content gets no URI until the preload ad is over.
		assertNull(uri(video));
		adEnds();
		waitFor(() -> uri(video) != null);
		assertEquals(View.INVISIBLE, ad.getVisibility());
		// Ending the ad stores its time under last_ad_played, the key launch sets itself to keep
		// this ad away when resuming a program.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getLong("last_ad_played", 0) > 0);
	}

	@Test
	public void preloadVastWithoutMediaFileStartsTheContentWithItsKeys() throws Exception {
		// the preload's VAST is ad4's, which has no MediaFile
		ApiRequest.AD_SERVER_URL = server.baseUrl() + "ads/vast/ad4.xml?";
		launch("1", null);
		// With no media file the content starts at once and the ad player never gets a URI.
		waitFor(() -> uri(video) != null);
		assertNull(uri(ad));
		assertTrue(programInfoOpens());
	}

	@Test
	public void redSkipsThePreloadAd() throws Exception {
		launch("1", null);
		waitFor(() -> uri(ad) != null);
		// Red during the preload ad skips it and starts the content.
		press(KEYCODE_PROG_RED);
		waitFor(() -> uri(video) != null);
		assertEquals(View.INVISIBLE, ad.getVisibility());
	}
}
