/*
 * Shows the channel list as a five-column grid and slides it sideways with the D-pad. onCreate
 * asks SGChannels for the channels and lays out one slot per channel in _chs; each slot asks
 * SGContents for its channel's current program to get a thumbnail. It also gathers every channel's
 * programs to build up to fifteen program slots each in _next_chs and _prev_chs. The slot chosen
 * by the enter_ch extra becomes mCursor and is enlarged by showFocus; hideFocus reverses
 * showFocus's margin shifts on the slot at mCursor, so it should follow a showFocus on that same
 * slot.
 */
package com.weltaro.ott;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.weltaro.ott.data.CChannel;
import com.weltaro.ott.data.CChannelContent;
import com.weltaro.ott.data.CProgram;
import com.weltaro.ott.data.singleton.SGChannels;
import com.weltaro.ott.data.singleton.SGContents;

import java.util.ArrayList;
import java.util.Collections;

public class BrowseChannelActivity extends Activity {

    /**
     * Intent extra holding a channel number; the channel for which isNo matches it gets the first
     * focus.
     */
    public static final String EXTRA_ENTER_CH = "enter_ch";

    /**
     * The grid is 5 columns wide; fillDummyNext and fillDummyPrev stop at 15 slots, which is
     * COL_COUNT * ROW_COUNT.
     */
    private static final int COL_COUNT = 5, ROW_COUNT = 3;
    /**
     * _chs holds the channel grid; _prev_chs and _next_chs hold program grids that onCreate parks
     * to the left and right and the arrow keys move together with _chs.
     */
    private RelativeLayout _chs, _prev_chs, _next_chs;
    /**
     * Index into mSlots of the focused slot; stays 0 when no channel matches the enter_ch extra.
     */
    private int mCursor = 0;
    /**
     * Volley image loader shared by every slot, built in onCreate with a BitmapLruCache as its
     * image cache.
     */
    ImageLoader imageLoader;
    /**
     * mSlots holds the channel slot views in the order they were laid out, so an index is both a
     * grid position and a valid mCursor value.
     */
    private ArrayList<View> mSlots, mPrevSlots, mNextSlots;

    SGContents.CBContentRequest prevPageRequest = new SGContents.CBContentRequest() {
        @Override
        public void execute(CChannelContent content) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.browse_channel);
        _chs = (RelativeLayout) findViewById(R.id.chs);
        _prev_chs = (RelativeLayout) findViewById(R.id.prev_chs);
        _next_chs = (RelativeLayout) findViewById(R.id.next_chs);
        ImageLoader.ImageCache imageCache = new BitmapLruCache();
        imageLoader = new ImageLoader(Volley.newRequestQueue(this), imageCache);

