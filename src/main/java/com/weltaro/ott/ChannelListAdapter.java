/*
 * Binds each cursor row's "text" column into R.id.text of the li_chlist layout; flags 0 means no
 * automatic requery.
 */
package com.weltaro.ott;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;

public class ChannelListAdapter extends SimpleCursorAdapter {

  public ChannelListAdapter( Context context, Cursor c ) {
    super( context, R.layout.li_chlist, c, new String[] { "text" }, new int[] { R.id.text }, 0 );
  }
}
