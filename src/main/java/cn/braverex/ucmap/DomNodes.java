package cn.braverex.ucmap;

import org.w3c.dom.Node;

/**
 * Steps through a DOM tree over elements only, past text and comments.
 */
final class DomNodes {
	/**
	 * The first element child, or null.
	 */
	static Node firstChild(Node node) {
		return element(node.getFirstChild());
	}

	/**
	 * The next element sibling, or null.
	 */
	static Node nextSibling(Node node) {
		return element(node.getNextSibling());
	}

	private static Node element(Node node) {
		while (node != null && node.getNodeType() != Node.ELEMENT_NODE)
			node = node.getNextSibling();
		return node;
	}
}
