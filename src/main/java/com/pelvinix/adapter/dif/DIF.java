package com.pelvinix.adapter.dif;

import com.pelvinix.adapter.AdapterBase;
import com.pelvinix.adapter.InvalidFormatException;
import com.pelvinix.adapter.io.AdapterHandler;
import com.pelvinix.adapter.io.Bridge;
import com.pelvinix.adapter.io.XMLWriter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
* The "Data Interchange Format" adapter is for creating and viewing
* spreadsheets.
*/
public class DIF extends AdapterBase
{

/**
* Return true if this is expected to run against an SDI document
*
*/
protected boolean getSDI() {
  // False here, so data types are limited to -1, 0 and 1 and no format entries are read or
  // written; SDI overrides this.
  return false;
}

/**
* Return the URL string used to name this adapter
*/
public String getUrlName()
{
  return "DIF";
}

/**
* Return a short description of this filter.
*/
public String getDescription()
{
  return "Data Interchange Format";
}

/**
* Return a comma-separated list of the file extensions
* used by this file format.
*/
public String getExtensions()
{
  return "dif";
}

/**
* This function parses a DIF or SDI file into file/row/column elements.
*
* @param is InputSource of the source route
* @param xw Handler to write to
*/
protected void toXML(InputSource is, XMLWriter xw)
throws IOException, InvalidFormatException, SAXException
{
  // Used only to prefix error messages with the format name.
  String sdif = getSDI() ? "SDI" : "DIF";
  // Returns before any reader is opened, so nothing is read when no output is wanted.
  if (xw==null)
      return; // no output wanted
  BufferedReader br;
  // A character stream is used as it is; only a byte stream is decoded, with cp850 when the source
  // names no encoding.
  if (is.getCharacterStream()!=null)
    br = new BufferedReader(is.getCharacterStream());
  else
    if (is.getEncoding()==null || is.getEncoding().length()==0)
    {
        // Without a given encoding the file is assumed to be in CP850 - 850 = multi-lingual OEM
        br = new BufferedReader(new InputStreamReader(is.getByteStream(), "cp850"));
    }
    else
        br = new BufferedReader(new InputStreamReader(is.getByteStream(),is.getEncoding()));
  String line1, line2, line3;
  String dif_version=null;
  String dif_title=null;
  // Every header entry is exactly three lines (topic, "vector,value", quoted string) until the
  // DATA topic; running out of lines first is an error.
  for (;;)
  {
    line1 = br.readLine(); // TOPIC
    if (line1 == null)
      throw new InvalidFormatException(sdif+" Header with no DATA section");
    line2 = br.readLine(); // VECTOR, VALUE
    if (line2 == null)
      throw new InvalidFormatException(sdif+" Header entry \""+line1+"\" missing second line");
    if (line2.indexOf(',')==-1)
      throw new InvalidFormatException(sdif+" Header entry \""+line1+"\" second line \""+line2+"\" should be <vector#>,<numerical value>");
    line3 = br.readLine(); // String value
    if (line3 == null)
      throw new InvalidFormatException(sdif+" Header entry \""+line1+"\" missing third line");
    if (line3.length()<2 || line3.charAt(0)!='"' || line3.charAt(line3.length()-1)!='"')
      throw new InvalidFormatException(sdif+" Header entry \""+line1+"\" third line \""+line3+"\" missing quotes");
    // Strips the surrounding quotes; a bare "" becomes the empty string.
    line3 = line3.length()==2 ? "" : line3.substring(1,line3.length()-1);
    // Checked only after the entry's three lines are read and validated, so a blank topic is
    // reported only for an otherwise well-formed entry.
    if (line1.length()==0)
      throw new InvalidFormatException(sdif+" Header entry topic cannot be blank");
    // Only TABLE entries seen before DATA supply the version and title. VECTORS, TUPLES and other
    // topics are read and ignored, so the counts they declare are never checked.
    if (line1.equals("DATA"))
    {
      xw.startElement("file");
      if (dif_version!=null)
        xw.attribute("version", dif_version);
      if (dif_title!=null)
        xw.attribute("title", dif_title);
      // A cell is held pending in attr and cell until the next entry arrives, because a following
      // -3 format or -5 repeat entry still changes it. Entries that start a new cell write the
      // pending one first.
      boolean inTuple = false;
      Properties attr = new Properties();
      String cell = null;
      for (;;)
      {
        // Data entries come in pairs of lines: "type,value" then a marker or a quoted string.
        line1 = br.readLine(); // type,value
        if (line1 == null)
          throw new InvalidFormatException(sdif+" Data section missing EOD end-of-data marker");
        line2 = br.readLine(); // string value or marker
        if (line2 == null)
          throw new InvalidFormatException(sdif+" Data section must have even number of lines");
        int type = Integer.parseInt(line1.substring(0,line1.indexOf(',')));
        if (getSDI()==false && (type<-1 || type>1))
          throw new InvalidFormatException("DIF Data type must be -1, 0 or 1");
        if (getSDI() && (type<-5 || type>1))
          throw new InvalidFormatException("SDI Data type must between -5 and 1 inclusive");
        // EOD writes the pending cell, closes an open row and the file element, and returns; lines
        // after EOD are never read.
        if (type==-1 && line2.equals("EOD"))
        {
          writeCell(xw, attr, cell);
          if (inTuple)
            xw.endElement();
          xw.endElement();
          xw.flush();
          return;
        }
        if (type==-1 && !line2.equals("BOT"))
          throw new InvalidFormatException(sdif+" Data special type of -1 must be BOT or EOD");
        if (type==0 && !line2.equals("V") && !line2.equals("NA") && !line2.equals("ERROR") && !line2.equals("TRUE") && !line2.equals("FALSE"))
          throw new InvalidFormatException(sdif+" Data type of 0 must be V, NA, ERROR, TRUE or FALSE");
        if (type==1 && (line2.length()<2 || line2.charAt(0)!='"' || line2.charAt(line2.length()-1)!='"'))
          throw new InvalidFormatException(sdif+" Data type of 1 must be quoted string");
        // extract "count" from "type,count" now to save off slicing it lots of times below
        line1 = line1.substring(line1.indexOf(',') + 1);
        // line1 now holds only the value part, e.g. "3" from "-5,3".
        if (type==-5 && Integer.parseInt(line1)<1)
          throw new InvalidFormatException("SDI Data repeat count must be > 0");
        if (type==-5 && attr.size()==0 && cell==null)
          throw new InvalidFormatException("SDI Data repeat count given with no current cell");
        // write out the current cell
        switch (type)
        {
          case -5: // column with $1 in it are written $1 times
          {
            // Worked count for a repeat of 3: one copy carrying only the repeat attribute, one
            // loop copy with the pending attributes, and the pending cell itself. A repeat of 1
            // adds nothing.
            int repeat = Integer.parseInt(line1);
            Properties p = new Properties();
            p.setProperty("repeat",line1);
            if (repeat>1) // a count of 1 is the pending cell alone
              writeCell(xw, p, cell);
            // the pending cell is written by the next entry, so two copies are already accounted for
            for (repeat -= 2; repeat>0; repeat--)
              writeCell(xw, attr, cell);
            break;
          }
          case -4: // formula
            // A formula starts a new pending cell that has the formula attribute but no text.
            writeCell(xw, attr, cell);
            attr = new Properties();
            attr.setProperty("formula", unquote(line2));
            cell = null;
            break;
          case -3: // format
            // A format attaches to the pending cell, so it must come after a cell entry and before
            // the next one.
            if (attr.size()==0 && cell==null)
              throw new InvalidFormatException("SDI Data format entry -3 must follow a cell");
            attr.setProperty("format", unquote(line2));
            break;
          case -2: // formula origin
            writeCell(xw, attr, cell);
            if (line2.length()>2 && line2.charAt(0)=='"' && line2.charAt(line2.length()-1)=='"')
                line2 = line2.substring(1,line2.length()-1);
            attr = new Properties();
            attr.setProperty("origin", unquote(line2));
            cell = null;
            break;
          case -1: // BOT/EOD
            if (inTuple)
            {
              writeCell(xw, attr, cell);
              attr = new Properties();
              cell = null;
              xw.endElement();
              inTuple = false;
            }
            if (line2.equals("BOT")) // we know line2 is BOT or EOD due to test above
            {
              inTuple = true;
              // With no row open, this flushes a pending cell outside any row, so cells before the
              // first BOT land directly under the file element.
              writeCell(xw, attr, cell);
              attr = new Properties();
              cell = null;
              xw.startElement("row");
            }
            break;
          case 0: // V NA ERROR TRUE FALSE
          {
            writeCell(xw, attr, cell);
            attr = new Properties();
            cell = null;
            // TRUE and FALSE become text 1 and 0 with a flag attribute. NA and ERROR keep only the
            // flag, so their column has no text.
            if (line2.equals("TRUE"))
              line1 = "1";
            if (line2.equals("FALSE") || line2.equals("NA") || line2.equals("ERROR"))
              line1 = "0";
            if (line2.equals("V"))
            {
              // A V value is normalised through exponent, e.g. "1.5E3" becomes "1500"; a value it
              // rejects is kept as written.
              cell = exponent(line1);
              if (cell==null)
                cell = line1;
            }
            else if (line2.equals("TRUE") || line2.equals("FALSE"))
            {
              attr.setProperty("flag", line2);
              cell = line1;
            }
            else
              attr.setProperty("flag", line2);
            break;
          }
          case 1: // String value
            writeCell(xw, attr, cell);
            attr = new Properties();
            // A doubled quote is the escape for one quote, e.g. "say ""hi""" becomes say "hi".
            cell = unquote(line2).replaceAll("\"\"", "\"");
            break;
        }
      }
    }
    if (line1.equals("TABLE"))
    {
      // The version is the part after the comma, e.g. "0,1" gives "1"; the title is the unquoted
      // third line.
      dif_version = line2.substring(line2.indexOf(',') + 1);
      dif_title = line3;
    }
  }
}

private String unquote(String s)
{
  // A lone quote character is returned unchanged because both ends must be quotes.
  if (s.length()>1 && s.charAt(0)=='"' && s.charAt(s.length()-1)=='"')
    return s.substring(1,s.length()-1);
  return s;
}

/**
* This is written out to XML as
* <pre>
* &lt;column attr="value"&gt;cell&lt;/column&gt;
* </pre>
* with attr="value" and cell being omittable, in which case the
* column tag is probably superfluous either way.  As currently
* written, attributes are not written if their string length is zero.
*/
private void writeCell(XMLWriter xw, Properties attributes, String cell)
throws IOException, InvalidFormatException, SAXException
{
  if (cell == null && attributes.size()==0)
    return; // no point
  boolean empty = true;
  // Stops at the first non-empty value. A column is written only if it has text or at least one
  // non-empty attribute.
  for (Enumeration e = attributes.keys(); e.hasMoreElements() && empty; )
  {
  	String name = (String)e.nextElement();
  	String value = (String)attributes.get(name);
  	empty = value == null || value.length()==0;
  }
  if (cell == null && empty)
    return; // no point
  xw.startElement("column");
  // Properties is a hash table, so the order of attributes in the output is not fixed.
  for (Enumeration e = attributes.keys(); e.hasMoreElements(); )
  {
    String name = (String)e.nextElement();
    String value = (String)attributes.get(name);
    if (value!=null && value.length()>0)
      xw.attribute(name, value);
  }
  if (cell != null)
    xw.characters(cell);
  xw.endElement();
}

/**
* Return a SAX handler that generates this data type from
* startElement events.
*/
protected ContentHandler getHandler() throws Exception
{
  return new DifHandler();
}

/**
* Callback to handle the SAX events coming from the XML parser.
* Rows are spooled to a cache until the header counts are known.
*/
private class DifHandler extends AdapterHandler
{

