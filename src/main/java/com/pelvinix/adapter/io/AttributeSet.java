package com.pelvinix.adapter.io;

import org.xml.sax.helpers.AttributesImpl;

/**
 * The attributes of one element that XMLSplicer collects before it
 * starts the element.  Attributes added by name only are in no namespace.
 */
public class AttributeSet extends AttributesImpl
{
	/** The element's prefix and namespace uri do not apply to its plain attribute names. */
	public AttributeSet(String prefix, String uri) {
	}

	public void addAttribute(String name, String value) {
		addAttribute("", name, name, "CDATA", value);
	}
}
