/*
 * Lists an event's participants and sends a vote when one is tapped. On start, a loader fetches
 * the event and its participants in the background, using the id passed in the launching intent.
 * When loading finishes, the pair is kept in a field and turned into a cursor for the list
 * adapter. A tap starts a thread that posts the vote for that row's participant, and a toast is
 * shown at once.
 */
package com.weltaro.ott;

import android.app.ListActivity;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Loader;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.weltaro.ott.data.CEvent;
import com.weltaro.ott.data.CParticipant;
import com.weltaro.ott.netapi.ApiRequest;

import java.util.List;

public class VoteActivity extends ListActivity implements
		LoaderManager.LoaderCallbacks<Pair<CEvent, List<CParticipant>>> {
	
	public static final String EVENT_ID = "event_id";
	Pair<CEvent, List<CParticipant>> data;

	@Override
	public void onStart() {
		super.onStart();
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public Loader<Pair<CEvent, List<CParticipant>>> onCreateLoader(int id,
			Bundle arg1) {
		return new AsyncTaskLoader<Pair<CEvent, List<CParticipant>>>(this) {

			@Override
			public Pair<CEvent, List<CParticipant>> loadInBackground() {
				return new ApiRequest().getEventInfo(getIntent().getStringExtra(EVENT_ID));
			}
			
			@Override
			protected void onStartLoading() {
				super.onStartLoading();
				// AsyncTaskLoader does not load by itself, so without forceLoad loadInBackground
				// would never run.
				forceLoad();
			}
		};
	}

	@Override
	public void onLoaderReset(Loader<Pair<CEvent, List<CParticipant>>> loader) {

	}

	@Override
	public void onLoadFinished(
			Loader<Pair<CEvent, List<CParticipant>>> loader,
			Pair<CEvent, List<CParticipant>> data) {
		this.data = data;
		MatrixCursor c = new MatrixCursor(new String[] {
						"_id",
						"image",
						"text"
				}); 
		for(CParticipant par : data.second) {
			c.addRow(new Object[] {
					data.second.indexOf(par),
					par.getThumbnailUrl(),
					par.toString()
			});
		}
		setListAdapter(new ProtoListAdapter(VoteActivity.this, c));
	}
	@Override
	public void onListItemClick(ListView l, View v, final int position, long id) {
		super.onListItemClick(l, v, position, id);
		new Thread(new Runnable() {
			public void run() {
				new ApiRequest().vote(data.first.getId(), data.second.get(position).getId());
			}
		}).start();
		Toast.makeText(this, "你已投票給" + data.second.get(position).getName() + "！", Toast.LENGTH_LONG).show();
	}

}
