/*
 * Converts EDI documents into XML and XML back into EDI. On read, toXML pulls one segment at a
 * time from a Parser and checks it against the message's step list, held in the match, prevs and
 * stack stacks. adjustGroup compares the loop levels now open in XML with the current layout to
 * close and open loop elements. emitSegment then writes the segment, one child element per data
 * element and per component, with optional type comments and decoded values. On write,
 * getHandler's EdiHandler picks a Dialect from the root element name and forwards SAX events to
 * it; both directions call updateParams first so parameters are current.
 */
package com.pelvinix.adapter.edi;

import com.obdelor.stylus.io.StylusFileMgr;
import com.pelvinix.adapter.AdapterBase;
import com.pelvinix.adapter.InvalidFormatException;
import com.pelvinix.adapter.io.AdapterHandler;
import org.apache.xerces.util.XMLChar;
import com.pelvinix.adapter.io.XMLWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Supports Electronic Data Interchange, reading EDI into XML and writing
 * EDIFACT, IATA or X12 from XML.
 */
public class EDI extends AdapterBase {

  /**
   * Important statistics for this data type.
   */
  static StylusFileMgr.CFSData s_stats = StylusFileMgr.getCFSData("EDI");

  public String m_url;

  /**
   * @see com.pelvinix.adapter.Adapter#getDescription()
   */
  public String getDescription() {
    return "Electronic Data Interchange (EDI)";
  }

  /**
   * @see com.pelvinix.adapter.Adapter#getExtensions()
   */
  public String getExtensions() {
    return "edi,edifact,x12,hl7,iata,eancom,txt";
  }

  /**
   * @see com.pelvinix.adapter.Adapter#getUrlName()
   */
  public String getUrlName() {
    return "EDI";
  }

  /**
   * Tests this adapter.
   * @param out stream for results
   * @param testDir output dir for test files
   * @param heavy true for heavy test
   * @return number of errors, 0 if ok
   */
  protected int test(PrintStream out, String testDir, boolean heavy) {
    // Base tests run first. The dialect suites run only when those pass and a heavy test was asked
    // for.
    int errors = super.test(out, testDir, heavy);
    if (errors == 0 && heavy) {

      out.println("Testing EDIFACT-->");
      // Each suite's count lands in errors for its own message and is also added into sum. errors
      // is zero on entry here, so sum starts at the EDIFACT count.
      int sum = errors = new EDIFACT(out).test();
      if (errors == 0) {
        out.println();
        out.println("<--EDIFACT tested ok");
      }
      else {
        out.println();
        out.println("<--EDIFACT tests had " + errors + " errors");
      }

      out.println("Testing EANCOM-->");
      sum += errors = new EANCOM(out).test();
      if (errors == 0) {
        out.println();
        out.println("<--EANCOM tested ok");
      }
      else {
        out.println();
        out.println("<--EANCOM tests had " + errors + " errors");
      }

      out.println("Testing X12-->");
      sum += errors = new X12(out).test();
      if (errors == 0) {
        out.println();
        out.println("<--X12 tested ok");
      }
      else {
        out.println();
        out.println("<--X12 tests had " + errors + " errors");
      }

      out.println("Testing IATA-->");
      sum += errors = new IATA(out).test();
      if (errors == 0) {
        out.println();
        out.println("<--IATA tested ok");
      }
      else {
        out.println();
        out.println("<--IATA tests had " + errors + " errors");
      }

      // Returns the total of the four dialect suites; the base tests contributed zero to reach
      // this branch.
      return sum;
    }
    return errors;
  }

  /**
   Command-line entry point.
   */
  public static void main(String args[]) {
  }

  /**
   * When true, emitSegment throws on a segment or element position that has no layout row; set by
   * the "val" parameter.
   */
  private boolean m_validate = true;
  /**
   * 0 writes the raw text only, 1 writes the text plus the decoded value as a comment, 2 writes
   * the decoded value in place of the text; updateParams only ever sets 0 or 1.
   */
  private int m_decodeValue = 1;
  /**
   * 2 writes a comment with the element code and its description, 1 the code only, 0 no comment.
   */
  private int m_explainTypes = 2;
  /**
   * Enables the min/max length checks in checkType.
   */
  private boolean m_strictLengths = false;
  private boolean m_strictSegments = true;
  /**
   * When true, a value that has no code-list decoding throws; info entries starting with "i,"
   * throw regardless of this flag.
   */
  private boolean m_strictTable = true;
  private boolean m_strictTypes = true;
  /**
   * When true, expandAt turns every '!' (mandatory) marker into '?' (optional) before rows are
   * used.
   */
  private boolean m_optionalize = false;
  private boolean m_segmentEols = true;
  /**
   * Any non-empty "eol" parameter overrides this in updateParams, which runs when the first XML
   * element arrives.
   */
  void setSegmentEols(boolean segmentEols) {
    m_segmentEols = segmentEols;
  }

  /** can't be null */
  private String m_groupName = "";
  /** can be null */
  private String m_groupAttr;

  /**
   * Both stay null when their parameters are empty, and are handed together to the writer's
   * namespace call.
   */
  private String m_prefix = null;
  private String m_uri = null;

  /**
   * Kept within 0..99 and handed to the writer dialect's setCentury.
   */
  private int m_century = 80;
  private boolean m_dosetupseg = true;
  /**
   * Forced back to false in toXML when the parser reports no message name.
   */
  private boolean m_longNames = false;

  /**
   * Read by remaining(): when true, a single remaining occurrence of a plain or mandatory entry is
   * used up; when false, counts of 1 are never decremented.
   */
  private boolean m_countSegs = true;

  /**
   * When true, group start and end segments are wrapped in a GROUP element.
   */
  private boolean m_groupMsgs = false;

