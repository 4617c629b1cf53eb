/*
 * Splits an EDI byte stream (UN/EDIFACT, IATA, X12 or HL7) into segments and looks up code values
 * for the chosen dialect. On the first readSegment call, sniff peeks at the opening bytes through
 * a small push-back buffer, sets the delimiters and picks a Dialect. readSegment then reads
 * characters up to the segment terminator and lets the Dialect advance the parser state. Element
 * and component splitting is passed on to that Dialect. Code tables are loaded lazily by getTable
 * and cached per name. Error texts combine the message and version fields with the input name and
 * segment count.
 */
package com.pelvinix.adapter.edi;

import com.pelvinix.adapter.AdapterBase;
import com.pelvinix.adapter.InvalidFormatException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

class Parser
{
	//
	// Constructor
	//
	public Parser(InputStream is, String nat)
	{
		m_stream = is;
		m_reader = null;
		m_base = 0;
		// The push-back buffer is used as a stack of at most m_size (255) bytes, and m_base counts
		// the bytes it holds.
		m_back = new byte[m_size];
		m_native = nat;

		m_elements = new Properties();
		m_composites = new Properties();
	}

	//
	// Name of the input, used in error messages
	//
	private String m_native     = null;

	//
	// Input streams and push back buffer
	//
	public int getState() { return m_state; }
	private Reader m_reader     = null;
	private InputStream m_stream= null;
	private byte []m_back       = null;
	private static final int m_size = 255;
	private int m_base;

	//
	// Parser state
	//
	public static final int stateStart   = 0;
	public static final int stateDialect = 1;
	public static final int stateMessage = 2;
	public static final int stateContent = 3;
	public static final int stateClosing = 4;
	/**
	 * sniff moves the state to stateDialect once it recognises a header, and from then on the
	 * Dialect returns each next state.
	 */
	private int m_state   = stateStart;

	//
	// Character encoding
	//
	private String m_encoding = null;

	public String getEncoding() { return m_encoding; }
	public void setEncoding(String encoding) { m_encoding = encoding; }

	private String m_systemVersion = null;
	private String m_syntaxVersion = null;
	private String m_syntaxRelease = null;

	public String getSystemVersion() { return m_systemVersion; }
	public void setSystemVersion(String vsn) { m_systemVersion = vsn; }
	public String getSyntaxVersion() { return m_syntaxVersion; }
	public void setSyntaxVersion(String vsn) { m_syntaxVersion = vsn; }
	public String getSyntaxRelease() { return m_syntaxRelease; }
	public void setSyntaxRelease(String vsn) { m_syntaxRelease = vsn; }

	private String m_tableVersion = null;
	/**
	 * Maps a table name to its Properties, or to m_noTableMarker when no table exists; it stays
	 * null until the first getValue call.
	 */
	private HashMap m_tables      = null;

	public String getTableVersion() { return m_tableVersion; }
	public void setTableVersion(String vsn)
	{
		m_tableVersion = vsn;
	}
	public void resetTables()
	{
		// Drops the cache so that the next getValue reloads its tables, for example after the
		// table or system version changes.
		m_tables = null;
	}

	private boolean m_validate = true;

	public boolean getValidate() { return m_validate; }
	public void setValidate(boolean b) { m_validate = b; }

	//
	// UN/EDIFACT
	//
	private String m_messageType              = null;
	private String m_messageName              = null;
	private String m_messageVersionNumber     = null;
	private String m_messageReleaseNumber     = null;
	private String m_codeListVersionNumber    = null;
	private String m_headerSegments           = null;

	public String getMessageType() { return m_messageType; }
	public void setMessageType(String str) { m_messageType = str; }
	public String getMessageName() { return m_messageName; }
	public void setMessageName(String str) { m_messageName = str; }
	public String getMessageVersionNumber() { return m_messageVersionNumber; }
	public void setMessageVersionNumber(String str) { m_messageVersionNumber = str; }
	public String getMessageReleaseNumber() { return m_messageReleaseNumber; }
	public void setMessageReleaseNumber(String str) { m_messageReleaseNumber = str; }
	public String getCodeListVersionNumber() { return m_codeListVersionNumber; }
	public void setCodeListVersionNumber(String str) { m_codeListVersionNumber = str; }
	public String getHeaderSegments() { return m_headerSegments; }
	public void setHeaderSegments(String str) { m_headerSegments = str; }

