/*
 * Shows full-screen static images as a mock of the app's screens and lets remote-control keys move
 * between them. onCreate picks the first image from the "no" intent extra; onKeyDown maps the
 * current index and key to a new index and calls changeImage, which keeps cursor and the shown
 * image in step. makeView supplies the ImageViews the switcher alternates between, and slide
 * animations set on the switcher stay until set again.
 */
package com.weltaro.ott;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

public class DummyImageActivity extends Activity implements ViewSwitcher.ViewFactory {
  /**
   * Each index is a state in onKeyDown: 5 to 8 form a row walked with left and right, 11 to 13 and
   * 15 to 18 are pages walked the same way, and 14 and 19 to 22 are reached only through specific
   * keys. Inserting an entry shifts every transition.
   */
  private static final int[] DUMMY_IMAGES = {
    R.drawable.dummy_search,
    R.drawable.dummy_history,
    R.drawable.dummy_favorite,
    R.drawable.dummy_chlist, // 3
    R.drawable.dummy_favorite,
    R.drawable.dummy_category,
    R.drawable.dummy_event, // 6
    R.drawable.dummy_shop,
    R.drawable.dummy_settings, // 8
    R.drawable.dummy_ad, // 9
    R.drawable.dummy_event_detail, // 10
    R.drawable.dummy_settings1, // 11
    R.drawable.dummy_settings2, // 12
    R.drawable.dummy_settings3, // 13
    R.drawable.dummy_weather,
    R.drawable.dummy_category1, // 15
    R.drawable.dummy_category2, // 16
    R.drawable.dummy_category3, // 17
    R.drawable.dummy_category4,
    R.drawable.dummy_message,
    R.drawable.dummy_message2,
    R.drawable.dummy_event_list,
    R.drawable.dummy_event_detail2,
  };

  private ImageSwitcher _image;
  private int           cursor;

  @Override
  protected void onCreate( Bundle savedInstanceState ) {
    super.onCreate( savedInstanceState );

    Intent intent = getIntent();
    // The extra must be 0 to 22, or the array lookups below throw; a missing extra gives image 0.
    int no = intent.getIntExtra( "no", 0 );
    cursor = no;

    _image   = new ImageSwitcher( this );
    // The factory has to be set before setImageResource, which draws into the switcher's next
    // view.
    _image.setFactory( this );

    setContentView( _image );

    CLog.d( "no=" + no );
    CLog.d( "image=" + DUMMY_IMAGES[no] );
    _image.setImageResource( DUMMY_IMAGES[no] );
  }

  private void changeImage( int to ) {
    cursor = to;
    _image.setImageResource( DUMMY_IMAGES[to] );
  }