  /**
   * @see com.pelvinix.adapter.Adapter#getParametersList()
   */
  public static String getParametersList() {
    // Each entry is one line of name|type|description|default; a newline is only placed after the
    // base list when that list is non-empty.
    StringBuffer sb = new StringBuffer(AdapterBase.getParametersList());
    if (sb.length() > 0) {
      sb.append('\n');
    }
    sb.append("val|boolean|Enable validation|yes");
    sb.append('\n');
    sb.append("decode|boolean|Comment code list data|yes");
    sb.append('\n');
    sb.append("field|boolean|Comment element types|yes");
    sb.append('\n');
    sb.append("len|boolean|Strict validation on value lengths|no");
    sb.append('\n');
    sb.append("seg|boolean|Strict segment-ordering checking|yes");
    sb.append('\n');
    sb.append("tbl|boolean|Force error if value not in code list|yes");
    sb.append('\n');
    sb.append("typ|boolean|Strict datatype content checking|yes");
    sb.append('\n');
    sb.append("opt|boolean|Treat all segments as optional|no");
    sb.append('\n');
    sb.append("count|boolean|Enforce segment maximum counts|yes");
    sb.append('\n');
    sb.append("eol|boolean|Add linefeeds between segments on write|yes");
    sb.append('\n');
    // Integer entries carry two further fields after the default, holding the lowest and highest
    // value.
    sb.append("cent|integer|Window for century cut-off|80|0|99)");
    sb.append('\n');
    sb.append("prefix|name|Namespace prefix|");
    sb.append('\n');
    sb.append("uri|string|Namespace URI|");
    sb.append('\n');
    sb.append("loop|string|Loop element name|");
    sb.append('\n');
    sb.append("long|boolean|Use long element names|no");
    sb.append('\n');
    sb.append("group|boolean|Use message groups if provided|no");
    sb.append('\n');
    sb.append("setup|boolean|Write setup segment if appropriate|yes");
    sb.append('\n');
    sb.append("segment|string|Segment separator|");
    sb.append('\n');
    sb.append("element|string|Element separator|");
    sb.append('\n');
    sb.append("component|string|Component value separator|");
    sb.append('\n');
    sb.append("release|string|Release (escape) symbol|");
    sb.append('\n');
    sb.append("decimal|string|Decimal character|");
    sb.append('\n');
    sb.append("tertiary|string|Subcomponent (tertiary) separator|");
    sb.append('\n');
    sb.append("repeat|string|Repeat symbol|");
    return sb.toString();
  }

  /**
   * @see com.pelvinix.adapter.AdapterBase#updateParams()
   */
  protected void updateParams() {
    String s;
    s = getAdapterParam("val");
    // Only non-empty parameters override, so an unset one keeps whatever value the field already
    // holds.
    if (!isEmpty(s)) m_validate = isTrue(s);

    s = getAdapterParam("decode");
    if (!isEmpty(s)) m_decodeValue = isTrue(s) ? 1 : 0;

    s = getAdapterParam("field");
    if (!isEmpty(s)) m_explainTypes = isTrue(s) ? 2 : 0;

    s = getAdapterParam("len");
    if (!isEmpty(s)) m_strictLengths = isTrue(s);

    s = getAdapterParam("seg");
    if (!isEmpty(s)) m_strictSegments = isTrue(s);

    s = getAdapterParam("tbl");
    if (!isEmpty(s)) m_strictTable = isTrue(s);

    s = getAdapterParam("typ");
    if (!isEmpty(s)) m_strictTypes = isTrue(s);

    s = getAdapterParam("opt");
    if (!isEmpty(s)) m_optionalize = isTrue(s);

    s = getAdapterParam("eol");
    if (!isEmpty(s)) m_segmentEols = isTrue(s);

    s = getAdapterParam("group");
    if (!isEmpty(s)) m_groupMsgs = isTrue(s);

    s = getAdapterParam("cent");
    // Unlike the flags, an empty "cent" resets to 80; a given value is clamped, so "150" gives 99
    // and "-5" gives 0.
    if (isEmpty(s)) {
      m_century = 80;
    }
    else {
      m_century = Math.min(99, Math.max(0, toInteger(s,10)));
    }

    s = getAdapterParam("prefix");
    m_prefix = isEmpty(s) ? null : s;

    s = getAdapterParam("uri");
    m_uri = isEmpty(s) ? null : s;

    // The loop template is used in toXML, where '#' becomes the loop number and '$' the loop name;
    // an absent or empty parameter gives "GROUP_#".
    m_groupName = getAdapterParam("loop");
    if (m_groupName == null || m_groupName.length() == 0) {
      m_groupName = "GROUP_#";
    }

    m_groupAttr = null;
    // A '@' splits the template into element name and attribute. For "LOOP_#@ID$" the name is
    // "LOOP_#" and, because '$' appears, the attribute becomes "$ID": attribute ID holding the
    // loop name. For a bare "@" the result is element "GROUP" with "#LOOP", that is, attribute
    // LOOP holding the loop number.
    int i = m_groupName.indexOf('@');
    if (i > -1) {
      m_groupAttr = m_groupName.substring(i + 1);
      m_groupName = m_groupName.substring(0, i);
      if (m_groupName.length() == 0) {
        m_groupName = "GROUP";
      }
      if (m_groupAttr.length() == 0) {
        m_groupAttr = "LOOP";
      }
      m_groupAttr =
        (m_groupAttr.indexOf('$') == -1 ? '#' : '$') +
        m_groupAttr.replaceAll("[\\$#]", "");
    }

    s = getAdapterParam("setup");
    if (!isEmpty(s)) {
        m_dosetupseg = isTrue(s);
    }

    s = getAdapterParam("count");
    if (!isEmpty(s)) {
        m_countSegs = isTrue(s);
    }

    // Any non-empty "long" value, true or false, lowers m_explainTypes from 2 to 1, so type
    // comments then carry only the element code.
    s = getAdapterParam("long");
    if (!isEmpty(s)) {
      m_longNames = isTrue(s);
      if (m_explainTypes == 2) {
        m_explainTypes = 1;
      }
    }

  }