	//
	// Segment dictionary
	//
	private Properties m_loadedSegments = new Properties();

	public String getSegmentName(String tag)
	{
		return m_loadedSegments.getProperty(tag);
	}
	public String getSegmentStep(String tag, int step)
	{
		// Keys are tag, dot, step, so tag "NAD" with step 3 looks up "NAD.3".
		return m_loadedSegments.getProperty(tag + "." + step);
	}
	public void resetSegments()
		throws IOException
	{
		// Starts an empty dictionary, while the loadSegments overloads add to the current one and
		// overwrite keys they share with it.
		m_loadedSegments = new Properties();
	}
	public void loadSegments(InputStream res)
		throws IOException
	{
		m_loadedSegments.load(res);
	}
	public void loadSegments(Properties xsb)
		throws IOException
	{
		m_loadedSegments.putAll(xsb);
	}

	//
	// Composites dictionary
	//
	private Properties m_composites = null;

	public String getComposite(String tag)
	{
		return m_composites.getProperty(tag);
	}
	public Properties getComposites()
	{
		return m_composites;
	}
	public void loadComposites(InputStream res)
		throws IOException
	{
		m_composites.load(res);
	}

	//
	// Element dictionary
	//
	private Properties m_elements = null;

	public String getElement(String tag)
	{
		return m_elements.getProperty(tag);
	}
	public void loadElements(InputStream res)
		throws IOException
	{
		m_elements.load(res);
	}

	//
	// Message syntax
	//
	private Properties m_message = null;

	public String getMessageStep(int step)
	{
		// Returns null when no message syntax is loaded, but "" when it is loaded and has no "$SG"
		// key for the step (step 4 looks up "$SG4"), so callers can tell the two apart.
		if ( m_message == null ) return null;
		String m = m_message.getProperty("$SG" + step);
		return ( m == null ) ? "" : m;
	}
	public void loadMessage(Properties msg)
		throws IOException
	{
		m_message = msg;
	}

	//
	// EOF signal
	//
	private static class EOFException extends Exception
	{
		/**
		 * Only the type of this private exception is used in the shown code, as the end-of-input
		 * signal that readByte and readChar raise instead of returning -1.
		 */
		private final Parser parser;

		private EOFException(Parser p) { parser = p; }
	}

	//
	// Byte level IO
	//
	private byte[] read(int max)
		throws IOException
	{
		// Returns up to max bytes, taking pushed-back bytes first and then the stream, and gives a
		// shorter array at end of input.
		if ( max == 0 )
		{
			return new byte[0];
		}

		byte[] bbuf = new byte[max];
		int count   = 0;

		// unread stores bytes in reverse, so popping restores their order: unread of {A,B,C}
		// leaves C,B,A in slots 0..2, and popping from slot 2 yields A, B, C.
		while ( (m_base > 0) && (count < max) )
		{
			bbuf[count++] = m_back[--m_base];
		}

		if ( count == max )
		{
			return bbuf;
		}

		try
		{
			// Fills from offset count with the bytes still needed, and a non-positive result adds
			// nothing.
			int size = AdapterBase.fullRead(m_stream, bbuf, count, max - count);
			if ( size > 0 ) count += size;
		}
		catch ( IOException ioe )
		{
			// Bytes already taken from the push-back buffer are kept and returned, so an IO error
			// fails the call only when nothing was read.
			if ( count == 0 ) throw ioe;
		}

		if ( count == max )
		{
			return bbuf;
		}

		// A short read is trimmed so callers can test the length, as sniff does with una.length ==
		// 9.
		byte[] partial = new byte[count];
		System.arraycopy(bbuf, 0, partial, 0, count);
		return partial;
	}

	private byte readByte()
		throws IOException, EOFException
	{
		if ( m_base > 0 )
		{
			return m_back[--m_base];
		}

		int b = m_stream.read();
		if ( b != -1 ) return (byte) b;
		throw new EOFException(this);
	}

