package com.pelvinix.adapter.simple;

import com.pelvinix.adapter.InvalidFormatException;
import com.pelvinix.adapter.io.AdapterHandler;
import com.pelvinix.adapter.io.RawInputStreamReader;
import com.pelvinix.adapter.io.XMLWriter;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Adapter for RTF (Rich Text Format) data.
 *
 * The text is presented as a hierarchy according to nested {} pairs,
 * with no concern for field/record information. Each control word
 * becomes an element; a control word at the start of a group stays
 * open until the group's closing brace.
 * <p>
 * Files with more than one root group are not rejected; they are
 * converted and written back as they are.
 */
public class RTF extends com.pelvinix.adapter.AdapterBase {
	/** Returns "RTF". */
	public String getUrlName(){ return "RTF"; }
	/** Returns "Rich Text Format". */
	public String getDescription(){ return "Rich Text Format"; }
	/** Returns "rtf". */
	public String getExtensions(){ return "rtf"; }

	/**
	 * Tells whether the input looks like an RTF file.
	 *
	 * @param in InputStream to test
	 * @return 2 if the input starts with "{\rtf", 0 if not, -1 on a read error
	 */
	public int isType(java.io.InputStream in) {
		try {
		    byte [] b = new byte[5];

		    // A short read counts as not RTF. This includes a file under five bytes.
		    if (in.read(b) != 5) return 0;
		    else if (b[0] == '{' && b[1] == '\\' && b[2] == 'r' && b[3] == 't' && b[4] == 'f') return 2;
		    else return 0;
		} catch (java.io.IOException ioe) {
			return -1;		// Is incapable of giving an answer
		}
	}

	protected static String m_hex = "0123456789abcdef";
	protected static String m_rtf = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-";
	protected boolean m_autospace = false;

