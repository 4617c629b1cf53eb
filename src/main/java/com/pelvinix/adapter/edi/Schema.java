package com.pelvinix.adapter.edi;

import com.pelvinix.adapter.AdapterBase;
import com.pelvinix.adapter.io.XMLWriter;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;

import org.xml.sax.SAXException;

/**
 * Schema
 *
 * The <CODE>Schema</CODE> class is used to hold schema-related
 * constants and functions to generate the SCHEMA text.
 *
 * @see EDI
 **/
public class Schema {
  /**
   * Unique settings for EDIFACT syntax "1" 2/NL/SUP/REL.
   **/
  public static final int EDIXSD_EDIFACT_SYNTAX_1 =               1;
  /**
   * Unique settings for EDIFACT syntax "2" 1/NL/NS/REL. ($ invalid)
   **/
  public static final int EDIXSD_EDIFACT_SYNTAX_2 =               2;
  /**
   * Unique settings for EDIFACT syntax "3" 1/NS/REL. ($ invalid)
   **/
  public static final int EDIXSD_EDIFACT_SYNTAX_3 =               3;
  /**
   * Unique settings for EDIFACT syntax "4" 2/SUP/REL.
   **/
  public static final int EDIXSD_EDIFACT_SYNTAX_4 =               4;

  /**
   * File-related settings to generate <CODE>xsd:maxOccurs</CODE> for repeating elements.
   **/
  public static final int EDIXSD_XALAN_MODE =            0x00010000;
  /**
   * File-related settings to generate comments in the SCHEMA.
   **/
  public static final int EDIXSD_ADD_COMMENTS =          0x00020000;
  /**
   * File-related settings to generate explicit element values in the SCHEMA.
   **/
  public static final int EDIXSD_EXPAND_ENUMS =          0x00040000;
  /**
   * File-related settings to generate long element names in the SCHEMA.
   **/
  public static final int EDIXSD_LONG_NAMES =            0x00080000;
  /**
   * File-related settings to reflect interactive EDIFACT form of UNH/UNE.
   **/
  public static final int EDIXSD_INTERACTIVE =           0x00100000;


