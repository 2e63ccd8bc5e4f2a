/*
 * Wraps every Ad element in the document, at any depth and in document order, as an Ad in a list.
 */
package com.weltaro.ott.vast;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class VAST {
    private ArrayList<Ad> ads;

    public VAST(Document doc){
        this.ads = new ArrayList<Ad>();
        NodeList eles = doc.getElementsByTagName("Ad");
        for(int i=0;i<eles.getLength();i++){
            ads.add(new Ad(eles.item(i)));
        }
    }
}
