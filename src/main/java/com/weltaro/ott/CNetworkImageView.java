/*
 * A Volley NetworkImageView that stretches every bitmap it gets to fill its bounds and keeps
 * failures from reaching the caller.
 */
package com.weltaro.ott;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

public class CNetworkImageView extends NetworkImageView {

  public CNetworkImageView( Context context, AttributeSet attrs, int defStyle ) {
    super( context, attrs, defStyle );
  }

  public CNetworkImageView( Context context, AttributeSet attrs ) {
    super( context, attrs );
  }

  public CNetworkImageView( Context context ) {
    super( context );
  }

  @Override
  public void setImageBitmap( Bitmap bm ) {
    // Any Exception or Error, OutOfMemoryError included, is caught here; FIT_XY scales both axes
    // separately, so aspect ratio is lost.
    try {
      setScaleType( ScaleType.FIT_XY );
      super.setImageBitmap( bm );
    } catch( Exception | Error e ) {
    }

  }

}