  /**
   * Generates the schema header.
   * @param xw         Output writer.
   * @param vocabulary Vocabulary name.
   * @param st         <CODE>TreeSet</CODE> for segment types.
   * @throws IOException  thrown for any I/O error.
   * @throws SAXException thrown for any SAX error.
   **/
  public static void getSchemaHeader(
      XMLWriter xw,
      String vocabulary, Flags flags, TreeSet st,
      String version, String message, String documentation)
    throws IOException, SAXException {

    String nspace = "";
    String element = message;
    // XML element names cannot start with a digit, so a numeric message such as "850" becomes
    // "TS_850". The message must be non-empty, since charAt(0) fails on an empty string.
    if ("0123456789".indexOf(element.charAt(0)) != -1)
      element = "TS_" + element;
    if (nspace == null) nspace = "";

    // Start the SCHEMA:
    xw.namespace("xsd","http://www.w3.org/2001/XMLSchema");
    // This schema element stays open after the method returns and is closed only by
    // getSchemaFooter.
    xw.startElement("schema");
    if ((nspace.length()>0)) xw.attribute("targetNamespace", nspace);

    // Define the message root:
    xw.startElement("element");
    xw.attribute("name", vocabulary);
    xw.attribute("type", vocabulary);
    xw.endElement();
      // <xsd:element name="{1}" type="{1}"/>

    // Define the EDI interchange:
    xw.startElement("complexType");
    xw.attribute("name", vocabulary);
    xw.startElement("sequence");
    xw.attribute("minOccurs","1");
    xw.attribute("maxOccurs","unbounded");
      // <xsd:complexType name="{1}">
      //   <xsd:sequence minOccurs="1" maxOccurs="unbounded">

    // Interchange header segment:
      xw.startElement("element");
      // The header, group and trailer segment names are also added to st, so getComplexTypes emits
      // a complexType for each of them. That only happens if this method runs before
      // getComplexTypes.
      xw.attribute("name", flags.m_fileFirst);
      xw.attribute("type", flags.m_fileFirst);
      xw.attribute("minOccurs","1");
      xw.attribute("maxOccurs","1");
      xw.endElement();
        // <xsd:element name="{1}" type="{1}" minOccurs="1" maxOccurs="1"/>
      st.add(flags.m_fileFirst);

    // Is the message within a functional group?
    if (flags.m_groupFirst != null && flags.m_groupLast != null) {
      // The choice is opened only when both group segments are set. The matching close at the end
      // of the next identical condition must stay under that same condition.
      xw.startElement("choice");
      xw.attribute("minOccurs","1");
      xw.attribute("maxOccurs","unbounded");
    }
        // <xsd:choice minOccurs="1" maxOccurs="unbounded">

    // Insert the message declaration:
    xw.startElement("element");
    xw.attribute("name", element);
    xw.attribute("type", element);
    xw.attribute("minOccurs","1");
    xw.attribute("maxOccurs","unbounded");
    xw.endElement();
    // <xsd:element name="{3}" type="{3}" minOccurs="1" maxOccurs="unbounded"/>
    if (flags.m_groupFirst != null && flags.m_groupLast != null) {
      xw.startElement("sequence");
      xw.startElement("element");
      xw.attribute("name",flags.m_groupFirst);
      xw.attribute("type",flags.m_groupFirst);
      xw.attribute("minOccurs","1");
      xw.attribute("maxOccurs","1");
      xw.endElement();
        // <xsd:element name="{4}" type="{4}" minOccurs="1" maxOccurs="1"/>
      st.add(flags.m_groupFirst);
      xw.startElement("element");
      xw.attribute("name",element);
      xw.attribute("type",element);
      xw.attribute("minOccurs","1");
      xw.attribute("maxOccurs","unbounded");
      xw.endElement();
        // <xsd:element name="{5}" type="{5}" minOccurs="1" maxOccurs="unbounded"/>
      xw.startElement("element");
      xw.attribute("name",flags.m_groupLast);
      xw.attribute("type",flags.m_groupLast);
      xw.attribute("minOccurs","1");
      xw.attribute("maxOccurs","1");
      xw.endElement();
        // <xsd:element name="{6}" type="{6}" minOccurs="1" maxOccurs="1"/>
      st.add(flags.m_groupLast);
      // This closes the inner sequence and then the choice opened above, in that order.
      xw.endElement();
      xw.endElement();
        // </xsd:sequence>
        // </xsd:choice>
    }

    // Interchange trailer segment:
    xw.startElement("element");
    xw.attribute("name",flags.m_fileLast);
    xw.attribute("type",flags.m_fileLast);
    xw.attribute("minOccurs","0");
    xw.attribute("maxOccurs","1");
    xw.endElement();
      // <xsd:element name="{7}" type="{7}" minOccurs="0" maxOccurs="1"/>
    st.add(flags.m_fileLast);

    // End the interchange:
    xw.endElement();
    xw.endElement();
      // </xsd:sequence>
      // </xsd:complexType>


    // Define the message as a complexType:
    xw.startElement("complexType");
    xw.attribute("name",element);
    xw.startElement("annotation");
    xw.startElement("appinfo");
    xw.characters(version);
    xw.characters(" ");
    xw.characters(message);
    xw.endElement();
    xw.startElement("documentation");
    xw.characters(documentation);
    xw.endElement();
    xw.endElement();

    // This sequence and its complexType are left open for the message body and are closed by
    // getSchemaMiddle.
    xw.startElement("sequence");
      // <xsd:complexType name="{3}">
      //   <annotation>
      //     <appinfo>{8} {3}</appinfo>
      //     <documentation>{9}</documentation>
      //   </annotation>
      //   <xsd:sequence>
  }
  /**
   * Generates the schema middle.
   * @param xw         Output writer.
   * @throws IOException  thrown for any I/O error.
   * @throws SAXException thrown for any SAX error.
   **/
  public static void getSchemaMiddle(
      XMLWriter xw)
    throws IOException, SAXException {

    // This closes the sequence and complexType that getSchemaHeader left open for the message.
    xw.endElement();
    xw.endElement();
    // Close the message
      // </xsd:sequence>
      // </xsd:complexType>
  }

