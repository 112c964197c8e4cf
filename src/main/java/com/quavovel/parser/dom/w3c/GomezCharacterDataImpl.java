/*
 * Text storage for text and comment nodes. data is never null, because null input becomes an empty
 * string. Every edit builds a new string and passes it through setData. check validates offsets,
 * and a range that runs past the end is cut off at the end.
 */
package com.quavovel.parser.dom.w3c;

import org.w3c.dom.CharacterData;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;

/**
 * The text-holding part shared by text and comment nodes.
 */
public abstract class GomezCharacterDataImpl extends GomezNodeImpl implements CharacterData
{
	private String data;

	public GomezCharacterDataImpl(Document owner, String data)
	{
		super(owner);
		this.data = data == null ? "" : data;
	}

	public String getData() throws DOMException
	{
		return data;
	}

	public void setData(String data) throws DOMException
	{
		this.data = data == null ? "" : data;
	}

	public int getLength()
	{
		// Counts UTF-16 chars, as String.length does.
		return data.length();
	}

	@Override
	public String getNodeValue() throws DOMException
	{
		return getData();
	}

	@Override
	public void setNodeValue(String value) throws DOMException
	{
		setData(value);
	}

	@Override
	public String getTextContent() throws DOMException
	{
		return getData();
	}

	@Override
	public void setTextContent(String textContent) throws DOMException
	{
		setData(textContent);
	}

	public String substringData(int offset, int count) throws DOMException
	{
		check(offset, count);
		// e.g. data "hello" with substringData(3, 10) gives "lo"; an offset equal to the length
		// gives "".
		return data.substring(offset, Math.min(data.length(), offset + count));
	}

	public void appendData(String arg) throws DOMException
	{
		setData(data + arg);
	}

	public void insertData(int offset, String arg) throws DOMException
	{
		check(offset, 0);
		setData(data.substring(0, offset) + arg + data.substring(offset));
	}

	public void deleteData(int offset, int count) throws DOMException
	{
		replaceData(offset, count, "");
	}

	public void replaceData(int offset, int count, String arg) throws DOMException
	{
		check(offset, count);
		// e.g. "hello" with replaceData(1, 2, "EY") becomes "hEYlo"; deleteData passes "" as the
		// replacement.
		setData(data.substring(0, offset) + arg + data.substring(Math.min(data.length(), offset + count)));
	}

	private void check(int offset, int count)
	{
		// An offset may equal the length, which lets insertData append at the end.
		if(offset < 0 || offset > data.length() || count < 0)
			throw new DOMException(DOMException.INDEX_SIZE_ERR, "Offset " + offset + " out of range");
	}

	@Override
	public String toString()
	{
		return getNodeName() + ": " + data;
	}
}