	private void unread(byte []bbuf)
		throws IOException
	{
		// Once an encoding is set, readChar decodes through m_reader, which does not consult
		// m_back, so pushing back is refused.
		if ( m_encoding != null )
			throw new IOException
					("Cannot unget once encoding is set");

		int idx = bbuf.length;
		// Fills m_back from the end of bbuf, and anything left over when the buffer reaches m_size
		// bytes raises an IOException.
		while ( (idx > 0) && (m_base < m_size) )
		{
			m_back[m_base++] = bbuf[--idx];
		}

		if ( idx > 0 )
			throw new IOException
				("Push back buffer is full");
	}

	public void close()
		throws IOException
	{
		// Closes the underlying stream, which m_reader also wraps.
		m_stream.close();
	}

	public int read(char []cbuf, int base, int max)
		throws IOException
	{
		throw new IOException
			("read(char[],int,int) not implemented in Parser");
	}

	//
	// Character level IO
	//
	private char readChar()
		throws IOException, EOFException
	{
		// Before switchEncoding each byte is one char from 0 to 255, and the mask undoes sign
		// extension: byte 0xC3 is -61 as an int, and masking gives 195.
		if ( m_reader == null )
		{
			int c = readByte();
			return (char) (c & 0xFF);
		}

		int c = m_reader.read();
		if ( c == -1 )
		{
			throw new EOFException(this);
		}

		return (char) c;
	}

	//
	// Segment level IO
	//
	public StringBuffer readSegment()
		throws IOException, InvalidFormatException
	{
		// Runs the header detection once, on the first call.
		sniff();

		// No UNA, UNB, UIB, ISA or MSH header was recognised.
		if ( m_setup == false )
			throw new InvalidFormatException
				("Unable to determine type of EDI file");

		boolean tradacoms = false;
		boolean escape    = false;
		StringBuffer sb   = new StringBuffer();
		char c;

		for ( ;; )
		{
		// End of input ends the segment, so the last segment may come back without a terminator or
		// empty.
		try { c = readChar(); }
		catch ( EOFException eofe ) { break; }
		
		if ( (c == '\n') && (m_dialect instanceof HL7) )
		{
			// HL7: newlines end segments, empty lines are skipped
			if ( sb.length() == 0 ) continue;
			// sniff sets HL7's terminator to 0x0D, so the newline now ends the segment below.
			c = '\r';
		}
		else if ( ((c == '\r') || (c == '\n')) &&
			(m_dialect instanceof HL7 == false) &&
			(m_term != c) && (m_sep != c) &&
			(m_comp != c) && (m_esc != c) &&
			(m_dec != c) )
		{
			// Only HL7 may contain newlines, otherwise ignore them
			continue;
		}
		else if ( (sb.length() == 0) && ((c == ' ') || (c == '\t')) )
		{
			// Blanks and tabs are skipped only while the segment is still empty.
			continue;
		}

		// A release character before the terminator gives just the terminator, while before any
		// other char both are kept for the element splitting: "?'" becomes "'" but "?+" stays
		// "?+".
		if ( escape )
		{
			escape = false;
			if ( c != m_term )
			{
				sb.append((char) m_esc);
			}
			sb.append(c);
			continue;
		}

		if ( (c == m_esc) && (m_dialect instanceof HL7 == false) )
		{
			// HL7's escape sequences are read by its fields, and never hold the segment end
			escape = true;
			continue;
		}

		// The terminator ends the segment and is not stored.
		if ( c == m_term )
		{
			break;
		}

		if ( (tradacoms == true) && (c == '=') )
		{
			sb.append('+');
			tradacoms = false;
			continue;
		}

		sb.append(c);
		}

		// Counts segments rather than text lines, and a UNA header is already counted by sniff.
		++m_line;

		// While detecting the dialect, only the first two counted segments go to sniffVersion.
		// With UNA, m_line is 1 before the UNB is read, so only the UNB (m_line 2) is sniffed, and
		// any third segment switches the state to stateContent. stateStart is left unchanged.
		switch ( m_state )
		{
			case stateDialect:
			   if ( m_line < 3 )
			       m_state = m_dialect.sniffVersion(sb);
			   else
				m_state = stateContent;
			   break;
			case stateMessage:
			   m_state = m_dialect.sniffMessage(sb);
			   break;
			case stateContent:
			   m_state = m_dialect.sniffContent(sb);
			   break;
			case stateClosing:
			   m_state = m_dialect.sniffClosing(sb);
			   break;
		}

		return sb;
	}