  /**
   * @see com.pelvinix.adapter.AdapterBase#toXML(InputSource,XMLWriter)
   */
  protected void toXML(InputSource is, XMLWriter xw)
      throws IOException, InvalidFormatException, SAXException {
    // A null writer returns before parameters are read or any input is consumed.
    if (xw == null) return;
    updateParams();

    Parser sr = new Parser (is.getByteStream(), getNativeFile());

    xw.namespace(m_prefix, m_uri);
    sr.setValidate(m_validate);
    // i runs 1 to 7 over the separator parameter names; at 8 no case matches, name stays null, and
    // the loop ends. EdiHandler walks the same names in the same order.
    for (int i = 1; ; i++) {
      String name = null;
      switch (i) {
        case 1: name = "component"; break;
        case 2: name = "decimal"; break;
        case 3: name = "element"; break;
        case 4: name = "repeat"; break;
        case 5: name = "release"; break;
        case 6: name = "segment"; break;
        case 7: name = "tertiary"; break;
      }
      if (name == null) break;

      String data = getAdapterParam(name);
      // An unset separator leaves the parser's own setting untouched.
      if (data == null || data.length() == 0) continue;

      StringBuffer error = new StringBuffer();
      // decodeSymbol reports problems by appending to the buffer, so any text in it aborts the
      // conversion with that message.
      char c = (char) Dialect.decodeSymbol(name, data, error);
      if (error.length() > 0) {
        throw new InvalidFormatException(error.toString());
      }

      switch (i) {
        case 2: sr.setDecimalNotation(c); break; // decimal
        case 3: sr.setElementSeparator(c); break; // element
        case 1: sr.setComponentSeparator(c); break; // component
        case 7: sr.setTertiarySeparator(c); break; // tertiary
        case 4: sr.setRepetitionCharacter(c); break; // repetition
        case 5: sr.setReleaseCharacter(c); break; // release
        case 6: sr.setSegmentTerminator(c); break; // segment
      }
    }

    // match holds the pending comma-separated step lists, with entries like "TAG?n", "TAG!n" or
    // "$SGn…" loop references. prevs holds the loop entry last expanded at each level, and stack
    // the loop names. The three are pushed and popped level by level together and are null while
    // no message layout is active.
    Stack match = null;
    Stack stack = new Stack();
    // The loop levels currently open as XML elements; adjustGroup compares it with stack to decide
    // what to close and open.
    Stack nesting = new Stack();
    Stack prevs = null;

    // The first segment is read before the tag width is set, so the dialect is known by then.
    StringBuffer segment = sr.readSegment();
    // one digit wider than the tag digits, the leading "1" is cut off in tag()
    m_tagScaler = (sr.getDialect() instanceof HL7 ? 0 : (int) Math.pow(10, m_tagDigits + 1));
    // HL7 gets 0 tag digits to match its dotted numbering in tag().
    sr.getDialect().setTagDigits(m_tagScaler == 0 ? 0 : m_tagDigits);
    if (m_longNames && (sr.getName() == null)) m_longNames = false;
    // The root element takes the parser's message name, or "EDI" when there is none.
    xw.startElement(sr.getName() == null ? "EDI" : sr.getName());
    // The loop ends when readSegment returns an empty buffer.
    while (segment.length() > 0) {

      StringBuffer element = new StringBuffer(4);
      // The segment's first element is its tag, used as the segment name.
      sr.getNextElement(segment, element, 0);
      String name = element.toString();

      // A message start opens its element and drops any layout, so the strict block below starts a
      // fresh one from getMessageStep(0).
      String mod = sr.getDialect().getMessageStart(segment);
      if (mod != null) {
        xw.startElement(mod);
        match = null;
        prevs = null;
        stack = null;
        // ... continue to process the segment inside the message
      }

      if (m_groupMsgs) {
        if (sr.getDialect().isGroupStart(segment.toString())) {
          xw.startElement("GROUP");
        }
      }

      if (m_strictSegments) {
        // Process simple nesting boundaries
        if (match == null) {
          // Step 0 is the top-level layout. Without one, only EDIFACT envelope segments are
          // tolerated in EDIFACT input.
          String step = sr.getMessageStep(0);
          if (step == null && sr.getDialect() instanceof EDIFACT &&
               "UNB,UIB,UNG,UIG,UNE,UIE".indexOf(name) == -1) {
            throw sr.formatIFE(name, null, null, 0,
              "Segment not expected for this message");
          }
          else if (step != null) {
            // Envelope trailers are appended so that closing segments after the message body still
            // match. An X12 list gets ",GE?1" and then ",IEA?1".
            if (sr.getDialect() instanceof EDIFACT && ! step.endsWith(",UNZ?1")) {
              step = step + ",UNZ?1";
            }
            if (sr.getDialect() instanceof X12 && ! step.endsWith(",GE?1,IEA?1")) {
              step = step + ",GE?1";
            }
            if (sr.getDialect() instanceof X12 && ! step.endsWith(",IEA?1")) {
              step = step + ",IEA?1";
            }
            match = new Stack();
            prevs = new Stack();
            stack = new Stack();
            match.push(step);
            prevs.push(null);
            // Level 0 of the loop stack is named "$SG0"; adjustGroup and serializeGroupStack skip
            // it.
            stack.push("$SG0");
          }
        }
      }

      // Set when the matched entry was the last single occurrence of its loop ("TAG?1" with
      // nothing after it). The loop level is then already popped, and closing its XML element
      // waits until this segment is written inside it.
      boolean defer = false;
      if (match != null) {

        // Expand
        String prev = null;
        // prevs is cleared for each segment, so the repeat detection below applies within one scan
        // only.
        for (int i = 0; i < prevs.size(); i++) { prevs.set(i, null); }

        // Walks the step lists until an entry matches the segment tag (break) or a rule is broken
        // (throw).
        for (;;) {
          xw.flush();
          // When an EDIFACT layout is used up and a group end arrives, a small envelope layout is
          // pushed so the remaining trailers can still match.
          if (match.size() == 0 && sr.getDialect() instanceof EDIFACT &&
              sr.getDialect().isGroupEnd(name)) {
            match.push("UNE?1,UNG?1,UNZ?1");
            prevs.push(null);
            stack.push("$SG0");
          }
          if (match.size() == 0) {
            xw.close();
            throw sr.formatIFE(name, null, null, 0,
              "Segment not in proper location in this message");
          }

          String step = (String) match.peek();
          prev = (String) prevs.peek();

          // sone is the first entry of the current list and step the rest, or null when sone was
          // the only entry.
          int comma = step.indexOf(',');
          String sone = (comma == -1 ? step : step.substring(0,comma));
          step = (comma == -1 ? null : step.substring(comma+1));

          // A loop entry such as "$SG4?9" is put back with its count lowered by remaining()
          // ("$SG4?8"). That loop's own list, getMessageStep(4), is pushed as a new level, with
          // stack receiving "$SG4?8". A second arrival at the same entry within one scan is cut to
          // "?1" by truncate(). Once remaining() yields null, the loop is skipped, so optional
          // loops that match nothing let the scan move on.
          if (sone.startsWith("$SG")) {
            if (! matches(prev, sone)) {
              prev = remaining(sone);
              prevs.set(prevs.size()-1, prev);
            }
            else if (prev.equals(sone)) {  // second visit
              sone = truncate(sone);
            }

            String stwo = sone;
            if (stwo != null) {
              int mio = indexMarker(stwo);
              if (mio != -1) stwo = stwo.substring(0,mio);
              sone = remaining(sone);
            }
            if (sone != null) {
              step = sone + (step == null ? "" : ("," + step));
            }
            // When nothing is left at this level, its stack and prevs entries go too, keeping the
            // three stacks level-aligned.
            match.pop();
            if (step != null && step.length() > 0) {
              match.push(step);
            }
            else {
              stack.pop();
              prevs.pop();
            }
            if (sone != null) {
              stack.push(sone);
              stwo = sr.getMessageStep(Integer.parseInt(stwo.substring(3)));
              match.push(stwo);
              prevs.push(null);
            }
          }
          else if (dashCompare(sone, name)) {
            name = sone.substring(0, indexMarker(sone));
            defer = (sone != null && sone.equals(name + "?1") && step == null);
            sone = remaining(sone);
            if (sone != null) {
              step = sone + (step == null ? "" : ("," + step));
            }
            match.pop();
            if (step != null && step.length() > 0) {
              match.push(step);
            }
            else {
              stack.pop();
              prevs.pop();
            }
            break;
          }
          else if (sone.indexOf('!') != -1) {
            if (match.size() > 1) {
              match.pop();
              prevs.pop();
              stack.pop();
              step = (String) match.peek();
              if (step.startsWith("$SG")) {
                sone = first(step);
                step = rest(step);
                if (sone.indexOf('?') != -1) {
                  match.pop();
                  if (step != null) {
                    match.push(step);
                  }
                  else {
                    stack.pop();
                    prevs.pop();
                  }
                }
                continue;
              }
            }
            throw sr.formatIFE(name, null, null, 0,
              "Was expecting segment type " + type(sone));
          }
          else if (step == null && match.size() == 0) {
            throw sr.formatIFE(name, null, null, 0,
              "Was not expecting this segment type here in this message");
          }
          else {
            match.pop();
            if (step != null) {
              match.push(step);
            }
            else {
              stack.pop();
              prevs.pop();
            }
          }
        }
      }

      // Group handling
      ArrayList before = new ArrayList();
      ArrayList after = new ArrayList();
      adjustGroup(sr, nesting, stack, before, after);
      if (after.size() == 0) defer = false;
      // One level is closed per loop left, one fewer when the close is deferred until after the
      // segment.
      xw.pop(after.size() - (defer ? 1 : 0));
      // Each newly entered loop gets an element. Its name comes from the template with '#' as the
      // loop number and '$' as the tag of the loop's first step. With the default template, loop 2
      // becomes "GROUP_2". Level 0 is skipped.
      for (int i = 0; i < before.size(); i++) { // before is in order
        String loopNumber = (String) before.get(i);
        int n = Integer.parseInt(loopNumber);
        String loopName = sr.getMessageStep(n);
        if (n > 0) {
          loopName = loopName.substring(0, indexMarker(loopName));
          xw.startElement(
            m_groupName.replaceAll("#", loopNumber).replaceAll("\\$", loopName));
          if (m_groupAttr != null) {
            xw.attribute(m_groupAttr.substring(1),
              m_groupAttr.charAt(0) == '#' ? loopNumber : loopName);
          }
        }
      }

      // On a SAX error the writer is closed; a failure while closing is ignored so the original
      // error is the one reported.
      try {
        emitSegment(sr, xw, segment, element, name);
      } catch (SAXException saxe) {
        try { xw.close(); } catch (SAXException e) {}
        throw new InvalidFormatException(saxe);
      }
      if (defer) xw.endElement();

      // Closes the element opened at the matching message start.
      mod = sr.getDialect().getMessageEnd(segment);
      if (mod != null) {
        xw.endElement();
      }
      if (m_groupMsgs && sr.getDialect().isGroupEnd(segment.toString())) {
        xw.endElement();
      }

      // A reset drops the layout, so the next segment re-derives it from getMessageStep(0).
      if (sr.getDialect().isReset(segment)) {
        match = null;
        prevs = null;
        stack = null;
      }
      segment = sr.readSegment();

    }

    xw.leave(0);
    xw.flush();
  }

