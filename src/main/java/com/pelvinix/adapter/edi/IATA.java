package com.pelvinix.adapter.edi;

import com.pelvinix.adapter.InvalidFormatException;
import com.pelvinix.adapter.io.XMLSerializer;
import com.pelvinix.adapter.io.XMLWriter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;

import javax.xml.transform.stream.StreamResult;

import org.xml.sax.SAXException;

public class IATA extends EDIFACT {
   static {
      // Runs once when the class loads, adding IATA to the inherited m_encoding0001 map before any
      // instance exists.
      m_encoding0001.put("IATA","");
   }

   IATA() {
   }

   IATA(Parser sr) {
      super(sr);
   }

   IATA(OutputStream out) {
      super(out);
   }

   public char getCode() {
      return 'I';
   }

   public String getName() {
      return "IATA";
   }

   /**
    * getResource extends EDIFACT's implementation to check any special IATA
    * overrides using the I rather than the E prefix.
    */
   public InputStream getResource(String prefix,
                                  String version,
                                  String qualifier,
                                  boolean required)
	throws InvalidFormatException {
      // Get IATA specific properties first.
      if (prefix.charAt(0) == 'I') {
         // Passed false so a missing IATA-specific file falls through to the EDIFACT lookup below
         // instead of throwing. The prefix must be non-empty, or charAt(0) throws.
         InputStream is = super.getResource(prefix, version, qualifier, false);
         if (is != null) return is;
      }
      // For ADD, only IATA specific properties are allowed.
      if (version.equals("ADD")) {
         // Returns null even when required is true; ADD never falls back to an E file or throws
         // here.
         return null;
      }
      // Get the corresponding base EDIFACT properties second.
      InputStream is = super.getResource(
                                         "E"+prefix.substring(1),
                                         version, qualifier, false);
      // Swaps only the first letter, e.g. "IGB" becomes "EGB"; an E prefix simply looks itself up
      // again.
      if (is != null) return is;
      // Get any useful IATA property (such as IEH) last - or throw an
      // exception from the super class's version.
      return super.getResource(prefix, version, qualifier, required);
   }

   /**
    * getEANCOM returns null, as it has no meaning for IATA.
    */
   public String getEANCOM() {
      return null;
   }

   /**
    * sniffIATA returns a boolean indicating whether the supplied buffer begins
    * with "UNB" or "UIB", the separator, "IATA" and then either the separator
    * or the component separator.
    */
   public static boolean sniffIATA(byte[] buf, byte sep, byte comp) {
      // Nine bytes is the shortest match: three tag bytes, the separator, "IATA", then one
      // separator.
      if (buf.length < 9) return false;
      if (buf[0] != 'U') return false;
      if (buf[1] != 'I' && buf[1] != 'N') return false;
      if (buf[2] != 'B') return false;
      if (buf[3] != sep) return false;
      if (buf[4] != 'I') return false;
      if (buf[5] != 'A') return false;
      if (buf[6] != 'T') return false;
      if (buf[7] != 'A') return false;
      if (buf[8] != sep && buf[8] != comp) return false;
      return true;
   }

   /**
    * Returns the version of the input message(s), built from the message
    * version number followed by the message release number.
    */
   protected String getVerRel() {
      // Plain concatenation with no delimiter, e.g. version "94" and release "2" give "942".
      return new StringBuffer().append(m_parser.getMessageVersionNumber())
             .append(m_parser.getMessageReleaseNumber())
             .toString();
   }

   /**
    * supportsInteractive returns a boolean indicating if the version supplied
    * is a version which supports interactive use or only batch messages. Only
    * versions in the range 921, 931, 932, 941, 942, 951 or 952 are
    * considered batch, otherwise true is assumed.
    */
   protected boolean supportsInteractive(String version) {
      // Matching is by substring, so any fragment of this list, such as "93" or the empty string,
      // is also treated as batch-only.
      return "921,931,932,941,942,951,952".indexOf(version) == -1;
   }

   /**
    * Return a comma separated list of IATA versions for which documentation
    * is available, in order from the earliest to the most recent.
    */
   public static String getVersions() {
      return getVersions("IMB");
   }

