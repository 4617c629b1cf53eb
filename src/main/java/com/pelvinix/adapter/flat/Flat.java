/*
 * Converts flat input (fixed-width blocks, lines or delimited records) into XML. It is driven by
 * an XML definition that the inner FlatHandler parses into an ordered list of Region objects
 * holding Rows and Fields. toXML sets up the input reader and the output encoding, opens the root
 * element, and converts each region in turn, keeping a running character position. The public
 * read, unread and skip methods share that position, a pushback buffer and the current region's
 * bounds. writeRegionStart, writeRow and writeRegionEnd emit the region, row and field elements.
 * Static helpers copy whole files to and from UTF-16LE.
 */
package com.pelvinix.adapter.flat;

import com.obdelor.stylus.io.StylusFile;
import com.obdelor.stylus.io.StylusFileFactory;
import com.obdelor.stylus.io.StylusFileHelpers;
import com.pelvinix.adapter.AdapterBase;
import com.pelvinix.adapter.InvalidFormatException;
import com.pelvinix.adapter.flat.field.FBCD;
import com.pelvinix.adapter.flat.field.FBinary;
import com.pelvinix.adapter.flat.field.FBoolean;
import com.pelvinix.adapter.flat.field.FByte;
import com.pelvinix.adapter.flat.field.FComp3;
import com.pelvinix.adapter.flat.field.FDate;
import com.pelvinix.adapter.flat.field.FDateTime;
import com.pelvinix.adapter.flat.field.FDouble;
import com.pelvinix.adapter.flat.field.FFloat;
import com.pelvinix.adapter.flat.field.FInteger;
import com.pelvinix.adapter.flat.field.FLong;
import com.pelvinix.adapter.flat.field.FNumber;
import com.pelvinix.adapter.flat.field.FShort;
import com.pelvinix.adapter.flat.field.FString;
import com.pelvinix.adapter.flat.field.FTime;
import com.pelvinix.adapter.flat.field.FZoned;
import com.pelvinix.adapter.flat.field.Field;
import com.pelvinix.adapter.flat.region.Fixed;
import com.pelvinix.adapter.flat.region.Ignore;
import com.pelvinix.adapter.flat.region.Lines;
import com.pelvinix.adapter.flat.region.Region;
import com.pelvinix.adapter.flat.region.Row;
import com.pelvinix.adapter.io.AdapterHandler;
import com.pelvinix.adapter.io.CountingInputStream;
import com.pelvinix.adapter.io.RawInputStreamReader;
import com.pelvinix.adapter.io.XMLWriter;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.SortedMap;

import javax.xml.transform.stream.StreamResult;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Convert a Flat File to XML.
 */
public class Flat extends AdapterBase 
{
  /**
   * No custom handler; the config is parsed by FlatHandler.
   */
  protected ContentHandler getHandler() { return null; }

  public String getUrlName() { return "ConvertToXML"; }
  public String getDescription() { return "Convert to XML"; }
  public String getExtensions() { return "txt,edi,bin,log,x12,edifact,iata"; }
  public String getConfigFileExtension() { return "conv"; }
  /**
   * Parameters use the "label|name" form; the name "url" is the one toXML reads with
   * getAdapterParam when the config source gives neither a stream nor a system id.
   */
  public static String getParametersList() { return "Definition URL|url"; }

  /**
   * Returns -1 for every stream without reading from it.
   */
  public int isType(InputStream in) { return -1; }

  /**
   * Comma-joined charset names and aliases, built on the first getEncodings call and then reused;
   * it is static, so all instances share it.
   */
  private static String m_encodings = null;

  /**
   * Input charset name: null or empty means the platform default, "raw" selects
   * RawInputStreamReader, and anything else is passed to InputStreamReader.
   */
  private String m_incoding;
  private String m_outcoding;
  /**
   * Set by toXML only for output encodings other than UTF-8, the UTF-16 forms and "raw"; it is
   * cleared at the start of each conversion.
   */
  private CharsetEncoder m_outcs;
  /**
   * Characters consumed so far. read adds what it returns, unread subtracts what is pushed back,
   * and skip adds the full skip length.
   */
  private long m_position;

  /**
   * Indent setting: a positive value means that many spaces, a negative value means its absolute
   * value in tabs, and zero turns indentation off; for example 2 gives two spaces and -1 gives one
   * tab.
   */
  private int m_pretty;
  private String m_rootName;
  /**
   * Holds the prefix with a trailing colon, such as "ns:", or "" when there is none, so it can be
   * put directly in front of the root name.
   */
  private String m_nsPrefix;
  private String m_nsName;

  /**
   * Regions in definition order; toXML converts them in this order and bounds each one by the next
   * region's start.
   */
  private ArrayList m_regions;

  /**
   * Set when read finds no data at all or skip cannot skip the full length; it ends the region
   * loop in toXML.
   */
  private boolean m_eof;

  /**
   * Start of the next region, which bounds the current one; 0 for the last region, meaning no
   * bound.
   */
  private long m_regionEnd;
  /**
   * Split of the current region. Only the value -1 (no split) makes read cap its length at
   * m_regionEnd and makes toXML skip ahead to the next region.
   */
  private long m_regionSplit;
  private BufferedReader m_read;
  private XMLWriter m_write;
  /**
   * When true, tagStart writes an S_ attribute holding the hex input offset. The FlatHandler
   * constructor clears it, and ConvertToXML sets it again after parsing.
   */
  private boolean m_backmap;

  private String m_dtdPublic;
  private String m_dtdSystem;
  private String m_xsdNamespace;
  private String m_xsdSchema;
  private boolean m_xml11;

