/*
 * Lists the events of the type given in the ARG_TYPE argument, fetched from the API by a loader
 * that fetches again on each start. Picking an event opens the vote screen for its id and closes
 * the current activity.
 */
package com.weltaro.ott.fragment;

import android.content.Intent;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ListView;

import com.weltaro.ott.ProtoListAdapter;
import com.weltaro.ott.VoteActivity;
import com.weltaro.ott.data.CEvent;
import com.weltaro.ott.netapi.ApiRequest;

import java.util.List;

public class EventListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<List<CEvent>> {

	/**
	 * Kept from the last load so that a clicked position maps back to its event; the rows are
	 * added in the same order.
	 */
	private List<CEvent> events;	
	public static final String ARG_TYPE = "type";
	
    @Override
    public void onStart() {
    	super.onStart();
    	getLoaderManager().initLoader(0, null, this);
    }
    
	@Override
	public Loader<List<CEvent>> onCreateLoader(int id, Bundle args) {
        return new AsyncTaskLoader<List<CEvent>>(getActivity()) {
            @Override
            public List<CEvent> loadInBackground() {
            	ApiRequest req = new ApiRequest();
            	// Runs off the main thread and takes the event type from this fragment's
            	// arguments.
            	return req.getEventList(getArguments().getString(ARG_TYPE));
            }
            
            @Override
            protected void onStartLoading() {
                super.onStartLoading();
                forceLoad(); // <<-- "no caching"
            }    		
        };
	}

	@Override
	public void onLoadFinished(Loader<List<CEvent>> loader, List<CEvent> data) {
		events = data;
		MatrixCursor c = new MatrixCursor(new String[] {"_id", "image", "text"});
		for (CEvent ev : data) {
			c.addRow(new Object[] {data.indexOf(ev), ev.getThumbnailUrl(), ev.toString()});
		}
		
		setListAdapter(new ProtoListAdapter(getActivity(), c));
	}

	@Override
	public void onLoaderReset(Loader<List<CEvent>> arg0) {		
	}
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    	super.onListItemClick(l, v, position, id);
    	
		Intent it = new Intent(getActivity(), VoteActivity.class);
		it.putExtra(VoteActivity.EVENT_ID, events.get(position).getId());
		startActivity(it);
		// Finishing the host removes it from the back stack, so leaving the vote screen does not
		// return to this list.
		getActivity().finish();
    }
}
