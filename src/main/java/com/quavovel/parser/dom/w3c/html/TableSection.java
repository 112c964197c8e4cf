/*
 * A table or section keeps its rows as a collection that is built anew on each call, so insertRow
 * and deleteRow always check the index against the current rows.
 */
package com.quavovel.parser.dom.w3c.html;

import com.quavovel.parser.dom.DomException;
import com.quavovel.parser.dom.w3c.AllArray;
import com.quavovel.parser.dom.w3c.W3cUtils;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.html.HTMLElement;

/**
 * What a TABLE and its THEAD/TBODY/TFOOT share: the rows and inserting and deleting them.
 * A table's rows are all rows whose nearest table is this one; a section's rows are its children.
 */
public abstract class TableSection extends GomezHTMLElementImpl
{
	public TableSection(Document doc, String tag)
	{
		super(doc, tag);
	}

	public AllArray getRows()
	{
		return new GenericAllArray(getDocument(), this, "TR")
		{
			@Override
			protected boolean isValidNode(Node node)
			{
				if(!super.isValidNode(node))
					return false;
				// For a table, a row counts when its nearest TABLE ancestor is this table, which
				// skips rows of nested tables but includes rows inside sections.
				if(owner instanceof GomezHTMLTableElementImpl)
					return W3cUtils.getParent(node, "TABLE") == owner;
				return node.getParentNode() == owner;
			}
		};
	}

	public HTMLElement insertRow(int index) throws DOMException
	{
		GomezHTMLTableRowElementImpl row = (GomezHTMLTableRowElementImpl)getDocument().createElement("TR");
		insertRow(index, row);
		return row;
	}

	protected void insertRow(int index, GomezHTMLTableRowElementImpl row)
	{
		AllArray rows = getRows();
		// With 3 rows, -1 or 3 appends the new row and 1 inserts it before the second row; 4 or -2
		// throws.
		if(index < -1 || index > rows.getLength())
			throw DomException.invalidArgument();

		if(index == -1 || index == rows.getLength())
			appendChild(row);
		else
			insertBefore(row, rows.item(index));
	}

	public void deleteRow(int index) throws DOMException
	{
		AllArray rows = getRows();
		if(index == -1)
			index = rows.getLength() - 1;
		if(index < 0 || index >= rows.getLength())
			throw DomException.invalidArgument();

		Node row = rows.item(index);
		// A row is removed from its actual parent, since a table's rows may sit inside a section.
		row.getParentNode().removeChild(row);
	}
}