   protected static String getVersions(String messagePrefix) {
      EDIFACT iata = new EDIFACT();
      StringBuffer list = new StringBuffer(100);
      // Three-character buffer rewritten in place on each pass as tens digit, units digit, step.
      StringBuffer file = new StringBuffer("???");
      // Runs to next year inclusive, so versions named for it are found too.
      int stop = Calendar.getInstance().get(Calendar.YEAR)+1;
      for (int year = 1992; year <= stop; year++) {
         for (char step = '1'; step <= '9'; step++) {
            // Tens digit of the year: 1992 gives '9' and '2', so names run "921" to "929"; 2005
            // gives "051". Only two digits are kept, so years a century apart give the same names.
            char c1 = (char)(((((year - (year%10))%100)/10)) + '0');
            char c2 = (char)((year%10) + '0');
            char c3 = step;
            file.setCharAt(0, c1);
            file.setCharAt(1, c2);
            file.setCharAt(2, c3);
            // See if the version is documented, if not, just skip it.
            try {
               // An absent version returns null and any failure is swallowed, so it is just left
               // out; the list stays in ascending year-then-step order.
               InputStream is = iata.getResource(messagePrefix, file.toString(),
                                                 null, false);
               if (is != null) {
                  // Opened only to test that the file exists.
                  is.close();
                  if (list.length() > 0) list.append(',');
                  list.append(file);
               }
            } catch (IOException ioe) {
            } catch (InvalidFormatException ife) {
            }
         }
      }
      return list.toString();
   }

   public static String getMessages(String versions) {
      return getMessages(new IATA(), "IMB", versions);
   }

   public static String getSchema(String file, int flags, String version,
                                  String message) {
      Flags f = new Flags('E', flags);
      FileOutputStream fos = null;
      try {
         // fos is captured so the catch can close the file when schema generation fails.
         StreamResult sr = new StreamResult(fos = new FileOutputStream(file));
         sr.setSystemId(file);

         getSchema(sr, f, version, message);

         OutputStream os = sr.getOutputStream();
         os.flush();
         os.close();
         // The empty string signals success; otherwise the exception message, which may be null,
         // is returned.
         return "";
      } catch (Exception e) {
         if (fos != null) try { fos.close(); } catch (IOException ioe) {}
         return e.getMessage();
      }
   }

   public static void getSchema(StreamResult sr,
                                Flags flags,
                                String version,
                                String message)
   throws InvalidFormatException, IOException {
      IATA iata = new IATA();

      // For batch messages, do not allow interactive syntax.
      if (!iata.supportsInteractive(version)) flags.setInter(false);

      // Get documentation, version information... from IMB.
      String documentation = "";
      // A missing IMB file leaves documentation empty, but an IMB file without this message sets
      // it to null.
      try {
         InputStream is = iata.getResource("IMB", version, null, true);
         Properties xmb = new Properties();
         xmb.load(is);
         is.close();
         documentation = xmb.getProperty(message);
      } catch (InvalidFormatException ife) {
         // Quietly ignore the missing document.
      }

      // Read in the relevant EGB and IGB message template.
      Properties xgb = new Properties();
      // EGB is optional and loaded first, so IGB entries loaded into the same Properties override
      // it.
      InputStream is = iata.getResource("EGB", version, message, false);
      if (is != null) {
         xgb.load(is);
         is.close();
      }

      is = iata.getResource("IGB", version, message, true);
      xgb.load(is);
      is.close();

      // Check if the version uses a template from another version.
      String copy = xgb.getProperty("@GOTO");
      String baseversion = null;
      // @GOTO discards the loaded template and rereads EGB and IGB from the named version; IGB is
      // required there only when no EGB was found.
      if (copy != null) {
         copy = copy.trim();
         xgb = new Properties();
         // Read in the relevant EGB and IGB message template.
         is = iata.getResource("EGB", copy, message, false);
         if (is != null) {
            xgb.load(is);
            is.close();
            baseversion = copy;
         }
         is = iata.getResource("IGB", copy, message, baseversion == null);
         if (is != null) {
            xgb.load(is);
            baseversion = copy;
         }
         is.close();
      }
      if (baseversion == null) baseversion = version;

      // All EDIFACT related message requires the SG0 tag set.
      String SG0 = xgb.getProperty("$SG0");
      // Stores the same value back; a template without $SG0 makes this throw NullPointerException,
      // as Properties rejects null values.
      xgb.setProperty("$SG0", SG0);

      // Read in standard segment details.
      String header = null;

      // The 0052 header version is fixed.
      header = "30000";

      // This fixed header drives the ESH and EEH lookups below and the "IT3" prefix passed to
      // getSimpleTypes.
      flags.setEdifactGroups(header);
      Properties xsb = new Properties();
      is = iata.getResource("ESH", header, null, true);
      xsb.load(is);
      is.close();
      is = iata.getResource("ISB", version, null, true);
      // Loaded after ESH so IATA segment definitions replace header ones with the same tag.
      iata.expandSegmentSteps(is, xsb);
      is.close();

      // Read in standard element details.
      Properties xeb = new Properties();
      is = iata.getResource("EEH", header, null, true);
      xeb.load(is);
      is.close();
      is = iata.getResource("IEB", version, null, true);
      // IEB is loaded after EEH, so IATA element entries override.
      xeb.load(is);
      is.close();

      // Read in segment chop details.
      Properties xcb = new Properties();
      is = iata.getResource("ECB", version, null, false);
      if (is != null) {
         xcb.load(is);
         is.close();
      }
      is = iata.getResource("ICB", version, null, false);
      if (is != null) {
         // ICB is loaded after ECB, so IATA chop entries win; both are optional.
         xcb.load(is);
         is.close();
      }

      // Create a top level TreeSets which will be update to contain all
      // required segment and proprietary element definitions.
      TreeSet st = new TreeSet();
      // st and et are passed to getComplexTypes before getSimpleTypes receives et, so reordering
      // the Schema calls changes what each sees.
      TreeSet et = new TreeSet();

      // Generate schema document.
      XMLWriter xw = new XMLSerializer(sr.getOutputStream());
      try {
        Schema.getSchemaHeader(xw, "IATA", flags, st, version, message, documentation);
        Schema.getSequence(xw, xgb, "$SG0", flags);
        Schema.getSchemaMiddle(xw);
        Schema.getGroup(xw, xgb, flags);
        Schema.getComplexTypes(xw, xgb, xsb, xcb, xeb, st, et, flags);
        Schema.getSimpleTypes(xw, iata, flags, et, xeb, "IT"+header.charAt(0),version);
        Schema.getSchemaFooter(xw);
      } catch (SAXException saxe) {
         // Unwraps an I/O failure carried inside the SAXException; other SAX failures become an
         // IOException with the original as cause.
         if (saxe.getException() instanceof IOException) {
            throw (IOException)saxe.getException();
         } else {
            IOException ioe = new IOException(saxe.getMessage());
            ioe.initCause(saxe);
            throw ioe;
         }
      }
      // Flushes only; closing the stream is left to the caller.
      xw.flush();
 }

