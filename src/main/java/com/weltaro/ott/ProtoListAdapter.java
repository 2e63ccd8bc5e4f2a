/*
 * Shows rows with an optional network image from cursor column 1 and text from column 2, binding
 * both by hand, as the column mappings given to the superclass are empty. Images come through a
 * Volley ImageLoader backed by a per-adapter in-memory map.
 */
package com.weltaro.ott;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageLoader.ImageCache;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;

public class ProtoListAdapter extends SimpleCursorAdapter {
  ImageLoader imageLoader;
  HashMap<String, Bitmap> imageCacheMap = new HashMap<String, Bitmap>();

  public ProtoListAdapter( Context context, Cursor c ) {
    super( context, R.layout.li_proto, c, new String[] { }, new int[] { }, 0 );
    // ImageLoader checks getBitmap before requesting and calls putBitmap after a download, using
    // the key string it passes as the map key.
    ImageCache imageCache = new ImageCache(){

      @Override
      public void putBitmap( String url, Bitmap bitmap ) {
        imageCacheMap.put( url, bitmap );
      }

      @Override
      public Bitmap getBitmap( String url ) {
        return imageCacheMap.get( url );
      }

    };

    // Each adapter gets its own request queue.
    imageLoader = new ImageLoader( Volley.newRequestQueue( context ), imageCache );
  }

  @Override
  public void bindView( View view, Context context, Cursor cursor ) {
    super.bindView( view, context, cursor );
    NetworkImageView img = (NetworkImageView) view.findViewById( R.id.image );
    String url = cursor.getString( 1 );
    // Column 1 must not be null; an empty string hides the image view so the row holds only its
    // text.
    if( url.length() > 0 ) {
      img.setVisibility( View.VISIBLE );
      img.setImageUrl( url, imageLoader );
    } else {
      img.setVisibility( View.GONE );
    }
    ( (TextView) view.findViewById( R.id.text ) ).setText( cursor.getString( 2 ) );
  }
}