  /**
   * Writes one segment. Each layout row is read as a repeat count, a '?' or '!' marker, then
   * comma-separated entries, each a code, ':', an 'm' or 'o' flag and an optional 'c' composite
   * flag. For example, "3?1131:o,3055:m" means three repetitions of an optional 1131 followed by a
   * mandatory 3055.
   */
  private void emitSegment(Parser sr, XMLWriter sw,
      StringBuffer segment, StringBuffer element, String name) throws
      IOException, InvalidFormatException, SAXException {

    // Row 1 describes the first data element. Without one, validation throws; otherwise elements
    // are written untyped.
    String row = sr.getSegmentStep(name, 1);
    if (row == null) {
      if (m_validate) {
        throw sr.formatIFE(name, null, null, 0, "Unknown segment");
      }
    }
    else {
      row = expandAt(sr.getComposites(), row, m_optionalize);
    }

    sw.startElement(tag(name, 0, 0, m_longNames ? sr.getSegmentName(name) : null));
    // Row 0 is a comma list of composite codes; one is taken for each element with components and
    // is used only for long names.
    String cels = sr.getSegmentStep(name, 0);
    // soff starts just past the tag and its separator, or just past the first '-' when the name
    // holds one.
    int soff = name.length() + 1;
    if (name.indexOf('-') > -1) {
      soff = name.indexOf('-') + 1;
    }
    // 1-based element position, used both for tag numbering and for fetching the row of the next
    // element.
    int snum = 1;

    int efst = 0;

    while (soff < segment.length()) {

      if (row == null && m_validate) {
        throw sr.formatIFE(
          name, null, null, soff + 1, "Unknown element type");
      }

      // Untyped elements make a single pass; otherwise the digits before the marker give the
      // repeat count.
      int erep;
      if (row == null) {
        efst = -1;
        erep = 1;
      }
      else {
        efst = indexMarker(row) + 1;
        erep = Integer.parseInt(row.substring(0, efst - 1));
      }

      int elength = sr.getNextElement(segment, element, soff);
      StringBuffer component = new StringBuffer();
      int coff = 0;
      int eoff = efst;

      // Components are assumed when the parser finds a separator, or when the row flags the
      // element as composite and it is non-empty.
      boolean hasCom = sr.hasComponents(element);
      if (!hasCom && row != null) {
        hasCom = element.length() > 0 && row.charAt(row.indexOf(':', eoff+1)+2) == 'c';
      }
      // The X12 ISA element coded I15 holds a single separator character; it is not split into
      // components, and its text is taken from the parser's component separator.
      boolean isX12I15 = sr.getDialect() instanceof X12 && name.equals("ISA") &&
          row != null && row.substring(eoff, row.indexOf(':', eoff+1)).equals("I15");
      // X12 GS element 480 may decode by its first six characters; see the lookup below.
      boolean isGS480 = sr.getDialect() instanceof X12 && !hasCom &&
          name.equals("GS") && row != null && row.startsWith("1!480:");
      String cell = null;
      if (isX12I15) hasCom = false;
      if (hasCom) {
        if (cels != null && cels.length() > 0) {
          int i = cels.indexOf(',');
          if (i == -1) { cell = cels; cels = null; }
          else { cell = cels.substring(0,i); cels = cels.substring(i+1); }
        }
      }

      // An empty simple element is still type-checked against "" but gets no element. With type
      // comments on, the repeat loop is skipped; otherwise it ends on its first pass, because coff
      // already reaches the zero length.
      boolean eempty = !hasCom && element.length() == 0 && row != null;
      if (eempty) {
        sw.flush();
        checkType(sr, name, row.substring(eoff, row.indexOf(':', eoff+1)), "", soff + 1);
        if (m_explainTypes == 1 ||
            m_explainTypes == 2) {
          erep = 0; // no repetition for empty values
        }
      }
      else {
        // The long name is the fifth comma-separated field of the element info onward; the loop
        // skips the first four commas.
        String longer = null;
        if (m_longNames) {
          if (hasCom && cell != null) {
            longer = sr.getElement(cell);
          }
          if (!hasCom && row != null) {
            String one = row.substring(indexMarker(row)+1);
            longer = sr.getElement(one.substring(0,one.indexOf(':')));
          }
          if (longer != null) {
            int i = 0, c = 0;
            while (i < longer.length() && c < 4) {
              if (longer.charAt(i++) == ',') ++c;
            }
            longer = longer.substring(i);
          }
        }
        // For example, tag("NAD", 3, 0, null) gives "NAD03"; a long name adds "-" and the fixed
        // name.
        sw.startElement(tag(name, snum, 0, longer));
      }

      // ecnt is the component position within one repetition and is reset whenever the row wraps.
      int ecnt = 0;
      while (erep > 0) {

        int clength = sr.getNextComponent(element, component, coff);

        String code;
        if (row == null) {
          code = "";
        }
        else {
          code = row.substring(eoff, row.indexOf(':', eoff+1));
        }
        boolean isMand = row != null &&
            row.charAt(row.indexOf(':', eoff+1)+1) == 'm';

        ++ecnt;
        // ecnt is raised before this check; the loop stops once coff passes the element's length,
        // which ends repetitions that were not present.
        if (coff >= elength) break;
        String info = sr.getElement(code);

        String raw = (isX12I15 ? Character.toString(sr.getComponentSeparator()) :
          component.toString());
        String cooked = raw;
        Object value = null;

        // An info type such as "n2" gives scale 2, so "12345" is written as "123.45".
        int scale = 0;
        if (info != null && info.charAt(0) == 'n'
                         && info.charAt(1) >= '0'
                         && info.charAt(1) <= '9') {
          scale = info.charAt(1) - '0';
        }
        if (info != null && info.charAt(0) == 'n'
            && sr.getDialect() instanceof EDIFACT) {
          // EDIFACT numerics may use ',' as the decimal mark
          cooked = cooked.replace(',', '.');
        }

        if (info != null) {
          if (scale > 0) {
            if (cooked.length() > 0) // an empty component has no number to scale
              cooked = new BigDecimal(cooked).movePointLeft(scale).toString();
          }
          else {
            // Decoding is skipped only for an empty component that the row marks optional.
            if (raw.length() != 0 || row == null ||
                row.charAt(row.indexOf(':', eoff+1)+1) != 'o') {
            // Each character's low byte becomes two hex digits: "AZ" gives "415A".
            if (info.charAt(0) == 'b') {
              StringBuffer binary = new StringBuffer(raw.length()*2);
              binary.setLength(raw.length()*2);
              for (int i = 0, j = 0; i < raw.length(); ) {
                int b = raw.charAt(i++) & 0xFF;
                binary.setCharAt(j++, "0123456789ABCDEF".charAt(b >> 4));
                binary.setCharAt(j++, "0123456789ABCDEF".charAt(b & 0x0F));
              }
              cooked = binary.toString();
            }
            else if (info.charAt(0) == 'd' && sr.getDialect() instanceof X12) {
              String date = null;
              if (raw.length() == 6) {
                date = (raw.charAt(0) < '5' ? "20" : "19") + raw;
              }
              if (raw.length() == 8) {
                date = raw;
              }
              if (date != null) {
                value = date.substring(0,4) + "-" +
                        date.substring(4,6) + "-" +
                        date.substring(6,8);
              }
            }
            else if (isX12I15) {
              // Written as the character itself with value "#xHH;". ':' gives "#x3A;". A character
              // XML cannot hold is written as empty text.
              char c = '\0';
              cooked = "";
              value = "";
              if (raw.length() > 0) {
                c = raw.charAt(0);
              }
              if (c != '\0') {
                value = "#x" + Integer.toHexString(raw.charAt(0)).toUpperCase() + ';';
                if (!XMLChar.isValid(c)) {
                  c = '\0'; // invalid character flag
                }
              }
              if (c == '\0') {
                cooked = "";
              }
              else {
                cooked = Character.toString(c);
              }
            }
            else {
              // A failed code-list lookup throws when tables are strict or the info starts "i,".
              // For GS 480 it first retries with the first six characters, so "ABCDEFGH" decodes
              // "ABCDEF" and appends " - GH".
              value = (code.length() == 0) ? null : sr.getValue(code, raw);
              if (value == null && (m_strictTable || info.startsWith("i,"))) {
                if (isGS480 && raw.length() > 6) {
                  value = sr.getValue(code, raw.substring(0,6));
                  if (value != null) {
                    value += " - " + raw.substring(6);
                  }
                }
                if (value == null) {
                  throw sr.formatIFE(name, code, raw, soff+coff+1, "Cannot decode value");
                }
              }
              // Only string decodings are kept; anything else is treated as undecoded.
              if (value != null && ! (value instanceof String)) {
                value = null;
              }
            }
            }
          }
        }
        // "AB  " becomes "AB", and an all-space value becomes empty.
        if (cooked.length() > 0 && cooked.charAt(cooked.length()-1) == ' ' &&
            sr.getDialect() instanceof X12) {
          // trim trailing spaces
          int i = cooked.length() - 1;
          while (i > 0 && cooked.charAt(i-1) == ' ') { --i; }
          cooked = cooked.substring(0,i);
        }

        // An optional component whose text, or decoded value in mode 2, is empty writes no
        // element, comment or characters.
        boolean cempty = !isMand &&
          (m_decodeValue > 1 && value != null ? (String) value : cooked).length() == 0;
        
        String desc;
        if (row == null) {
          desc = null;
        }
        else {
          // checkType throws on strict violations and otherwise returns the description used in
          // comments and long names.
          desc = checkType(sr, name, code, raw, soff+coff+1);
        }

        // A component element adds its position: "NAD" element 3, component 1 gives "NAD0301".
        if (hasCom && !cempty) {
          sw.startElement(tag(name, snum, ecnt, m_longNames ? desc : null));
        }
        sw.flush();
        if (row != null && !cempty &&
            (m_explainTypes == 1 ||
             m_explainTypes == 2)) {
          StringBuffer sb = new StringBuffer();
          sb.append(code);
          if (m_explainTypes == 2 && desc != null) {
            sb.append(": ");
            sb.append(desc);
          }
          sw.comment(sb.toString());
        }

        // pad to the minimum length, except for ISA I15
        if (info != null && !isX12I15) {
          // The minimum length is the second info field. Types 'n' and 'r' pad on the left ("42"
          // to width 4 gives "  42"); others pad on the right.
          int min = info.indexOf(',') + 1;
          min = Integer.parseInt(info.substring(min, info.indexOf(',', min)));
          while (cooked.length() < min) {
            if (info.charAt(0) == 'n' || info.charAt(0) == 'r') {
              cooked = ' ' + cooked;
            }
            else {
              cooked += ' ';
            }
          }
        }

        // Char handling
        switch (cempty ? -1 : m_decodeValue) {
          case 0:
            sw.characters(cooked);
            break;
          case 1:
            sw.characters(cooked);
            if (value != null) {
              sw.comment((String) value);
            }
            break;
          case 2:
            sw.characters(value == null ? cooked : (String) value);
            break;
        }
        if (hasCom && !cempty) {
          sw.endElement();
        }

        // repeat element...
        coff += clength + 1;
        if (row != null) {
          eoff = row.indexOf(',', eoff) + 1;
          if (eoff == 0 || eoff >= row.length()) {
            eoff = efst;
            --erep;
            ecnt = 0;
          }
        }

      }
      // Closes the element opened for this data element at the startElement above.
      if (!eempty) {
        sw.endElement();
      }

      soff += elength + 1;
      // A null row for the next position means extra data, which throws on the next pass when
      // validating.
      row = sr.getSegmentStep(name, ++snum);
      if (row != null) {
        row = expandAt(sr.getComposites(), row, m_optionalize);
      }

    }

    // close segment element
    sw.endElement();
  }

