package com.pelvinix.adapter.io;

import com.pelvinix.converter.OutputResult;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.Stack;

import javax.xml.transform.stream.StreamResult;

import org.apache.xerces.util.XMLChar;
import org.xml.sax.SAXException;

/**
 * This class provides fast, lightweight XML serialization of a SAX event stream.  This is intended for
 * serializing a streamed set of event callbacks without the pain of having to build a full DOM in
 * memory (just to serialize a few elements in the middle).
 *   
 */
public class XMLSerializer implements XMLWriter {
    /**
     * All output is buffered here; nothing reaches the underlying output until flush() or close()
     * is called, the root element closes, or an error path flushes.
     */
    private BufferedWriter  m_wr;               // output stream
    private OutputResult    m_result;           // output result stream
    
    /**
     * Initialize a new XML serializer.
     * 
     * The character encoding is taken from the output result.
     * 
     * @param   out                 Output result
     * @exception UnsupportedEncodingException  Thrown only if bad charset specified by OutputResult
     */
    public XMLSerializer (OutputResult out) throws UnsupportedEncodingException {
        // The field initializers declared further down still run before this body, so m_charset is
        // already "utf-8" and m_prolog already true here. With no encoding given, an output stream
        // is written as UTF-8 with the prolog turned off, while a writer keeps the prolog on.
        m_result = out;
        if (out.getEncoding() == null || out.getEncoding().length()==0)
            m_prolog    = (out.getOutputStream() == null);
        else
            m_charset   = out.getEncoding();
        if (out.getOutputStream() == null)
            m_wr = new BufferedWriter(out.getWriter());
        else {
            m_wr = new BufferedWriter(new OutputStreamWriter(out.getOutputStream(), m_charset));
        }
    }
    public XMLSerializer (OutputStream os) {
        m_result = new OutputResult(os);
        m_charset   = "utf-8";
        try {
            m_wr        = new BufferedWriter(new OutputStreamWriter(os, m_charset));
        }
        // This exception can never happen as "utf-8" is supported, but we have to catch it anyway
        catch (UnsupportedEncodingException uee) {        	
        }
    }
    
    // Enforces correct XML tag structure
    private int     m_state     = MAYBE;        // Always start in MAYBE state
    /**
     * Element names without prefix, innermost on top. Its size is the depth used for indentation
     * and shows whether the root is still open.
     */
    private Stack   m_stack     = new Stack();  // Names of the open elements
    private String  m_prefix    = "";           // Namespace prefix
    private String  m_uri       = null;         // Namespace URI

    // Settings for serializer
    private String  m_charset       = "utf-8";  // Default is UTF-8
    private boolean m_xmlpi         = false;    // No XML directive yet
    private boolean m_prolog        = true;     // Output prolog by default
    private boolean m_bom           = false;    // No byte order marker by default
    private int     m_cdata         = 0;        // Progress in detecting "]]>" in text
    private char    m_high          = 0;        // High surrogate waiting for its low half
    private boolean m_passthru      = false;    // Honor characters between '\0s'
    private String  m_version       = "1.0";    // Default XML version is 1.0

    // Line formating for serializer
    private char   m_indentChar     = '\t';     // Char used in each indent that greater than 1 indent
    private int    m_indentCount    = 1;        // Number of indentChars to output in each indent
    private boolean m_indentLines   = true;     // Turn on/off line indentation options
    private String  m_newLine       = System.getProperty("line.separator");// Line separator string;
    
    // XML notation
    private final static String m_notation = " \r\n-'()+,./:=?;!*#@$_%";
    
    // Valid states; state 4 follows an end element
    private final static byte   MAYBE    = 0;   // Nothing written yet
    /**
     * IN, OUT and DONT also serve as the results of inCharset(): write directly, write as a
     * character reference, or cannot be written at all.
     */
    private final static byte   IN       = 1;   // Element started, start tag not yet written
    private final static byte   OUT      = 2;   // In start tag, in attributes
    private final static byte   DONT     = 3;   // After text, a comment or a notation
    
    /**
     * Specify whether to output the byte order mark of a UTF encoding.  If this is turned on
     * and the encoding is something other than UTF-n, the flag is silently ignored.
     * 
     * By default this option is turned off and no byte-order mark is printed.
     * 
     * @param   bom                 Byte order flag 
     */
    public void bom (boolean bom) {
        m_bom = bom;
    }
    