  /**
   * Generates the schema trailer (closes the schema element).
   * @param xw         Output writer.
   * @throws IOException  thrown for any I/O error.
   * @throws SAXException thrown for any SAX error.
   **/
  public static void getSchemaFooter(
      XMLWriter xw)
    throws IOException, SAXException {

    xw.endElement();
  }

  /**
   * Generates the sequence of elements.
   * @param xw         Output writer.
   * @param xgb        <CODE>Properties</CODE> object of EDI transactions.
   * @param sq         Key to sequence to expand.
   * @throws IOException  thrown for any I/O error.
   * @throws SAXException thrown for any SAX error.
   **/
  public static void getSequence(
      XMLWriter xw,
      Properties xgb, String sq, Flags flags)
    throws IOException, SAXException {

    int max;
    int min;
    // The value looks like "S*=AAA!n,BBB?n". Text up to '=' is dropped, and a trailing ',' is
    // appended so that every item, including the last, ends in a comma and the loop drains the
    // string.
    String all = xgb.getProperty(sq);
    String one;

    // For each segment in this transaction...
    // 1) determine segment type (either element or group)
    // 2) create sub element
    // 3) set min and/or max
    all = all.substring(all.indexOf('=') + 1) + ',';
      // S*[=AAA?nnn,BBB?nnn,...]

    while (all.length()>0) {

      // Pick off segment type and required min and max:
      one = all.substring(0, all.indexOf(','));
      all = all.substring(all.indexOf(',') + 1);
        // C*  [AAAxnnn]

      // Get min (= 0 or 1) and max (=[0..nnn]):
      min =  (one.indexOf('!')==-1)?0:1;
      // '!' marks a mandatory item (min 1) and '?' an optional one (min 0). The number after the
      // marker is max, so "UNH!1" gives min 1, max 1. An item with neither marker makes the parse
      // fail.
      max = Integer.parseInt(one.substring(one.indexOf(min==0?'?':'!') + 1));
      one = one.substring(0, one.indexOf(min==0?'?':'!'));
        // C*  [AAA]

      // Determine element vs. group:
      if (xgb.getProperty(one)==null) {
        // Interactive EDIFACT renames UNH/UNT to UIH/UIT. getComplexTypes applies the same
        // mapping, so the types referenced here exist.
        if (flags.m_mode == 'E' && flags.m_inter) {
          if (one.equals("UNH")) one = "UIH";
          else if (one.equals("UNT")) one = "UIT";
        }
        xw.startElement("element");
        xw.attribute("name", one);
        xw.attribute("type", one);
          // <xsd:element name="{1}" type="{1}"
      } else {
        // A name that is itself a key in xgb is a group. Dropping its first three characters, as
        // in "$SG12" becoming "GROUP_12", matches the names getGroup generates.
        xw.startElement("element");
        xw.attribute("name", "GROUP_" + one.substring(3));
        xw.attribute("type", "GROUP_" + one.substring(3));
          // <xsd:element name="{1}" type="{1}"
      }
      xw.attribute("minOccurs", Integer.toString(min));
      // With m_xalan at 10, a max of 99 becomes "unbounded" while a max of 1 stays "1". A max of 0
      // is written as "0" here.
      xw.attribute("maxOccurs", (flags.m_xalan > 0 && max>min && max>=flags.m_xalan)?
          "unbounded": Integer.toString(max));
      xw.endElement();
        // min=?({2} maxOccurs="?({3})unbounded:{3})"/>

    }

  }