  /**
   * Lowers an entry's count: "NAD?5" gives "NAD?4". With counting on, "NAD?1" and "$SG3!1" are
   * used up (null) but "$SG3?1" gives "$SG3?0". With counting off, "NAD?1" stays "NAD?1". A count
   * of 0 always gives null.
   */
  private String remaining(String type) {
    int i = indexMarker(type);
    if (i == -1) return null;

    int remaining = Integer.parseInt(type.substring(i+1));
    if (remaining == 1 && m_countSegs &&
        (!type.startsWith("$SG") || type.charAt(i)=='!')) {
      return null;
    }
    if (remaining == 0) return null;
    if (m_countSegs || remaining > 1) {
      --remaining;
    }

    return type.substring(0, i) + '?' + remaining;
  }

  /**
   * Caps a count at one: "$SG4?8" gives "$SG4?1". It returns null where a single occurrence would
   * be used up, as "NAD?1" is, or for a zero count.
   */
  private String truncate(String type) {
    int i = indexMarker(type);
    if (i == -1) return null;

    int remaining = Integer.parseInt(type.substring(i+1));
    if (remaining == 1 &&
        (!type.startsWith("$SG") || type.charAt(i)=='!')) {
      return null;
    }
    if (remaining == 0) return null;

    return type.substring(0, i) + "?1";
  }