    protected void toXML(InputSource is, XMLWriter xw)
    	throws java.io.IOException, InvalidFormatException, SAXException {
			if (xw == null)
				return;

			java.io.BufferedReader br;
			if (is.getByteStream() == null)
				br = new java.io.BufferedReader(is.getCharacterStream());
			else
				br = new java.io.BufferedReader(new RawInputStreamReader(is.getByteStream()));
		    xw.indent(false, 0, ' ', getEndOfLine());

		    char[] c1 = new char[1];
		    char[] c2 = new char[2];
		    boolean group = false;		// Is there an open {} group with
		    							// no tag in it yet?
		    boolean empty = false;		// Was a group's leading tag left open
		    							// with nothing after it yet?
	    	StringBuffer sb = new StringBuffer();
	    	Character pushback = null;
	    	boolean ignore = false;	// Set by \*; marks the control word
	    							// that immediately follows it.
		    main_loop: while (true) {				// Get the next token

	        char chr;
	        if (pushback != null) {
	        	chr = pushback.charValue();
	        	pushback = null;
	        } else {
			    // At end of input, any groups still open are not closed in the output.
			    if (br.read(c1) != 1) {			// Get next character
			    	xw.flush();
			    	break;
			    }
	        	chr = c1[0];
	        }
	        switch (chr) {
	        case '{':
	        	// The outer group's rtf_group element starts now, because the inner '{' is its
	        	// first content.
	        	if (group)		// A group that opens with another group
	        		xw.startElement("rtf_group");
	        	group = true;
	        	empty = false;
	            break;
	        case '}':
	        	// A \* with no control word after it is forgotten at the end of the group.
	        	ignore = false;
	        	if (group) {	// An empty {} group
	        		group = false;
	        		xw.startElement("rtf_group");
	        	}
	        	// The group's leading tag is still open with nothing after it, as in "{\b}".
	        	// rtf_empty gives it a child, so the writer emits "{\b" and then "}" rather than a
	        	// bare "\b" with no braces.
	        	if (empty) {
	        		xw.startElement("rtf_empty");
	        		xw.endElement();
	        		empty = false;
	        	}
	            xw.endElement();
	            break;
	        case '\\':
	        	empty = false;
			    if (br.read(c1) != 1) {		// Get next character
			    	throw new InvalidFormatException("RTF backslash can't be last character in file");
			    }
			    chr = c1[0];
			    // '*' is not in this list, so "{\*\foo" keeps the group waiting and \foo becomes
			    // its leading tag, marked ignorable.
			    if (group && "\0~-|_:\\}{'".indexOf(chr) != -1) {
			    	group = false;	// A control symbol opens the group
			    	xw.startElement("rtf_group");
			    }
				switch (chr) {
				case 0:
		            xw.startElement("rtf_null");
		            xw.endElement();
					break;
				case '~':
		            xw.startElement("rtf_nbspace");
		            xw.endElement();
					break;
				case '-':
		            xw.startElement("rtf_opthyphen");
		            xw.endElement();
					break;
				case '|':
		            xw.startElement("rtf_formula");
		            xw.endElement();
					break;
				case '_':
		            xw.startElement("rtf_nbhyphen");
		            xw.endElement();
					break;
				case ':':
		            xw.startElement("rtf_index");
		            xw.endElement();
					break;
				case '\\':
				case '}':
				case '{':
					// Escaped literal characters; they are plain text,
					// not the start of a tag or group.
					xw.characters(Character.toString(chr));
					break;
				case '\'':		// This is a special hex token
					String s = "RTF hex escape must be followed by two hex characters";
				    if (br.read(c2) != 2) {		// Get next 2 characters
				    	throw new InvalidFormatException(s);
				    }
				    // Hex digits are lower-cased before the lookup, so "\'A9" is accepted and
				    // stored as "a9".
				    c2[0] = Character.toLowerCase(c2[0]);
				    c2[1] = Character.toLowerCase(c2[1]);
				    int i0 = m_hex.indexOf(c2[0]);
				    int i1 = m_hex.indexOf(c2[1]);
				    if (i0 == -1 || i1 == -1) {
				    	throw new InvalidFormatException(s);
				    }
		            xw.startElement("rtf_hex");
		            xw.attribute("value", "" + c2[0] + c2[1]);
		            xw.endElement();
					break;
				case '*':
					ignore = true;
					break;
				default:
					// A control word. It ends at the first character not in
					// m_rtf. That character is pushed back so it is handled
					// as input, unless it is a space and we are auto-spacing,
					// in which case the space is the delimiter and is dropped.
					sb.delete(0, sb.length());
					sb.append(chr);
					StringBuffer sv = null;
					while (true) {
						if (br.read(c1) != 1)
							throw new InvalidFormatException("RTF file ended in the middle of a token");
						chr = c1[0];
						if (m_rtf.indexOf(chr) == -1) {
							if (chr == ' ' && m_autospace) {
								// We should NOT push back anything
							} else {
								// The main loop reads the delimiter again, so "\par\b" ends \par
								// at the backslash and then reads \b.
								pushback = new Character(chr);
							}
							break;
						} else if (sv == null && ((chr >= '0' && chr <= '9')
								|| chr == '-')) {
							sv = new StringBuffer();
						}
						// Digits and '-' are part of the word's parameter: "\fs24" gives element
						// "fs" with value "24", and "\li-360" gives "li" with value "-360".
						if (sv != null)
							sv.append(chr);
						else
							sb.append(chr);
					}
					// The first digit or '-' starts the control word's
					// parameter; everything from there on becomes the
					// value attribute.
					xw.startElement(sb.toString());
					if (sv != null && sv.length() != 0)
						xw.attribute("value", sv.toString());
					if (ignore) {
						ignore = false;
						xw.attribute("ignorable", "yes");
					}
		            if (group) {	// We just finished a tag at the beginning
		            				// of a group. Leave it open!
				    	group = false;
				    	empty = true;	// So we know to drop rtf_empty tag in later
		            } else
			            xw.endElement();
					break;
				}
			    break;						// Finished with '\\'
			default:						// Normal character
	        	empty = false;
	            // Text that comes first in a group opens it with no leading tag.
	            if (group) {
			    	group = false;
			    	xw.startElement("rtf_group");
		            xw.characters(Character.toString(chr));
	            } else {
			        xw.characters(Character.toString(chr));
		        }
	        }
	    }
    }

	/**
	 * Creates the handler that writes RTF from SAX events.
	 *
	 * @return An RtfHandler instance
	 */
	protected ContentHandler getHandler() {
		return new RtfHandler();
	}

	private class RtfHandler extends AdapterHandler {
		private java.io.Writer m_out;
		private String m_tag = null;
		private boolean m_needspace = false;
		// One character per open element, innermost first:
		// "?" means the element's tag has not been written yet.
		// "+" means the tag has been written.
		// "-" means a group (rtf_group or rtf_empty) with no tag of its own.
		private StringBuffer m_level = new StringBuffer();

		public void startDocument() throws SAXException {
			try {
				m_out = getWriter("ISO-8859-1");	// byte n for char n, as the input is read
			} catch (java.io.UnsupportedEncodingException uee) {
				throw new SAXException(uee);
			}
	    }