    /**
     * Sets the character encoding for the serialized output.  By default it's UTF-8.
     * 
     * This must be called before any characters are written.
     * 
     * @param   charset             Any supported character set
     * @exception UnsupportedEncodingException    Character encoding is not supported.
     *                              This is also thrown if this changed after output is written. 
     */
    public void encoding (String charset) 
        throws UnsupportedEncodingException {
        
        // If the paramterization of this OutputResult is bound to a charset
        // then we can't change the stream encoding!!!!
        if (m_result.getEncoding() != null)
            return;
        
        // The same name in any letter case is a no-op, so repeating the current charset is
        // accepted even after output has started.
        if (charset != null && !charset.equalsIgnoreCase(m_charset)) {
            if (m_xmlpi) {
                try { m_wr.flush(); } catch (IOException ioe) { }
                throw new UnsupportedEncodingException("Cannot change encoding after output has been written");
            }
            else if (charset.equalsIgnoreCase("raw")) {
                if (m_wr != null)
                    try { m_wr.flush(); } catch (IOException ioe) { }
                throw new UnsupportedEncodingException("XML cannot be serialized with a \"raw\" encoding");                
            }
            
            m_charset   = charset;
            if (m_result.getOutputStream() != null)     // a bare writer keeps its own
                m_wr    = new BufferedWriter(new OutputStreamWriter(m_result.getOutputStream(), charset));
        }
    }
        
    /**
     * Sets whether to write the prolog (XML directive).  If there is no encoding specified, the prolog
     * is not written unless you activate it with this method -- even if set to version 1.1.  By default the 
     * prolog is activated, but without forcing the encoding to a character set.
     * 
     * This must be called before any characters are written.
     * 
     * @param   activated           Whether to print the prolog -- default is true (yes)
     */
    public void prolog (boolean activated) {
        m_prolog = activated;
    }
        
    /**
     * Sets how to indent lines.  Note that an indent only occurs on the first character written
     * on the line.  An indent is defined as the indent character times the indent count times
     * the depth of the element namespace.
     * 
     * @param   indent              Activates/deactivates indentation in output
     * @param   indentCount         Number of indent characters needed per level 
     *                              (if 0, then no indent)
     * @param   indentChar          Character to use in indent (if 0, then tab)
     * @param   newLine             End of line sequence (null, or \r\n etc.)  Leave null if you want default
     */
    public void indent (boolean indent, int indentCount, char indentChar, String newLine) {
        m_indentLines   = indent;
        // A zero indentChar falls back to tab and a negative count to 0; a count of 0 removes the
        // indent while line breaks are still written.
        m_indentChar    = (indentChar  == 0 ? '\t' : indentChar);
        m_indentCount   = (indentCount >= 0 ? indentCount : 0);
        if (newLine != null)
            m_newLine   = newLine;
    }
    
    /**
     * Declares the namespace for the document.
     * If given, then the namespace declaration will be added as the first attribute of the first element in the
     * document.  This must be called before the first element is started.
     * 
     * @param   prefix              Prefix to use for all elements
     * @param   uri                 Namespace URI
     */
    public void namespace (String prefix, String uri) 
        throws SAXException {
        
        // The namespace can only be set before the root element
        if (m_stack.size() > 0) {
            if (m_wr != null) 
                try { m_wr.flush(); } catch (IOException ioe) { }
            throw new SAXException("Cannot change namespace in middle of stream");
        }
        
        // The prefix is stored with its trailing ':', or as "" for none, so it can be written
        // straight in front of element names. A null or empty uri means no xmlns attribute is
        // written.
        m_prefix    = (prefix == null || prefix.length() == 0 ? "" : prefix + ':');
        m_uri       = (uri == null || uri.length() == 0 ? null : uri);
    }
    
    /**
     * Declares the XML version.  This must be set prior to write the prolog.
     * 
     * @param   version             XML Version (either "1.0" or "1.1")
     */
    public void version (String version)
        throws SAXException {
        
        if (version == null || (!version.equals("1.0") && !version.equals("1.1"))) {
            if (m_wr != null) 
                try { m_wr.flush(); } catch (IOException ioe) { }
            throw new SAXException("XML version must be 1.0 or 1.1");
        }
        // inCharset() reads the version only once, so a change made after the first character
        // check no longer affects which control characters may be referenced.
        m_version = version;
    }
    
    /**
     * Return number of open XML elements.
     * 
     * @return int                  Number of open XML elements
     */
    public int size () {
        return m_stack.size();
    }
    
    /**
     * Pop number of elements off the stack and close elements with the behavior of endElement().
     * Some SAX parsers don't fire endElements properly, so this provides a way for your
     * cleanup handlers to close of the damaged elements.
     * 
     * @param       pop         Elements to pop off the stack
     */
    public void pop (int pop) 
        throws IOException, SAXException {
        
        while (pop-- > 0)
            endElement();
    }
    
    /**
     * Closes open elements until only the given number of elements remain open.
     * 
     * @param       size        Size to leave open
     */
    public void leave (int size)
        throws IOException, SAXException {
        // A size at or above the current depth does nothing.
        while (m_stack.size() > size)
            endElement();
    }

    /**
     * Close the streamed output.  Calls flush too.
     * 
     * Prematurely closes this writer and closes any remaining elements on the stack.
     */
    public void close () 
        throws IOException, SAXException {
        // Closes every open element first, so the end tags reach the output before the flush.
        // Closing m_wr also closes the underlying writer or stream.
        leave(0);
        m_wr.flush();
        m_wr.close();
    }
    
    /**
     * Flushes the serializer write buffer by dumping the contents to the writer.
     * 
     * @exception   IOException         In case of error writing output
     */
    public void flush () throws IOException {
        m_wr.flush();
    }
    