  /**
   * Takes the file.encoding property, or failing that the encoding reported by a reader over an
   * empty stream. Charset.forName then turns an alias into its canonical name, so "utf8" comes
   * back as "UTF-8".
   */
  public static String getDefaultEncoding()
  {
    String encoding = System.getProperty("file.encoding");
    if (encoding == null)
    {
      encoding = new InputStreamReader(new ByteArrayInputStream(new byte[0])).getEncoding();
    }     
    encoding = Charset.forName(encoding).name();
    return encoding;
  }

  /**
   * Returns the available charset names and their aliases,
   * separated by ','.
   * @return list of possible encodings.
   */
  public static String getEncodings()
  {
    // The list is built lazily on the first call.
    if (m_encodings == null)
    {
      StringBuffer sb = new StringBuffer(500);
      SortedMap sm = Charset.availableCharsets();
      Iterator smi = sm.keySet().iterator();
      while (smi.hasNext())
      {
        String canon = (String)smi.next();
        // For each canonical charset its aliases are appended first and then the canonical name
        // itself, all separated by commas with no trailing comma.
        Iterator ai = Charset.forName(canon).aliases().iterator();
        while (ai.hasNext())
        {
          if (sb.length() > 0)
          {
            sb.append(',');
          }
          sb.append((String)ai.next());
        }

        // This check also covers the first charset when it has no aliases, so the string never
        // starts with a comma.
        if (sb.length() > 0)
        {
          sb.append(',');
        }
        sb.append(canon);
      }
      m_encodings = sb.toString();
    }
    return m_encodings;
  }

  /**
   * Raised by abort and reset at the start of ConvertToXML; isAborted reports it.
   */
  private boolean m_killed;

  public void abort() { m_killed = true; }
  public boolean isAborted() { return m_killed; }

  public long getPosition() { return m_position; }

  /**
   * Convert the input file to XML.
   */
  public void ConvertToXML( String adapter, String input, String output )
    throws Exception
  {
    if (input.startsWith("file://") && !input.startsWith("file:///"))
    {
      input = "file:///" + input.substring(7);
    }
    if (output.startsWith("file://") && !output.startsWith("file:///"))
    {
      output = "file:///" + output.substring(7);
    }
    char drive = Character.toLowerCase(output.charAt(0));
    if (drive >= 'a' && drive <= 'z' && output.charAt(1) == ':')
    {
      output = "file:///" + output;
    }
    m_killed = false;

    // The adapter argument is the definition XML text itself, not a location. Parsing it fills the
    // regions and settings and sets m_fetched, so toXML does not load a config a second time.
    InputSource cfg = new InputSource(new StringReader(adapter));
    XMLReader parser = StylusFileHelpers.createXMLReader();
    parser.setContentHandler(new FlatHandler(this));
    parser.parse(cfg);

    // These lines must follow the parse, because the FlatHandler constructor resets m_backmap to
    // false and m_outcoding to "". Here offsets are always written and the output is always
    // UTF-16LE, whatever the definition's output element says.
    m_backmap = true;
    m_outcoding = "utf-16le";

    StylusFileFactory sff = StylusFileFactory.getFactory();
    StylusFile sfin = sff.createStylusFile(input);
    InputStream in = sfin.getInputStream();
    OutputStream out = null;
    try
    {
      StylusFile sfout = sff.createStylusFile(output);
      out = sfout.getOutputStream();
      StreamResult sr = new StreamResult(out);
      sr.setSystemId(output);
      setSource(in);
      setResult(sr);
      toXML();
      // in is nulled after closing so the finally block closes it only when the conversion fails
      // partway.
      in.close();
      in = null;
      sr.getOutputStream().flush();
      sr.getOutputStream().close();
      sr = null;
    }
    finally
    {
      if (in != null) in.close();
      if (out != null) out.close();
    }
  }

  /**
   * Convert the input file from an encoded to a unicode file.
   */
  public static long ConvertToUnicode( String encoding,
    String input, String output ) throws IOException
  {
    if (input.startsWith("file://") && !input.startsWith("file:///"))
    {
      input = "file:///" + input.substring(7);
    }
    if (output.startsWith("file://") && !output.startsWith("file:///"))
    {
      output = "file:///" + output.substring(7);
    }

    StylusFileFactory sff = StylusFileFactory.getFactory();
    StylusFile sf = sff.createStylusFile(input);
    // The stream is wrapped so that its getCount value, read after the copy, can be returned to
    // the caller.
    CountingInputStream cin = new CountingInputStream(sf.getInputStream());
    OutputStream out = null;
    try
    {
      Reader isr;
      // Null or empty means the platform default charset and "raw" uses RawInputStreamReader. Any
      // other name is lowercased and passed to InputStreamReader, which throws
      // UnsupportedEncodingException, an IOException, for an unknown name.
      if (encoding == null || encoding.length() == 0)
      {
        isr = new InputStreamReader(cin);
      }
      else if (encoding.equalsIgnoreCase("raw"))
      {
        isr = new RawInputStreamReader(cin);
      }
      else
      {
        isr = new InputStreamReader(cin, encoding.toLowerCase());
      }

      // Destinations starting with "file:" go through StylusFile; anything else is opened as a
      // local path.
      out = output.startsWith("file:") ?
        sff.createStylusFile(output).getOutputStream() : new FileOutputStream(output);
      OutputStreamWriter osw = new OutputStreamWriter(out, "utf-16le");

      // Characters are copied in 32700-char chunks until the reader returns -1, and are re-encoded
      // as UTF-16LE, which Java writes without a byte order mark.
      char[] buffer = new char[32700];
      int got;
      while ((got = isr.read(buffer)) != -1)
      {
        osw.write(buffer, 0, got);
      }

      // The count is read before the stream is closed.
      long count = cin.getCount();
      cin.close();
      cin = null;

      osw.flush();
      out.flush();
      out.close();
      out = null;
      return count;
    }
    finally
    {
      if (cin != null) cin.close();
      if (out != null) out.close();
    }
  }