  /**
   * Generates the schema repeating groups.
   * @param xw         Output writer.
   * @param xgb        <CODE>Properties</CODE> object of EDI transactions.
   * @throws IOException  thrown for any I/O error.
   * @throws SAXException thrown for any SAX error.
   **/
  public static void getGroup(
      XMLWriter xw,
      Properties xgb, Flags flags)
    throws IOException, SAXException {

    // Group numbers run from 1 to size-1, so xgb is expected to hold one transaction entry plus
    // contiguous $SG1..$SG(n-1) entries. A missing $SG key makes getSequence fail.
    for (int sn = 1; sn < xgb.size(); sn++) {
      xw.startElement("complexType");
      xw.attribute("name", "GROUP_" + Integer.toString(sn));
      xw.startElement("sequence");
      xw.attribute("minOccurs","1");
      xw.attribute("maxOccurs","1");
        // <xsd:complexType name="GROUP_{1}">
        //   <sequence minOccurs="1" maxOccurs="1">

      getSequence(xw, xgb, "$SG" + sn, flags);

      xw.endElement();
      xw.endElement();
        // </xsd:sequence>
        // </xsd:complexType>
    }
  }

  /**
   * Generates the element Segments.
   * Collects the segments used by the transactions into the
   * <CODE>TreeSet</CODE> list of segments, then generates a
   * complexType for each segment.
   * @param xw         Output writer.
   * @param xgb         <CODE>Properties</CODE> object of EDI transactions.
   * @param xcb         <CODE>Properties</CODE> object of EDI composites.
   * @param xsb         <CODE>Properties</CODE> object of EDI segments.
   * @param xeb         <CODE>Properties</CODE> object of EDI elements.
   * @param st         <CODE>TreeSet</CODE> list of segments.
   * @param et         <CODE>TreeSet</CODE> list of elements.
   * @throws IOException   For general I/O errors.
   * @throws SAXException For XML parsing errors.
   **/
  public static void getComplexTypes(
      XMLWriter xw,
      Properties xgb, Properties xsb, Properties xcb, Properties xeb,
      TreeSet st, TreeSet et, Flags flags)
    throws IOException, SAXException {

    String e;         // property value being processed
    String seg;       // segment type

    boolean copy = true;
    char c;
    int ie;
    int is;
    Iterator it;

    StringBuffer sb;

    // Every transaction and group definition is scanned, so that segments used only inside groups
    // are collected too.
    it = xgb.values().iterator();
    while (it.hasNext()) {
      e = (String)it.next();
      is = e.indexOf('=') + 1;
      sb = new StringBuffer();
      copy = true;

      for (ie = is; ie < e.length(); ie++) {
        c = e.charAt(ie);

        // Characters from the '!' or '?' marker up to the next comma are the counts, not part of
        // the segment name, so copying pauses until the item is flushed.
        if (c=='!'||c=='?') copy = false;
        if (copy) sb.append(c);
        if (c==','||ie+1 == e.length()) {
          seg = sb.toString();
          if (flags.m_mode == 'E' && flags.m_inter) {
            if (seg.equals("UNH")) seg = "UIH";
            else if (seg.equals("UNT")) seg = "UIT";
          }
          // Group keys are skipped because they get GROUP_ complexTypes from getGroup instead of
          // segment types.
          if (xgb.getProperty(seg) == null && !st.contains(seg)) st.add(seg);
          sb = new StringBuffer();
          copy = true;
        }
      }
    }

    // The TreeSet yields segments in sorted order, so output order does not depend on Properties
    // iteration.
    it = st.iterator();
    while (it.hasNext()) {
      seg = (String)it.next();

      xw.startElement("complexType");
      xw.attribute("name", seg);
        // <xsd:complexType name="{1}">

      e = xsb.getProperty(seg + ".D");
      if (e != null) {
        xw.startElement("annotation");
        xw.startElement("documentation");
        xw.characters(e);
        xw.endElement();
        xw.endElement();
          // <xsd:annotation><xsd:documentation>{2}</xsd:documentation></xsd:annotation>
      }

      xw.startElement("sequence");
        // <xsd:sequence>

      String comps = xsb.getProperty(seg + ".0");
      // ".0" lists the composite codes in order. One code is consumed per composite element below,
      // and an empty list leaves composites without a code.
      if (comps == null) comps = "";

      // For each element definition in the segment:
      for (int ix = 1;; ix++) {
        // Element definitions are numbered from 1, and the first missing index ends the segment.
        e = xsb.getProperty(seg + "." + ix);
        if (e == null) break;
        e = EDI.expandAt(xcb, e, false);
        e = e.substring(e.indexOf('=')+1);
          // SEG=m?{edidesc?nnnX eleid}

        int mio = EDI.indexMarker(e);
        // The number before the marker is max, and a '!' marker makes the element mandatory.
        int min = e.charAt(mio) == '!' ? 1 : 0;
        int max = Integer.parseInt(e.substring(0, mio));
        e = e.substring(mio + 1);
          // edidesc?nnnX eleid

        // Expand C* and create new complexType entry

        boolean comp = e.indexOf(',')>-1;
        if (comp) {
          String code = null;
          // The comps list is consumed one code per composite, whether or not long names are
          // enabled, so composites keep matching their codes.
          int ic = comps.indexOf(',');
          if (ic == -1 && comps.length() > 0) {
            code = comps;
            comps = "";
          } else if (ic > -1) {
            code = comps.substring(0, ic);
            comps = comps.substring(ic+1);
          }

          xw.startElement("element");
          // Adding 100 and dropping the first digit gives a two-digit index, so element 3 of BGM
          // is "BGM03". This holds only for indexes 1 to 99.
          String name = seg + Integer.toString(ix + 100).substring(1);
          if (flags.m_names && code != null) name = getElementLongName(xeb, code, name);
          xw.attribute("name", name);
          xw.attribute("minOccurs", Integer.toString(min));
          // A max of 0 means no limit, and counts at or above m_xalan are also widened to
          // unbounded.
          xw.attribute("maxOccurs",
              (max == 0 || (flags.m_xalan > 0 && max>min && max>=flags.m_xalan))?
              "unbounded": Integer.toString(max));
          xw.startElement("complexType");
          xw.startElement("sequence");

          for (int iy = 1;; iy++) {
            xw.startElement("element");
            ic = e.indexOf(':');
            code = e.substring(0, ic);
            name = seg + Integer.toString(ix + 100).substring(1) +
              Integer.toString(iy + 100).substring(1);
            if (flags.m_names) name = getElementLongName(xeb, code, name);
            xw.attribute("name", name);
            xw.attribute("type", "type" + code);
              // <xsd:element name="{2}" type="type{3}">
            et.add(e.substring(0, ic));
            // The character after ':' is 'm' for a mandatory component. Each component occurs at
            // most once.
            xw.attribute("minOccurs",e.charAt(ic+1)=='m'?"1":"0");
            xw.attribute("maxOccurs","1");
            xw.endElement();
              // min=[01]

            // Advance to the next component, if any.
            if (e.length() < ic + 4) break;
            // Each component takes its code plus four characters. The check above stops once fewer
            // remain.
            e = e.substring(ic + 4);
              // Toss "eleid:{mn}?"
          }
          xw.endElement();
          xw.endElement();
          xw.endElement();

        } else { // not a composite

          xw.startElement("element");
          int ic = e.indexOf(':');
          String code = e.substring(0, ic);
          String name = seg + Integer.toString(ix + 100).substring(1);
          if (flags.m_names) name = getElementLongName(xeb, code, name);
          xw.attribute("name", name);
          xw.attribute("type", "type" + code);
          xw.attribute("minOccurs", Integer.toString(min));
          xw.attribute("maxOccurs",
              (max == 0 || (flags.m_xalan > 0 && max>min && max>=flags.m_xalan))?
              "unbounded": Integer.toString(max));
          xw.endElement();
            // <xsd:element name="{2}" type="type{3}"
            // min=[0..2](max=[0..9]/nnn:refel=Xnnn)

          et.add(e.substring(0, ic));
        }
      }
      xw.endElement();
      xw.endElement();
        // </xsd:sequence></xsd:complexType>
    }
  }