    /**
     * Returns the stream result that this stream is wrapped around
     * 
     * @return      StreamResult        Stream result
     */
    public StreamResult getResult () {
        return m_result;
    }
    
    /**
     * Insert a comment.  Any start tag that is still open is closed first.
     * 
     * This can also be called an arbitrary time after an element is opened.
     * 
     * Comments with "--" are replaced with "- -", and a trailing '-' is replaced with a space.
     * 
     * A '\0' character toggles passthru, in which characters are written without markup escaping.
     * 
     * @param   comment             Original comment text
     */
    public void comment (String comment)
        throws IOException, SAXException {
        // Comments are allowed inside the root element, including after an end tag while the root
        // is still open, but never before the root or after it closes. Both refusals flush what
        // was written so far before throwing.
        if (m_state != IN && m_state != OUT && m_state != DONT && m_state != 4) {
            m_wr.flush();
            throw new SAXException("Cannot insert a comment here");
        }
        else if (m_state == 4 && m_stack.size() == 0) {
            m_wr.flush();
            throw new SAXException("Cannot insert a comment here");
        }
        
        // Close off previous element
        if (m_state == IN)
            toStateTwo(false);
        // Not an else: toStateTwo() leaves the state at OUT, so a start tag that has not been
        // written yet gets both its name and its '>'.
        if (m_state == OUT)
            m_wr.write('>');
                
        // Print out the comment
        m_wr.write("<!--");
        char    p       = 0;            // Previous character to help out replace --
        for (int i = 0; i < comment.length(); i++) {
            char    c       = comment.charAt(i);
            if (m_passthru && c != 0)
                write(c, "passthru");
            else {
                switch (c) {
                case 0:     // Turn on passthru data
                    m_passthru = !m_passthru;
                    break;
                
                // p holds the character as it was written, so in a run of dashes every second one
                // becomes a space: "a---b" gives "a- -b". A trailing '-' also becomes a space, so
                // the text never runs into the closing "-->".
                case '-':   // Replace "--" with "- -"
                    if (i > 0 && p == '-')
                        c = ' ';
                    // A trailing '-' would form "--->"
                    else if (i == comment.length()-1)
                        c = ' ';
                    write(c, "comment");
                    break;
                    
                case '<':
                    m_wr.write("&lt;");
                    break;
                    
                case '&':
                    m_wr.write("&amp;");
                    break;
                                        
                default:
                    write(c, "comment");
                    break;
                }
            }
            p = c;
        }
        m_wr.write("-->");
        
        // DONT makes a following endElement write its end tag without an indent, and a following
        // startElement begin on a new line.
        m_state     = DONT;
        m_cdata     = 0;
    }
    
    /**
     * Inserts a notation declaration.
     * 
     * The publicId must only contain valid public identifier characters.
     * 
     * @param   name                Name of notation declaration
     * @param   publicId            Public identifier
     * @param   systemId            System identifier
     * @exception   SAXException    Fatal error with the name, identifier or state
     */
    public void notation (String name, String publicId, String systemId)
        throws IOException, SAXException {
            
        // Validate event
        if (name == null || name.length() == 0)
            {m_wr.flush(); throw new SAXException("Cannot insert nameless notation");}
        // Empty identifiers count as absent.
        if (publicId != null && publicId.length() == 0)
            publicId        = null;
        if (systemId != null && systemId.length() == 0)
            systemId        = null;
        if (publicId == null && systemId == null)
            {m_wr.flush(); throw new SAXException("A notation must have at least either a publicId or a systemId");}
        
        // State machine validation
        if (m_state != IN && m_state != OUT && m_state != DONT && m_state != 4) {
            m_wr.flush();
            throw new SAXException("Cannot insert a notation here");
        }
        else if (m_state == 4 && m_stack.size() == 0) {
            m_wr.flush();
            throw new SAXException("Cannot insert a notation here");
        }
        
        // Close off previous element
        if (m_state == IN)
            toStateTwo(false);
        if (m_state == OUT)
            m_wr.write('>');
        
        // First write the name        
        m_wr.write("<!NOTATION ");
        write(name, "notation");
        
        // Now the IDs
        m_wr.write((systemId == null ? " PUBLIC \"" : " SYSTEM \""));
        if (publicId != null)
            for (int i = 0; i < publicId.length(); i++) {
                char    c       = publicId.charAt(i);
                // The publicId may hold only the characters of the XML PubidChar production:
                // letters, digits and those in m_notation. Anything else throws.
                if (('a' <= c && c <= 'z') || ('A' <= c && c <= 'Z') || ('0' <= c && c <= '9') || 
                    m_notation.indexOf(c) >= 0) 
                    m_wr.write(c);
                else
                    throw new SAXException("Invalid character \"" + c + "\" in publicId \"" + publicId + "\" of notation \"" + name + '"');
            }
        if (publicId != null && systemId != null)
            m_wr.write("\" \"");
        if (systemId != null)
            for (int i = 0; i < systemId.length(); i++) {
                char    c       = systemId.charAt(i);
                if (m_passthru && c != 0)
                    write(c, "passthru");
                else {
                    switch (c) {
                    case 0:     // Turn on passthru data
                        m_passthru = !m_passthru;
                        break; 
                    
                    case '<':
                        m_wr.write("&lt;");
                        break;
                    case '>':
                        m_wr.write("&gt;");
                        break;
                    case '&':
                        m_wr.write("&amp;");
                        break;
                    case '"':
                        m_wr.write("&quot;");
                        break;
        
                    default:
                        write(c, "notation systemId");
                        break;
                    }
                }
            }
        m_wr.write("\">");
               
        m_state     = DONT;
        m_cdata     = 0;
    }
    