  /**
   * Convert the input file from a unicode to an encoded file.
   */
  public static void ConvertFromUnicode( String encoding,
    String input, String output ) throws IOException
  {
    if (input.startsWith("file:///"))
    {
      input = input.substring(8);
    }
    else if (input.startsWith("file://"))
    {
      input = input.substring(7);
    }
    if (output.startsWith("file://") && !output.startsWith("file:///"))
    {
      output = "file:///" + output.substring(7);
    }
    // An empty encoding means UTF-8. "raw" becomes US-ASCII because OutputStreamWriter has no raw
    // mode.
    if (encoding == null || encoding.length() == 0)
    {
      encoding = "utf-8";
    }
    if (encoding.equalsIgnoreCase("raw"))
    {
      encoding = "us-ascii";
    }

    FileInputStream fin = new FileInputStream(input);
    // The input is read as UTF-16LE, the form that ConvertToUnicode writes.
    InputStreamReader isr = new InputStreamReader(fin, "utf-16le");

    OutputStream out = null;
    try
    {
      try
      {
        StylusFileFactory sff = StylusFileFactory.getFactory();
        StylusFile sf = sff.createStylusFile(output);

        out = sf.getOutputStream();
      }
      catch (IOException ioe)
      {
        if (output.startsWith("file:///"))
        {
          // try writing the file directly
          out = new FileOutputStream(output.substring(8));
        }
        else
        {
          throw ioe;
        }
      }

      // OutputStreamWriter replaces characters the target charset cannot encode with that
      // charset's default replacement instead of failing.
      OutputStreamWriter osw = new OutputStreamWriter(out, encoding.toLowerCase());

      char[] buffer = new char[32700];
      int got;
      while ((got = isr.read(buffer)) != -1)
      {
        osw.write(buffer, 0, got);
      }

      fin.close();
      fin = null;

      osw.flush();
      out.flush();
      out.close();
      out = null;
    }
    finally
    {
      if (fin != null) fin.close();
      if (out != null) out.close();
    }
  }

  /**
   * Convert the Flat to an XML using the supplied XML writer.
   */
  protected void toXML( InputSource is, XMLWriter xw ) throws IOException,
    InvalidFormatException, SAXException
  {
    // With no writer, the method returns before loading the config or touching the input.
    if (xw == null)
    {
      return;
    }

    // The config is loaded only if no FlatHandler has parsed one yet, for example when
    // ConvertToXML has already parsed inline definition text.
    if (m_fetched == false)
    {
      try
      {
        XMLReader xr = StylusFileHelpers.createXMLReader();
        FlatHandler fh = new FlatHandler(this);
        xr.setContentHandler(fh);
        InputSource cfgis = new InputSource(getConfigSource().getInputStream());
        cfgis.setSystemId(getConfigSource().getSystemId());
        // A config source with neither a byte stream nor a system id falls back to the "url"
        // adapter parameter as its location.
        if (cfgis.getByteStream() == null && cfgis.getSystemId() == null)
        {
          cfgis.setSystemId(getAdapterParam("url"));
        }

        xr.parse(cfgis);
      }
      catch (java.io.IOException ioe)
      {
        throw ioe;
      }
      catch (SAXException saxe)
      {
        throw saxe;
      }
      catch (Exception e)
      {
        throw new InvalidFormatException(e);
      }
    }

    InputStream in = is.getByteStream();
    // The reader is chosen the same way as in ConvertToUnicode: default charset, raw reader, or
    // the named charset.
    if (m_incoding == null || m_incoding.length() == 0)
    {
      m_read = new BufferedReader(new InputStreamReader(in));
    }
    else
    {
      if (m_incoding.equalsIgnoreCase("raw"))
      {
        m_read = new BufferedReader(new RawInputStreamReader(in));
      }
      else
      {
        m_read = new BufferedReader(new InputStreamReader(in, m_incoding));
      }
    }

    // Cleared so that only the branch below that builds a charset encoder leaves one set for this
    // run.
    m_outcs = null;
    m_write = xw;

    // Null, empty and "utf-8" are normalized to "utf-8" and announced. Because "utf-8" is neither
    // a UTF-16 form nor raw, it also reaches the final else, which builds a UTF-8 encoder and
    // announces its display name "UTF-8".
    if (m_outcoding == null || m_outcoding.length() == 0 || 
      m_outcoding.equalsIgnoreCase("utf-8"))
    {
      m_outcoding = "utf-8";
      xw.encoding(m_outcoding);
    }
    // The UTF-16 forms and raw are announced as given, with no encoder built.
    if (m_outcoding.equalsIgnoreCase("utf-16") ||
      m_outcoding.equalsIgnoreCase("utf-16le") ||
      m_outcoding.equalsIgnoreCase("utf-16be"))
    {
      xw.encoding(m_outcoding);
    }
    else if (m_outcoding.equalsIgnoreCase("raw"))
    {
      xw.encoding(m_outcoding);
    }
    else
    {
      // An unknown or malformed charset name becomes an InvalidFormatException that carries the
      // original stack trace.
      try
      {
        m_outcs = Charset.forName(m_outcoding).newEncoder();
        xw.encoding(m_outcs.charset().displayName());
      }
      catch (UnsupportedCharsetException uce)
      {
        InvalidFormatException ife = new InvalidFormatException(uce);
        ife.setStackTrace(uce.getStackTrace());
        throw ife;
      }
      catch (IllegalCharsetNameException icne)
      {
        InvalidFormatException ife = new InvalidFormatException(icne);
        ife.setStackTrace(icne.getStackTrace());
        throw ife;
      }
    }
    // Tracing the indent arguments: m_pretty 4 gives (true, 4, ' '), -1 gives (true, 1, '\t'), and
    // 0 gives (false, 0, '\t').
    xw.indent(m_pretty != 0, (m_pretty < 0 ? -m_pretty : m_pretty),
      (m_pretty > 0 ? ' ' : '\t'), getEndOfLine());
    xw.version(m_xml11 ? "1.1" : "1.0");
    // A DOCTYPE is written only when a public or system id is set; with prefix "x:" and root "doc"
    // its name is "x:doc".
    if (m_dtdSystem != null || m_dtdPublic != null)
    {
      xw.dtd(m_nsPrefix + m_rootName, m_dtdPublic, m_dtdSystem);
    }
    // The colon is removed from the stored prefix, so "x:" is declared as "x" and an empty prefix
    // is passed as "".
    xw.namespace(m_nsPrefix.replace(":", ""), m_nsName);
    // Opens the root element, which stays open until the endElement after the region loop.
    writeRootStart();

    // Position and end-of-input are reset for each conversion, because read, skip and the region
    // bounds all measure from here.
    m_position = 0;
    m_eof = false;

    for (int regionNumber = 0; regionNumber < m_regions.size() && !m_eof; regionNumber++)
    {
      Region r = (Region)m_regions.get(regionNumber);
      // With regions starting at 0, 100 and 250, the first is bounded at 100, the second at 250,
      // and the last has m_regionEnd 0 and so no bound.
      m_regionSplit = ((Region)m_regions.get(regionNumber)).getSplit();
      m_regionEnd = 0;
      if (regionNumber != m_regions.size() - 1)
      {
        m_regionEnd = ((Region)m_regions.get(regionNumber + 1)).getStart();
      }

      // skip clean unamed regions
      if (r.hasAnyOutputFields() || r.getOmit() == true)
      {
        r.convert();
      }

      // check for end of region
      if (m_regionSplit == -1 && m_regionEnd != 0)
      {
        m_eof |= skip(m_regionEnd - m_position);
      }
    }

    xw.endElement();
    xw.flush();
  }

