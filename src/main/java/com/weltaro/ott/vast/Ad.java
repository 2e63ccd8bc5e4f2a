/*
 * Builds an ad from a DOM Ad element by reading its id and sequence attributes and passing its
 * first InLine child to InLine.
 */
package com.weltaro.ott.vast;

import com.weltaro.ott.CLog;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Ad {
    private String id;
    private int sequence;
    private InLine inline;

    public Ad(Node adnode){
        NamedNodeMap attrs = adnode.getAttributes();
        Node idAttr = attrs.getNamedItem("id");
        if(idAttr != null) this.id = idAttr.getNodeValue();
        Node sequenceAttr = attrs.getNamedItem("sequence");
        if(sequenceAttr != null){
            try{
                this.sequence = Integer.parseInt(sequenceAttr.getNodeValue());
            }catch (NumberFormatException e){
                CLog.e("",e);
            }
        }
        NodeList children = adnode.getChildNodes();
        for(int i=0;i<children.getLength();i++){
            if(children.item(i).getNodeName().equals("InLine")){
                inline = new InLine(children.item(i));
                // Stops at the first InLine child; if there is none, inline stays null.
                break;
            }
        }
    }
}