    /**
     * Fires off an attribute for an open element.  Attributes should come right
     * after startElement is called to be associated with the opened element.
     * 
     * @param   name                Attribute name (may have prefix, and must be correct)
     * @param   value               Attribute value (any String)
     * @exception   IOException     If the output stream blew
     */
    public void attribute (String name, String value)
        throws IOException, SAXException {
        
        // Check for '>' closing
        if (m_state != IN && m_state != OUT) {
            m_wr.flush();
            throw new SAXException("Cannot insert an attribute here");
        }

        // Advance to OUT
        if (m_state == IN)
            toStateTwo(false);
            
        // Each call appends one more attribute to the open start tag and the state stays OUT, so
        // any number may follow; a repeated name is written again as given.
        m_wr.write(' ');
        name(name, "attribute name");
        m_wr.write("=\"");
        for (int i = 0; i < value.length(); i++) {
            char    c = value.charAt(i);
            if (m_passthru && c != 0)
                write(c, "passthru");
            else {
                switch (c) {
                // Toggle passthru
                case 0:     
                    m_passthru = !m_passthru;
                    break;
                case '<':
                    m_wr.write("&lt;");
                    break;
                case '&':
                    m_wr.write("&amp;");
                    break;
                case '"':
                    m_wr.write("&quot;");
                    break;
        
                default:
                    write(c, "attribute");
                    break;
                }
            }
        }
        
        m_wr.write('"');
    }    

    /**
     * Inserts a DTD declaration if in the correct location.  This can only be called
     * at the start of the document before any characters or element events.
     * 
     * @param   rootName            Name of root element
     * @param   publicId            Public ID of the DTD
     * @param   systemId            System ID of the DTD (the real thing)
     * @exception   SAXException    Content has already been written
     */
    public void dtd (String rootName, String publicId, String systemId)
        throws IOException, SAXException {
        
        // Check DTD state
        if (m_state != MAYBE) {
            // Only before anything else has been written. The state stays MAYBE afterwards.
            m_wr.flush();
            throw new SAXException("Cannot write a DTD after content has started");
        }
        
        // Ensure output of XML prolog
        if (!m_xmlpi)
            xmlpi();
        
        m_wr.write("<!DOCTYPE ");
        name(rootName, "root name");
        if (publicId != null && publicId.length() > 0) {
            m_wr.write(" PUBLIC \"");
            m_wr.write(publicId);
            m_wr.write("\" \"");
        }
        else
            m_wr.write(" SYSTEM \"");
        // A missing systemId gives an empty literal.
        write(systemId == null ? "" : systemId, "system id");
        m_wr.write("\">");
        if (m_indentLines)
            m_wr.write(m_newLine);
    }
    
    /**
     * Write a start element.
     * 
     * @param   name                Element name
     * @exception   IOException     If the other end of the pipe blows
     * @exception   SAXException    Writing an element in within an element after a characters event
     */
    public void startElement (String name)
        throws IOException, SAXException {

        // Ensure output of XML prolog
        if (!m_xmlpi)
            xmlpi();

        // Close off the previous start tag, then break the line
        switch (m_state) {
        // Falls through on purpose: from IN the start tag is written, closed with '>' and followed
        // by a line break; from OUT only '>' and the break; after text only the break. After an
        // end element (4) the break is already out, and before the root (MAYBE) none is needed.
        case IN:            // Fall through
            toStateTwo(false);
        case OUT:           // Fall through
            m_wr.write('>');
        case DONT:
            if (m_indentLines)
               m_wr.write(m_newLine);
            break;
    
        default:
            break;
        }
        
        // Push element
        m_stack.push(name);
        // The name is pushed without its prefix; m_prefix is added each time the tag is written.
        // For the root, the xmlns attribute below comes first, because attribute() writes the
        // start tag on its way from IN to OUT.
        m_state     = IN;
        m_cdata     = 0;
        
        // Happens only on the top-most element
        if (m_stack.size() == 1 && m_uri != null)
            attribute((m_prefix.length() == 0 ? "xmlns" : "xmlns:" + m_prefix.substring(0, m_prefix.length()-1)), m_uri);
    }
    
