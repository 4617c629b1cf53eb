package com.pelvinix.adapter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Runs an adapter one way in memory, with the adapter's own settings: toXML without BOM into the XML
 * after its declaration; fromXML into a string in the given charset.
 */
public final class AdapterTrips {

    public static String toXML(AdapterBase a, String in, Charset cs) throws Exception {
        return toXML(a, in.getBytes(cs));
    }

    public static String toXML(AdapterBase a, byte[] in) throws Exception {
        return toXML(a, new ByteArrayInputStream(in));
    }

    public static String toXML(AdapterBase a, InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // With the BOM off, the UTF-8 string does not begin with U+FEFF.
        a.setBOM(false);
        a.setSource(in);
        a.setResult(out);
        a.toXML();
        String xml = out.toString(StandardCharsets.UTF_8);
        // This expects the output to open with an XML declaration and cuts everything through its
        // "?>".
        return xml.substring(xml.indexOf("?>") + 2).trim();
    }

    public static String fromXML(AdapterBase a, String xml, Charset cs) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The XML goes in as UTF-8, while the adapter's output is decoded in cs, the encoding it
        // writes.
        a.setSource(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        a.setResult(out);
        a.fromXML();
        return out.toString(cs);
    }
}