  /**
   * The first comma-separated entry, or the whole list when there is no comma.
   */
  private String first(String list) {
    int i = list.indexOf(',');
    if (i == -1) return list;
    return list.substring(0, i);
  }

  /**
   * Everything after the first comma, or null for a one-entry list.
   */
  private String rest(String list) {
    int i = list.indexOf(',');
    if (i == -1) return null;
    return list.substring(i+1);
  }

  /**
   * Compares names before their markers, so "$SG4?8" matches "$SG4?1"; two nulls match.
   */
  private boolean matches(String one, String two) {
    if (one == null && two == null) return true;
    if (one == null || two == null) return false;

    int i = indexMarker(one);
    if (i > -1) one = one.substring(0,i);
    i = indexMarker(two);
    if (i > -1) two = two.substring(0,i);

    return one.equals(two);
  }

  /**
   * The entry name before its marker, for error messages; the entry is expected to have a marker.
   */
  private String type(String type) {
    return type.substring(0, indexMarker(type));
  }

  // Expands composite references and '@n' repeat counts in a segment row
  static String expandAt(Properties composites, String row, boolean optionalize) {
    // Optionalizing turns every mandatory marker optional before any expansion.
    if(optionalize) row = row.replace('!', '?');

    // When the text after the first marker starts with C, E or S, it is a composite reference and
    // is replaced by that composite's row from the properties, keeping the prefix and marker.
    int mark = indexMarker(row);
    if (mark > -1) {
      char c = row.charAt(mark+1);
      if (c == 'C' || c == 'E' || c == 'S') {
        String complex = composites.getProperty(row.substring(mark+1));
        row = row.substring(0, mark+1) + // incl ? or !
              complex;
      }
    }

    // Each "@n" repeats the entry before it n times. The entry starts after the preceding '!', '?'
    // or ','. "1?1131:o@3,3055:m" becomes "1?1131:o,1131:o,1131:o,3055:m".
    for (int at = row.indexOf('@'); at != -1; at = row.indexOf('@')) {
      int count = 0;
      int next = at + 1;
      while (next < row.length() && row.charAt(next) >= '0' && row.charAt(next) <= '9') {
        count = count*10 + row.charAt(next++) - '0';
      }
      int prev = at - 1;
      while (prev > 0 && row.charAt(prev) != '!' && row.charAt(prev) != '?'
                      && row.charAt(prev) != ',') {
        --prev;
      }
      String left = row.substring(0, prev+1);
      String middle = row.substring(prev+1, at);
      String right = row.substring(next);
      row = left;
      while (count-- > 0) {
        row += middle + (count==0 ? "" : ",");
      }
      row += right;
    }
    return row;
  }

  /*
   * ContentHandler impl
   *
   */

  protected ContentHandler getHandler() {
    // Each call builds a new handler with its own dialect and buffered state.
    return new EdiHandler();
  }

  // for converting from XML into EDI
  private class EdiHandler extends AdapterHandler {

    /**
     * Target/data pairs of instructions seen before the root element; they are replayed in order
     * once the dialect exists, and then the list is dropped.
     */
    private LinkedList m_pi = new LinkedList();
    private Dialect m_dialect = null;
    /**
     * The root element's local name, still null until the first startElement.
     */
    private String m_model = null;

