package com.weltaro.ott.vast;

import com.weltaro.ott.CLog;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The InLine element of a VAST Ad: its Creatives, read from the Creative children of its
 * Creatives element.
 */
public class InLine {
	/**
	 * Never null: empty when there is no Creatives child or every Creative failed to parse.
	 */
	private ArrayList<Creative> creatives;

	public InLine(Node inlineNode){
		this.creatives = new ArrayList<Creative>();
		NodeList children = inlineNode.getChildNodes();
		for(int i=0;i<children.getLength();i++){
			// Only the first Creatives child is read; without one the list stays empty.
			if(children.item(i).getNodeName().equals("Creatives")){
				NodeList creativeNodes = children.item(i).getChildNodes();
				for(int j=0;j<creativeNodes.getLength();j++){
					// Only direct children named Creative count; text nodes and other elements are
					// skipped.
					if(creativeNodes.item(j).getNodeName().equals("Creative")){
						try{
							creatives.add(new Creative(creativeNodes.item(j)));
						}catch (NumberFormatException e){
							// A non-numeric sequence skips that Creative only.
							CLog.e("",e);
						}
					}
				}
				// Any later Creatives element is left unread.
				break;
			}
		}
	}
}
