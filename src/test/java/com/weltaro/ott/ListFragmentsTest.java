/*
 * Tests the list fragments, each hosted in a bare FragmentActivity with at most one string
 * argument. Each row's text is read from column 2 of the Cursor item at that position. Touches go
 * through ListView.performItemClick with a row view built by the adapter, so the fragment's
 * list-click handling runs. One event row is followed into VoteActivity, and the test checks that
 * the vote reaches the server's log and tally.
 */
package com.weltaro.ott;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.weltaro.ott.data.CProgram;
import com.weltaro.ott.fragment.CategoryListFragment;
import com.weltaro.ott.fragment.EventListFragment;
import com.weltaro.ott.fragment.LastestVideoListFragment;
import com.weltaro.ott.fragment.SearchVideoListFragment;
import com.weltaro.ott.fragment.VideoHistoryFragment;
import com.weltaro.ott.fragment.VideoListFragment;
import com.weltaro.ott.netapi.ApiRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The list fragments, each hosted as a library's caller would, and VoteActivity. */
public class ListFragmentsTest extends StandInTest {
	/** Hosts the fragment, with one string argument when a key is given, in a plain FragmentActivity. */
	private static <F extends ListFragment> F host(F f, String key, String value) {
		// With no key, no Bundle is set at all, so the fragment sees null arguments.
		if (key != null) {
			Bundle args = new Bundle();
			args.putString(key, value);
			f.setArguments(args);
		}
		// setup() brings the host to resumed before the fragment is added.
		FragmentActivity h = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// commit is asynchronous, so the fragment attaches only when the main looper runs, as in
		// the waitFor inside rows.
		h.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commit();
		return f;
	}

	/** The "text" of each row, once listed. */
	private static List<String> rows(ListFragment f) throws Exception {
		// The adapter appears only after the fragment's data has loaded in the background.
		waitFor(() -> f.getListAdapter() != null);
		List<String> out = new ArrayList<>();
		for (int i = 0; i < f.getListAdapter().getCount(); i++)
			out.add(((Cursor) f.getListAdapter().getItem(i)).getString(2));
		return out;
	}

	/** The program ids of rows that start with "#id ". */
	private static List<String> ids(List<String> rows) {
		// Takes the text between the leading "#" and the first space, so "#304 title" gives "304".
		return rows.stream().map(r -> r.substring(1, r.indexOf(' '))).collect(Collectors.toList());
	}

	private static void touch(ListFragment f, int position) {
		ListView l = f.getListView();
		ListAdapter a = f.getListAdapter();
		// Passes the adapter's own view and id for the position, as a real tap would.
		l.performItemClick(a.getView(position, null, l), position, a.getItemId(position));
	}

	@Test
	public void categoriesThenTheTouchedCategorysChannelsAlsoAfterLeavingAndReturning() throws Exception {
		ActivityController<FragmentActivity> h = Robolectric.buildActivity(FragmentActivity.class).setup();
		CategoryListFragment f = new CategoryListFragment();
		h.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commit();
		List<String> categories = rows(f);
		// The fixed first row comes ahead of the server's categories. The order of the rest is not
		// checked, so they are compared as a set.
		assertEquals("全部", categories.get(0));
		assertEquals(Set.of("全部", "資訊", "娛樂"), Set.copyOf(categories));
		touch(f, categories.indexOf("資訊"));
		// Touching a category replaces the same fragment's rows with that category's channels,
		// each shown as number followed by name.
		assertEquals(List.of("1新聞台", "8活動台"), rows(f));
		// the host stopped and started again: the categories are reloaded
		h.pause().stop().restart().resume();
		// The reload is asynchronous, so rows is read again until a category row is back.
		waitFor(() -> rows(f).contains("娛樂"));
		touch(f, rows(f).indexOf("資訊"));
		assertEquals(List.of("1新聞台", "8活動台"), rows(f));
	}

	@Test
	public void anEventOpensVoteActivityWhereTouchingAParticipantVotes() throws Exception {
		EventListFragment f = host(new EventListFragment(), EventListFragment.ARG_TYPE, "vote");
		List<String> events = rows(f);
		assertEquals(1, events.size());
		// The row text is passed as the failure message, so a mismatch shows what was listed.
		assertTrue(events.get(0), events.get(0).startsWith("#e1 最受歡迎主持人票選 "));
		touch(f, 0);
		// Touching an event finishes the host and starts VoteActivity with the event's id.
		assertTrue(f.getActivity().isFinishing());
		Intent it = shadowOf(f.getActivity()).getNextStartedActivity();
		assertEquals("e1", it.getStringExtra(VoteActivity.EVENT_ID));
		VoteActivity v = Robolectric.buildActivity(VoteActivity.class, it).setup().get();
		waitFor(() -> v.getListAdapter() != null);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < v.getListAdapter().getCount(); i++)
			names.add(((Cursor) v.getListAdapter().getItem(i)).getString(2).split(" ")[1]);
		// The name is the second space-separated word of each row's text.
		assertEquals(List.of("林雅婷", "王大同", "張美玲"), names);
		// The vote is sent with this id as user_id, as the server log line below shows.
		Settings.Secure.putString(v.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		// Position 1 is the second participant, whose id on the server is p2.
		v.getListView().performItemClick(null, 1, 1);
		assertEquals("你已投票給王大同！", ShadowToast.getTextOfLatestToast());
		// The vote is sent off the main thread, so the test waits for the server's tally.
		waitFor(() -> server.votes("e1", "p2") == 1);
		assertTrue(server.log().contains("Vote user_id=a1b2c3 event_id=e1 participant_id=p2"));
	}

	@Test
	public void latestSearchHistoryWithinAWeekAndAChannelsScheduledVideos() throws Exception {
		assertEquals(List.of("304", "801", "101", "103", "102"), ids(rows(host(new LastestVideoListFragment(), null, null))));
		assertEquals(List.of("201", "202", "301", "801"), ids(rows(host(new SearchVideoListFragment(), SearchVideoListFragment.ARG_TERM, "王大同"))));
		List<CProgram> ch3 = new ApiRequest().getVideoList("3").getPrograms();
		CDataBaseHelper db = new CDataBaseHelper(ApplicationInstance.sContext);
		// Pushing 303 (index 2) twice still yields a single history row for it.
		db.pushVideoPlayed(ch3.get(2));
		db.pushVideoPlayed(ch3.get(2));
		// 86,400,000 ms in a day. The rows are back-dated 8 and 6 days, either side of the
		// one-week cutoff.
		long day = 24 * 60 * 60 * 1000L, now = System.currentTimeMillis();
		db.getWritableDatabase().execSQL("INSERT INTO video_history VALUES ('a', ?, ?), ('b', ?, ?)",
				new Object[] { ch3.get(0).toJSONString(), now - 8 * day, ch3.get(1).toJSONString(), now - 6 * day });
		// 301, played 8 days ago, drops out, while 302 (6 days ago) and 303 remain.
		assertEquals(List.of("302", "303"), ids(rows(host(new VideoHistoryFragment(), null, null))));
		List<String> videos = rows(host(new VideoListFragment(), "channel_no", "3"));
		assertEquals(List.of("301", "302", "303", "304", "305"), ids(videos));
		for (String v : videos)
			assertTrue(v, v.substring(v.lastIndexOf('\n') + 1).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
	}
}