    public String getModel() {
      return m_model;
    }

    public void startElement(
            String uri, String localName, String qName, Attributes attributes)
            throws SAXException {

      // The first element sets up output. Parameters are read, the dialect is chosen from the root
      // name and configured, then the separators go out as "edi_"+name instructions ahead of the
      // buffered ones.
      if (m_model == null) {

        updateParams();
        m_model = localName;

        m_dialect = dialectFactory(getOutputStream());
        if (m_dialect == null) {
          throw new SAXException(
              "\"" + m_model + "\" writing is not supported by this adapter at this time");
        }
        if (m_segmentEols) {
          m_dialect.setSegmentEol(getEndOfLine());
        }
        m_dialect.setCentury(m_century);
        m_dialect.setEmitSetupSegment(m_dosetupseg);
        m_dialect.startDocument();

        // Parameters
        for (int i = 1; ; i++) {
          String name = null;
          switch (i) {
            case 1: name = "component"; break;
            case 2: name = "decimal"; break;
            case 3: name = "element"; break;
            case 4: name = "repeat"; break;
            case 5: name = "release"; break;
            case 6: name = "segment"; break;
            case 7: name = "tertiary"; break;
          }
          if (name == null) break;

          String data = getAdapterParam(name);
          if (data == null || data.length() == 0) continue;
          m_dialect.processingInstruction("edi_" + name, data);
        }
        for (Iterator t = m_pi.iterator(); t.hasNext(); ) {
          // Entries were stored as target followed by data, so each pass consumes two.
          m_dialect.processingInstruction((String) t.next(), (String) t.next());
        }

        m_pi = null;
      }

      // Every element, the root included, is forwarded to the dialect.
      m_dialect.startElement(uri, localName, qName, attributes);
    }

    public void endElement(String uri, String localName, String qName)
            throws SAXException {
      m_dialect.endElement(uri, localName, qName);
    }

    public void processingInstruction(String target, String data)
            throws SAXException {
      // Instructions arriving before the root element are buffered until the dialect exists.
      if (m_dialect == null) {
        m_pi.add(target);
        m_pi.add(data);
      }
      else {
        m_dialect.processingInstruction(target, data);
      }
    }

    public void characters(char[] ch, int start, int length)
            throws SAXException {
      m_dialect.characters(ch, start, length);
    }

    public void endDocument() throws SAXException {
      setInputFromSAXFinished();
    }

    /**
     * Only the exact names EDIFACT, IATA and X12 are writable; any other root name returns null,
     * and startElement reports it as unsupported.
     */
    public Dialect dialectFactory(OutputStream out) {
      if (m_model == null) return null;

      if (m_model.equals("EDIFACT")) return new EDIFACT(out);
      if (m_model.equals("IATA")) return new IATA(out);
      if (m_model.equals("X12")) return new X12(out);

      return null;
    }

  }

  /**
   * Info strings are read as type letter, min length, max length, a fourth field, then the
   * description. Checks run only in strict mode, where unknown codes throw. With only lengths
   * strict, datatype '@' matches no case, so just the lengths are tested.
   */
  private String checkType(Parser sr, String type, String code,
      String raw, int column) throws InvalidFormatException {

    String info = sr.getElement(code);
    if (m_strictTypes || m_strictLengths) {
      if (info == null) {
        throw sr.formatIFE(type, code, raw, column, "Unrecognized element type");
      }

      char datatype = m_strictTypes ? info.charAt(0) : '@';
      info = info.substring(info.indexOf(',') + 1);
      int min = Integer.parseInt(info.substring(0, info.indexOf(',')));
      if (m_strictLengths && raw.length() < min) {
        throw sr.formatIFE(type, code, raw, column,
          "Value should be at least " + min + " characters long but is only " +
          raw.length());
      }
      info = info.substring(info.indexOf(',') + 1);
      int max = Integer.parseInt(info.substring(0, info.indexOf(',')));
      if (m_strictLengths && raw.length() > max) {
        throw sr.formatIFE(type, code, raw, column,
          "Value should be at most " + max + " characters long but is " + raw.length());
      }
      info = info.substring(info.indexOf(',') + 1);
      // Skips the max field and the fourth field, leaving the description.
      info = info.substring(info.indexOf(',') + 1);

      switch (datatype) {
        case 'a':
          // Alphabetic values reject only digits.
          for (int i = 0; i < raw.length(); i++) {
            if (raw.charAt(i) >= '0' && raw.charAt(i) <= '9') {
              throw sr.formatIFE(type, code, raw, column,
                "Value should be alphabetical only but is not");
            }
          }
          break;
        case 'd':
          // Dates must be digits only and of even length, so "2401" passes and "240" fails.
          if (raw.length() % 2 != 0) {
            throw sr.formatIFE(type, code, raw, column,
              "Date value must have an even number of digits");
          }
          for (int i = 0; i < raw.length(); i++) {
            if (raw.charAt(i) < '0' || raw.charAt(i) > '9') {
              throw sr.formatIFE(type, code, raw, column,
                "Date value can only contain digits");
            }
          }
          break;
        case 'n':
        case 'r':
          // EDIFACT numerics reject only ASCII letters; other dialects besides X12 are not checked
          // here.
          if (sr.getDialect() instanceof EDIFACT) { // STRICT
            for (int i = 0; i < raw.length(); i++) {
              if ((raw.charAt(i) >= 'A' && raw.charAt(i) <= 'Z') ||
                  (raw.charAt(i) >= 'a' && raw.charAt(i) <= 'z')) {
              throw sr.formatIFE(type, code, raw, column,
                  "Value should be numeric only but is not");
              }
            }
          }
          else if (sr.getDialect() instanceof X12) { // MORE LAX
            // Numerics can have leading -
            if (raw.indexOf('.') != raw.lastIndexOf('.')) {
              throw sr.formatIFE(type, code, raw, column,
                  "Numeric value can't have more than one decimal point");
            }
            if (raw.indexOf('-') > 0 || raw.indexOf('+') > 0) {
              throw sr.formatIFE(type, code, raw, column,
                  "A + or - sign must only be the first character of a numeric");
            }
            for (int i = 0; i < raw.length(); i++) {
              if ("+-.1234567890".indexOf(raw.charAt(i)) == -1) {
                throw sr.formatIFE(type, code, raw, column,
                    "Value should be numeric only but is not");
              }
            }
          }
          break;
        case 't':
          if (raw.length() > 0) {
            // Lengths 4, 6, 7 and 8 are allowed. "2400" passes, "240001" fails because 24 allows
            // only zeros, and "1260" fails with 60 minutes.
            if (raw.length() >= 4 && raw.length() != 5 && raw.length() <= 8) {
              for (int i = 0; i < raw.length(); i++) {
                if (raw.charAt(i) < '0' || raw.charAt(i) > '9') {
                  throw sr.formatIFE(type, code, raw, column,
                    "Time value can only contain digits");
                }
              }
              int h = (raw.charAt(0) - '0')*10 + (raw.charAt(1) - '0');
              int m = (raw.charAt(2) - '0')*10 + (raw.charAt(3) - '0');
              int s = raw.length() < 6 ? 0 : (raw.charAt(4) - '0')*10 + (raw.charAt(5) - '0');
              int d = 0;
              if (raw.length() > 6) d = (raw.charAt(6) - '0') * 10;
              if (raw.length() > 7) d += raw.charAt(7) - '0';
              if (h > 24 || m > 59 || s > 59 || (h == 24 && (m != 0 || s != 0 || d != 0))) {
                throw sr.formatIFE(type, code, raw, column,
                   "Time value specified doesn't appear on the clock");
              }
            }
            else {
              throw sr.formatIFE(type, code, raw, column,
                  "Time must be format HHMM[SS[D[D]]]");
            }
          }
          break;
      }
    }
    else if (info != null) {
      // Without strict checks, the description after the fourth comma is still returned for known
      // codes.
      int i = info.indexOf(',') + 1;
      i = info.indexOf(',', i) + 1;
      i = info.indexOf(',', i) + 1;
      i = info.indexOf(',', i) + 1;
      info = info.substring(i);
    }

    return info;
  }