  /**
   * Pushback characters are stored in reverse, so the last character in the buffer is the next one
   * read; unread("ab") appends 'b' then 'a', and 'a' comes out first.
   */
  private StringBuffer m_unread = new StringBuffer();

  /**
   * Read a block of input.
   */
  public char[] read( int len ) throws IOException
  {
    // For UTF-8 input at position 0, one character is peeked, from the pushback buffer or the
    // reader. A leading U+FEFF byte order mark is dropped; any other character is pushed back
    // without changing the position.
    if (m_position == 0 && "utf-8".equalsIgnoreCase(m_incoding))
    {
      char[] bom = new char[1];
      int get;
      if (m_unread.length() > 0)
      {
        get = 1;
        bom[0] = m_unread.charAt(m_unread.length() - 1);
        m_unread.deleteCharAt(m_unread.length() - 1);
      }
      else
      {
        get = m_read.read(bom, 0, 1);
      }
      if (get == 1 && bom[0] != 0xfeff)
      {
        m_unread.append(bom);
      }
    }

    // Caps the read at the region bound for unsplit regions: at position 90 with end 100, a
    // request for 30 becomes 10. At the bound, len becomes 0 and null is returned without setting
    // m_eof.
    if (m_regionSplit == -1 && m_regionEnd > 0 && len > (m_regionEnd - m_position))
    {
      len = (int)(m_regionEnd - m_position);
    }
    if (len <= 0)
    {
      return null;
    }

    char[] cbuf = new char[len];
    int first = 0;

    // Read any unread data first.

    for (int end = m_unread.length(); first < len && end > 0;)
    {
      cbuf[first++] = m_unread.charAt(--end);
      m_unread.deleteCharAt(end);
    }

    // Read any remainder.

    int got;
    // When pushback fills the whole request, the reader is not touched.
    if (len == first)
    {
      got = first;
    }
    else
    {
      got = m_read.read(cbuf, first, len - first);
      // If the reader is exhausted but some pushback was returned, those characters are returned
      // now and end-of-input is reported on the next call.
      if (got == -1 && first > 0)
      {
        // We don't return the end-of-file indicator until
        // the unread data has all been returned.

        got = first;
      }
      else if (got != -1)
      {
        got += first;
      }
    }

    // End of input is flagged only when nothing at all could be returned.
    if (got == -1)
    {
      m_eof = true;
      return null;
    }

    // A short read returns an array of exactly the characters read, so callers can use its length
    // as the count; a request for 10 that gets 4 yields a 4-element array.
    if (got != len)
    {
      // Copy what is read into a properly sized array.

      char[] cnew = new char[got];
      System.arraycopy(cbuf, 0, cnew, 0, got);
      cbuf = cnew;
    }

    // The position counts every returned character, including ones that came from pushback,
    // because unread subtracted them earlier.
    m_position += got;
    return cbuf;
  }

