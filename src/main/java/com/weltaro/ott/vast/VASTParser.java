package com.weltaro.ott.vast;

import com.weltaro.ott.CLog;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Fetches a VAST document and finds the media file of its ad. It does network I/O, so it must not
 * run on the main thread.
 */
public class VASTParser {

	/**
	 * Returns the trimmed text of the first MediaFile element of the VAST document at vastUrl, in
	 * document order; null when there is none, or fetching or parsing fails.
	 */
	public static String getFirstMediaFile(String vastUrl){
		try{
			HttpResponse response = new DefaultHttpClient().execute(new HttpGet(vastUrl));
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(response.getEntity().getContent());
			// Searches the whole document, so the first MediaFile of any Ad or Creative wins.
			NodeList mediaFiles = doc.getElementsByTagName("MediaFile");
			// No MediaFile gives null, as a failure does, but is logged as a warning, not an
			// error.
			if(mediaFiles.getLength() == 0){
				CLog.w("No MediaFile in VAST: " + vastUrl);
				return null;
			}
			// Trimmed so that whitespace and newlines around the URL text are not passed on as
			// part of it.
			return mediaFiles.item(0).getTextContent().trim();
		}catch (Exception e){
			// Bad URLs, I/O and parse errors all mean no ad.
			CLog.e("Error while reading VAST: " + vastUrl, e);
			return null;
		}
	}
}