	public void switchEncoding()
		throws InvalidFormatException
	{
		try
		{
			// From here readChar decodes via getEncoding() and unread is refused.
			m_reader = new InputStreamReader
				(m_stream, getEncoding());
		}
		catch ( UnsupportedEncodingException uee )
		{
			// Keeps the message and stack trace of the encoding failure.
			InvalidFormatException ife =
				new InvalidFormatException(uee.getMessage());
			ife.setStackTrace(uee.getStackTrace());
			throw ife;
		}
	}

	//
	// Dialect specific stuff
	//
	private Dialect m_dialect = null;
	private boolean m_sniff   = false;
	private boolean m_setup   = false;

	private byte m_term    = 39; // ' Segment terminator
	private byte m_sep     = 43; // + Data element separator
	private byte m_comp    = 58; // : Component element separator
	private byte m_esc     = 63; // ? Release character
	private byte m_dec     = 44; // , Decimal notation
	private byte m_three   =  0; // Tertiary separator
	private byte m_rep     =  0; // Repetition character
	/**
	 * Number of segments read so far; formatE reports it as the position in the input.
	 */
	private int m_line     =  0;

	public char getComponentSeparator() { return (char) m_comp; }
	public void setComponentSeparator(char c) { m_comp = (byte) c; }
	public char getDecimalNotation() { return (char) m_dec; }
	public void setDecimalNotation(char c) { m_dec = (byte) c; }
	public char getReleaseCharacter() { return (char) m_esc; }
	public void setReleaseCharacter(char c) { m_esc = (byte) c; }
	public char getRepetitionCharacter() { return (char) m_rep; }
	public void setRepetitionCharacter(char c) { m_rep = (byte) c; }
	public char getElementSeparator() { return (char) m_sep; }
	public void setElementSeparator(char c) { m_sep = (byte) c; }
	public char getSegmentTerminator() { return (char) m_term; }
	public void setSegmentTerminator(char c) { m_term = (byte) c; }
	public char getTertiarySeparator() { return (char) m_three; }
	public void setTertiarySeparator(char c) { m_three = (byte) c; }
	public int getLineNumber() { return m_line; }

	public String getName()
	{
		return (m_dialect == null) ? null : m_dialect.getName();
	}
	public Dialect getDialect()
	{
		return m_dialect;
	}