  /**
   * Puts data back to be read.
   */
  public void unread( char[] cbuf, int off, int len ) throws IOException
  {
    // Lowers the position by len so that a read followed by unread of the same characters leaves
    // it unchanged. Appending in reverse means cbuf[off] is read first: "xyz" is stored as z, y, x
    // and read back as x, y, z.
    m_position -= len;

    for (int p = off + len - 1; p >= off; p--)
    {
      m_unread.append(cbuf[p]);
    }
  }

  /**
   * Puts data back to be read.
   */
  public void unread( String str ) throws IOException
  {
    // Same as the char-array form: the position drops by the string's length, and its first
    // character is the next one read.
    m_position -= str.length();

    for (int p = str.length() - 1; p >= 0; p--)
    {
      m_unread.append(str.charAt(p));
    }
  }

  /**
   * Skip forward, consuming unread data first.
   * Returns true if the end of the input was reached.
   */
  public boolean skip( long len ) throws IOException
  {
    // The position advances by the full length up front. Pushback is consumed first from its end,
    // where the next characters sit, and only the remainder is skipped on the reader. With 3
    // pushed-back characters, skip(10) drops those 3 and skips 7 on the reader.
    m_position += len;

    if (len > 0 && m_unread.length() > 0)
    {
      long wipe = m_unread.length();
      if (wipe > len)
      {
        wipe = len;
      }
      m_unread.delete((int)(m_unread.length() - wipe), m_unread.length());
      len -= wipe;
    }

    if (len > 0)
    {
      // Reports end of input when the reader skips fewer characters than asked.
      return (m_read.skip(len) < len);
    }
    else
    {
      return false;
    }
  }

  /**
   * Set once the config file has been loaded.
   */
  private boolean m_fetched = false;

  /**
   * SAX handler that turns the definition into regions, rows and fields. Its constructor resets
   * every setting to a default and marks the config as fetched, so each parse starts fresh.
   * Element depth decides what is current: from depth 2 the last region, from 3 that region's last
   * row, and from 4 that row's last field. Element text is gathered in m_value and applied in
   * endElement.
   */
  private class FlatHandler extends AdapterHandler
  {
    private int m_depth;
    private StringBuffer m_value;
    private String m_prop;
    private String m_key;
    private Flat m_document;

    public FlatHandler( Flat document )
    {
      m_fetched = true;
      m_value = null;
      m_depth = 0;
      m_prop = null;
      m_key = null;
      m_document = document;
      m_regions = new ArrayList();
      m_incoding = "";
      m_outcoding = "";
      m_pretty = 0;
      m_rootName = "root";
      m_nsPrefix = "";
      m_backmap = false;
      m_xml11 = false;
      m_dtdPublic = null;
      m_dtdSystem = null;
      m_xsdNamespace = null;
      m_xsdSchema = null;
    }

    /**
     * Be somewhat flat in the parse of the segments
     */
    public void startElement( String namespaceURI, String localName,
      String qName, Attributes atts )
    {
      // Depth is raised before the lookups, so the element being opened counts toward its own
      // depth.
      m_depth++;
      m_value = new StringBuffer();

      Region r = null;
      if (m_depth >= 2 && m_regions.size() > 0)
      {
        r = (Region)m_regions.get(m_regions.size() - 1);
      }

      Row w = null;
      if (m_depth >= 3 && r != null && r.getRowCount() > 0)
      {
        w = r.getRow(r.getRowCount() - 1);
      }

      Field f = null;
      if (m_depth >= 4 && w != null && w.getFieldCount() > 0)
      {
        f = w.getField(w.getFieldCount() - 1);
      }

      // Settings elements are matched by name at any depth; only row and field elements need a
      // current region.
      if (qName.equals("input"))
      {
        m_incoding = atts.getValue("encoding");
      }
      else if (qName.equals("output"))
      {
        m_outcoding = atts.getValue("encoding");
      }

      else if (qName.equals("rootName"))
      {
        // Empty attribute strings become null, a missing prefix becomes "", and a non-empty prefix
        // gets a colon, so prefix "ns" is stored as "ns:".
        m_nsName = atts.getValue("namespace");
        m_nsPrefix = atts.getValue("prefix");
        m_dtdPublic = atts.getValue("dtdPublic");
        m_dtdSystem = atts.getValue("dtdSystem");
        m_xsdNamespace = atts.getValue("xsdNamespace");
        m_xsdSchema = atts.getValue("xsdSchema");
        if (m_nsName != null && m_nsName.length() == 0)
        {
          m_nsName = null;
        }
        if (m_nsPrefix == null)
        {
          m_nsPrefix = "";
        }
        if (m_nsPrefix.length() > 0)
        {
          m_nsPrefix = m_nsPrefix + ":";
        }
        if (m_dtdPublic != null && m_dtdPublic.length() == 0)
        {
          m_dtdPublic = null;
        }
        if (m_dtdSystem != null && m_dtdSystem.length() == 0)
        {
          m_dtdSystem = null;
        }
        if (m_xsdNamespace != null && m_xsdNamespace.length() == 0)
        {
          m_xsdNamespace = null;
        }
        if (m_xsdSchema != null && m_xsdSchema.length() == 0)
        {
          m_xsdSchema = null;
        }
      }

      else if (qName.equals("region"))
      {
        // The type attribute picks the region class. Types other than fixed, lines, ignore and
        // unknown add no region, so rows and fields that follow attach to the previous region.
        if (atts.getValue("type").equals("fixed"))
        {
          m_regions.add(new Fixed(m_document));
        }
        else if (atts.getValue("type").equals("lines"))
        {
          m_regions.add(new Lines(m_document));
        }
        else if (atts.getValue("type").equals("ignore") ||
          atts.getValue("type").equals("unknown"))
        {
          m_regions.add(new Ignore(m_document));
        }
      }

      else if (r != null && qName.equals("row"))
      {
        r.addRow(new Row());
      }

      else if (r != null && qName.equals("field"))
      {
        // Type names are lowercased before matching, so "Comp3" gives FComp3. An unknown type
        // gives no field. The optional offset attribute is parsed as an int, and the field joins
        // the region's last row.
        String t = atts.getValue("type");
        if (t != null)
        {
          t = t.toLowerCase();
          f = null;
          if (t.equals("bcd")) f = new FBCD();
          else if (t.equals("binary")) f = new FBinary();
          else if (t.equals("boolean")) f = new FBoolean();
          else if (t.equals("byte")) f = new FByte();
          else if (t.equals("comp3")) f = new FComp3();
          else if (t.equals("date")) f = new FDate();
          else if (t.equals("datetime")) f = new FDateTime();
          else if (t.equals("double")) f = new FDouble();
          else if (t.equals("float")) f = new FFloat();
          else if (t.equals("integer")) f = new FInteger();
          else if (t.equals("long")) f = new FLong();
          else if (t.equals("number")) f = new FNumber();
          else if (t.equals("short")) f = new FShort();
          else if (t.equals("string")) f = new FString();
          else if (t.equals("time")) f = new FTime();
          else if (t.equals("zoned")) f = new FZoned();

          if (f != null)
          {
            f.setRegion(r);
            if (atts.getValue("offset") != null)
            {
              f.setOffset(Integer.parseInt(atts.getValue("offset")));
            }
            w.addField(f);
          }
        }
      }

      else if (qName.equals("property"))
      {
        // The property and key names are kept until the matching end element, where the collected
        // text becomes the value.
        m_prop = atts.getValue("name");
      }

      else if (qName.equals("key"))
      {
        m_key = atts.getValue("name");
      }
    }

