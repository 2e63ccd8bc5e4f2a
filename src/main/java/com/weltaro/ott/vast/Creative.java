/*
 * Copies a Creative element's id, sequence, adId and apiFramework attributes into fields; a
 * missing attribute leaves its field null, or 0 for sequence.
 */
package com.weltaro.ott.vast;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class Creative {
    private String id;
    private int sequence;
    private String adId;
    private String apiFramework;

    public Creative(Node node){
        NamedNodeMap attrs = node.getAttributes();
        Node attr;
        if((attr = attrs.getNamedItem("id")) != null)
            this.id = attr.getNodeValue();
        if((attr = attrs.getNamedItem("sequence")) != null)
            this.sequence = Integer.parseInt(attr.getNodeValue());
        if((attr = attrs.getNamedItem("adId")) != null)
            this.adId = attr.getNodeValue();
        if((attr = attrs.getNamedItem("apiFramework")) != null)
            this.apiFramework = attr.getNodeValue();
    }
}