  /**
   * The element entry is taken as comma-separated, with the long description after the fourth
   * comma. It is appended as "base-Name", and base is returned when the entry is absent or has
   * nothing after four commas.
   */
  private static String getElementLongName (Properties xeb, String code, String base) {
    String more = xeb.getProperty(code);
    if (more == null) return base;
    int i = 0;
    int comma = 0;
    while (i < more.length() && comma < 4) {
      if (more.charAt(i) == ',') comma++;
      i++;
    }
    if (i == more.length()) return base;
    base += '-' + AdapterBase.fixEDIName(more.substring(i), null);
    return base;
  }


  /**
   * Generates the <CODE>&lt;xsd:simpleType&gt;</CODE> from the
   * Properties object.
   * @param xw  Output writer.
   * @param ed  <CODE>Properties</CODE> object of EDI elements.
   * @param et  <CODE>TreeSet</CODE> list of elements.
   * @throws IOException  thrown for any I/O errors.
   * @throws SAXException thrown for any SAX errors.
   **/
  public static void getSimpleTypes(
      XMLWriter xw,
      Dialect dialect, Flags flags, TreeSet et,
      Properties ed, String table, String version)
    throws IOException, SAXException {

    char type;               // Holds element format letter
    int i;                   // counter
    int x;                   // counter
    int min;
    int max;
    String e;
    String info;
    String name;
    Iterator it;
    StringBuffer numeric = new StringBuffer();

    it = et.iterator();
    while (it.hasNext()) {
      name = (String)it.next();
      info = ed.getProperty(name);
      // Every code collected in et must have an entry in ed, whose first letter selects the XSD
      // base type.
      type = Character.toLowerCase(info.charAt(0));

      // Determine length.  Set [min..max] for maxlength and minLength:
      min = max = 0;
      // Lengths are parsed digit by digit from the second and third fields, so "a,1,35,..." gives
      // min 1 and max 35.
      x = info.indexOf(',')+1;
      while (info.charAt(x)!=',') min = (min * 10) + info.charAt(x++) - '0';
      x++;
      while (info.charAt(x)!=',') max = (max * 10) + info.charAt(x++) - '0';
      // x moves to the fourth comma, and everything after it is the element description.
      x = info.indexOf(',',x+1);
      // Skip "minlen(,=|)[maxlen(,=|)]edidesc"

      // Generate tags:
      xw.startElement("simpleType");
      xw.attribute("name","type" + name);
      if (flags.m_notes) {
        xw.startElement("annotation");
        xw.startElement("documentation");
        xw.characters(info.substring(x+1));
        xw.endElement();
        xw.endElement();
      }
        // <xsd:simpleType name="type{1}">
        // <xsd:annotation><xsd:documentation>{4}</xsd:documentation></xsd:annotation>
      xw.startElement("restriction");

      switch (type) {

      case 'i':
      case 'a':
      case 's':
      case 't':
      case 'd':
          // [0..1]! [0..9]?|nnn|=[0..2]! [len[,=|]]:edidesc
        xw.attribute("base","xsd:string");

        // Unequal lengths produce minLength and maxLength, while equal ones such as 3,3 produce a
        // single length of 3.
        if (min<max) {
          xw.startElement("minLength");
          xw.attribute("value", Integer.toString(min));
          xw.endElement();
          xw.startElement("maxLength");
        } else xw.startElement("length");
        xw.attribute("value", Integer.toString(max));
        xw.endElement();

          // xsd:maxLength value="{2}"/>
        break;
      case 'b':
        xw.attribute("base", "xsd:hexBinary");

        if (min<max) {
          xw.startElement("minLength");
          xw.attribute("value", Integer.toString(min));
          xw.endElement();
          xw.startElement("maxLength");
        } else xw.startElement("length");
        xw.attribute("value", Integer.toString(max));
        xw.endElement();
      break;

      case 'n':
      case 'r':
          // [0..1]! [1..9]n[012345679]|nnn|=[1..2]! [len[,=|]]:edidesc
        if (min==0) {
          // Numeric elements with a zero minimum use numeric{max}. The buffer marks which numericN
          // types must be emitted after the loop, and index 0 stands for plain "numeric".
          xw.attribute("base","numeric" + Integer.toString(max));
          // setLength pads with '\0', so positions that were never marked are not mistaken for
          // 'x'.
          if (numeric.length() < max+1) numeric.setLength(max+1);
          numeric.setCharAt(max, 'x');
        } else {
          xw.attribute("base", "numeric");
          if (numeric.length() == 0) numeric.append('x');
          else numeric.setCharAt(0,'x');
        }
        break;

      default:
        // Any type letter other than i, a, s, t, d, b, n or r stops schema generation.
        throw new RuntimeException(
          "Internal inconsistency!  Type <" + type + "> found.");
      }


      if (flags.m_enums) {
        String v = version;
        // For EDIFACT tables ET3, and ET4 with a 4-character D or S version, the leading letter is
        // dropped, so "D96A" is passed as "96A" alongside the full version.
        if (dialect instanceof EDIFACT
            && (table.equals("ET3")
              || (table.equals("ET4") && version.length() == 4
                && (version.charAt(0) == 'D'
                  || version.charAt(0) == 'S')))
            ) {
          v = version.substring(1);
        }
        Properties p = Parser.getTable(dialect,
            null, name, version, v);
        if (p != null) {
          // Codes are written in sorted key order, so output order does not depend on Properties
          // iteration.
          Iterator e2 = sort(p).iterator();
          while (e2.hasNext()) {
            xw.startElement("enumeration");

            e = (String)e2.next();
            // Pad value with whitespace to match length:
            String pad = e;
            // Codes shorter than the minimum length are padded with spaces. Numeric types pad on
            // the left and others on the right, so with min 3 the code "1" becomes "  1" or "1  ".
            while (pad.length() < min) {
              if (type == 'n' || type == 'r')
                pad =  ' ' + pad;
              else pad = pad +' ';
            }
            xw.attribute("value", pad);
            if (flags.m_notes) {
              xw.startElement("annotation");
              xw.startElement("documentation");
              xw.characters(p.getProperty(e));
              xw.endElement();
              xw.endElement();
            }
            xw.endElement();

              // <xsd:enumeration value="{2}">
              // <xsd:annotation><xsd:documentation>{2}</xsd:documentation></xsd:annotation>
              // </xsd:enumeration>

          }
        } // endif we have enumerations
      }
      xw.endElement();
      xw.endElement();
        // </xsd:restriction>
        // </xsd:simpleType>
    }
    // Plain "numeric" is emitted only if some numeric element had a nonzero minimum.
    if (numeric.length() > 0 && numeric.charAt(0) == 'x') {
      xw.startElement("simpleType");
      xw.attribute("name","numeric");
      xw.startElement("restriction");
      xw.attribute("base", "xsd:decimal");
      xw.endElement();
      xw.endElement();
        // <xsd:simpleType name="numeric">
        //   <xsd:restriction base="xsd:decimal"/>
        // </xsd:simpleType>
    }

    // Index i is the length. numeric{i} accepts either a decimal or any string of exactly i
    // characters.
    for (i = 1; i < numeric.length(); i++) {
      if (numeric.charAt(i) == 'x') {
        xw.startElement("simpleType");
        xw.attribute("name","numeric" + Integer.toString(i));
        xw.startElement("union");
        xw.startElement("simpleType");
        xw.startElement("restriction");
        xw.attribute("base", "xsd:decimal");
        xw.endElement();
        xw.endElement();
        xw.startElement("simpleType");
        xw.startElement("restriction");
        xw.attribute("base", "xsd:string");
        xw.startElement("length");
        xw.attribute("value", Integer.toString(i));
        xw.endElement();
        xw.endElement();
        xw.endElement();
        xw.endElement();
        xw.endElement();
        // <xsd:simpleType name="numeric{1}">
        //   <xsd:union>
        //     <xsd:simpleType>
        //       <xsd:restriction base="xsd:decimal"/>
        //     </xsd:simpleType>
        //     <xsd:simpleType>
        //       <xsd:restriction base="xsd:string">
        //         <xsd:length value="{1}"/>
        //       </xsd:restriction>
        //     </xsd:simpleType>
        //   </xsd:union>
        // </xsd:simpleType>
      }
    }
  }

  /**
   * Keys are collected into a TreeSet, so they come out in natural order and must be mutually
   * comparable.
   */
  private static TreeSet sort (Properties p) {
    TreeSet t = new TreeSet();
    Enumeration e = p.keys();
    while (e.hasMoreElements()) {
      t.add(e.nextElement());
    }
    return t;
  }
}
