package com.pelvinix.adapter.simple;

import com.pelvinix.adapter.AdapterBase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** Runs an adapter one way in memory: toXML without BOM, declaration or indentation; fromXML into a string. */
final class SimpleTrips {

    static String toXML(AdapterBase a, byte[] in) throws Exception {
        return toXML(a, new ByteArrayInputStream(in));
    }

    static String toXML(AdapterBase a, InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        a.setBOM(false);
        a.setIndented(false);
        a.setSource(in);
        a.setResult(out);
        a.toXML();
        String xml = out.toString(StandardCharsets.UTF_8);
        return xml.substring(xml.indexOf("?>") + 2).trim();
    }

    static String fromXML(AdapterBase a, String xml, Charset cs) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        a.setSource(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        a.setResult(out);
        a.fromXML();
        return out.toString(cs);
    }
}
