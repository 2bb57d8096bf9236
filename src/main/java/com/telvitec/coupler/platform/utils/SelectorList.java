package com.telvitec.coupler.platform.utils;

import org.w3c.dom.NodeList;

/**
 * The nodes an XPath expression selected from a Selector's document.
 */
public class SelectorList {

    private final NodeList nodes;

    SelectorList(NodeList nodes) {
        this.nodes = nodes;
    }

    /**
     * The text of each selected node, in document order; empty when nothing matched.
     */
    public String[] extract() {
        String[] texts = new String[nodes.getLength()];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = nodes.item(i).getTextContent();
        }
        return texts;
    }
}
