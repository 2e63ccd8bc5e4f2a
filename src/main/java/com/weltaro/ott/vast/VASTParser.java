package com.weltaro.ott.vast;

import com.weltaro.ott.CLog;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Fetches a VAST document and finds the media file of its ad. It does network I/O, so it must not
 * run on the main thread.
 */
public class VASTParser {

	private VASTParser(){
	}

	/**
	 * Returns the trimmed text of the first MediaFile element of the VAST document at vastUrl, in
	 * document order; null when there is none, it is empty, or fetching or parsing fails.
	 */
	public static String getFirstMediaFile(String vastUrl){
		HttpClient client = new DefaultHttpClient();
		try{
			HttpResponse response = client.execute(new HttpGet(vastUrl));
			int status = response.getStatusLine().getStatusCode();
			byte[] body = response.getEntity() == null ? new byte[0] : EntityUtils.toByteArray(response.getEntity());
			if(status != 200){
				CLog.w("VAST request failed (" + status + "): " + vastUrl);
				return null;
			}

			Document doc = newDocumentBuilder().parse(new ByteArrayInputStream(body));
			NodeList mediaFiles = doc.getElementsByTagName("MediaFile");
			if(mediaFiles.getLength() == 0){
				CLog.w("No MediaFile in VAST: " + vastUrl);
				return null;
			}
			String url = mediaFiles.item(0).getTextContent();
			url = url == null ? "" : url.trim();
			if(url.length() == 0){
				CLog.w("Empty MediaFile in VAST: " + vastUrl);
				return null;
			}
			return url;
		}catch (Exception e){
			// Bad URLs, I/O and parse errors all mean no ad.
			CLog.e("Error while reading VAST: " + vastUrl, e);
			return null;
		}finally{
			client.getConnectionManager().shutdown();
		}
	}

	private static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try{
			// A VAST file needs no DTD; refusing one keeps external entities out.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		}catch (ParserConfigurationException e){
			// Parsers without this feature (Android's) do not fetch external entities anyway.
		}
		factory.setExpandEntityReferences(false);
		return factory.newDocumentBuilder();
	}
}