    /**
     * Apply the collected element value to the current field, row or region.
     */
    public void endElement( String namespaceURI, String localName, String qName )
    {
      Region r = null;
      if (m_depth >= 2 && m_regions.size() > 0)
      {
        r = (Region)m_regions.get(m_regions.size() - 1);
      }

      Row w = null;
      if (m_depth >= 3 && r != null && r.getRowCount() > 0)
      {
        w = r.getRow(r.getRowCount() - 1);
      }

      Field f = null;
      if (m_depth >= 4 && w != null && w.getFieldCount() > 0)
      {
        f = w.getField(w.getFieldCount() - 1);
      }

      if (qName.equals("pretty"))
      {
        // The text must be an integer; anything else makes parseInt throw out of the parse.
        m_pretty = Integer.parseInt(m_value.toString());
      }
      else if (qName.equals("rootName"))
      {
        // The element text replaces the default root name "root"; the element's attributes were
        // handled in startElement.
        m_rootName = m_value.toString();
      }

      // exists for the parsing of each field type chunk

      else if (f != null && m_value != null)
      {
        // Field settings apply only at depth 4 or more, and only to the last field of the last
        // row.
        if (qName.equals("property") && m_prop != null)
        {
          f.setProp(m_prop, m_value.toString());
        }
        else if (qName.equals("key") && m_key != null)
        {
          f.addKey(m_key, m_value.toString());
        }
        else if (qName.equals("name"))
        {
          f.setFieldName(m_value.toString());
        }
        else if (qName.equals("datatype"))
        {
          f.setTargetType(m_value.toString());
        }
        else if (qName.equals("subName"))
        {
          f.setPartName(m_value.toString());
        }
        else if (qName.equals("subSubName"))
        {
          f.setSubPartName(m_value.toString());
        }
      }

      // exists for the parsing of each segment or region chunk

      else if (r != null && m_value != null)
      {
        if (qName.equals("regionName"))
        {
          r.setRegionName(m_value.toString());
        }
        else if (qName.equals("nameMode"))
        {
          // Appending 'M' means empty text yields 'M'. Only F and W are kept and any other letter
          // becomes M: "wide" gives 'W', "x" and "" give 'M'.
          char c = (m_value.toString() + 'M').toUpperCase().charAt(0);
          r.setNameMode((c == 'F' || c == 'W') ? c : 'M');
        }
        else if (qName.equals("row"))
        {
          r.addRow(w = new Row());
        }
        else if (qName.equals("rowName"))
        {
          if (w == null)
          {
            r.addRow(w = new Row());
          }
          w.setRowName(m_value.toString());
        }
        else if (qName.equals("pattern"))
        {
          if (w == null)
          {
            r.addRow(w = new Row());
          }
          w.setPattern(m_value.toString());
        }
        else if (qName.equals("start"))
        {
          // An absolute character position; toXML uses the next region's start as this region's
          // end.
          r.setStart(Integer.parseInt(m_value.toString()));
        }
        else if (qName.equals("split"))
        {
          // A zero or negative split is stored as -1, the value that tells toXML and read to bound
          // the region by the next region's start.
          long split = Long.parseLong(m_value.toString());
          r.setSplit((split <= 0) ? -1 : split);
        }
        else if (qName.equals("width"))
        {
          r.setWidth(Integer.parseInt(m_value.toString()));
        }
        else if (qName.equals("omit"))
        {
          // True when the text starts with y or t in either case, so "Yes" and "true" both count.
          char c = m_value.toString().toLowerCase().charAt(0);
          r.setOmit(c == 'y' || c == 't');
        }
        else if (qName.equals("skipRows"))
        {
          r.setSkip(Integer.parseInt(m_value.toString()));
        }
        else if (qName.equals("collapse") && m_value.length() > 0)
        {
          char c = m_value.toString().toLowerCase().charAt(0);
          r.setCollapse(c == 'y' || c == 't');
        }
        else if (qName.equals("twice") && m_value.length() > 0)
        {
          char c = m_value.toString().toLowerCase().charAt(0);
          r.setTwice(c == 'y' || c == 't');
        }
        else if (qName.equals("comment"))
        {
          r.setComment(m_value.toString());
        }
        else if (qName.equals("delim"))
        {
          r.setDelim(m_value.toString());
        }
        else if (qName.equals("escape"))
        {
          r.setEscape(m_value.toString());
        }
        else if (qName.equals("keyvalue"))
        {
          r.setEqual(m_value.toString());
        }
        else if (qName.equals("toss"))
        {
          r.setToss(m_value.toString());
        }
        else if (qName.equals("component"))
        {
          r.setComponent(m_value.toString());
        }
        else if (qName.equals("subcomponent"))
        {
          r.setSubcomponent(m_value.toString());
        }
        else if (qName.equals("sep"))
        {
          r.setSep(m_value.toString());
        }
        else if (qName.equals("eol"))
        {
          r.setEol(m_value.toString());
        }
        else if (qName.equals("regionEnd"))
        {
          r.setStop(m_value.toString());
        }
      }

      // Depth and the collected text, property and key are reset after every element so none of
      // them carries over to the next one.
      m_depth--;
      m_value = null;
      m_prop = null;
      m_key = null;
    }

