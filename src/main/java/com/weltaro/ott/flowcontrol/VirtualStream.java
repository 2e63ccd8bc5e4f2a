/*
 * Builds an HLS playlist from a sample stream. The target duration and media sequence come from
 * the stream, and each media entry becomes an EXTINF line carrying its duration, followed by a
 * localhost /streaming URL that uses the entry's index. The playlist is closed with EXT-X-ENDLIST.
 */
package com.weltaro.ott.flowcontrol;

public class VirtualStream {
	private StringBuilder out = new StringBuilder();
	
	public VirtualStream(Stream sampleStream, int port) {
		out.append("#EXTM3U\n");
		out.append("#EXT-X-TARGETDURATION:");
		out.append(sampleStream.getTargetDuration());
		out.append("\n");
		out.append("#EXT-X-MEDIA-SEQUENCE:");
		out.append(sampleStream.getMediaSequence());
		out.append("\n");
		
		int size = sampleStream.getMedias().size();
		for (int seq = 0; seq < size; seq++) {
			MediaURI media = sampleStream.getMedias().get(seq);
			
			out.append("#EXTINF:");
			out.append(media.duration);
			out.append(",\n");
			
			out.append("http://localhost:");
			out.append(port);
			out.append("/streaming?seq=");
			out.append(seq);
			out.append("\n");						
		}
		
		out.append("#EXT-X-ENDLIST\n");		
	}
	
	public String build() {
		return out.toString();
	}
}
