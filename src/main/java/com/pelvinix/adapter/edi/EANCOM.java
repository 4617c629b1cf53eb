/*
 * Builds an XML Schema for one EANCOM message from property resources: the message's
 * documentation, its segment-group design, and the segment, element and composite directories.
 * Each is loaded for an EDIFACT directory picked from the EANCOM version, and the Schema helpers
 * write them in a fixed order. The file-based getSchema wraps the stream-based one and reports
 * failure as a message string. getMessages delegates to EDIFACT with the "EMN" resource prefix.
 */
package com.pelvinix.adapter.edi;

import com.pelvinix.adapter.InvalidFormatException;
import com.pelvinix.adapter.io.XMLSerializer;
import com.pelvinix.adapter.io.XMLWriter;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.TreeSet;

import javax.xml.transform.stream.StreamResult;

import org.xml.sax.SAXException;

public class EANCOM extends EDIFACT {

  public EANCOM() {}

  public EANCOM(Parser sr) {
    super(sr);
  }

  public EANCOM(OutputStream out) {
    super(out);
  }

  public static String getVersions() {
    return "1997,2001,2002";
  }

  public static String getMessages(String versions) {
    return EDIFACT.getMessages(new EANCOM(),"EMN",versions);
  }

  /**
   * Returns the caught exception's message on failure, after closing the stream if it was opened,
   * and "" on success.
   */
  public static String getSchema(String file, int flags, String version, String message) {
    // Mode 'E' starts Flags with the UNB/UNZ/UNG/UNE envelope tags, which the stream variant may
    // change once the header directory is known.
    Flags f = new Flags('E', flags);
    FileOutputStream os = null;
    try {
      StreamResult sr = new StreamResult(os = new FileOutputStream(file));
      sr.setSystemId(file);
      getSchema(sr, f, version, message);
      sr.getOutputStream().flush();
      sr.getOutputStream().close();
    } catch (Exception e) {
      if (os != null) try { os.close(); } catch (IOException ioe) {}
      return e.getMessage();
    }
    return ""; // no errors
  }

  public static void getSchema(StreamResult sr, Flags flags, String version, String message)
      throws InvalidFormatException, IOException {
    EANCOM eancom = new EANCOM();
    eancom.m_EANCOM = version;

    // The documentation value is whatever follows the first comma, so "x,Invoice" yields
    // "Invoice". A missing resource leaves "", and a missing key leaves null.
    String documentation = "";
    try {
      InputStream is = eancom.getResource("EMN",version,null,true);
      Properties xmb = new Properties();
      xmb.load(is);
      is.close();
      documentation = xmb.getProperty(message);
      if (documentation != null && documentation.indexOf(',') != -1) {
        documentation = documentation.substring(documentation.indexOf(',') + 1);
      }
    } catch (InvalidFormatException ife) {
    } catch (FileNotFoundException fnfe) {}

    // get versions (fixed)
    String eversion, header;
    // Only "2002" maps to D01B with syntax header 40000; every other version string, including
    // 1997 and 2001, maps to D96A with 30000.
    if (version.equals("2002")) {
      eversion = "D01B"; header = "40000";
    } else {
      eversion = "D96A"; header = "30000";
    }
    // A header starting with '3' always keeps the UNB-based tags, so only 2002 can switch to
    // interactive tags.
    flags.setEdifactGroups(header);

    // get versions for message
    String early = eversion;
    String prefix = "EGB";
    // CONTRL takes its design from the header directory with the EGH prefix. For 1997 and 2001,
    // the listed messages use their own directory, so MSCONS in 1997 reads D97A; CNTCND does so
    // only in 2001.
    if (message.equals("CONTRL")) {
      prefix = "EGH"; early = header;
    } else if (version.equals("1997") || version.equals("2001")) {
      if ((message.equals("CNTCND") && version.equals("2001"))) early = "D99A";
      else if (message.equals("COACSU")) early = "D99B";
      else if (message.equals("INSDES")) early = "D98A";
      else if (message.equals("MSCONS")) early = "D97A";
      else if (message.equals("OSTENQ")) early = "D97A";
      else if (message.equals("OSTRPT")) early = "D97A";
      else if (message.equals("PRODAT")) early = "D96B";
      else if (message.equals("PROINQ")) early = "D97A";
      else if (message.equals("RETANN")) early = "D97B";
      else if (message.equals("RETINS")) early = "D97B";
      else if (message.equals("TAXCON")) early = "D99B";
    }

    // get design
    Properties xgb = new Properties();
    InputStream is = eancom.getResource(prefix,early,message,true);
    xgb.load(is);
    is.close();
    // If the design has no $SG0, passing the null value to setProperty throws
    // NullPointerException.
    String SG0 = xgb.getProperty("$SG0");
    xgb.setProperty("$SG0", SG0);

    // get interchange names
    Properties xsb = new Properties();
    is = eancom.getResource("ESB",eversion,null,true);
    // Loading ESH after ESB into one table means header-directory names win on duplicate keys.
    xsb.load(is);
    is.close();
    is = eancom.getResource("ESH",header,null,true);
    xsb.load(is);
    is.close();

    // get element directory
    Properties xeb = new Properties();
    is = eancom.getResource("EEH",header,null,true);
    // Here the order is reversed: EEB entries loaded second override EEH entries with the same
    // key.
    xeb.load(is);
    is.close();
    is = eancom.getResource("EEB",eversion,null,true);
    xeb.load(is);
    is.close();

    // get composite names
    Properties xcb = new Properties();
    is = eancom.getResource("ECB",eversion,null,false);
    // The composite directory is optional; a null stream leaves xcb empty.
    if (is != null) {
      xcb.load(is);
      is.close();
    }

    // generate XSD
    TreeSet st = new TreeSet(), et = new TreeSet();
    // Writes straight to the caller's stream, which this method flushes but never closes.
    XMLWriter xw = new XMLSerializer(sr.getOutputStream());
    try {
      // The calls emit the XSD in document order and must stay in this sequence. st and et are
      // shared sets filled and read across the header, complex-type and simple-type steps.
      Schema.getSchemaHeader(xw, "EDIFACT", flags, st, eversion, message, documentation);
      Schema.getSequence(xw,xgb,"$SG0",flags);
      Schema.getSchemaMiddle(xw);
      Schema.getGroup(xw,xgb,flags);
      Schema.getComplexTypes(xw,xgb,xsb,xcb,xeb,st,et,flags);
      // The type prefix is "ET" plus the header's first digit, so 30000 gives "ET3" and 40000
      // gives "ET4".
      Schema.getSimpleTypes(xw, eancom, flags, et, xeb, "ET"+header.charAt(0), eversion);
      Schema.getSchemaFooter(xw);
    } catch (SAXException saxe) {
      // An IOException wrapped by the SAX layer is rethrown as-is; any other cause is wrapped in a
      // new IOException with the SAXException as cause.
      if (saxe.getException() instanceof IOException) {
        throw (IOException) saxe.getException();
      } else {
        IOException ioe = new IOException(saxe.getMessage());
        ioe.initCause(saxe);
        throw ioe;
      }
    }
    xw.flush();
  }
}
