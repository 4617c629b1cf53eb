package com.pelvinix.adapter.simple;

import com.obdelor.stylus.io.StylusFileHelpers;
import com.pelvinix.adapter.AdapterBase;
import com.pelvinix.adapter.InvalidFormatException;
import com.pelvinix.adapter.io.SAXSplicer;
import com.pelvinix.adapter.io.XMLSerializer;
import com.pelvinix.adapter.io.XMLWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.w3c.tidy.Tidy;
import org.w3c.tidy.TidyUtils;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

// An adapter that calls the JTidy class.
public class HTML
   extends AdapterBase
{
   private boolean m_errors;
   private boolean m_warnings;

 // Description methods ...................................................

   // Methods that describe adapter.
   public String getUrlName()      { return "HTMLTidy"; }
   public String getDescription()  { return "HTML-to-XHTML HtmlTidy"; }

   public String getExtensions()   { return "htm,html,shtml,ssp,jsp,asp"; }

   // Return a list of parameters for this adapter.
   // Use this format: label|type|tooltip|initialValue (or) label|type|tooltip|initialValue|enums.
   public static String getParametersList() {
      String s = AdapterBase.getParametersList();
      if (s.length() > 0) { s += "\n"; }
      s += "warnings|boolean|Abort on warnings found|no\n" +
           "errors|boolean|Abort on errors found|yes";
      return s;
   }

 // From HTML to XML methods ..............................................

   protected void toXML(InputSource is, XMLWriter xw)
      throws IOException, InvalidFormatException, SAXException
   {if (xw == null) return;

   	  // Check warnings and errors parameters
      String s = getAdapterParam("errors");
      m_errors = isEmpty(s) ? true : isTrue(s);  //default is yes (true)
      s = getAdapterParam("warnings");
      m_warnings = isEmpty(s) ? false : isTrue(s); //default is no (false)

      xw.indent(false, 0, '\t', null);

      Tidy tidy = new Tidy();
      StringWriter err = new StringWriter();
      ByteArrayOutputStream baos = new ByteArrayOutputStream();

      // init reads m_errors and m_warnings, so both must be assigned above before this call.
      // Passing true configures Tidy for HTML in, XHTML out.
      init(tidy, err, true);
      // Tidy writes the whole XHTML result to memory first. It is parsed into xw only after the
      // error and warning checks, so an abort sends nothing to the writer.
      tidy.parse(is.getByteStream(), baos);

      // Throws exception if errors (parameter)
      if (m_errors && tidy.getParseErrors() > 0) {
      	 // err holds Tidy's report text, because init sends Tidy's error output to this
      	 // StringWriter.
      	 throw new InvalidFormatException(err.toString());
      }

      // Throws exception if warnings (parameter)
      if (m_warnings && tidy.getParseWarnings() > 0) {
      	 throw new InvalidFormatException(err.toString());
      }

      // Parse the result and generate it as XML.
      XMLReader xr = com.obdelor.stylus.io.StylusFileHelpers.createXMLReader();
      SAXSplicer ss = new SAXSplicer(xw);

      xr.setContentHandler(ss);
      // Registering the splicer as the lexical handler also passes comments and CDATA boundaries
      // through, not only content events.
      xr.setProperty("http://xml.org/sax/properties/lexical-handler", ss);
      ByteArrayInputStream bais = new ByteArrayInputStream(
         baos.toByteArray());

      xr.parse(new InputSource(bais));
   }

 // From XML to HTML infrastructure ........................................

   // Returns a handler that buffers the incoming XML and, at the end of
   // the document, runs it through Tidy to produce HTML.
   protected org.xml.sax.ContentHandler getHandler() {
      return new TidyHandler();
   }

   /**
    * This buffer is shared by every TidyHandler of this adapter. Each constructor resets it, so
    * only one handler per adapter instance may be in use at a time.
    */
   ByteArrayOutputStream m_baos = new ByteArrayOutputStream();

   private class TidyHandler extends SAXSplicer {
      public TidyHandler() {
         super(new XMLSerializer(m_baos));
         m_baos.reset();

         // Check warnings and errors parameters
            String s = getAdapterParam("errors");
            m_errors = isEmpty(s) ? true : isTrue(s);  //default is yes (true)
            s = getAdapterParam("warnings");
            m_warnings = isEmpty(s) ? false : isTrue(s); //default is no (false)
      }
      /**
       * Each stage calls setInputFromSAXFinished in its finally only when that stage throws. The
       * last block always calls it. Either way it runs exactly once.
       */
      public void endDocument() throws SAXException {
         boolean finish = true;

         Tidy tidy = new Tidy();
         StringWriter err = new StringWriter();
         try {
            super.endDocument();
            ByteArrayInputStream bais = new ByteArrayInputStream(m_baos.toByteArray());
            init(tidy, err, false);
            // The HTML is written to the output stream before the error and warning checks, so an
            // abort below still leaves Tidy's output written.
            tidy.parse(bais, getOutputStream());
            finish = false;
         } finally {
           if (finish) {
              setInputFromSAXFinished();
           }
         }

         finish = true;
         try {
            getOutputStream().flush();
            finish = false;
         } catch (IOException ioe) {
            throw new SAXException(ioe);
         } finally {
           if (finish) {
              setInputFromSAXFinished();
           }
         }

         try {
            // Throws exception if errors (parameter)
            if (m_errors && tidy.getParseErrors() > 0) {
               throw new SAXException(new InvalidFormatException(err.toString()));
            }

            // Throws exception if warnings (parameter)
            if (m_warnings && tidy.getParseWarnings() > 0) {
               throw new SAXException(new InvalidFormatException(err.toString()));
            }
         } finally {
            setInputFromSAXFinished();
         }
      }
   }

 // Toggle the HTML/XHTML option ..........................................

   // Initialize the Tidy settings
   private void init(Tidy tidy, StringWriter sw, boolean html2xml) {
	   // Set the encoding, per parameter
	   String e = getAdapterParam("encoding");
	   // An encoding Tidy does not support is ignored, and Tidy keeps its own default input
	   // encoding.
	   if (e != null && TidyUtils.isCharEncodingSupported(e)) {
		   tidy.setInputEncoding(e);
	   }
	   // For XML to HTML this overrides the encoding parameter set above.
	   if (!html2xml) {
		   tidy.setInputEncoding("UTF-8");	// the buffer that XMLSerializer wrote
	   }

	   //We must take control of where the errors go...
	   tidy.setErrout(new PrintWriter(sw));
	   // When errors abort the conversion, Tidy need not force output. When errors are tolerated,
	   // output is forced so a document is still produced.
	   tidy.setForceOutput(!m_errors);
	   // Warnings are collected in the report only when they can cause an abort.
	   tidy.setShowWarnings(m_warnings);

	   tidy.setUpperCaseAttrs(false);
	   tidy.setUpperCaseTags(false);
	   tidy.setNumEntities(true);
       tidy.setDocType("omit");
	   tidy.setFixComments(true);
       tidy.setQuoteAmpersand(true);
       tidy.setQuoteMarks(true);
       tidy.setQuoteNbsp(true);
	   tidy.setTidyMark(false);
	   tidy.setWrapAsp(false);
	   tidy.setWrapAttVals(false);
	   tidy.setWrapJste(false);
	   tidy.setWrapPhp(false);
	   tidy.setWrapScriptlets(false);
	   tidy.setWrapSection(false);

       // HTML to XML ...........................................................
       tidy.setHideEndTags(!html2xml);
       // These flags flip together. With html2xml true, Tidy reads HTML and writes XHTML with an
       // XML declaration. With false, it reads XML tags and writes HTML, hiding optional end tags.
       tidy.setXmlTags(!html2xml);
	   tidy.setXmlPi(html2xml);
	   tidy.setXmlSpace(html2xml);
	   tidy.setXmlOut(html2xml);
	   tidy.setXHTML(html2xml);
   }
}