    /**
     * Get the parameter values.
     */
    public void characters( char[] ch, int start, int length )
    {
      // Text is kept only while m_value is set, that is after a startElement and before its
      // endElement.
      if (m_value != null)
      {
        m_value.append(ch, start, length);
      }
    }
  }

  /**
   * Convert the root start of the file to XML.
   */
  long m_lastBack;

  /**
   * m_lastBack holds the last offset written as S_, so nested elements that start at the same
   * offset do not repeat it; it is reset to -1 for each root. The root gets offset 0. A schema
   * location adds xsi attributes: noNamespaceSchemaLocation when no namespace is set, otherwise
   * schemaLocation holding the pair "namespace schema".
   */
  private void writeRootStart() throws IOException, SAXException
  {
    m_lastBack = -1;
    tagStart(m_rootName, 0);
    if (m_xsdSchema != null)
    {
      m_write.attribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
      if (m_xsdNamespace == null)
      {
        m_write.attribute("xsi:noNamespaceSchemaLocation", m_xsdSchema);
      }
      else
      {
        m_write.attribute("xsi:schemaLocation", m_xsdNamespace + ' ' + m_xsdSchema);
      }
    }
  }

  /**
   * Convert the start of a region block to XML.
   */
  public void writeRegionStart( Region r ) throws IOException, SAXException
  {
    // Unnamed regions get no wrapper element. writeRegionEnd makes the same test, so the start and
    // end stay balanced.
    if (r.getRegionName().length() > 0)
    {
      tagStart(r.getRegionName(), r.getStart());
    }
  }

  /**
   * Convert the end of a region block to XML.
   */
  public void writeRegionEnd( Region r ) throws IOException, SAXException
  {
    if (r.getRegionName().length() > 0)
    {
      m_write.endElement();
    }
  }

  /**
   * Convert a row of the file to XML.
   */
  public void writeRow( Region region, Row row, long offset,
    char[] record, int[] starts, int[] ends, int fields )
    throws IOException, SAXException
  {
    String value = null;
    // In W name mode every row element is named "segment". An empty row name writes no row
    // element, so fields go straight into the enclosing element.
    String rowName = region.getNameMode() == 'W' ? "segment" : row.getRowName();

    if (rowName.length() > 0)
    {
      tagStart(rowName, offset);
    }

    // Attribute fields are written in a first pass, while the row's start tag is still open,
    // before any child elements. starts[n] and ends[n] bound field n in record; start greater than
    // end means the field is absent, and equal means it is empty.
    if (region.hasAttributes())
    {
      for (int n = 0; n < fields; n++)
      {
        Field field = row.getField(n);
        if (field.getAttr() == false)
        {
          continue;
        }

        // Omit codes as tested here: 'a' always skips the field, 'w' skips "0" and empty values,
        // and 'o' skips empty values.
        char omit = field.getOmit();
        if (omit == 'a')
        {
          continue;
        }

        int start = starts[n];
        int end = ends[n];
        if (start > end)
        {
          continue;
        }

        String name = field.getFieldName();

        if (start == end)
        {
          value = "";
        }
        else
        {
          // a key=value field takes its name from the key
          int equal = region.findEqual(record, start, end);
          // A key=value field takes its name from the key. For record "qty=5" with start 0, end 5
          // and equal 3, the name is "qty" and the value comes from 4..5, giving "5".
          if (equal > 0)
          {
            name = String.copyValueOf(record, start, equal - start);
            start = equal + 1;
            end = field.trimDelim(record, start, end);
            end = field.trimPadding(record, start, end);
          }
          if (field instanceof FBinary)
          {
            value = ((FBinary)field).convertAttribute(record, start, end);
          }
          else
          {
            value = field.convert(record, start, end);
          }
        }

        // The lookup runs before the omit checks, so they test the mapped value.
        value = field.lookup(value);

        if (omit == 'w' && value.length() == 1 && value.charAt(0) == '0')
        {
          continue;
        }
        if ((omit == 'w' || omit == 'o') && value.length() == 0)
        {
          continue;
        }

        m_write.attribute(fixNCName(name), value);
      }
    }

    if (region.hasElements())
    {
      for (int n = 0; n < fields; n++)
      {
        Field field = row.getField(n);
        if (field.getAttr() == true)
        {
          continue;
        }

        char omit = field.getOmit();
        if (omit == 'a')
        {
          continue;
        }
        // When the field has an empty lookup, an empty field is still parsed so the lookup can
        // supply its value.
        boolean lookup = field.hasEmptyLookup();

        // An empty field with omit 'n' and no empty lookup becomes an empty element. The next test
        // is false for that case, so the field is not written twice.
        if (starts[n] == ends[n] && omit == 'n' && lookup == false)
        {
          m_write.startElement(fixNCName(field.getFieldName()));
          m_write.endElement();
        }

        if (starts[n] <= ends[n] && (starts[n] != ends[n] || lookup))
        {
          parseFields(region, field, offset, record, starts[n], ends[n], 1);
        }
      }
    }

    if (rowName.length() > 0)
    {
      m_write.endElement();
    }
  }