    /**
     * Writes an end element tag.  Can occur after characters are written.
     * 
     * @exception SAXException      Tag name is invalid or the XML close off is bad
     */
    public void endElement() 
        throws IOException, SAXException {
        
        // Each case leaves the tag ready for the shared '>' written after the switch: IN gives
        // "<name/>", OUT gives "/>", and 4 or DONT give "</prefix:name>".
        switch (m_state) {
        // We finished without any data, so print "/>"
        case IN:
            toStateTwo(true);
            m_wr.write('/');
            break;
            
        // In attributes, so add a '/' and pop state
        case OUT:
            m_wr.write('/');
            m_stack.pop();
            break;
            
        // After an end element, the end tag starts on a new line
        case 4:
            // Depth still includes the element being closed, so the end tag lines up with its
            // start tag; then falls through to write it. After text (DONT) no indent is written
            // and the end tag follows the text directly.
            indent();
            
        // Content was written, so write end element tag
        case DONT:
            m_wr.write("</");
            name(m_prefix, "end element prefix");
            name((String)m_stack.pop(), "end element");
            break;

        default:
            break;
        }
        m_wr.write('>');
        
        // If parsed XML, then flush.  Otherwise, if it doesn't end with an EOL,
        // write a eol to keep the OS happy
        if (m_stack.size() == 0)
            m_wr.flush();
        else if (m_indentLines)
           m_wr.write(m_newLine);
        // When the last open element closes, the output is flushed and no line break follows;
        // otherwise a line break was written when indenting. State 4 makes a following
        // startElement skip its own line break and makes the next endElement indent.
        m_state         = 4;
        m_cdata         = 0;
    }
    
    /**
     * Writes out characters.  Characters can only be written inside element boundaries or
     * outside the document element when just line breaks.
     * 
     * @param   value           String to write
     * @exception   IOException If the writer blows
     */
    public void characters (String value)
        throws IOException, SAXException {

        // Empty or null text returns before the state checks, so it is accepted in any state, even
        // before the root element.
        if (value == null || value.length() == 0)
            return;
        
        // Check state
        if (m_state != IN && m_state != OUT && m_state != DONT && m_state != 4) {
            m_wr.flush();
            throw new SAXException("Cannot insert text here");
        }
        
        // Prevent characters other than line breaks after root element
        else if (m_state == 4 && m_stack.size() == 0) {
            // After the root element is closed, text made only of '\r' and '\n' is accepted but
            // dropped, not written; any other character, including space and tab, throws.
            boolean nonspace    = false;
            for (int i = 0; i < value.length() && !nonspace; i++)
                nonspace        = (value.charAt(i) != '\r' && value.charAt(i) != '\n');
            if (!nonspace)
                return;
            m_wr.flush();
            throw new SAXException("Cannot insert text outside of root");
        }

        // Close off previous element
        if (m_state == IN)
            toStateTwo(false);
        if (m_state == OUT)
            m_wr.write('>');
                    
        // Write the value string
        for (int i = 0; i < value.length(); i++) {
            char    c = value.charAt(i);
            // Passthru skips markup escaping only; the characters still go through the charset
            // check in write(). The '\0' that toggles it is never written. m_passthru is shared by
            // every text method and kept between calls, so an unmatched '\0' leaves later text,
            // attributes and comments unescaped.
            if (m_passthru && c != 0) {
                write(c, "passthru");
                m_cdata = 0;    // Passthru text resets the "]]>" detection
            }
            else {
                // Silly state machine for detecting "]]>"
                m_cdata = (c == ']' ? (m_cdata == 1 || m_cdata == 2 ? 2 : 1) : (m_cdata == 2 && c == '>' ? 3 : 0));
                
                // Escape markup characters
                switch (c) {
                    case 0:     // Turn on passthru data
                        m_passthru = !m_passthru;
                        break;
                    case '<':
                        m_wr.write("&lt;");
                        break;
                    case '&':
                        m_wr.write("&amp;");
                        break;
                    // m_cdata reaches 3 only when '>' follows two or more ']', so "a]]>b" becomes
                    // "a]]&gt;b" while "]>" and "a>b" keep a bare '>'. The count carries over
                    // between calls, so "]]" at the end of one call and ">" at the start of the
                    // next is still caught; elements, comments, notations and PIs reset it.
                    case '>':
                        if (m_cdata == 3)
                            m_wr.write("&gt;");
                        else
                            m_wr.write('>');
                        break;
                    default:
                        write(c, "text");
                        break;
                }
            }
        }
        m_state     = DONT;
    }
    
