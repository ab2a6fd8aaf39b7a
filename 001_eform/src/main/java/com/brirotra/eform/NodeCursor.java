package com.brirotra.eform;

import com.wm.data.IDataCursor;

import org.w3c.dom.Node;

/**
 * Utility class that keeps track of what the Node object is for a particular IData. 
 * The purpose of this is to help with updating the namespaces for the XDP Form template.
 * 
 *
 */
class NodeCursor
{
	public Node node;
	public IDataCursor cursor;
	
	/**
	 * Pairs a DOM node with the cursor over the IData built for that node; both fields are public
	 * and may be reassigned by callers.
	 */
	public NodeCursor(Node node, IDataCursor cursor)
	{
		this.node = node;
		this.cursor = cursor;
	}
}
