/*
 * Base class for channel lists. It fetches the channel list from SGChannels, hands it to a loader
 * once it arrives, and fills the list from the loader's result. Subclasses load a channel's
 * programs through loadPrograms and may register mContentChangeListener, which reloads those
 * programs when the argument channel's content changes; onStop unregisters it.
 */
package com.weltaro.ott.fragment;

import android.database.MatrixCursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.View;

import com.weltaro.ott.ChannelListAdapter;
import com.weltaro.ott.R;
import com.weltaro.ott.data.CChannel;
import com.weltaro.ott.data.CChannelContent;
import com.weltaro.ott.data.singleton.SGChannels;
import com.weltaro.ott.data.singleton.SGContents;

import java.util.ArrayList;
import java.util.List;

public abstract class ChannelListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<List<CChannel>> {

	protected ArrayList<CChannel> mChannels;
	
	protected abstract void loadPrograms(String chno);
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		SGChannels.requestChannels(new SGChannels.CBChannelListRequest() {
			@Override
			public void execute(ArrayList<CChannel> channels) {
				// The list may have been closed while the channels were on their way.
				if (!isAdded())
					return;
				mChannels = channels;
				// The loader starts only after mChannels is set, because its background load
				// returns that field.
				getLoaderManager().initLoader(0, null, ChannelListFragment.this);
			}
		});
	}
	
	@Override
	public Loader<List<CChannel>> onCreateLoader(int id, Bundle args) {		
        return new AsyncTaskLoader<List<CChannel>>(getActivity()) {
            @Override
            public List<CChannel> loadInBackground() {
                return mChannels;
            }

            @Override
            protected void onStartLoading() {
                super.onStartLoading();
                forceLoad(); // <<-- "no caching"
            }    		
        };
	}
	
	@Override
    public void onLoadFinished(Loader<List<CChannel>> loader, List<CChannel> data) {
		// Each row's _id is the channel's index in data, so the third channel gets 2 and list
		// positions line up with mChannels.
		MatrixCursor c = new MatrixCursor(new String[] {"_id", "text"});
		
		for (CChannel ch : data) {			
			c.addRow(new Object[] {data.indexOf(ch), ch.toString()});			
		}
		
		setListAdapter(new ChannelListAdapter(getActivity(), c));
		getView().findViewById(R.id.loading).setVisibility(View.GONE);
	}
	
	@Override
	public void onLoaderReset(Loader<List<CChannel>> loader) {
	}

	protected SGContents.OnContentChangeListener mContentChangeListener = new SGContents.OnContentChangeListener() {
		@Override
		public void onContentChange(final String chno, CChannelContent content) {
			// A list closed while its programs were on their way registered after its onStop, and
			// has no activity left: it only unregisters.
			if (!isAdded()) {
				SGContents.removeOnContentChangeListener(mContentChangeListener);
				return;
			}
			// Only a change to the channel named by the "chno" argument triggers a reload. The
			// listener removes itself first so the reload runs once, and the view work is handed
			// to the UI thread.
			if (chno.equals(getArguments().getString("chno"))) {
				SGContents.removeOnContentChangeListener(mContentChangeListener);
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						loadPrograms(chno);
					}
				});
			}
		}
	};
	
	@Override
	public void onStop() {
		super.onStop();
		
		// Unregisters so a stopped list gets no further content callbacks.
		SGContents.removeOnContentChangeListener(mContentChangeListener);
	}
}
