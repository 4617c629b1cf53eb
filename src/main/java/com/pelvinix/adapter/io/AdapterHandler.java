package com.pelvinix.adapter.io;

/**
 * The base of the adapters' fromXML handlers: a ContentHandler,
 * DTDHandler and LexicalHandler whose events do nothing until overridden.
 */
public class AdapterHandler extends org.xml.sax.ext.DefaultHandler2
{
}