  @Override
  public boolean onKeyDown( int keyCode, KeyEvent event ) {

    // Every branch but the final else returns true, consuming the key, so Back moves between
    // images instead of leaving.
    boolean consume = true;

    // Branches are tried in order, so DPAD_CENTER on image 6 leads to 21 here and only ENTER
    // reaches the move to 10 in the final else.
    if( cursor == 6 && keyCode == KeyEvent.KEYCODE_DPAD_CENTER ) {
      changeImage( 21 );
    } else if( cursor == 21 && keyCode == KeyEvent.KEYCODE_BACK ) {
      changeImage( 6 );
    } else if( cursor == 10 && keyCode == KeyEvent.KEYCODE_DPAD_CENTER ) {
      changeImage( 22 );
    } else if( cursor == 22 && keyCode == KeyEvent.KEYCODE_BACK ) {
      changeImage( 10 );
    } else if( cursor == 8 && keyCode >= KeyEvent.KEYCODE_1 && keyCode <= KeyEvent.KEYCODE_4 ) {
      switch( keyCode ) {
      case KeyEvent.KEYCODE_1:
        changeImage( 11 );
        break;
      case KeyEvent.KEYCODE_2:
        changeImage( 12 );
        break;
      case KeyEvent.KEYCODE_3:
        changeImage( 13 );
        break;
      case KeyEvent.KEYCODE_4:
        changeImage( 19 );
        break;
      }
    } else if( cursor == 5 && keyCode >= KeyEvent.KEYCODE_1 && keyCode <= KeyEvent.KEYCODE_4 ) {
      switch( keyCode ) {
      case KeyEvent.KEYCODE_1:
        changeImage( 15 );
        break;
      case KeyEvent.KEYCODE_2:
        changeImage( 16 );
        break;
      case KeyEvent.KEYCODE_3:
        changeImage( 17 );
        break;
      case KeyEvent.KEYCODE_4:
        changeImage( 18 );
        break;
      }
    } else if( cursor >= 15 && cursor <= 18 ) {
      switch( keyCode ) {
      case KeyEvent.KEYCODE_BACK:
        changeImage( 5 );
        break;
      case KeyEvent.KEYCODE_DPAD_LEFT:
        // Animations stay on the switcher, so a later Back move reuses whichever slide was set
        // last.
        _image.setInAnimation (this, android.R.anim.slide_in_left );
        _image.setOutAnimation( this, android.R.anim.slide_out_right );
        if( cursor > 15 ) {
          changeImage( cursor - 1 );
        }
        break;
      case KeyEvent.KEYCODE_DPAD_RIGHT:
        _image.setInAnimation( this, R.anim.slide_in_right );
        _image.setOutAnimation( this, R.anim.slide_out_left );
        if( cursor < 18 ) {
          changeImage( cursor + 1 );
        }
        break;
      }
    } else if( cursor == 19 && keyCode == KeyEvent.KEYCODE_DPAD_CENTER ) {
      changeImage( 20 );
    } else if( cursor == 20 && keyCode == KeyEvent.KEYCODE_BACK ) {
      changeImage( 19 );
    } else if( cursor == 19 && keyCode == KeyEvent.KEYCODE_BACK ) {
      changeImage( 8 );
    } else if( cursor >= 11 && cursor <= 13 ) {
      switch( keyCode ) {
      case KeyEvent.KEYCODE_BACK:
        changeImage( 8 );
        break;
      case KeyEvent.KEYCODE_DPAD_LEFT:
        _image.setInAnimation( this, android.R.anim.slide_in_left );
        _image.setOutAnimation( this, android.R.anim.slide_out_right );
        if( cursor > 11 )
          changeImage( cursor - 1 );
        break;
      case KeyEvent.KEYCODE_DPAD_RIGHT:
        _image.setInAnimation( this, R.anim.slide_in_right );
        _image.setOutAnimation( this, R.anim.slide_out_left );
        if( cursor < 13 )
          changeImage( cursor + 1 );
        break;
      case KeyEvent.KEYCODE_DPAD_CENTER:
      case KeyEvent.KEYCODE_ENTER:
        if( cursor == 13 ) {
          changeImage( 14 );
        }
        break;
      }
    } else if( cursor == 14 && keyCode == KeyEvent.KEYCODE_BACK ) {
      changeImage( 13 );
    } else {
      // Left steps down only from 6 to 8 and right up only from 5 to 7, e.g. right on 7 shows 8
      // and right again stays on 8.
      switch( keyCode ) {
      case KeyEvent.KEYCODE_DPAD_LEFT:
        _image.setInAnimation( this, android.R.anim.slide_in_left );
        _image.setOutAnimation( this, android.R.anim.slide_out_right );
        if( cursor > 5 && cursor <= 8 )
          changeImage( cursor - 1 );
        break;
      case KeyEvent.KEYCODE_DPAD_RIGHT:
        _image.setInAnimation( this, R.anim.slide_in_right );
        _image.setOutAnimation( this, R.anim.slide_out_left );
        if( cursor >= 5 && cursor < 8 )
          changeImage( cursor + 1 );
        break;
      case KeyEvent.KEYCODE_DPAD_CENTER:
      case KeyEvent.KEYCODE_ENTER:
        if( cursor == 6 ) {
          _image.setInAnimation( this, R.anim.slide_in_right );
          _image.setOutAnimation( this, R.anim.slide_out_left );
          changeImage( 10 );
        }
        break;
      }
      // Only this branch passes keys on to the default Activity handling, even those handled just
      // above, which is how Back can leave from, e.g., image 0.
      consume = super.onKeyDown( keyCode, event );
    }

    return consume;
  }

  @Override
  public View makeView() {
    ImageView view = new ImageView( this );
    view.setBackgroundColor(Color.TRANSPARENT);
    view.setScaleType( ImageView.ScaleType.CENTER );
    view.setLayoutParams( new ImageSwitcher.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT ) );
    return view;
  }
}