  private Writer            m_out       = null;
  private ObjectOutputStream m_spool    = null;
  private String            m_rootName  = null;
  private String            m_rowName   = null;
  private String            m_columnName= null;
  private String            dif_version = null;
  private String            dif_title   = null;
  /**
   * m_max_cols is the widest row seen; narrower rows are padded with empty strings when written
   * out.
   */
  private int               m_max_cols  = 0; // count written as VECTORS
  private int               m_max_rows  = 0; // count written as TUPLES
  private ArrayList         m_cols      = null; // column data. null outside of row
  private Object            m_value     = null; // cell data: DIF_CELL or a flag marker
  private Bridge            m_cache     = null;

  public DifHandler() throws IOException
  {
  }

  /**
  *  Start document callback
  */
  public void startDocument() throws SAXException
  {
    try
    {
        // The spool writes into m_cache, which endDocument reads back before the rows reach m_out.
        m_out     = DIF.this.getWriter(DIF.this.getAdapterParam("encoding")); // final output
        m_cache   = new Bridge(); // holds main sheet data output
        m_spool   = new ObjectOutputStream(m_cache.getOutputStream());
    }
    catch (UnsupportedEncodingException uee) { closeCache(); throw new SAXException(uee); }
    catch (IOException ioe) { closeCache(); throw new SAXException(ioe); }
  }