  /**
   * Recursive writer for one field. Level 1 is the whole field, level 2 a component and level 3 a
   * subcomponent. A level with no further separators is written as a leaf; otherwise a wrapper
   * element is opened and each piece is parsed at the next level.
   */
  void parseFields( Region region, Field field, long offset, char[] record,
    int start, int end, int level ) throws IOException, SAXException
  {
    char omit = field.getOmit();
    if (omit == 'a')
    {
      return;
    }

    boolean parts = false;
    if (level == 1) // field
    {
      parts = region.hasComponents(record, start, end);
    }
    if (level == 2) // component
    {
      parts = region.hasSubComponents(record, start, end);
    }

    // Level 3 always reaches this leaf branch, because parts is only tested at levels 1 and 2.
    if (parts == false)
    {
      String name;
      String value;
      int equal = region.findEqual(record, start, end);

      if (equal > 0)
      {
        name = String.copyValueOf(record, start, equal - start);
        start = equal + 1;
        end = field.trimDelim(record, start, end);
        end = field.trimPadding(record, start, end);
        value = field.convert(record, start, end);
      }
      else
      {
        value = field.convert(record, start, end);

        // Without a key, the name follows the level: subpart name at level 3, part name at level 2
        // except in W mode, and the field name otherwise.
        if (level == 3)
        {
          name = field.getSubPartName();
        }
        else if (level == 2 && region.getNameMode() != 'W')
        {
          name = field.getPartName();
        }
        else
        {
          name = field.getFieldName();
        }
      }

      value = field.lookup(value);

      if (omit == 'w' && value.length() == 1 && value.charAt(0) == '0')
      {
        return;
      }
      else if ((omit == 'w' || omit == 'o') && value.length() == 0)
      {
        return;
      }
      else if (value.length() == 0)
      {
        m_write.startElement(fixNCName(name));
        m_write.endElement();
        return;
      }

      // offset plus start is the absolute input position of the value; for key=value it points
      // just past the separator.
      tagStart(name, offset + start);
      if (field instanceof FBinary)
      {
        ((FBinary)field).convertElement(m_write, record, start, end);
      }
      else
      {
        m_write.characters(value);
      }
      m_write.endElement();
      return;
    }

    // else if we have parts, composite fields

    String name;
    switch (level)
    {
      case 1:
        // Level 1 wrappers use the field name, or the part name in W mode; level 2 does the
        // reverse.
        name = region.getNameMode() == 'W' ? field.getPartName() : field.getFieldName();
        tagStart(name, offset + start);
        break;
      case 2:
        name = region.getNameMode() != 'W' ? field.getPartName() : field.getFieldName();
        tagStart(name, offset + start);
        break;
    }

    // find next part of the string to parse further
    // has to be smart about escapes

    int s = start;
    // An escape character skips itself and the next character, so an escaped separator does not
    // split. With ':' as the part separator, "a:b" at level 1 gives pieces "a" and "b", and "a:"
    // gives only "a" because no empty trailing piece is produced.
    int e = start;
    while (true)
    {
      if (e < end && region.isEscapeChar(record[e]))
      {
        e += 2;
        continue;
      }
      if (level == 1 && (e >= end || region.isPartSepChar(record[e])))
      {
        parseFields(region, field, offset, record, s, e, level + 1);
        s = e + 1;
        e = s;
        if (s < end)
        {
          continue;
        }
      }
      else
      {
        // At level 2 the scan advances until a subpart separator or the end, then parses that
        // piece at level 3. Level 1 reaches this branch only on ordinary characters.
        if (level != 2 || (e < end && !region.isSubPartSepChar(record[e])))
        {
          e++;
          continue;
        }
        parseFields(region, field, offset, record, s, e, level + 1);
        s = e + 1;
        e = s;
        if (s < end)
        {
          continue;
        }
      }
      break;
    }

    // Closes the wrapper element opened before the scan.
    m_write.endElement();
  }

  /**
   * Convert a part of the file to XML.
   */
  public void writePart() throws IOException
  {
    // We do this in writeRow.
  }

  /**
   * The S_ attribute is written only with back-mapping on, a non-negative offset, and an offset
   * different from the last one written; offset 255 is written as "ff".
   */
  public void tagStart( String name, long offset ) throws IOException, SAXException
  {
    m_write.startElement(fixNCName(name));
    if (m_backmap && offset > -1 && offset != m_lastBack)
    {
      m_write.attribute("S_", Long.toHexString(offset));
      m_lastBack = offset;
    }
  }
}
