/*
 * A SeekBar that puts in the app's own background and progress drawables however it is built.
 */
package com.weltaro.ott;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class CSeekBar extends SeekBar {
  public CSeekBar( Context context, AttributeSet attrs, int defStyle ) {
    super( context, attrs, defStyle );
    Initialise();
  }

  public CSeekBar( Context context, AttributeSet attrs ) {
    super( context, attrs );
    Initialise();
  }

  public CSeekBar( Context context ) {
    super( context );
    Initialise();
  }

  /**
   * Called from every constructor after super(), so it replaces any background or progress
   * drawable given by XML attributes, and inflated and code-built bars look alike.
   */
  private void Initialise() {
    setBackgroundDrawable( getResources().getDrawable( R.drawable.shape ) );
    setProgressDrawable( getResources().getDrawable( R.drawable.seek_bar_base ) );
  }
}