  protected void closeCache()
  {
      // Copes with a partly set-up handler and with repeated calls: each part is closed only if
      // present, and both fields are cleared.
      if (m_spool!=null)
      {
          try {m_spool.close();}
          catch (Exception e) { /* ignorable exception here */ }
      }
      if (m_cache!=null)
          m_cache.close();
      m_cache = null; m_spool=null;
  }

  /**
  * Callback to deal with XML elements starting. This callback
  * begins a row (if tagged row and not in a row and not in a column)
  * and a column (if tagged column and in a row).
  * All immediate children of the tagged row must be a tagged column.
  */
  public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
  {
    // Element names come from the document, not fixed names. The first element is the root, the
    // first other name is the row, and the first name differing from both is the column.
    if (m_rootName==null)
    {
        // this is the outer tag - no content
        m_rootName = qName;
        // Only the root's version and title attributes are kept; they fill the TABLE header.
        dif_version   = atts.getValue("version");
        dif_title     = atts.getValue("title");
        return;
    }
    if (m_rowName==null && !qName.equals(m_rootName))
        m_rowName = qName;
    if (m_columnName==null && (!qName.equals(m_rowName)) && (!qName.equals(m_rootName)))
        m_columnName = qName;
    if (qName.equals(m_rowName))
        m_cols = new ArrayList();
    if (qName.equals(m_columnName))
    {
        // An absent or empty flag makes a text cell, and for SDI its format attribute is kept. An
        // unrecognised flag leaves m_value null, which is written as an empty string.
        String a = atts.getValue("flag");
        if (a==null || a.length()==0)
        {
            m_value = new DIF_CELL();
            if (DIF.this.getSDI())
                ((DIF_CELL)m_value).fmt = atts.getValue("format");
        }
        else
        if (a.equals("TRUE"))
            m_value = new DIF_TRUE();
        else
        if (a.equals("FALSE"))
            m_value = new DIF_FALSE();
        else
        if (a.equals("ERROR"))
            m_value = new DIF_ERROR();
        else
        if (a.equals("NA"))
            m_value = new DIF_NA();
        else // unknown flag - ignore like a blank cell
            m_value = null;
    }
  }