    /**
     * Writes out characters inside of a StringBuffer.
     * 
     * @param   buffer          StringBuffer containing the text
     * @exception   IOException If the writer blows
     */
    public void characters (StringBuffer buffer)
        throws IOException, SAXException {

        // Same rules as characters(String), sharing the same m_cdata and m_passthru state.
        if (buffer == null || buffer.length() == 0)
            return;
        
        // Check state
        if (m_state != IN && m_state != OUT && m_state != DONT && m_state != 4) {
            m_wr.flush();
            throw new SAXException("Cannot insert text here");
        }
        
        // Prevent characters other than line breaks after root element
        else if (m_state == 4 && m_stack.size() == 0) {
            boolean nonspace    = false;
            for (int i = 0; i < buffer.length() && !nonspace; i++)
                nonspace        = (buffer.charAt(i) != '\r' && buffer.charAt(i) != '\n');
            if (!nonspace)
                return;
            m_wr.flush();
            throw new SAXException("Cannot insert text outside of root");
        }

        // Close off previous element
        if (m_state == IN)
            toStateTwo(false);
        if (m_state == OUT)
            m_wr.write('>');
                    
        // Write the value string
        for (int i = 0; i < buffer.length(); i++) {
            char    c = buffer.charAt(i);
            if (m_passthru && c != 0) {
                write(c, "passthru");
                m_cdata = 0;    // Passthru text resets the "]]>" detection
            }
            else {
                // Silly state machine for detecting "]]>"
                m_cdata = (c == ']' ? (m_cdata == 1 || m_cdata == 2 ? 2 : 1) : (m_cdata == 2 && c == '>' ? 3 : 0));
                
                // Escape markup characters
                switch (c) {
                    case 0:     // Turn on passthru data
                        m_passthru = !m_passthru;
                        break;
                    case '<':
                        m_wr.write("&lt;");
                        break;
                    case '&':
                        m_wr.write("&amp;");
                        break;
                    case '>':
                        if (m_cdata == 3)
                            m_wr.write("&gt;");
                        else
                            m_wr.write('>');
                        break;
                    default:
                        write(c, "text");
                        break;
                }
            }
        }
        m_state     = DONT;
    }
    
    /**
     * Writes out a processing instruction if legal.
     * @exception   SAXException    Target name has bad characters
     * @param       target          PI target
     * @param       data            PI data
     */
    public void processingInstruction (String target, String data)
        throws IOException, SAXException {
        
        // Check for valid name
        if (target == null || target.length() == 0)
            return;        
        // A null or empty target is ignored without error. Otherwise a PI is allowed in any state,
        // including before the root element, where it causes the prolog to be written first.
        if (!m_xmlpi)
            xmlpi();
            
        // Close off previous element
        if (m_state == IN)
            toStateTwo(false);
        if (m_state == OUT)
            m_wr.write('>');

        // Target
        m_wr.write("<?");
        this.name(target, "processing instruction");

        // Data
        if (data != null && data.length() > 0)
            m_wr.write(' ');
        for (int i = 0; data != null && i < data.length(); i++) {
            char    c = data.charAt(i);
            if (m_passthru && c != 0)
                write(c, "passthru");
            else {
                switch (c) {
                    case 0:     // Turn on passthru data
                        m_passthru = !m_passthru;
                        break;
                    case '<':
                        m_wr.write("&lt;");
                        break;
                    case '&':
                        m_wr.write("&amp;");
                        break;
                    // '>' is always escaped, so the data can never end the instruction early with
                    // "?>".
                    case '>':
                        m_wr.write("&gt;");
                        break;
        
                    default:
                        write(c, "processing instruction");
                        break;
                }
            }
        }
        m_wr.write("?>");
        // Only a start tag closed just above turns into DONT; any other state, including MAYBE and
        // 4, is kept.
        m_state     = (m_state == OUT ? DONT : m_state);
        m_cdata     = 0;
    }
    
    /**
     * Writes depth times m_indentCount minus one indent characters. With the default count 1 the
     * root gets none and depth 3 gets two tabs; with count 2, depth 2 gets three. A count of 0
     * gives no indent.
     */
    private void indent ()
        throws IOException {
        if (m_indentLines)
            for (int i = m_stack.size() * m_indentCount; i > 1; i--)
                m_wr.write(m_indentChar);
    }
    /**
     * Writes the pending start tag "<prefix:name" without its closing '>' and moves to OUT. With
     * pop the name is also removed, which endElement() uses to produce an empty element "<name/>".
     * The indent is computed before the pop, so it counts the element itself.
     */
    private void toStateTwo (boolean pop) 
        throws IOException, SAXException {
        
        // Write indent
        indent();
        m_wr.write('<');
        name(m_prefix, "start element prefix");
        name((pop ? (String)m_stack.pop() : (String)m_stack.peek()), "start element");
        m_state         = OUT;
    }
    
    private void xmlpi()
        throws IOException, SAXException {

        // Canonicalize name for XML output
        String canonicalName = Charset.forName(m_charset).name(); 
        // The mark is written as U+FEFF through the writer, so the encoder turns it into the byte
        // order mark of whichever UTF is in use; for other charsets the flag is ignored.
        if (m_bom) {
            if (canonicalName.toLowerCase().startsWith("utf"))
                    m_wr.write('\uFEFF');

        }
        // Without a prolog the document counts as version 1.0, so 1.1 is refused in that case.
        if (m_prolog) {
            m_wr.write("<?xml version=\"");
            m_wr.write(m_version);
            m_wr.write("\" encoding=\"");
            // The canonical Java name is declared, so "utf-8" appears as "UTF-8".
            m_wr.write(canonicalName);
            m_wr.write("\"?>");
            m_wr.write(m_newLine);
        }
        else if (!m_version.equals("1.0"))
            throw new SAXException("Cannot serialize XML version other than 1.0 without an encoding specified");
            
        // Set even when no prolog is written; from here on encoding() refuses any different
        // charset.
        m_xmlpi = true;
    }
    