	private void sniff()
		throws IOException
	{
		if ( m_sniff ) 
			return;

		// UNA
		m_sniff = true;
		// A UNA service string advice is 9 bytes long.
		byte[] una = read(9);
		byte[] crlf = new byte[0];

		if ( una.length == 9 )
		{
			// Collects the CR or LF bytes after a 9-byte prefix, so they can be pushed back, and
			// stops at the first other byte, which is pushed back.
			while ( true )
			{
				byte[] next = read(1);
				if ( next.length == 0 ) break;
				if ( (next[0] != '\n') && (next[0] != '\r') ) 
				{
					unread(next);
					break;
				}

				byte[] last = crlf;
				crlf = new byte[last.length + 1];
				System.arraycopy(last, 0, crlf, 0, last.length);
				crlf[last.length] = next[0];
			}
		}

		// Peeks 9 more bytes for the IATA test. unb is pushed back before crlf, so the stream
		// yields crlf first and then unb, in their original order.
		byte[] unb = ( una.length == 9 ) ? read(9) : new byte[0];
		unread(unb);
		unread(crlf);

		if
		(
			(una.length==9) && (una[0] == 'U') &&
			(una[1] == 'N') && (una[2] == 'A')
		)
		{
			// UNA bytes 3 to 8 are the component separator, element separator, decimal mark,
			// release character, an unused byte and the segment terminator. The UNA itself is
			// consumed and counted as a segment.
			m_comp  = una[3];
			m_sep   = una[4];
			m_dec   = una[5];
			m_esc   = una[6];
			m_term  = una[8];
			m_state = stateDialect;
			m_setup = true;
			++m_line;

			if
			(
				IATA.sniffIATA(unb, m_sep, m_comp)
			)
			{
				m_dialect = new IATA(this);
			}
			else
			{
				m_dialect = new EDIFACT(this);
			}

			return;
		}

		// Pushing una back on top of crlf and unb restores the original byte order, and its 9
		// bytes are then tested as a UNB or UIB header.
		unread(una);
		unb = una;
		una = null;

		if
		(
			unb.length > 3 &&
			unb[0] == 'U' &&
			(unb[1] == 'I' || unb[1] == 'N') &&
			unb[2] == 'B'
		)
		{
			// Without UNA the defaults apply, except that the element separator is the byte after
			// the tag.
			m_term  = 0x27;
			m_sep   = unb[3];
			m_comp  = 0x3a;
			m_esc   = 0x3f;
			m_dec   = 0x2c;
			m_state = stateDialect;
			m_setup = true;

			if
			(
				IATA.sniffIATA(unb, m_sep, m_comp)
			)
			{
				m_dialect = new IATA(this);
			}
			else
			{
				m_dialect = new EDIFACT(this);
			}

			return;
		}

		// ISA
		byte[] isa = read(106);
		unread(isa);

		if
		(
			isa.length == 106 && isa[0] == 'I' &&
			isa[1] == 'S' && isa[2] == 'A'
		)
		{
			// The separators sit at fixed offsets: the element separator at 3, repetition at 82,
			// component at 104 and terminator at 105.
			m_sep   = isa[3];
			m_rep   = isa[82];
			m_comp  = isa[104];
			m_term  = isa[105];
			m_esc   = 0;
			m_state = stateDialect;
			m_setup = true;
			m_dialect = new X12(this);

			// Reads five ASCII digits at offsets 84 to 88. "00401" gives 401, below 402, so the
			// repetition character is cleared, while "00501" gives 501 and keeps it.
			int v = (isa[84] - 0x30) * 10000 +
				(isa[85] - 0x30) * 1000 +
				(isa[86] - 0x30) * 100 +
				(isa[87] - 0x30) * 10 +
				(isa[88] - 0x30);

			if ( v < 402 ) m_rep = 0;
			return;
		}

		// MSH
		byte[] msh = read(8);
		unread(msh);

		if
		(
			msh.length == 8 && msh[0] == 'M' &&
			msh[1] == 'S' && msh[2] == 'H'
		)
		{
			m_sep   = msh[3];
			m_comp  = msh[4];
			m_three = msh[7];
			m_esc   = msh[6];
			m_rep   = msh[5];
			m_term  = 0x0D;
			m_setup = true;
			m_state = stateDialect;
			m_dialect = new HL7(this);
			return;
		}
	}

	public boolean hasComponents(StringBuffer element)
	{
		// Like the other splitting methods, this needs m_dialect, which is set only after sniff
		// recognises a header.
		return hasComponents(element, 0);
	}

	public boolean hasComponents(StringBuffer element, int pos)
	{
		return m_dialect.hasComponents(element, pos);
	}

	public int getNextComponent
			(
				StringBuffer elements,
				StringBuffer component,
				int pos
			)
	{
		return m_dialect.getNextComponent(elements, component, pos);
	}

	public int getNextElement
			(
				StringBuffer segment,
				StringBuffer element,
				int pos
			)
	{
		return m_dialect.getNextElement(segment, element, pos);
	}

	private static final Object m_noTableMarker = new Object();

	/**
	 * Returns the value for the code, null when the table exists but lacks the code, or
	 * m_noTableMarker when no table exists.
	 */
	public Object getValue(String table, String value)
	{
		if ( m_tables == null )
		{
			m_tables = new HashMap();
		}

		Object o = m_tables.get(table);

		if ( o == null )
		{
			o = getTable
				(
					m_dialect, m_tables, table,
					m_tableVersion, m_systemVersion
				);
			// Absence is cached as well, so a missing table is not searched for again.
			if ( o == null ) o = m_noTableMarker;
			m_tables.put(table, o);
		}

		if ( o instanceof Properties )
			return ((Properties) o).getProperty(value);

		return m_noTableMarker;
	}

