package com.telvitec.coupler.platform.utils;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * An XML text parsed once, to be queried with XPath expressions.
 */
public class Selector {

    private final Document document;

    /**
     * Throws IllegalArgumentException when the text is not well-formed XML.
     */
    public Selector(String xml) {
        try {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid XML", e);
        }
    }

    /**
     * The nodes that the expression selects, in document order.
     */
    public SelectorList xpath(String expression) {
        try {
            NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath()
                    .evaluate(expression, document, XPathConstants.NODESET);
            return new SelectorList(nodes);
        } catch (XPathExpressionException e) {
            throw new IllegalArgumentException("Invalid XPath " + expression, e);
        }
    }
}
