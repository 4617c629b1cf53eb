/*
 * The JSON adapter converts JSON text to XML and back. In the JSON-to-XML direction, toXML reads
 * the whole input into a string, parses it as a JSONObject and walks the tree with the recursive
 * toString, which emits elements through the XMLWriter. In the XML-to-JSON direction, JSONHandler
 * rebuilds the SAX events into an XML string, and at endDocument converts that string with
 * org.json's XML class and writes indented JSON. The handler creates its buffer and element stack
 * in startDocument, so any other event that arrives before it fails on a null field.
 */
package com.pelvinix.adapter.simple;

import com.pelvinix.adapter.AdapterBase;
import com.pelvinix.adapter.InvalidFormatException;
import com.pelvinix.adapter.io.AdapterHandler;
import com.pelvinix.adapter.io.RewindInputStream;
import com.pelvinix.adapter.io.XMLWriter;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Iterator;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class JSON extends AdapterBase {
 // Description methods ...................................................

   // Methods that describe adapter.
   public String getUrlName()      { return "JSON"; }
   public String getDescription()  { return "JavaScript Object Notation"; }

   public String getExtensions()   { return "json"; }

   // Return a list of parameters for this adapter.
   // Use this format: label|type|tooltip|initialValue (or) label|type|tooltip|initialValue|enums.
   public static String getParametersList() {
      String s = AdapterBase.getParametersList();
      if (s.length() > 0) { s += "\n"; }
      s += "indent|integer|Indent|4|0|8\n" +
           "nil|boolean|Use xsi:nil for nulls|no";
      return s;
   }

 // From JSON to XML methods ..............................................

   protected void toXML(InputSource is, XMLWriter xw)
      throws IOException, InvalidFormatException, SAXException
   {
      if (xw == null) return;
      boolean xsinil = isTrue(getAdapterParam("nil"));

      StringBuffer sb = new StringBuffer(4000);
      char[] cbuf = new char[4000];
      Reader r = getJSReader(is);
      // A null reader means the leading bytes fit no supported encoding, for example a single zero
      // byte, or two leading zero bytes that do not form a UTF-32 pattern.
      if (r == null) throw new InvalidFormatException("The input is not JSON text in UTF-8, UTF-16 or UTF-32");

      // The parser needs the complete text, so the input is read into memory in 4000-char chunks
      // until read returns -1.
      for(;;) {
         int c = r.read(cbuf);
         if (c == -1) {
            break;
         }

         sb.append(cbuf, 0, c);
      }

      String text = sb.toString();
      JSONObject json = null;

      try {
         // The top-level JSON value must be an object. Array or empty text makes the constructor
         // throw JSONException, which is wrapped below.
         json = new JSONObject(text);
         toString(xw, json, null, xsinil);
      } catch (JSONException jsone) {
         // Read failures that the parser reports as a cause are rethrown as IOException with the
         // JSONException kept as cause. All other parse errors become a SAXException.
         if (jsone.getCause() instanceof IOException) {
            IOException ioe = new IOException(jsone.getMessage());
            ioe.initCause(jsone);
            throw ioe;
         }
         throw new SAXException(jsone);
      }
      xw.flush();
   }

   /**
    * The top-level call passes a null tagName, so the root object's members become sibling
    * top-level elements. Each nested value is wrapped in an element named by its key.
    */
   private void toString(XMLWriter xw, Object o, String tagName, boolean xsinil)
      throws IOException, JSONException, SAXException
   {
      if (o instanceof JSONObject) {
         if (tagName != null) {
            xw.startElement(tagName);
            // The xmlns:xsi declaration is added only when xw.size() reports 1 just after this
            // start tag, so it is written at most on that element and not on every nested one.
            if (xsinil && xw.size() == 1)
               xw.attribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
         }

         JSONObject jo = (JSONObject)o;
         java.util.Iterator keys = jo.keys();
         while (keys.hasNext()) {
            String k = keys.next().toString();
            Object v = jo.get(k);
            // A "content" key becomes the text of the enclosing element, not a child element.
            // Array items are joined with newlines, so {"p":{"content":["a","b"]}} gives <p>
            // holding "a", a newline, then "b".
            if (k.equals("content")) {
               if (v instanceof JSONArray) {
                  JSONArray ja = (JSONArray)v;
                  int len = ja.length();
                  for (int i = 0; i < len; i++) {
                     if (i > 0) xw.characters("\n");
                     xw.characters(ja.get(i).toString());
                  }
               } else {
                  xw.characters(v.toString());
               }
               continue;
            }
            // An array value repeats the key once per item, so {"x":[1,2]} yields
            // <x>1</x><x>2</x>.
            if (v instanceof JSONArray) {
               JSONArray ja = (JSONArray)v;
               int len = ja.length();
               for (int i = 0; i < len; i++) {
                  toString(xw, ja.get(i), k, xsinil);
               }
            } else if (v.equals(Boolean.TRUE)) { // a true value becomes an empty element
               xw.startElement(k);
               xw.endElement();
            } else {
               toString(xw, v, k, xsinil);
            }
         }

         if (tagName != null) {
            xw.endElement();
         }
      } else if (o instanceof JSONArray) {
         JSONArray ja = (JSONArray)o;
         int len = ja.length();
         for (int i = 0; i < len; i++) {
            // Items of a nested array reuse the enclosing key as their element name. With no key,
            // each item is named "array".
            toString(xw, ja.opt(i), tagName == null ? "array" : tagName, xsinil);
         }
      } else {
         if (tagName == null) {
            if (o == null) {
               xw.characters("\"null\"");
            } else {
               xw.characters('"' + o.toString().replaceAll("\"", "\\\"") + '"');
            }
         } else {
            xw.startElement(tagName);
            // JSONObject.NULL prints as "null", so a JSON null becomes an element with text
            // "null", and with the nil option it also gets xsi:nil="true".
            if (xsinil &&
               (o == null || o == JSONObject.NULL))
            {
               xw.attribute("xsi:nil", "true");
            }
            if (o == null) {
               xw.characters("null");
            } else {
               xw.characters(o.toString());
            }
            xw.endElement();
         }
      }
   }

   private Reader getJSReader(InputSource is)
      throws IOException
   {
      // Checks run in order: a character stream, then a declared encoding, then detection from the
      // first bytes.
      if (is.getByteStream() == null) {
         // If we don't have a byte stream, just use the character stream
         return is.getCharacterStream();
      }

      // If we have an encoding, we can just use it
      if (is.getEncoding() != null &&
          is.getEncoding().length() > 0)
      {
         return new java.io.InputStreamReader(is.getByteStream(),
                                              is.getEncoding());
      }

      // If not, we need to detect the encoding
      RewindInputStream ris = new RewindInputStream(is.getByteStream());
      byte[] b = new byte[4];

      // mark and reset let up to four bytes be peeked while the returned reader still starts at
      // the first byte.
      ris.mark(4);
      int c = ris.read(b, 0, 4);
      ris.reset();

      // c counts the bytes actually read, from -1 to 4. JSON starts with an ASCII character, so
      // the positions of zero bytes reveal the encoding: '{' in UTF-16LE reads 7B 00, which takes
      // the UTF-16LE branch.
      switch (c) {
      case 4:
         // Could be UTF-32: three nulls followed by a non-null (32BE), or
         // a non-null followed by three nulls (32LE).

         if (b[0] == 0x0 &&
             b[1] == 0x0 &&
             b[2] == 0x0 &&
             b[3] != 0x0)
         {
            // UTF-32, big-endian format
            return new java.io.InputStreamReader(ris, "UTF-32BE");
         } else if (b[0] != 0x0 &&
            b[1] == 0x0 &&
            b[2] == 0x0 &&
            b[3] == 0x0)
         {
            // UTF-32, little-endian format
            return new java.io.InputStreamReader(ris, "UTF-32LE");
         }
         // Otherwise fall through to the UTF-8 and UTF-16 checks
      case 3:
      case 2:
         if (b[0] != 0x0 &&
             b[1] != 0x0)
         {
            // This is UTF8 without Byte Order Mark
            return new java.io.InputStreamReader(ris, "UTF-8");
         } else if (b[0] != 0x0) {
            // UTF-16, little-endian format
            return new java.io.InputStreamReader(ris, "UTF-16LE");
         } else if (b[1] != 0x0) {
            // UTF-16, big-endian format
            return new java.io.InputStreamReader(ris, "UTF-16BE");
         }
         break;
      case 1:
         if (b[0] == 0x0) {
            // Rest of string is an error
            return null;
         } else {
            // UTF-8 without Byte Order Mark
            return new java.io.InputStreamReader(ris, "UTF-8");
         }
      // Empty input yields an empty reader, which toXML turns into empty text that the JSONObject
      // constructor then rejects.
      case -1:
      case 0:
         return Reader.nullReader();
      }

      return null;
   }

 // From XML to JSON infrastructure ........................................

   protected org.xml.sax.ContentHandler getHandler()
      throws Exception
   {
      return new JSONHandler();
   }

   /**
    * Buffers the document as XML text, escaping markup characters so that XML.toJSONObject reads
    * back the same names, values and text.
    */
   private class JSONHandler extends AdapterHandler
   {
      StringBuffer m_sb;
      java.util.Stack m_stack;
      boolean m_xsinil = false;

      public void startDocument()
         throws SAXException
      {
         m_sb = new StringBuffer(4000);
         m_stack = new java.util.Stack();
         // When the nil parameter is absent, m_xsinil stays false.
         if (getAdapterParam("nil") != null)
            m_xsinil = isTrue(getAdapterParam("nil"));
      }

      public void endDocument()
         throws SAXException
      {
         String xml = m_sb.toString();
         m_sb = null;

         // The indent falls back to 4 when the parameter is unset or its value falls outside 0 to
         // 8; a value of 12, for instance, becomes 4.
         int indent = 4;
         if (getAdapterParam("indent") != null)
            indent = toInteger(getAdapterParam("indent"), 10);
         if (indent < 0 || indent > 8)
            indent = 4;

         String encoding = getAdapterParam("encoding");
         if (encoding == null ||
             encoding.length() == 0)
         {
            encoding = "UTF-8";
         }
         try {
            Writer w = getWriter(encoding);
            JSONObject jso = XML.toJSONObject(xml);
            String json = jso.toString(indent);
            w.write(json);
            w.flush();
         } catch (JSONException jsone) {
            throw new SAXException(jsone);
         } catch (UnsupportedEncodingException uee) {
            throw new SAXException(uee);
         } catch (IOException ioe) {
            throw new SAXException(ioe);
         } finally {
            // setInputFromSAXFinished runs on success and on every failure path.
            setInputFromSAXFinished();
         }
      }

      public void startElement(String uri, String localName, String qName, Attributes atts)
         throws SAXException
      {
         super.startElement(uri, localName, qName, atts);

         // The qualified name is preferred, with the local name as fallback. It is pushed so that
         // endElement closes with the same name regardless of the arguments it receives.
         String name = qName;
         if (name == null || name.length() == 0)
            name = localName;
         m_stack.push(name);
         m_sb.append('<');
         m_sb.append(name);

         for (int a = 0; a < atts.getLength(); a++) {
            name = atts.getQName(a);
            if (name == null || name.length() == 0)
               name = atts.getLocalName(a);
            // skip nil attribute
            if (m_xsinil && name.equals("xsi:nil")) continue;
            m_sb.append(' ');
            m_sb.append(name);
            m_sb.append("=\"");

            // Only <, & and the double quote are escaped, which is enough for a value inside
            // double quotes.
            String value = atts.getValue(a);
            for (int i = 0; i < value.length(); i++) {
               char c = value.charAt(i);
               switch (c) {
               case '<': m_sb.append("&lt;"); break;
               case '&': m_sb.append("&amp;"); break;
               case '"': m_sb.append("&quot;"); break;
               default: m_sb.append(c); break;
               }
            }
            m_sb.append('"');
         }

         m_sb.append('>');
      }

      public void endElement(String uri, String localName, String qName)
         throws SAXException
      {
         m_sb.append("</");
         m_sb.append((String)m_stack.pop());
         m_sb.append('>');
      }

      public void characters(char[] ch, int start, int length)
         throws SAXException
      {
         // In text only < and & need escaping; > is left as is.
         while (length-- > 0) {
            char c = ch[start++];
            switch (c) {
            case '<': m_sb.append("&lt;"); break;
            case '&': m_sb.append("&amp;"); break;
            default: m_sb.append(c); break;
            }
         }
      }

      public void ignorableWhitespace(char[] ch, int start, int length)
         throws SAXException
      {
         // Ignorable whitespace is kept as ordinary text, so it becomes part of the element
         // content that is converted.
         characters(ch, start, length);
      }
   }
}