    /**
     * Character set encoding support for this serializer.  Valid XML characters are checked first,
     * then a few well-known character sets are checked by range and their encoder.  For any other character set the
     * NIO CharsetEncoder tests whether a character can be encoded, and the result is cached in a
     * character map.  Characters that cannot be encoded are written as character references.
     */
    private CharsetEncoder  m_encoder   = null;         // Character encoder
    private boolean        	m_USASCII;                  // Character indicators
    private boolean        	m_UTF;
    private boolean         m_XML11;
    private boolean         m_UCS2;
    private boolean         m_ISO8859;
    private boolean         m_WIN1250;
    private boolean         m_WIN1251;
    private boolean         m_WIN1252;
    private byte[]          m_charmap  = null;          // Character map
    private char[]          m_pair;                     // Surrogate character pair
    private void name(String name, String cause) 
        throws IOException, SAXException {

        for (int i = 0; i < name.length(); i++) {
            char    c   = name.charAt(i);

            if (c <= ' ') {
                m_wr.flush();
                throw new SAXException("non-printable or whitespace character found in " + cause + " identifier \"" + name + '"');
            }
            // Names cannot contain character references, so any character the output charset
            // cannot hold directly is rejected rather than escaped.
            if (inCharset(c) != IN) {
                m_wr.flush();
                throw new SAXException("non-native character in " + cause + " \"" + name + '"');
            }
            m_wr.write(c);
        }
    }
    
    private void write(String value, String cause)
        throws SAXException {
        for (int i = 0; i < value.length(); i++)
            write(value.charAt(i), cause);
    }
    
    private void write (char c, String cause)
        throws SAXException {
        
        try {
            switch (c) {
            // If a valid whitespace character, then no encoding check needed
            case '\n':
            case '\r':
            case '\t':
                m_wr.write(c);
                break;

            default:
                switch (inCharset(c)) {
                case IN:
                    m_wr.write(c);
                    break;
                
                case OUT:       // Reference (a surrogate pair as one, at its low half)
                    // A high surrogate that needs a reference is held in m_high and nothing is
                    // written yet; the following low half then writes one reference for the whole
                    // code point. For example, U+1F600 sent as its two halves to an ISO-8859-1
                    // output becomes "&#x1F600;".
                    if (Character.isHighSurrogate(c))
                        m_high = c;
                    else if (Character.isLowSurrogate(c) && m_high != 0)
                        m_wr.write(charref(Character.toCodePoint(m_high, c)));
                    else
                        m_wr.write(charref(c));
                    break;
                
                // Prevent character from being written to string!
                case DONT:
                    m_wr.flush();
                    throw new SAXException("Can't encode 0x" + Integer.toHexString(c) + " in " + cause);
                }
                break;
            }
        }
        catch (IOException ioe) {
            throw new SAXException(ioe);
        }
    }
    
    /**
     * Builds "&#x", upper-case hex digits and ';', padded to at least four digits: 0xE9 gives
     * "&#x00E9;" and 0x1F600 gives "&#x1F600;".
     */
    private static String charref (int charval) {
        StringBuffer    sb  = new StringBuffer(12);
        sb.append("&#x"); 
        // Each lower nibble is inserted at index 3, right after "&#x", so the digits end up most
        // significant first.
        while (charval > 0) {
            int i   = (charval & 0xF);
            i       += (i < 10 ? '0' : 'A' - 10);
            sb.insert(3, (char)i);
            charval >>= 4;
        }
        // Length 7 is "&#x" plus four digits; shorter results get leading zeros.
        for (int i = sb.length(); i < 7; i++)
            sb.insert(3, '0');
        sb.append(';');
        return sb.toString();
    }
    
