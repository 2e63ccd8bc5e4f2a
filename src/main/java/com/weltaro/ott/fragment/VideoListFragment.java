/*
 * Lists the programs of one channel, each with its scheduled start time. On start, a loader uses
 * the "channel_no" argument to fetch the channel's content from the remote API in the background.
 * onLoadFinished keeps the result in a field and builds one cursor row per program, matching each
 * program against the schedule to find its start time. It then hands the cursor to the list
 * adapter.
 */
package com.weltaro.ott.fragment;

import android.database.MatrixCursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ListView;

import com.weltaro.ott.ProtoListAdapter;
import com.weltaro.ott.data.CChannelContent;
import com.weltaro.ott.data.CProgram;
import com.weltaro.ott.data.CSchedule;
import com.weltaro.ott.netapi.ApiRequest;

import java.text.SimpleDateFormat;

public class VideoListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<CChannelContent> {

	/**
	 * Latest loaded channel content, set in onLoadFinished; nothing else in this class reads it.
	 */
	private CChannelContent channelContent;

	public VideoListFragment() {

	}

	@Override
	public void onStart() {
		super.onStart();

		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public Loader<CChannelContent> onCreateLoader(int id, Bundle args) {
		return new AsyncTaskLoader<CChannelContent>( this.getActivity() ) {

			@Override
			public CChannelContent loadInBackground() {
				return new ApiRequest().getVideoList(getArguments().getString("channel_no"));
			}
			@Override
			protected void onStartLoading() {
				super.onStartLoading();
				forceLoad();
			}
		};
	}

	@Override
	public void onLoadFinished(Loader<CChannelContent> loader, CChannelContent data) {
		channelContent = data;

		MatrixCursor mc = new MatrixCursor(new String[]{BaseColumns._ID, "image", "text" });

		for (CProgram ve : data.getPrograms()) {
			String startDate = "Not scheduled";
			// Linear scan: the first schedule entry whose program id equals this program's id
			// supplies the start date, and with no match the text keeps "Not scheduled". For n
			// programs and m schedule entries this is up to n*m comparisons.
			for (CSchedule sch : data.getSchedule()) {
				if (sch.getProgramId().equals(ve.getId())) {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					// The pattern gives year-month-day, then 24-hour time to the second, in the
					// device's default time zone.
					startDate = sdf.format(sch.getStartDate().getTime());
					break;
				}
			}
			// The row id is the program's position in the program list.
			mc.addRow(new Object[] {data.getPrograms().indexOf(ve), ve.getThumbnailUrl(), ve.toString() + "\n" + startDate});
		}

		ProtoListAdapter pla = new ProtoListAdapter(getActivity(), mc);
		setListAdapter(pla);
	}

	@Override
	public void onLoaderReset(Loader<CChannelContent> loader) {

	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
	}
}
