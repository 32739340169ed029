package com.fentenia.server;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

/**
 * Turns the help desk's settings objects into XML for the database and back (XStream).
 */
public class ObjectXMLConvertor {
	private static ObjectXMLConvertor _instance;

	private final XStream _xstream = new XStream(new DomDriver());

	private ObjectXMLConvertor() {
		_xstream.allowTypesByWildcard(new String[] {"com.fentenia.**", "com.common.**"});
	}

	public static synchronized ObjectXMLConvertor getInstance() {
		if (_instance == null) {
			_instance = new ObjectXMLConvertor();
		}
		return _instance;
	}

	public String toXML(Object object) {
		return _xstream.toXML(object);
	}

	/** The object stored by toXML; null for no XML. */
	public Object fromXML(String xml) {
		return xml == null ? null : _xstream.fromXML(xml);
	}
}