    // Returns IN if the character can be written, OUT if it needs a character reference
    // and DONT if it cannot be written at all
    private byte inCharset (char c) {
        // Reset encoder
        if (m_encoder == null) {
            // The encoder and all charset flags are computed only on the first call and then kept,
            // so later changes to m_charset or m_version do not reach them.
            m_encoder       = Charset.forName(m_charset).newEncoder();
            m_XML11         = m_version.equals("1.1");
            m_USASCII       =   (m_charset.equalsIgnoreCase("US-ASCII") ||
                                m_charset.equalsIgnoreCase("ANSI_X3.4-1968") ||
                                m_charset.equalsIgnoreCase("ANSI_X3.4-1986") ||
                                m_charset.equalsIgnoreCase("ASCII") ||
                                m_charset.equalsIgnoreCase("us") ||
                                m_charset.equalsIgnoreCase("ISO646-US") ||
                                m_charset.equalsIgnoreCase("ISO_646.irv:1991") ||
                                m_charset.equalsIgnoreCase("iso-ir-6") ||
                                m_charset.equalsIgnoreCase("IBM367") ||
                                m_charset.equalsIgnoreCase("cp367") ||
                                m_charset.equalsIgnoreCase("csASCII"));
            m_UTF           = (m_charset.toLowerCase().startsWith("utf-") ||
                                m_charset.equalsIgnoreCase("UCS-4"));
            m_UCS2          = (m_charset.equalsIgnoreCase("UCS-2"));
            m_WIN1250       = (m_charset.equalsIgnoreCase("windows-1250"));
            m_WIN1251       = (m_charset.equalsIgnoreCase("windows-1251"));
            m_WIN1252       = (m_charset.equalsIgnoreCase("windows-1252"));
            m_ISO8859       =   (m_charset.equalsIgnoreCase("iso-8859-1") ||
                                m_charset.equalsIgnoreCase("iso-8859-2") ||
                                m_charset.equalsIgnoreCase("iso-8859-4") ||
                                m_charset.equalsIgnoreCase("iso-8859-5") ||
                                m_charset.equalsIgnoreCase("iso-8859-9") ||
                                m_charset.equalsIgnoreCase("iso-8859-10") ||
                                m_charset.equalsIgnoreCase("iso-8859-13") ||
                                m_charset.equalsIgnoreCase("iso-8859-14") ||
                                m_charset.equalsIgnoreCase("iso-8859-15") ||
                                m_charset.equalsIgnoreCase("iso-8859-16"));
        }

        // Test valid XML characters (NEVER REMAPPED!!!)
        if (c == '\r' || c == '\n' || c == '\t' || (' ' <= c && c < 0x7F))    // Extended character
            return IN;                                                          
        // NUL can never be written, not even as a reference. Other characters below 0x20 are
        // allowed only as references under XML 1.1; under 1.0 they make write() throw.
        if (c == 0)
            return DONT;                                                        
        else if (c < 0x20)                                                      // XML 1.0 check
            return (m_XML11 ? OUT : DONT);
            
        // US-ASCII holds nothing beyond 0x7E, so use a reference
        if (m_USASCII)
            return OUT;

        // UTF encodings can hold every character
        if (m_UTF)
            return IN;

        // Known character sets are checked by range, then by their encoder
        if (m_ISO8859) {     // ISO-8859-* overhead
            // Only 0xA0 to 0xFF can be written directly for these charsets, and only when the
            // encoder accepts them. 0x7F to 0x9F and everything above 0xFF become references, even
            // where the charset has a byte for the character.
            return (0xa0 <= c && c <= 0xff && m_encoder.canEncode(c) ? IN : OUT);
        }
        else if (m_UCS2) {
            return (c <= 0xffff ? IN : OUT);
        }
        else if (m_WIN1250) {
            // In this and the next two branches only char values 0x80 to 0xFF, minus the listed
            // ones, are written directly, and only if the encoder accepts them. Every value above
            // 0xFF becomes a reference, even one the charset can encode.
            return ((0x80 <= c && c <= 0xff) && 
                    (c != 0x81 && c != 0x83 && c != 0x88 && c != 0x90 && c != 0x98) && m_encoder.canEncode(c) ? 
                        IN : OUT);
        }
        else if (m_WIN1251) {
            return ((0x80 <= c && c <= 0xff) && 
                    (c != 0x98) && m_encoder.canEncode(c) ? IN : OUT);
        }
        else if (m_WIN1252) {
            return ((0x80 <= c && c <= 0xff) && 
                    (c != 0x81 && c != 0x8D && c != 0x8F && c != 0x90 && c != 0x9D) && m_encoder.canEncode(c) ? 
                        IN : OUT);
        }
        
        // Initialize character array
        if (m_charmap == null) {
            m_pair              = new char[2];
            // One byte per char value, 65536 in all. Zero means not yet tested, which works
            // because IN and OUT are nonzero; DONT is never stored here. Only charsets outside the
            // families handled above reach this cache.
            m_charmap           = new byte[1 << 16];
            for (int i = 0; i < m_charmap.length; i++)
                m_charmap[i]    = 0;
        }
        
        // If we've already tried this character
        if (c < m_charmap.length && m_charmap[c] != 0)
            return m_charmap[c];
        else
            try {
                // Not made for surrogates
                if (c > 0xFFFF) {
                    m_pair[0]   = XMLChar.highSurrogate(c);
                    m_pair[1]   = XMLChar.lowSurrogate(c);
                    m_encoder.encode(CharBuffer.wrap(m_pair));
                    return IN;
                }
                else {
                    // Now map this character to know the deal
                    m_charmap[c]    = OUT;
                    m_pair[0]       = c;
                    m_encoder.encode(CharBuffer.wrap(m_pair, 0, 1));
                    
                    // It's OK
                    m_charmap[c]    = IN;
                    return IN;
                }
            }  
            catch (CharacterCodingException cce) {
                return OUT;
            }
    }
}