  /** size of level or element level */
  private static final int m_tagDigits = 2;
  /** 0 for HL7, which uses dotted level numbers */
  private int m_tagScaler;

  /**
   * Segment and group names pass through unchanged. Otherwise level and sublevel become two-digit
   * fields ("NAD" 3, 1 gives "NAD0301"), or dotted numbers for HL7 ("PID.3.1").
   */
  private String tag(String type, int level, int sublevel, String longName) {
    if (level == 0) {
      return type; // segment or group - just the name
    }

    StringBuffer sb = new StringBuffer(type.length() + 6 + 
      (longName == null ? 0 : longName.length()));
    sb.append(type);

    if (m_tagScaler > 0) {
      sb.append(Integer.toString(m_tagScaler + level).substring(2));
    }
    else {
      sb.append('.');
      sb.append(level);
    }
    if (sublevel > 0) {
      if (m_tagScaler > 0) {
        sb.append(Integer.toString(m_tagScaler + sublevel).substring(2));
      }
      else {
        sb.append('.');
        sb.append(sublevel);
      }
    }

    if (longName != null) {
      sb.append('-');
      sb.append(fixEDIName(longName));
    }

    return sb.toString();
  }

  private void adjustGroup(
     Parser sr, Stack nesting, Stack stack, ArrayList before, ArrayList after) {
    // The root entry is left out of both strings, so identical loop paths need no change.
    String no = serializeGroupStack(nesting);
    String nn = serializeGroupStack(stack);
    if (!no.equals(nn)) {
      // diff is the first level where the paths differ. Counts are part of each entry, so "$SG2?3"
      // against "$SG2?2" differs, and each new pass through a loop gets its own element.
      int size = nesting.size() > stack.size() ? nesting.size() : stack.size();
      int diff = 1;
      for (; diff < size; diff++) {
        String so = diff < nesting.size() ? (String) nesting.get(diff) : "";
        String sn = diff < stack.size() ? (String) stack.get(diff) : "";
        if (!so.equals(sn)) break;
      }
      // For nesting [$SG0,$SG2?3] and stack [$SG0,$SG2?2,$SG5?9], diff is 1: after gets one entry,
      // and before gets "2" and "5".
      int copy = diff;
      for (size = nesting.size(); diff < size; size--) {
        after.add(""); // don't actually have names when leaving
      }
      for (; diff < stack.size(); diff++) {
        String sn = ((String) stack.get(diff)).substring(3); // skip $SG
        int i = indexMarker(sn);
        if (i != -1) sn = sn.substring(0, i);
        before.add(tag(sn, 0, 0, null));
      }
      // Levels below copy already match, so only the changed tail is copied.
      nesting.setSize(stack.size());
      for (; copy < stack.size(); copy++) {
        nesting.set(copy, stack.get(copy));
      }
    }
  }

  /**
   * Returns a comma-separated string of all groups below the root.
   */
  private static String serializeGroupStack(Stack stack) {
    if (stack == null || stack.size() <= 1) return "";
    StringBuffer sb = new StringBuffer(500);
    for (int i = 1; i < stack.size(); i++) {
      if (i > 1) sb.append(',');
      sb.append((String) stack.get(i));
    }
    return sb.toString();
  }

  /**
   * Cuts at the first '-' after any ':': "e:NAD-03" gives "e:NAD". The underscore position is
   * fixed at -1, so '_' never cuts.
   */
  public static String prefixOnly(String name) {
    if (name == null) return null;
    int colon = name.indexOf(':');
    int dash = name.indexOf('-', colon + 1);
    int under = -1; // '_' is not treated as a separator
    if (dash == -1 && under == -1) return name;
    return name.substring(0, minimum(dash, under));
  }
  /**
   * -1 means absent, so the other value wins.
   */
  private static int minimum(int first, int second) {
    if (first == -1) return second;
    if (second == -1) return first;
    return first < second ? first : second;
  }

  /**
   * Position of the first '?' or '!', or -1 when there is neither.
   */
  public static int indexMarker(String text) {
    for (int index = 0; index < text.length(); index++) {
      if (text.charAt(index) == '?' || text.charAt(index) == '!') return index;
    }
    return -1;
  }

  /**
   * True when both reach a marker or dash at the same spot, or when one ends where the other has
   * one. ("NAD?5", "NAD") and ("N1-PR!1", "N1") match, while ("NAD?5", "NADX") and ("NA?1", "NAD")
   * do not.
   */
  private static boolean dashCompare(String one, String two) {
    int size = one.length() < two.length() ? one.length() : two.length();
    for (int i = 0; i < size; i++) {
      char c1 = one.charAt(i);
      char c2 = two.charAt(i);
      if ((c1 == '?' || c1 == '!' || c1 == '-') &&
          (c2 == '?' || c2 == '!' || c2 == '-')) {
        return true;
      }
      if (c1 != c2) return false;
    }
    // a name that stops short of the other one's marker is only its prefix
    String longer = one.length() > size ? one : two;
    return longer.length() == size || "?!-".indexOf(longer.charAt(size)) != -1;
  }

}
