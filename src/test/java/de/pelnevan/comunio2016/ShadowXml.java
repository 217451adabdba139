package de.pelnevan.comunio2016;

import android.util.Xml;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import java.io.Reader;

import javax.xml.parsers.SAXParserFactory;

/**
 * Robolectric has no native Expat behind android.util.Xml.parse: the host's namespace-aware SAX
 * parser takes its place, as Android's does.
 */
@Implements(Xml.class)
public class ShadowXml {

	@Implementation
	public static void parse(Reader in, ContentHandler handler) throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XMLReader reader = factory.newSAXParser().getXMLReader();
		reader.setContentHandler(handler);
		reader.parse(new InputSource(in));
	}
}
