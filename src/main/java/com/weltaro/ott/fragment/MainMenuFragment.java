/*
 * Moves a highlight over nine main-menu items in response to arrow and OK presses forwarded by the
 * host activity. Each item has a focused and a plain view at the same index in FOCUSED and
 * UNFOCUSED, and mCursor picks the pair. Every move calls hideFocus, changes mCursor, then calls
 * showFocus. Index 0 sits alone above two rows, 1 to 4 and 5 to 8.
 */
package com.weltaro.ott.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.weltaro.ott.BrowseChannelActivity;
import com.weltaro.ott.ChannelPlayActivity;
import com.weltaro.ott.DummyImageActivity;
import com.weltaro.ott.R;

public class MainMenuFragment extends Fragment {

	private static final int FOCUSED[] = new int[] {
		R.id.mmf_search, R.id.mmf_history, R.id.mmf_favorite,
		R.id.mmf_chlist, R.id.mmf_favlist, R.id.mmf_category,
		R.id.mmf_event, R.id.mmf_shop, R.id.mmf_settings
	};
	
	private static final int UNFOCUSED[] = new int[] {
		R.id.mm_search, R.id.mm_history, R.id.mm_favorite,
		R.id.mm_chlist, R.id.mm_favlist, R.id.mm_category,
		R.id.mm_event, R.id.mm_shop, R.id.mm_settings
	};
	
	private int mCursor = 1;
	
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.main_menu, null, false);
	}
	
	@Override public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getActivity().findViewById(R.id.mm_search).setVisibility(View.VISIBLE);
		showFocus();
	}
	
	private void hideFocus() {
		getActivity().findViewById(UNFOCUSED[mCursor]).setVisibility(View.VISIBLE);
		getActivity().findViewById(FOCUSED[mCursor]).setVisibility(View.INVISIBLE);
	}
	
	private void showFocus() {
		getActivity().findViewById(UNFOCUSED[mCursor]).setVisibility(View.INVISIBLE);
		getActivity().findViewById(FOCUSED[mCursor]).setVisibility(View.VISIBLE);
	}
	
	public void onRightPressed() {
		hideFocus();
		switch (mCursor) {
		// Right wraps within a row, so 4 goes to 1 and 8 goes to 5. From 0, the default step goes
		// to 1.
		case 4:
			mCursor = 1;
			break;
			
		case 8:
			mCursor = 5;
			break;
			
		default:
			mCursor++;
			break;
		}
		showFocus();
	}
	
	public void onLeftPressed() {
		hideFocus();
		switch (mCursor) {
		case 1:
			mCursor = 4;
			break;
			
		case 5:
			mCursor = 8;
			break;
			
		default:
			// Left wraps 1 to 4 and 5 to 8, and the guard keeps 0 at 0.
			if (mCursor > 0) mCursor--;
			break;
		}
		showFocus();
	}
	
	public void onUpPressed() {
		hideFocus();
		// Every index from 1 to 4 goes to 0, since 4 minus 4 is also 0. Indexes 5 to 8 go to the
		// item above, for example 6 to 2.
		if (mCursor < 4) {
			mCursor = 0;
		}
		else {
			mCursor -= 4;
		}
		showFocus();
	}
	
	public void onDownPressed() {
		hideFocus();
		// Down from the top row adds 4, for example 2 to 6. The bottom row stays where it is.
		if (mCursor == 0) {
			mCursor = 1;
		}
		else if (mCursor < 5) {
			mCursor += 4;
		}
		showFocus();
	}
	
	public void onOKPressed() {
		Intent intent;
		
		switch (mCursor) {
		case 3:	// channel list
			intent = new Intent(getActivity(), BrowseChannelActivity.class);
			// The cast requires the host to be a ChannelPlayActivity.
			intent.putExtra(BrowseChannelActivity.EXTRA_ENTER_CH, ((ChannelPlayActivity)getActivity()).getCurrentChannelNo());
			break;
			
		default:
			intent = new Intent(getActivity(), DummyImageActivity.class);
			// All other items open the same activity, and the extra "no" tells it which item was
			// chosen.
			intent.putExtra("no", mCursor);
			break;
		}
		
		startActivity(intent);
		getActivity().overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}
}
