/*
 * Searches videos in the background and shows the results as a list. On start, a loader reads the
 * search term from the fragment arguments and calls the remote search. It hands the program list
 * to onLoadFinished, which copies each entry into a cursor row of id, thumbnail and text and wraps
 * that cursor in the list adapter.
 */
package com.weltaro.ott.fragment;

import android.database.MatrixCursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;

import com.weltaro.ott.ProtoListAdapter;
import com.weltaro.ott.data.CProgram;
import com.weltaro.ott.netapi.ApiRequest;

import java.util.List;

public class SearchVideoListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<List<CProgram>> {

	public static final String ARG_TERM = "query";

	public SearchVideoListFragment() {
	}

	@Override
	public void onStart() {
		super.onStart();

		// initLoader reuses the loader with id 0 if one already exists instead of creating
		// another.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public Loader<List<CProgram>> onCreateLoader(int id, Bundle args) {
		return new AsyncTaskLoader<List<CProgram>>( this.getActivity() ) {

			@Override
			public List<CProgram> loadInBackground() {
				String query = getArguments().getString(ARG_TERM);
				return new ApiRequest().searchVideo(query);
			}
			@Override
			protected void onStartLoading() {
				super.onStartLoading();
				// AsyncTaskLoader does not run loadInBackground by itself when started, so
				// forceLoad is needed to begin the search.
				forceLoad();
			}
		};
	}

	@Override
	public void onLoadFinished(Loader<List<CProgram>> loader, List<CProgram> data) {
		MatrixCursor mc = new MatrixCursor(new String[]{BaseColumns._ID, "image", "text" });

		for (CProgram ve : data) {
			String startDate = "Not scheduled";
			// Every row gets the fixed "Not scheduled" line under the program text, since search
			// results carry no schedule here.
			mc.addRow(new Object[] {data.indexOf(ve), ve.getThumbnailUrl(), ve.toString() + "\n" + startDate});
		}

		ProtoListAdapter pla = new ProtoListAdapter(getActivity(), mc);
		setListAdapter(pla);
	}

	@Override
	public void onLoaderReset(Loader<List<CProgram>> loader) {

	}
}