	/**
	 * Builds a code table from dialect resources and extras, in order of priority. It returns null
	 * when no resource was found and no extra matched.
	 */
	public static Properties getTable
				(
					Dialect dialect, Map tables, String table,
					String vsn, String sysVsn
				)
	{
		Properties p   = new Properties();
		InputStream is = null;

		// Extras are loaded once per dialect and kept with setExtras: the dialect's own
		// properties, an IATA default and, for EANCOM, its properties.
		Properties xtr = dialect.getExtras();
		if ( xtr == null )
		{
			xtr = new Properties();
			is = dialect.getResource(dialect.getName() + ".properties");
			if ( is != null )
			{
				try
				{
					xtr.load(is);
					is.close();
				}
				catch ( IOException ioe )
				{
				}
			}

			if
			(
				(dialect instanceof IATA) &&
				(xtr.containsKey("*.0001.IATA") == false)
			)
			{
				// Adds entry "IATA" with value "IATA" to table 0001 for every version, through the
				// "*" prefix.
				xtr.setProperty("*.0001.IATA", "IATA");
			}

			if ( dialect.getEANCOM() != null )
			{
				is = dialect.getResource("EANCOM.properties");
				if ( is != null )
				{
					try
					{
						xtr.load(is);
						is.close();
					}
					catch ( IOException ioe )
					{
					}
				}
			}

			dialect.setExtras(xtr);
			is = null;
		}

		// Records the version the loaded data came from and picks the extras below, and it stays
		// "*" when no table file was found.
		String vsn1 = "*";

		try
		{
			switch ( dialect.getCode() )
			{
				case 'E':
					is = dialect.getResource
						("ETB", vsn, table, false);
					break;
				case 'I':
					is = dialect.getResource
						("ITB", vsn, table, false);
					break;
				case 'X':
					is = dialect.getResource
						("XTB", vsn, table, false);
					break;
				default:
					throw new RuntimeException
						("No code path for decoding "
						+ "element value for dialect "
						+ dialect.getName());
			}

			if ( is != null )
			{
				p.load(is);
				is.close();
				vsn1 = vsn;
			}
		}
		catch ( IOException ioe ) { is = null; }
		catch ( InvalidFormatException ife ) { is = null; }

		// For EDIFACT with no ETB table, it retries "ET?" using the system version, or the table
		// version when that is null.
		if ( (is == null) && (dialect instanceof EDIFACT) )
		{
			p = new Properties();
			String v = sysVsn;
			if ( v == null ) v = vsn;

			try
			{
				is = dialect.getResource
					("ET?", v, table, false);
				if ( is != null )
				{
					p.load(is);
					is.close();
					vsn1 = v;
				}
			}
			catch ( IOException ioe ) { is = null; }
			catch ( InvalidFormatException ife ) { is = null; }
		}

		// An EANCOM table is loaded on top, overriding shared keys, and its version then selects
		// the extras.
		if ( dialect.getEANCOM() != null )
		{
			try
			{
				InputStream etn =
					dialect.getResource
					(
						"ETN", dialect.getEANCOM(),
						table, false
					);
				if ( etn != null )
				{
					if ( is == null )
						is = etn;
					p.load(etn);
					etn.close();
					vsn1 = dialect.getEANCOM();
				}
			}
			catch ( InvalidFormatException ife ) { }
			catch ( IOException ioe ) { }
		}

		// The IATA "ADD" table goes underneath, because the earlier entries are put back over it,
		// so those earlier entries win on shared keys.
		if ( dialect.getCode() == 'I' )
		{
			try
			{
				InputStream add =
					dialect.getResource
						("ITB", "ADD", table, false);
				if ( add != null )
				{
					if ( is == null ) is = add;
					Properties old = p;
					p = new Properties();
					p.load(add);
					add.close();
					p.putAll(old);
				}
			}
			catch ( InvalidFormatException ife ) { }
			catch ( IOException ioe ) { }
		}

		// Extras keys take the form version.table.code. With vsn1 "D96A" and table "0001", the key
		// "D96A.0001.XYZ" becomes entry "XYZ", and "*" keys apply to every version.
		Iterator t  = xtr.keySet().iterator();
		String match1 = "*." + table + '.';
		String match2 = vsn1 + '.' + table + '.';
		boolean added = false;

		while ( t.hasNext() )
		{
			String  k = (String) t.next();

			if ( k.startsWith(match2) )
			{
				String  v = xtr.getProperty(k);
				k = k.substring(match2.length());
				p.put(k, v);
				// Version-specific keys are removed from the shared extras, so only this call
				// applies them.
				t.remove();
				added = true;
			}
			else
			if ( k.startsWith(match1) )
			{
				String  v = xtr.getProperty(k);
				k = k.substring(match1.length());
				p.put(k, v);
				added = true;
			}
		}

		if ( (is == null) && (added == false) )
		{
			return null;
		}

		String alias = null;

		// A table whose only entry is "@ALIAS" redirects to the named table, which is resolved
		// through the cache or recursively, and the result is cached.
		if ( p.size() == 1 )
		{
			alias = (String) p.get("@ALIAS");
		}

		if ( alias != null )
		{
			if ( tables != null )
			{
				Object o = tables.get(alias);
				if ( o instanceof Properties )
					return (Properties) o;
				if ( o == m_noTableMarker )
					return null;
			}

			p = getTable
				(dialect, tables, alias, vsn, sysVsn);

			if ( tables != null )
			{
				if ( p == null )
					tables.put(alias, m_noTableMarker);
				else
					tables.put(alias, p);
			}
		}

		return p;
	}

