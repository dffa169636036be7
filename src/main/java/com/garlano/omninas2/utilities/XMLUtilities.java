/*
 * Looks only at direct children, never deeper descendants, and matches node names exactly, so any
 * namespace prefix must be part of name. getChildNodeByName builds the whole list and takes its
 * head.
 */
package com.garlano.omninas2.utilities;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Small helpers for walking a DOM tree by element name.
 */
public class XMLUtilities {
	/**
	 * The first child element named name, or null when there is none or node is null.
	 */
	public static Node getChildNodeByName(Node node, String name) {
		ArrayList<Node> children = getChildrenByName(node, name);
		return children.isEmpty() ? null : children.get(0);
	}

	/**
	 * Every child element named name, in document order.
	 */
	public static ArrayList<Node> getChildrenByName(Node node, String name) {
		ArrayList<Node> result = new ArrayList<Node>();
		if (node == null) {
			return result;
		}
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			// Text and comment nodes are skipped, including the whitespace text between tags.
			if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals(name)) {
				result.add(child);
			}
		}
		return result;
	}

	/**
	 * The text the node holds; an element with no text gives "".
	 */
	public static String getNodeValue(Node node) {
		// For an element this joins the text of every descendant, so nested elements add their
		// text too.
		return node.getTextContent();
	}

	/**
	 * The value of the named attribute, or null when the node has no such attribute.
	 */
	public static String getNodeAttribute(Node node, String name) {
		// getAttributes gives null for nodes other than elements, so node must be an element.
		Node attribute = node.getAttributes().getNamedItem(name);
		return attribute == null ? null : attribute.getNodeValue();
	}
}
