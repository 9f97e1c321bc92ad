package com.talvetix.handler;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that builds one map per itemTag element. Each map holds the text of the expected
 * child tags.
 */
public class XmlItemHandler extends DefaultHandler
{
	private String _itemTag;
	private String[] _expectedTags;
	private HashMap<String, StringBuilder> _collectedTags;
	private String _currentElement = "";
	private boolean _inItemTag = false;
	private boolean _inNestedItemTag = false;
	private ArrayList<HashMap<String, StringBuilder>> _items;
	private HashMap<String, String> _valueFromAttribute;

	/**
	 * 
	 * @param itemTag The tag that separates distinct blocks of XML data.
	 * @param expectedTags The child tags of itemTag that the parser should capture.
	 * 
	 */
	public XmlItemHandler(final String itemTag, final String[] expectedTags)
	{
		_itemTag = itemTag;
		_expectedTags = expectedTags;
		// Maps a tag to an attribute name. Such tags take that attribute's value instead of their
		// text.
		_valueFromAttribute = new HashMap<String, String>(0);
		_items = new ArrayList<HashMap<String,StringBuilder>>(1);
	}
	
	public void useAttributeValueForTag(final String tag, final String attributeName)
	{
		_valueFromAttribute.put(tag, attributeName);
	}
	
	public int size()
	{
		return _items.size();
	}

	/**
	 * Returns null for a tag that is not expected. An index outside 0..size()-1 throws
	 * IndexOutOfBoundsException.
	 */
	public String getValueForIndex(final int index, final String tag)
	{
		final HashMap<String, StringBuilder> item = _items.get(index);
		if (item != null)
		{
			final StringBuilder tagValue = item.get(tag);
			if (tagValue != null)
			{
				return tagValue.toString();
			}
		}
		return null;
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException
	{
		// Text is kept only inside an item, for an expected tag, and not for attribute-sourced
		// tags. Text after a child's end tag is lost, because endElement resets _currentElement.
		if (_collectedTags != null && _collectedTags.containsKey(_currentElement) &&
			!_valueFromAttribute.containsKey(_currentElement))
		{
			_collectedTags.get(_currentElement).append(ch, start, length);
		}
	}

	@Override
	public void startElement(final String uri, String localName, final String qName,
							 final Attributes attributes) throws SAXException
	{
		// A parser that is not namespace-aware leaves localName empty; qName then names the tag.
		localName = localName.length() > 0 ? localName : qName;
		_currentElement = localName;
		if (!_inItemTag && localName.equals(_itemTag))
		{
			// Found the start of an item
			_inItemTag = true;
			// Each item gets fresh, empty builders for every expected tag.
			_collectedTags = new HashMap<String, StringBuilder>(_expectedTags.length);
			for (int tagIndex = 0; tagIndex < _expectedTags.length; tagIndex++)
			{
				_collectedTags.put(_expectedTags[tagIndex], new StringBuilder());
			}
		}
		else if (_collectedTags != null)
		{
			// This is an XML element inside of a top-level <item> entry
			final String useName = useThisName(localName, qName);
			if (useName != null)
			{
				// A nested element named like itemTag is flagged so its end tag does not close the
				// outer item.
				if (localName.equals(_itemTag))
				{
					// This element has the same name as the item tag
					_inNestedItemTag = true;
				}
				// A repeated child tag restarts its value, so the last occurrence wins.
				_collectedTags.get(useName).setLength(0);
				_currentElement = useName;
				if (_valueFromAttribute.containsKey(useName))
				{
					final String value = attributes.getValue(_valueFromAttribute.get(useName));
					if (value != null)
					{
						_collectedTags.get(useName).append(value);
					}
				}
			}
			else if (localName.equals(_itemTag))
			{
				// This element has the same name as the item tag
				_inNestedItemTag = true;
			}
		}
		else if (localName.equals(_itemTag))
		{
			// This element has the same name as the item tag
			_inNestedItemTag = true;
		}
	}

	@Override
	public void endElement(final String uri, String localName, final String qName)
						   throws SAXException
	{
		localName = localName.length() > 0 ? localName : qName;
		if (localName.equals(_itemTag))
		{
			if (_inNestedItemTag)
			{
				_inNestedItemTag = false;
			}
			else
			{
				_inItemTag = false;
				_items.add(_collectedTags);
				_collectedTags = null;
			}
		}
		_currentElement = "";
	}
	
	/**
	 * Tries localName first, then qName, which covers parsers that are not namespace-aware and
	 * leave localName empty. Returns null outside an item or for unexpected tags.
	 */
	private String useThisName(final String localName, final String qName)
	{
		String useName = null;
		if (_collectedTags != null)
		{
			if (_collectedTags.containsKey(localName))
			{
				useName = localName;
			}
			else if (_collectedTags.containsKey(qName))
			{
				useName =qName;
			}
		}
		return useName;
	}
}
