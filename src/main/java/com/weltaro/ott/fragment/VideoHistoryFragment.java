/*
 * Shows recently played videos as a list. On start, a loader reads the latest-played records from
 * the local database helper in the background and turns each JSON record into a program object.
 * onLoadFinished then copies each program into a cursor row of id, thumbnail and text, which the
 * list adapter displays. A click goes only to the base ListFragment handling.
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

import com.weltaro.ott.CDataBaseHelper;
import com.weltaro.ott.ProtoListAdapter;
import com.weltaro.ott.data.CProgram;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class VideoHistoryFragment extends ListFragment implements LoaderManager.LoaderCallbacks<List<CProgram>> {

	public VideoHistoryFragment() {
	}

	@Override
	public void onStart() {
		super.onStart();

		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public Loader<List<CProgram>> onCreateLoader(int id, Bundle args) {
		return new AsyncTaskLoader<List<CProgram>>( this.getActivity() ) {

			@Override
			public List<CProgram> loadInBackground() {
				List<CProgram> ret = new ArrayList<CProgram>();
				// getContext here is the loader's own context, so the database work on the
				// background thread does not go through the fragment's activity.
				CDataBaseHelper db = new CDataBaseHelper(getContext());
				List<JSONObject> jsons = db.getLatestPlayedVideos();
				for (JSONObject obj : jsons) {
					ret.add(new CProgram(obj));
				}
				return ret;
			}
			@Override
			protected void onStartLoading() {
				super.onStartLoading();
				// Without forceLoad the started loader would never call loadInBackground.
				forceLoad();
			}
		};
	}

	@Override
	public void onLoadFinished(Loader<List<CProgram>> loader, List<CProgram> data) {
		MatrixCursor mc = new MatrixCursor(new String[]{BaseColumns._ID, "image", "text" });

		for (CProgram ve : data) {
			// Unlike the search and channel lists, the text column holds only the program text,
			// with no start-date line.
			mc.addRow(new Object[] {data.indexOf(ve), ve.getThumbnailUrl(), ve.toString()});
		}

		ProtoListAdapter pla = new ProtoListAdapter(getActivity(), mc);
		setListAdapter(pla);
	}

	@Override
	public void onLoaderReset(Loader<List<CProgram>> loader) {

	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

	}
}