	public FileNotFoundException formatFNFE(String name)
	{
		// Builds the exception for a missing resource from its name.
		return new FileNotFoundException(name + " missing");
	}

	public IOException formatIOE
		(
			String segment,
			String element,
			String value,
			int pos,
			String message
		)
	{
		return new IOException(formatE
			(segment, element, value, pos, message));
	}

	public InvalidFormatException formatIFE
		(
			String segment,
			String element,
			String value,
			int pos,
			String message
		)
	{
		return new InvalidFormatException(formatE
			(segment, element, value, pos, message));
	}

	/**
	 * Builds, for example, "INVOIC #D.96A.D96A Segment NAD, Element 3035: Bad code "XX"
	 * (in.edi:12,3)". "$" with the syntax version and release is used when both message numbers
	 * are null, and the position is added only when pos > 0.
	 */
	private String formatE
		(
			String segment,
			String element,
			String value,
			int pos,
			String message
		)
	{
		StringBuffer sb = new StringBuffer(250);

		if ( m_messageType != null )
		{
			sb.append(m_messageType);
			sb.append(' ');
		}

		if
		(
			(m_messageVersionNumber == null) &&
			(m_messageReleaseNumber == null)
		)
		{
			sb.append('$');
			if ( m_syntaxVersion != null )
			{
				sb.append(m_syntaxVersion);
			}
			sb.append('.');
			if ( m_syntaxRelease != null )
			{
				sb.append(m_syntaxRelease);
			}
		}
		else
		{
			sb.append('#');
			if ( m_messageVersionNumber != null )
			{
				sb.append(m_messageVersionNumber);
			}
			sb.append('.');
			if ( m_messageReleaseNumber != null )
			{
				sb.append(m_messageReleaseNumber);
			}
		}

		sb.append('.');
		if ( m_tableVersion != null )
		{
			sb.append(m_tableVersion);
		}

		sb.append(' ');

		if ( (segment != null) && (element != null) )
		{
			sb.append("Segment ");
			sb.append(segment);
			sb.append(", Element ");
			sb.append(element);
			sb.append(": ");
		}
		else if ( segment != null )
		{
			sb.append("Segment ");
			sb.append(segment);
			sb.append(": ");
		}

		sb.append(message);

		if ( value != null )
		{
			sb.append(" \"");
			sb.append(value);
			sb.append('"');
		}

		sb.append(" (");
		sb.append(m_native);
		sb.append(':');
		sb.append(m_line);
		if ( pos > 0 )
		{
			sb.append(',');
			sb.append(pos);
		}
		sb.append(')');

		return sb.toString();
	}
}