   /**
    * expandSegmentSteps expands the standard segment details, replacing each
    * segment step with a repeat count of n by n steps with a count of one.
    */
   protected void expandSegmentSteps(InputStream is, Properties xsb)
   throws IOException {
      Properties isb = new Properties();
      isb.load(is);

      // Only xsb is modified while isb is iterated, so this iterator stays valid.
      Iterator t = isb.keySet().iterator();
      while (t.hasNext()) {
         String key = (String)t.next();
         // Dotted keys are sub-entries, read through their base tag below.
         if (key.indexOf('.') != -1) continue;
         // Get rid of old segments in the pruned version.
         if (xsb.get(key) != null) {
            // Removal is by prefix, so every key starting with the tag goes, including its .0, .D
            // and step entries and any longer tag sharing that prefix.
            Iterator r = xsb.keySet().iterator();
            while (r.hasNext()) {
               String k = (String)r.next();
               if (k.startsWith(key)) r.remove();
            }
         }
         xsb.put(key, isb.get(key));  // requirement
         String value = (String)isb.get(key+".0");
         String[] zero = new String[0];
         if (value != null) zero = value.split(",");
         value = (String)isb.get(key+".D");
         if (value != null) xsb.put(key+".D", value);
         int cels = 0;
         StringBuffer cell = new StringBuffer();
         // load walks source steps from 1 and stops at the first missing number; save numbers the
         // expanded steps consecutively.
         for (int load = 1, save = 1;;) {
            String step = (String)isb.get(key+"."+load);
            if (step == null) {
               // .0 is written back only when some step consumed an entry.
               if (cell.length() > 0) xsb.put(key+".0", cell.toString());
               break;
            }
            int mark = EDI.indexMarker(step);
            char morc = step.charAt(mark);
            // Example: ABC.0 = "X" and ABC.1 = "2", a marker, then "C100" yield ABC.1 and ABC.2,
            // each with count 1 and rest "C100", and ABC.0 = "X,X".
            int reps = Integer.parseInt(step.substring(0, mark));
            String rest = step.substring(mark+1);
            String comp = null;
            if (rest.charAt(0) == 'C' ||
                rest.charAt(0) == 'E' ||
                rest.charAt(0) == 'S' ||
                rest.indexOf('c') > -1) {
               // Each C, E or S step, or one containing 'c', consumes the next .0 entry; too few
               // entries throw ArrayIndexOutOfBoundsException.
               comp = zero[cels++];
            }
            while (reps-- > 0) {
               // We'll let the Properties object worry about ordering...
               xsb.put(key+"."+save, "1"+morc+rest);
               // Only the first copy keeps the original marker; the rest get '?'.
               morc = '?';
               if (comp != null) {
                  if (cell.length() > 0) cell.append(',');
                  cell.append(comp);
               }
               save++;
            }
            load++;
         }
      }
   }
}
