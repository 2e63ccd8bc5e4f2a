/*
 * Lists channel categories fetched from the API and, once a category is picked, shows that
 * category's channels in the same list. A loader fetches the category map again each time it
 * starts. The map is kept in channels, and level records which list is shown: 0 for categories and
 * 1 for channels.
 */
package com.weltaro.ott.fragment;

import android.database.MatrixCursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.weltaro.ott.ProtoListAdapter;
import com.weltaro.ott.R;
import com.weltaro.ott.data.CChannel;
import com.weltaro.ott.netapi.ApiRequest;

import java.util.HashMap;
import java.util.List;

public class CategoryListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<HashMap<String, List<CChannel>>> {

	private HashMap<String, List<CChannel>> channels;
	
	private int level = 0;
	
    @Override
    public void onStart() {
    	super.onStart();
    	getLoaderManager().initLoader(0, null, this);
    }
    
	@Override
	public Loader<HashMap<String, List<CChannel>>> onCreateLoader(int id, Bundle args) {
        return new AsyncTaskLoader<HashMap<String, List<CChannel>>>(getActivity()) {
            @Override
            public HashMap<String, List<CChannel>> loadInBackground() {
            	ApiRequest req = new ApiRequest();
            	return req.getCategoryList();
            }
            
            @Override
            protected void onStartLoading() {
                super.onStartLoading();
                forceLoad(); // <<-- "no caching"
            }    		
        };
	}

	@Override
	public void onLoadFinished(Loader<HashMap<String, List<CChannel>>> loader, HashMap<String, List<CChannel>> data) {
		// Row 0 is always the "all" entry. The other keys follow with ids from 1, in the map's
		// iteration order, and an "all" key in the map is skipped so it is not listed twice.
		MatrixCursor c = new MatrixCursor(new String[] {"_id", "image", "text"});
		c.addRow(new Object[] {0, "", getString(R.string.all)});

		int id = 1;
		for (String key : data.keySet()) {
			if (key.equals(getString(R.string.all))) {
				continue;
			}
			c.addRow(new Object[] {id++, "", key});
		}

		channels = data;
		setListAdapter(new ProtoListAdapter(getActivity(), c));
		// A reload returns the list to the category level.
		level = 0;
	}

	@Override
	public void onLoaderReset(Loader<HashMap<String, List<CChannel>>> arg0) {		
	}
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    	super.onListItemClick(l, v, position, id);
    	    	
    	switch (level) {
    	case 0:
    		// The category is looked up by the row's shown text, which is the map key the row was
    		// built from.
    		String category = ((TextView) v.findViewById(R.id.text)).getText().toString();
    		List<CChannel> chs = channels.get(category);
    		MatrixCursor c = new MatrixCursor(new String[] {"_id", "image", "text"});
    		for (CChannel ch : chs) {
    			c.addRow(new Object[] {chs.indexOf(ch), ch.getThumbnailUrl(), ch.toString()});
    		}
    		setListAdapter(new ProtoListAdapter(getActivity(), c));
    		level = 1;
    		break;
    	// Clicks on a channel row do nothing.
    	case 1:
    		break;
    	}
    }
}