		public void startElement(String namespaceURI,
                                 String localName,
                                 String qName,
                                 Attributes atts) throws SAXException {

			// A '+' parent already has its brace and tag written.
			if (m_level.length() > 0 && m_level.charAt(0) != '+') {
				// The parent has a child, so it becomes a group;
				// open it with its pending tag (or a bare brace).
				m_level.setCharAt(0, '+');
				if (m_tag != null) {
					try {
						m_out.write('{');
						m_out.write(m_tag);
					} catch (java.io.IOException ioe) {
						throw new SAXException(ioe);
					}
					m_tag = null;
				}
			}
		    m_level.insert(0, '?');
			String v = atts.getValue("value");
			String n = qName;		// Convenience
			if (n.equals("rtf_null")) n = "\0";
			else if (n.equals("rtf_formula")) n = "|";
			else if (n.equals("rtf_nbspace")) n = "~";
			else if (n.equals("rtf_opthyphen")) n = "-";
			else if (n.equals("rtf_nbhyphen")) n = "_";
			else if (n.equals("rtf_index")) n = ":";
			else if (n.equals("rtf_hex")) n = "'";
			else if (n.equals("rtf_group")) n = "";
			else if (n.equals("rtf_empty")) n = null;

			// "" (rtf_group) and null (rtf_empty) both mark a group with no tag. Only the "" case
			// writes '{' when the element closes with nothing in it.
			if (n == null || n.length() == 0) {		// {} rtf_group or rtf_empty
				m_tag = n;
				m_level.setCharAt(0, '-');
			} else {
				// For example, tag "fs" with value "24" and the ignorable mark gives "\*\fs24".
				m_tag = "\\" + n;	// Finish the tag

				if (atts.getValue("ignorable") != null)
					m_tag = "\\*" + m_tag;
				if (v != null)
					m_tag += v;
				// When auto-spacing, the reader drops one space after a control word. Text that
				// starts with a control-word character or a space needs that space written, or it
				// would join the word: "\b" followed by "old" becomes "\b old".
				m_needspace = true;
			}
		}

		public void endElement(String namespaceURI,
                               String localName,
                               String qName) throws SAXException {
			// The '-' entry pushed for rtf_empty stays on m_level. The enclosing element's end
			// finds it at the top, writes '}' and removes it.
			if (qName.equals("rtf_empty"))
				return;		// rtf_empty is never finished
			if (m_level.charAt(0) != '?') {	// Text has been written
				try {
					if (m_level.charAt(0) == '-' && m_tag != null)
						m_out.write('{');			// An empty {} group
					m_out.write('}');			// So this is the end of group
				} catch (java.io.IOException ioe) {
					throw new SAXException(ioe);
				}
			} else if (m_tag != null) {			// Tag has not been written
				try {
					m_out.write(m_tag);
					// An element with no children comes out as its tag alone, for example "\par".
					m_needspace = (m_tag.length() > 0);
				} catch (java.io.IOException ioe) {
					throw new SAXException(ioe);
				}
			}
			m_level.deleteCharAt(0);
		}

		public void characters(char[] ch, int start, int length) throws SAXException {
			if (m_level.charAt(0) != '+') {	// Tag has not been written
				m_level.setCharAt(0, '+');
				try {
					m_out.write("{" + m_tag);
					m_needspace = (m_tag.length() > 0);
				} catch (java.io.IOException ioe) {
					throw new SAXException(ioe);
				}
				m_tag = null;
			}
			m_level.setCharAt(0, '+');
			try {
			    if (m_needspace && m_autospace) {
			    	m_needspace = false;
			    	// A leading text space gets an extra space ahead of it, because the reader
			    	// drops the first one as the delimiter.
			    	if (m_rtf.indexOf(ch[start]) >= 0 || ch[start] == ' ')
			    		m_out.write(' ');
			    }
			    for (int p = start, l = length; l > 0; l--, p++) {
			    	// This matches the reader, which takes "\\", "\{" and "\}" back as plain
			    	// characters.
			    	if (ch[p] == '\\' || ch[p] == '{' || ch[p] == '}')
			    		m_out.write('\\');
			    	m_out.write(ch[p]);
			    }
			} catch (java.io.IOException ioe) {
				throw new SAXException(ioe);
			}
		}

		public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
			characters(ch, start, length);
		}

		public void endDocument() throws SAXException {
			try {
				m_out.flush();
			} catch (java.io.IOException ioe) {
				throw new SAXException(ioe);
			} finally {
	    		// This runs even when the flush fails.
	    		setInputFromSAXFinished();
			}
		}
	}
}
