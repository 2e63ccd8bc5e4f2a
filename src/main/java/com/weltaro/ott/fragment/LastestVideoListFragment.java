/*
 * Shows the latest videos as a list of thumbnail and text rows. A loader fetches the list from
 * ApiRequest off the UI thread. When it finishes, the list is copied into a MatrixCursor that
 * ProtoListAdapter binds.
 */
package com.weltaro.ott.fragment;

import android.database.MatrixCursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;

import com.weltaro.ott.ProtoListAdapter;
import com.weltaro.ott.data.CProgram;
import com.weltaro.ott.netapi.ApiRequest;

import java.util.List;

public class LastestVideoListFragment extends ListFragment implements
		LoaderManager.LoaderCallbacks<List<CProgram>> {

	@Override
	public void onStart() {
		super.onStart();
		// Loader id 0 is reused by initLoader on later starts instead of a new loader being
		// created.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public Loader<List<CProgram>> onCreateLoader(int id, Bundle args) {
		return new AsyncTaskLoader<List<CProgram>>(getActivity()) {
			@Override public List<CProgram> loadInBackground() {
				return new ApiRequest().getLastestVideoList();
			}
			
			@Override
			protected void onStartLoading() {
				super.onStartLoading();
				// AsyncTaskLoader does not load by itself, so forceLoad fetches the list again
				// each time the loader starts.
				forceLoad();
			}
		};
	}

	@Override
	public void onLoadFinished(Loader<List<CProgram>> loader, List<CProgram> data) {
		MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "image", "text"});
		
		for (CProgram video : data) {
			String startAt = "Not scheduled";
			cursor.addRow(new Object[] {data.indexOf(video), video.getThumbnailUrl(),
					video.toString() + "\n" + startAt});
		}
		setListAdapter(new ProtoListAdapter(getActivity(), cursor));
	}
	
	@Override public void onLoaderReset(Loader<List<CProgram>> loader) {}
}
