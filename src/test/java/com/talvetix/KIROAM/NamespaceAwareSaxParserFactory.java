/*
 * Hands out SAX parsers from the JDK's built-in factory with namespace awareness switched on, so
 * the parsers report element local names. Feature reads and writes go to that wrapped factory, and
 * each newSAXParser call returns a fresh parser from it.
 */
package com.talvetix.KIROAM;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * The host's part: Android's default SAX parser reports local names, the JDK's does so only when
 * namespace aware. Robolectric hands the app the JDK's parser, so the runs name this factory in
 * the system property javax.xml.parsers.SAXParserFactory.
 */
public class NamespaceAwareSaxParserFactory extends SAXParserFactory {
	/**
	 * newDefaultInstance returns the built-in factory regardless of the system property, whereas
	 * newInstance would find this class again.
	 */
	private final SAXParserFactory _factory = SAXParserFactory.newDefaultInstance();
	
	public NamespaceAwareSaxParserFactory() {
		// Set once in the constructor, so every parser this factory creates is namespace aware.
		_factory.setNamespaceAware(true);
	}
	
	@Override
	public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
		return _factory.newSAXParser();
	}
	
	/**
	 * Features are kept on the wrapped factory, which is where the parsers are made.
	 */
	@Override
	public void setFeature(String name, boolean value) 
			throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		_factory.setFeature(name, value);
	}
	
	@Override
	public boolean getFeature(String name) 
			throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		return _factory.getFeature(name);
	}
}