  /**
  * Callback to deal with XML elements ending when an
  * xml row ends - spools the row.
  * When a column ends its value is added to the current row.
  */
  public void endElement(String namespaceURI, String localName, String qName) throws SAXException
  {
    if (qName.equals(m_columnName))
    {
        m_cols.add(m_value);
        if (m_cols.size()>m_max_cols)
            m_max_cols = m_cols.size();
    }
    else
    if (qName.equals(m_rowName))
    {
        try
        {
            m_cols.trimToSize();
            m_spool.writeObject(m_cols);
            m_max_rows++;
        }
        catch (IOException ioe) { throw new SAXException(ioe); }
        m_cols = null;
    }
    // Cleared after every end tag so that text outside a column is never collected.
    m_value = null;
  }

  /**
  * Added characters callback
  * do nothing unless inside a plain cell,
  * otherwise append the characters to the current cell.
  */
  public void characters(char[] ch, int start, int length)
  {
      // Text inside a flag cell is ignored; the flag alone decides the output.
      if (m_value==null || !(m_value instanceof DIF_CELL))
          return;
      ((DIF_CELL)m_value).sb.append(ch,start,length);
  }

  /**
  * End document callback
  */
  public void endDocument() throws SAXException
  {
    try
    {
      // Each header entry is three lines, in the order TABLE, VECTORS, TUPLES, DATA; the version
      // defaults to 1.
      m_out.write("TABLE");
      m_out.write(DIF.this.getEndOfLine());
      m_out.write("0,"+(dif_version==null?"1":dif_version));
      m_out.write(DIF.this.getEndOfLine());
      m_out.write('"');
      m_out.write(dif_title==null?"http://www.vendor.example/":dif_title);
      m_out.write('"');
      m_out.write(DIF.this.getEndOfLine());
      m_out.write("VECTORS");
      m_out.write(DIF.this.getEndOfLine());
      m_out.write("0,"+m_max_cols);
      m_out.write(DIF.this.getEndOfLine());
      m_out.write("\"\"");
      m_out.write(DIF.this.getEndOfLine());
      m_out.write("TUPLES");
      m_out.write(DIF.this.getEndOfLine());
      m_out.write("0,"+m_max_rows);
      m_out.write(DIF.this.getEndOfLine());
      m_out.write("\"\"");
      m_out.write(DIF.this.getEndOfLine());
      m_out.write("DATA");
      m_out.write(DIF.this.getEndOfLine());
      m_out.write("0,0");
      m_out.write(DIF.this.getEndOfLine());
      m_out.write("\"\"");
      m_out.write(DIF.this.getEndOfLine());

      // DIF_END marks the end of the rows, so the read loop stops without relying on end of
      // stream. The flush and close push every buffered object into the cache before it is read.
      m_spool.writeObject(new DIF_END());
      m_spool.flush();
      m_spool.close();
      ObjectInputStream ois = new ObjectInputStream(m_cache.getInputStream());
      Object crow = null;
      for (;;)
      {
          try
          {
            crow = ois.readObject();
          }
          catch (ClassNotFoundException cnfe) { throw new SAXException(cnfe); }
          if (crow instanceof DIF_END)
              break;
          m_out.write("-1,0");
          m_out.write(DIF.this.getEndOfLine());
          m_out.write("BOT");
          m_out.write(DIF.this.getEndOfLine());

          ArrayList a = (ArrayList)crow;
          // Every row gets exactly m_max_cols cells; missing trailing cells and null cells become
          // empty strings.
          for (int t=0; t<m_max_cols; t++)
          {
              Object cell = (t<a.size()) ? a.get(t) : null;
              if (cell==null)
              {
                m_out.write("1,0");
                m_out.write(DIF.this.getEndOfLine());
                m_out.write("\"\"");
                m_out.write(DIF.this.getEndOfLine());
              }
              else
              if (cell instanceof DIF_NA)
              {
                m_out.write("0,0");
                m_out.write(DIF.this.getEndOfLine());
                m_out.write("NA");
                m_out.write(DIF.this.getEndOfLine());
              }
              else
              if (cell instanceof DIF_ERROR)
              {
                m_out.write("0,0");
                m_out.write(DIF.this.getEndOfLine());
                m_out.write("ERROR");
                m_out.write(DIF.this.getEndOfLine());
              }
              else
              if (cell instanceof DIF_TRUE)
              {
                m_out.write("0,1");
                m_out.write(DIF.this.getEndOfLine());
                m_out.write("TRUE");
                m_out.write(DIF.this.getEndOfLine());
              }
              else
              if (cell instanceof DIF_FALSE)
              {
                m_out.write("0,0");
                m_out.write(DIF.this.getEndOfLine());
                m_out.write("FALSE");
                m_out.write(DIF.this.getEndOfLine());
              }
              else
              if (cell instanceof DIF_CELL)
              {
                String text = ((DIF_CELL)cell).sb.toString();
                String number;
                // Text that parses as a number is written as a numeric V entry, e.g. " 12 " as
                // 0,12. Anything else becomes a string with its quotes doubled.
                if ((number=DIF.this.exponent(text))==null)
                {
                    m_out.write("1,0");
                    m_out.write(DIF.this.getEndOfLine());
                    m_out.write('"');
                    m_out.write(text.replaceAll("\"", "\"\""));
                    m_out.write('"');
                    m_out.write(DIF.this.getEndOfLine());
                }
                else
                {
                    m_out.write("0,");
                    m_out.write(number);
                    m_out.write(DIF.this.getEndOfLine());
                    m_out.write("V");
                    m_out.write(DIF.this.getEndOfLine());
                }
                // SDI: the cell's format entry follows the cell
                if (DIF.this.getSDI() && ((DIF_CELL)cell).fmt!=null)
                {
                    m_out.write("-3,0");
                    m_out.write(DIF.this.getEndOfLine());
                    // The format is written as stored, with no quotes added; toXML's unquote
                    // accepts both forms.
                    m_out.write(((DIF_CELL)cell).fmt);
                    m_out.write(DIF.this.getEndOfLine());
                }
              }
          }
      }
      m_out.write("-1,0");
      m_out.write(DIF.this.getEndOfLine());
      m_out.write("EOD");
      m_out.write(DIF.this.getEndOfLine());
      m_out.flush();
      ois.close();
    }
    catch (IOException ioe) { throw new SAXException(ioe); }
    finally
    {
        // Runs on success and on failure, so the cache is always released and the finish always
        // signalled.
        closeCache();
        DIF.this.setInputFromSAXFinished();
    }
  }
}

/**
* Normalise a number string, applying any "E" exponent to the mantissa.
* Return null if the string is not a valid decimal number.
* <br>Spaces and tabs are both stripped.
* @param input String, the number string to convert.
* @return String, the plain number string, else null.
*/
private String exponent(String input)
{
  // Null, blank and non-numeric input all give null.
  if (input==null)
      return null;
  int start, end;
  // Trims spaces and tabs from both ends; only the range start..end is examined afterwards.
  for (end=input.length(); end>0 && (input.charAt(end-1)==' ' || input.charAt(end-1)=='\t'); end--)
    ;
  for (start=0; end>start && (input.charAt(start)==' ' || input.charAt(start)=='\t'); start++)
    ;
  if (end==start) // valid for quoted strings, not for numbers
    return null;
  int exp=-1, dot=-1;
  // Only an upper-case E marks the exponent; a lower-case e fails later as an invalid character.
  // dot ends as the last '.' before E, so any other dot in the mantissa is rejected below.
  for (int i=start; exp==-1 && i<end; i++)
    if (input.charAt(i)=='E')
      exp=i;
    else if (input.charAt(i)=='.')
      dot=i;
  int pow=0;
  boolean dir=false; // true for a negative exponent
  if (exp>-1)
    for (int i=exp+1; i<end; i++)
    {
      char c = input.charAt(i);
      switch(c)
      {
        // Falls through: a minus sets the direction and then shares the check that a sign may only
        // come directly after E. An E with no digits counts as E0.
        case '-':
          dir=true;
        case '+':
          if (i>exp+1) // also covers different sign twice
            return null;
          break;
        default:
          if (c>='0' && c<='9')
            pow = (pow*10)+c-'0';
          else
            return null;
      }
    }
  if (exp!=-1)
    end=exp;
  // A mantissa starting with two zeros is refused, so "007" stays text while "07" gives "7".
  if (end>start+1 && input.charAt(start)=='0' && input.charAt(start+1)=='0')
      return null;
  int top=0;
  char buf[] = new char[end-start];
  for (int i=start; i<end; i++)
  {
    char c = input.charAt(i);
    switch(c)
    {
      // Falls through: the minus is kept and the plus dropped, and either must be the first
      // character.
      case '-':
        buf[top++]=c; // buf is as long as the mantissa, so there is always room for the sign
      case '+':
        if (i!=start)
          return null;
        break;
      case '.':
        // Falls through to default once this is confirmed as the single allowed dot.
        if (i!=dot)
          return null;
      default:
        if ((c>='0' && c<='9') || c=='.')
          buf[top++]=c;
        else
          return null;
    }
  }
  BigDecimal big;
  try
  {
    big = new BigDecimal(String.valueOf(buf, 0, top));
  }
  catch (NumberFormatException nfe)
  {
    return null; // e.g. a lone sign or dot
  }
  // For example "1.5E3" moves 1.5 right 3 places to give "1500", and "25E-2" gives "0.25".
  // toPlainString keeps E notation out of the result.
  if (dir)
    big = big.movePointLeft(pow);
  else
    big = big.movePointRight(pow);
  return big.toPlainString();
}

/**
* Create an XSD Schema suitable for calling fromXML()
*/
public String getXSD()
{
  final StringWriter      sw = new StringWriter(2000);
  final PrintWriter pw = new PrintWriter(sw);

  pw.println("<xsd:schema xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">");
  pw.println("\t<xsd:element name=\"file\">");
  pw.println("\t\t<xsd:complexType>");
  pw.println("\t\t\t<xsd:sequence minOccurs=\"0\" maxOccurs=\"unbounded\">");
  pw.println("\t\t\t\t<xsd:element name=\"row\">");
  pw.println("\t\t\t\t\t<xsd:complexType>");
  pw.println("\t\t\t\t\t\t<xsd:sequence minOccurs=\"0\" maxOccurs=\"unbounded\">");
  pw.println("\t\t\t\t\t\t\t<xsd:element name=\"column\">");
  pw.println("\t\t\t\t\t\t\t\t<xsd:complexType>");
  pw.println("\t\t\t\t\t\t\t\t\t<xsd:attribute name=\"flag\" type=\"xsd:string\"/>");
  // The format, formula, origin and repeat attributes are declared only for SDI, matching what
  // toXML can emit.
  if (getSDI())
  {
      pw.println("\t\t\t\t\t\t\t\t\t<xsd:attribute name=\"format\" type=\"xsd:string\"/>");
      pw.println("\t\t\t\t\t\t\t\t\t<xsd:attribute name=\"formula\" type=\"xsd:string\"/>");
      pw.println("\t\t\t\t\t\t\t\t\t<xsd:attribute name=\"origin\" type=\"xsd:string\"/>");
      pw.println("\t\t\t\t\t\t\t\t\t<xsd:attribute name=\"repeat\" type=\"xsd:integer\"/>");
  }
  pw.println("\t\t\t\t\t\t\t\t</xsd:complexType>");
  pw.println("\t\t\t\t\t\t\t</xsd:element>");
  pw.println("\t\t\t\t\t\t</xsd:sequence>");
  pw.println("\t\t\t\t\t</xsd:complexType>");
  pw.println("\t\t\t\t</xsd:element>");
  pw.println("\t\t\t</xsd:sequence>");
  pw.println("\t\t\t<xsd:attribute name=\"title\" type=\"xsd:string\"/>");
  pw.println("\t\t\t<xsd:attribute name=\"version\" type=\"xsd:string\"/>");
  pw.println("\t\t</xsd:complexType>");
  pw.println("\t</xsd:element>");
  pw.println("</xsd:schema>");
  pw.flush();
  return sw.toString();
}
}
