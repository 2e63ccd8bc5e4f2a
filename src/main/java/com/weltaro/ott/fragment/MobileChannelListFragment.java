/*
 * Shows the mobile channel list: tapping a channel loads that channel's program titles into a
 * second list, and tapping a title opens that program in the hosting ChannelPlayActivity. Loading
 * chains three steps: a content request for the channel, registering the content-change listener,
 * then a channel-number request whose callback fills the list. The listener is removed again once
 * a program is opened.
 */
package com.weltaro.ott.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.weltaro.ott.ChannelPlayActivity;
import com.weltaro.ott.R;
import com.weltaro.ott.data.CChannel;
import com.weltaro.ott.data.CChannelContent;
import com.weltaro.ott.data.CProgram;
import com.weltaro.ott.data.singleton.SGChannels;
import com.weltaro.ott.data.singleton.SGContents;

import java.util.ArrayList;
import java.util.List;

public class MobileChannelListFragment extends ChannelListFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.channel_list, null, false);
	}
	
	@Override
	protected void loadPrograms(final String chno) {
		final ListView plist = (ListView)getView().findViewById(R.id.program_list);
		// The program list is made visible before its data arrives.
		plist.setVisibility(View.VISIBLE);
		
		SGContents.requestContent(chno, new SGContents.CBContentRequest() {
			
			@Override
			public void execute(final CChannelContent content) {
				SGContents.addOnContentChangeListener(mContentChangeListener);
				
				// The channel-number list it returns is not read here.
				SGChannels.requestChannelNoList(new SGChannels.CBChannelNoListRequest() {
					
					@Override
					public void execute(ArrayList<String> channelNoList) {
						List<CProgram> programs = content.getPrograms();
						
						// An empty program list clears any earlier channel's programs.
						if (programs.size() == 0) {
							plist.setAdapter(null);
							return;
						}
						
						ArrayList<String> programInfos = new ArrayList<String>();
						
						// Titles are added in program order, so a list position is also an index
						// into the programs.
						for (CProgram p : programs) {
							programInfos.add(p.getTitle());
						}
						
						ArrayAdapter<String> ada = new ArrayAdapter<String>(getActivity(),
								android.R.layout.simple_list_item_1, programInfos);
						
						plist.setAdapter(ada);
						
						plist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								// Reads the programs of the captured content again when clicked,
								// and gets the one at the clicked position.
								List<CProgram> videos = content.getPrograms();
								
								if (videos.size() == 0)
									return;
								
								CProgram video = videos.get(position);
								String videoId = video.getId();
								
								//Open program directly
								((ChannelPlayActivity)getActivity()).openChannel(chno, videoId, false);
								
								SGContents.removeOnContentChangeListener(mContentChangeListener);
							}
						});
					}
				});
			}
		});
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The clicked position is used directly as an index into mChannels.
		CChannel ch = mChannels.get(position);
		
		loadPrograms(ch.getNo());
	}
}