        SGChannels.requestChannels(new SGChannels.CBChannelListRequest() {
            @Override
            public void execute(final ArrayList<CChannel> channels) {
                // Kept before removeAllViews and added back because the first row of slots is
                // placed BELOW top_padding; clearing first also drops slots left from any earlier
                // run of this callback.
                final View topPadding = _chs.findViewById(R.id.top_padding);

                mSlots = new ArrayList<View>();
                _chs.removeAllViews();
                _chs.addView(topPadding);
                final String enterCh = getIntent().getStringExtra(EXTRA_ENTER_CH);
                for(final CChannel ch : channels) {
                    // Inflating with _chs as root but not attaching gives the view
                    // RelativeLayout.LayoutParams, which the cast below relies on.
                    final View v = getLayoutInflater().inflate(R.layout.li_bch, _chs, false);

                    // The slot view v is captured, so the image lands on this slot whenever the
                    // answer arrives; the launcher icon is used when there is no current program
                    // or it has no thumbnail URL.
                    SGContents.requestContent(ch.getNo(), new SGContents.CBContentRequest() {
                        public void execute(CChannelContent content) {
                            CProgram p = content.getCurrentProgram();
                            if(p != null) {
                                String thumbUrl = p.getThumbnailUrl();
                                if(thumbUrl != null) {
                                    CNetworkImageView img = (CNetworkImageView)v.findViewById(R.id.image);
                                    img.setImageUrl(thumbUrl, imageLoader);
                                } else {
                                    CNetworkImageView img = (CNetworkImageView)v.findViewById(R.id.image);
                                    img.setImageResource(R.drawable.ic_launcher);
                                }
                            } else {
                                CNetworkImageView img = (CNetworkImageView)v.findViewById(R.id.image);
                                img.setImageResource(R.drawable.ic_launcher);
                            }
                        }
                    });

                    // Pads a one-character channel number with a leading zero: "7" with title News
                    // gives "07 News", while "12" stays as is.
                    String text = ch.getNo().length() < 2 ? "0" + ch.getNo() : ch.getNo();
                    text += " ";
                    text += ch.getTitle();
                    ((TextView)v.findViewById(R.id.text)).setText(text);

                    RelativeLayout.LayoutParams par = (RelativeLayout.LayoutParams)v.getLayoutParams();
                    int pos = mSlots.size();
                    // The id is the slot index plus a fixed offset, so later slots can name
                    // earlier ones in their BELOW and RIGHT_OF rules.
                    v.setId(pos + 34);
                    // Slot pos goes in row pos / 5, column pos % 5: pos 7 sits below slot 2 and
                    // right of slot 6, while pos 5 starts row two below slot 0 at the left edge
                    // with the extra horizontal padding.
                    if(pos < COL_COUNT) {
                        par.addRule(RelativeLayout.BELOW, R.id.top_padding);
                    } else {
                        par.addRule(RelativeLayout.BELOW, mSlots.get(pos-COL_COUNT).getId());
                    }
                    if(pos % COL_COUNT == 0) {
                        par.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                        par.leftMargin += getResources().getDimensionPixelSize(R.dimen.bch_horizontal_padding);
                    } else {
                        par.addRule(RelativeLayout.RIGHT_OF,
                                mSlots.get(pos-1).getId());
                    }
                    _chs.addView(v, par);
                    mSlots.add(v);

                    // If several channels match, the last one wins, since each match overwrites
                    // mCursor.
                    if(ch.isNo(enterCh)) {
                        mCursor = mSlots.size() - 1;
                    }
                }

                // Each of the loops below gathers every channel's programs into its own list.
                final ArrayList<CProgram> ps = new ArrayList<CProgram>(), prevPs = new ArrayList<CProgram>();
                // Each callback appends its programs to the shared list ps; the grid is built
                // once, when the callback for the channel at the end of the list runs, from
                // whatever ps holds at that moment.
                for(final CChannel ch : channels) {
                    SGContents.requestContent(ch.getNo(), new SGContents.CBContentRequest() {
                        public void execute(CChannelContent content) {
                            ps.addAll(content.getPrograms());

                            if(channels.indexOf(ch) == channels.size() - 1) {
                                fillDummyNext(ps);
                            }
                        }

                        // Builds the next grid from ps reversed, so programs appended last come
                        // first, using the same five-column placement as the channel grid.
                        private void fillDummyNext(ArrayList<CProgram> ps) {
                            Collections.reverse(ps);
                            ArrayList<View> slots = new ArrayList<View>();
                            for(final CProgram p : ps) {
                                final View nv = getLayoutInflater().inflate(R.layout.li_bch, _next_chs, false);
                                if(p != null) {
                                    String thumbUrl = p.getThumbnailUrl();
                                    if(thumbUrl != null) {
                                        CNetworkImageView img = (CNetworkImageView)nv.findViewById(R.id.image);
                                        img.setImageUrl(thumbUrl, imageLoader);
                                    } else {
                                        CNetworkImageView img = (CNetworkImageView)nv.findViewById(R.id.image);
                                        img.setImageResource(R.drawable.ic_launcher);
                                    }
                                } else {
                                    CNetworkImageView img = (CNetworkImageView)nv.findViewById(R.id.image);
                                    img.setImageResource(R.drawable.ic_launcher);
                                }

                                String text = p.getChNo().length() < 2 ? "0" + p.getChNo() : p.getChNo();
                                text += " ";
                                text += p.getTitle();
                                ((TextView)nv.findViewById(R.id.text)).setText(text);

                                RelativeLayout.LayoutParams par = (RelativeLayout.LayoutParams)nv.getLayoutParams();
                                int pos = slots.size();
                                // These ids use a different offset from the channel slots; the
                                // next and previous grids reuse the same ids, but each grid sits
                                // in its own container.
                                nv.setId(pos + 549);
                                if(pos < COL_COUNT) {
                                    par.addRule(RelativeLayout.BELOW, R.id.top_padding);
                                } else {
                                    par.addRule(RelativeLayout.BELOW, slots.get(pos-COL_COUNT).getId());
                                }
                                if(pos % COL_COUNT == 0) {
                                    par.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                                    par.leftMargin += getResources().getDimensionPixelSize(R.dimen.bch_horizontal_padding);
                                } else {
                                    par.addRule(RelativeLayout.RIGHT_OF,
                                            slots.get(pos-1).getId());
                                }
                                slots.add(nv);

                                _next_chs.addView(nv, par);
                                // COL_COUNT * ROW_COUNT is 15, so at most three full rows are
                                // built; with fewer programs the last row is only partly filled.
                                if(slots.size() == COL_COUNT * ROW_COUNT) {
                                    break;
                                }
                            }
                        }
                    });
                }

                for(final CChannel ch : channels) {
                    SGContents.requestContent(ch.getNo(), new SGContents.CBContentRequest() {
                        public void execute(CChannelContent content) {
                            // Same as the next grid, but fed from its own list prevPs and built
                            // into _prev_chs.
                            prevPs.addAll(content.getPrograms());

                            if(channels.indexOf(ch) == channels.size() - 1) {
                                fillDummyPrev(prevPs);
                            }
                        }

                        private void fillDummyPrev(ArrayList<CProgram> ps) {
                            Collections.reverse(ps);
                            ArrayList<View> slots = new ArrayList<View>();
                            for(final CProgram p : ps) {
                                final View nv = getLayoutInflater().inflate(R.layout.li_bch, _prev_chs, false);
                                if(p != null) {
                                    String thumbUrl = p.getThumbnailUrl();
                                    if(thumbUrl != null) {
                                        CNetworkImageView img = (CNetworkImageView)nv.findViewById(R.id.image);
                                        img.setImageUrl(thumbUrl, imageLoader);
                                    } else {
                                        CNetworkImageView img = (CNetworkImageView)nv.findViewById(R.id.image);
                                        img.setImageResource(R.drawable.ic_launcher);
                                    }
                                } else {
                                    CNetworkImageView img = (CNetworkImageView)nv.findViewById(R.id.image);
                                    img.setImageResource(R.drawable.ic_launcher);
                                }

                                String text = p.getChNo().length() < 2 ? "0" + p.getChNo() : p.getChNo();
                                text += " ";
                                text += p.getTitle();
                                ((TextView)nv.findViewById(R.id.text)).setText(text);

                                RelativeLayout.LayoutParams par = (RelativeLayout.LayoutParams)nv.getLayoutParams();
                                int pos = slots.size();
                                nv.setId(pos + 549);
                                if(pos < COL_COUNT) {
                                    par.addRule(RelativeLayout.BELOW, R.id.top_padding);
                                } else {
                                    par.addRule(RelativeLayout.BELOW, slots.get(pos-COL_COUNT).getId());
                                }
                                if(pos % COL_COUNT == 0) {
                                    par.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                                    par.leftMargin += getResources().getDimensionPixelSize(R.dimen.bch_horizontal_padding);
                                } else {
                                    par.addRule(RelativeLayout.RIGHT_OF, slots.get(pos-1).getId());
                                }
                                slots.add(nv);

                                _prev_chs.addView(nv, par);
                                if(slots.size() == COL_COUNT * ROW_COUNT) {
                                    break;
                                }
                            }
                        }
                    });
                }

                // The left key adds 1000 to every x, taking _prev_chs from -1000 to 0; the right
                // key subtracts 1000, taking _next_chs from 1200 to 200.
                _prev_chs.setX(-1000);
                _next_chs.setX(1200);
                // Runs at once, while the thumbnail requests above may still be pending; it only
                // needs mSlots and mCursor, and with no channels there is no slot to focus.
                if(!mSlots.isEmpty()) {
                    showFocus();
                }
            }
        });
    }

    /**
     * Enlarges the slot at mCursor and offsets the size change with margins so its footprint stays
     * the same: with plain width 200, focused width 240 and horizontal padding 10, leftMargin
     * drops by 10 and rightMargin becomes -30, and 240 - 10 - 30 = 200.
     */
    private void showFocus() {
        View v = mSlots.get(mCursor);
        RelativeLayout.LayoutParams par = (RelativeLayout.LayoutParams)v.getLayoutParams();
        int fwidth = getResources().getDimensionPixelSize(R.dimen.bchf_slot_width);
        int fheight = getResources().getDimensionPixelSize(R.dimen.bchf_slot_height);
        int ufwidth = getResources().getDimensionPixelSize(R.dimen.bch_slot_width);
        int ufheight = getResources().getDimensionPixelSize(R.dimen.bch_slot_height);
        par.width = fwidth;
        par.height = fheight;
        // hideFocus adds the left and top shifts back, so focusing the same slot twice without a
        // hideFocus in between would shift it twice.
        par.leftMargin -= getResources().getDimensionPixelSize(R.dimen.bch_horizontal_padding);
        par.rightMargin = (ufwidth - fwidth) + getResources().getDimensionPixelSize(R.dimen.bch_horizontal_padding);
        par.topMargin -= getResources().getDimensionPixelSize(R.dimen.bch_vertical_padding);
        // With the top shift, the vertical footprint comes to the plain height plus bch_margin,
        // the same as hideFocus leaves it.
        par.bottomMargin = (ufheight - fheight) + getResources().getDimensionPixelSize(R.dimen.bch_vertical_padding)
                            + getResources().getDimensionPixelSize(R.dimen.bch_margin);
        v.setLayoutParams(par);
        v.setBackgroundResource(R.drawable.bchf_bg);

        // Image and caption get the focused width and are inset by bchf_img_border on the left,
        // the image also on the top.
        ImageView img = (ImageView)v.findViewById(R.id.image);
        LinearLayout.LayoutParams imgPar = (LinearLayout.LayoutParams)img.getLayoutParams();
        imgPar.width = getResources().getDimensionPixelSize(R.dimen.bchf_slot_img_width);
        imgPar.height = getResources().getDimensionPixelSize(R.dimen.bchf_slot_img_height);
        imgPar.leftMargin = getResources().getDimensionPixelSize(R.dimen.bchf_img_border);
        imgPar.topMargin = getResources().getDimensionPixelSize(R.dimen.bchf_img_border);
        img.setLayoutParams(imgPar);

        TextView t = (TextView)v.findViewById(R.id.text);
        LinearLayout.LayoutParams tPar = (LinearLayout.LayoutParams)t.getLayoutParams();
        tPar.width = getResources().getDimensionPixelSize(R.dimen.bchf_slot_img_width);
        tPar.height = getResources().getDimensionPixelSize(R.dimen.bchf_slot_text_height);
        tPar.leftMargin = getResources().getDimensionPixelSize(R.dimen.bchf_img_border);
        t.setLayoutParams(tPar);
        // getDimension returns pixels, so setTextSize is told the unit is pixels.
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.bchf_font_size));
        // Draws the enlarged slot above the neighbours it overlaps.
        v.bringToFront();
    }

    /**
     * Restores the plain slot size, adds back the left and top shifts from showFocus, sets the
     * right margin to 0 and the bottom to bch_margin, and clears the focus background.
     */
    private void hideFocus() {
        View v = mSlots.get(mCursor);
        RelativeLayout.LayoutParams par = (RelativeLayout.LayoutParams)v.getLayoutParams();
        int ufwidth = getResources().getDimensionPixelSize(R.dimen.bch_slot_width);
        int ufheight = getResources().getDimensionPixelSize(R.dimen.bch_slot_height);
        par.width = ufwidth;
        par.height = ufheight;
        par.leftMargin += getResources().getDimensionPixelSize(R.dimen.bch_horizontal_padding);
        par.rightMargin = 0;
        par.topMargin += getResources().getDimensionPixelSize(R.dimen.bch_vertical_padding);
        par.bottomMargin = getResources().getDimensionPixelSize(R.dimen.bch_margin);
        v.setLayoutParams(par);
        // An alpha of 0 makes the background fully transparent, replacing the drawable set by
        // showFocus.
        v.setBackgroundColor(Color.argb(0, 0, 0, 0));

        ImageView img = (ImageView)v.findViewById(R.id.image);
        LinearLayout.LayoutParams imgPar = (LinearLayout.LayoutParams)img.getLayoutParams();
        imgPar.width = getResources().getDimensionPixelSize(R.dimen.bch_slot_width);
        imgPar.height = getResources().getDimensionPixelSize(R.dimen.bch_slot_img_height);
        imgPar.leftMargin = 0;
        imgPar.topMargin = 0;
        img.setLayoutParams(imgPar);

        TextView t = (TextView)v.findViewById(R.id.text);
        LinearLayout.LayoutParams tPar = (LinearLayout.LayoutParams)t.getLayoutParams();
        tPar.width = getResources().getDimensionPixelSize(R.dimen.bch_slot_width);
        tPar.height = getResources().getDimensionPixelSize(R.dimen.bch_slot_text_height);
        tPar.leftMargin = 0;
        t.setLayoutParams(tPar);
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.bch_font_size));
    }

    /**
     * Shows the focused search view and hides the plain one; INVISIBLE keeps each view's space, so
     * the swap does not move other views.
     */
    private void focusSearch() {
        findViewById(R.id.bchf_search).setVisibility(View.VISIBLE);
        findViewById(R.id.bch_search).setVisibility(View.INVISIBLE);
    }

    private void unfocusSearch() {
        findViewById(R.id.bchf_search).setVisibility(View.INVISIBLE);
        findViewById(R.id.bch_search).setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Each arrow press moves all three containers by 1000 pixels over 400 ms from their
        // current x, so presses add up: two left presses move each by 2000, and a press during a
        // running animation starts from the in-between position.
        if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            AnimatorSet set = new AnimatorSet();
            ObjectAnimator o1 = ObjectAnimator.ofFloat(_prev_chs, "x", _prev_chs.getX() + 1000);
            ObjectAnimator o2 = ObjectAnimator.ofFloat(_next_chs, "x", _next_chs.getX() + 1000);
            ObjectAnimator o3 = ObjectAnimator.ofFloat(_chs, "x", _chs.getX() + 1000);
            set.playTogether(o1, o2, o3);
            set.setDuration(400);
            set.start();
        } if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            AnimatorSet set = new AnimatorSet();
            ObjectAnimator o1 = ObjectAnimator.ofFloat(_prev_chs, "x", _prev_chs.getX() - 1000);
            ObjectAnimator o2 = ObjectAnimator.ofFloat(_next_chs, "x", _next_chs.getX() - 1000);
            ObjectAnimator o3 = ObjectAnimator.ofFloat(_chs, "x", _chs.getX() - 1000);
            set.playTogether(o1, o2, o3);
            set.setDuration(400);
            set.start();
        }
        // Arrow keys and all other keys are still passed on to the default Activity handling.
        return super.onKeyDown(keyCode, event);
    }
}
