/*
 * Converts between SYLK spreadsheet text and an XML tree of file, row and column elements. toXML
 * reads the text line by line and splits each record on semicolons. It places cell values in a
 * sparse grid indexed by Y then X, and after the E record or end of input writes one row per grid
 * row and one column per cell. The reverse direction uses the SAX handler returned by getHandler.
 * It spools each finished row through a Bridge with object serialization, tracking row count,
 * column count and each column's widest value, then in endDocument writes the ID, B and F;W
 * records before reading the rows back to write C records and the closing E. test runs a round
 * trip over the files in a testing directory.
 */
package com.pelvinix.adapter.simple;

import com.pelvinix.adapter.AdapterBase;
import com.pelvinix.adapter.EmptyFileException;
import com.pelvinix.adapter.InvalidFormatException;
import com.pelvinix.adapter.io.AdapterHandler;
import com.pelvinix.adapter.io.Bridge;
import com.pelvinix.adapter.io.XMLWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Adapter for Data In SYLK Format.
 */
public class Sylk extends AdapterBase {
    /**
     * Get the URL format name for the adapter.
     * @return The URL name.
     */
    public String getUrlName() {
        return "SYLK";
    }

    /**
     * Get the adapter format description.
     * @return The description.
     */
    public String getDescription() {
        return "Symbolic Link Format";
    }

    /**
     * Get the file extension for files in the adapter format.
     * @return Return the extensions for the adapter format.
     */
    public String getExtensions() {
        return "slk,sylk";
    }

    /**
     * Adapter for Symbolic Link (SYLK) Format (Row:Column)
     * @param is  Data source.
     * @param xw  XML result creator.
     * @exception java.io.IOException             if an i/o error occurs.
     * @exception SAXException                    if an error creating SAX events.
     * @exception InvalidFormatException          if input in not in SYLK format.
     */
    protected void toXML(InputSource is, XMLWriter xw)
        throws IOException, com.pelvinix.adapter.InvalidFormatException, org.xml.sax.SAXException {
        // A null writer makes the call do nothing; the input is never read.
        if (xw == null)
            return;

        BufferedReader br;
        // The reader uses the character stream if there is one. Otherwise it decodes the byte
        // stream with the declared encoding, or with "cp850" when no encoding is declared or it is
        // empty.
        if (is.getCharacterStream() != null)
            br = new BufferedReader(is.getCharacterStream());
        else if (is.getEncoding() != null && is.getEncoding().length() != 0)
            br = new BufferedReader(new InputStreamReader(is.getByteStream(), is.getEncoding()));
        else
            br = new BufferedReader(new InputStreamReader(is.getByteStream(), "cp850"));

        String sylk_producer = null;
        // row counts physical lines, blank ones included, so the ID record must be on the very
        // first line. A blank first line pushes ID to row 2, where it is rejected as a second ID
        // record.
        int row = 0;
        // x and y carry over between F and C records, so a record that gives only X reuses the Y
        // from an earlier record.
        int x = 0;
        int y = 0;
        String line;
        // grid holds one list per row at index y-1, each holding values at index x-1; rows and
        // cells never set stay null.
        ArrayList grid = new ArrayList();
        ArrayList patt = new ArrayList();
        while ((line=br.readLine())!=null) {
            row++;
            if (line.length() == 0)
                continue;
            ArrayList tokens = tokenize(line);
            String first = (String)tokens.get(0);
            if (row == 1) {
                if (!first.equals("ID"))
            	throw new InvalidFormatException("Sylk file must begin with 'ID' record");
            }
            // Lines after E are ignored, and the file element opened by the ID record is still
            // closed below.
            if (first.equals("E"))              // End of SYLK
                break;
            // The file element is started here, so nothing is written until the ID record is read.
            // If several tokens start with P, the last one sets the producer.
            if (first.equals("ID")) {           // Header Record
                            if (row != 1)
                                throw new InvalidFormatException("Sylk file must only contain one 'ID' record");
                for (int i = 0; i < tokens.size(); i++) {
                    String token = (String)tokens.get(i);
                    if (token.startsWith("P")) {
                    	sylk_producer = token.substring(1);
                    }
                }
                xw.startElement("file");
                if (sylk_producer != null)
                	xw.attribute("producer", sylk_producer);
                continue;
            }
            // Only X and Y are taken from an F record, and they only move the current position. A
            // non-numeric coordinate makes Integer.parseInt throw NumberFormatException.
            if (first.equals("F")) {            // Format Record
                for (int i = 0; i < tokens.size(); i++) {
                    String token = (String)tokens.get(i);
                    if (token.startsWith("X")) {
                	x = Integer.parseInt(token.substring(1));
                    } else if (token.startsWith("Y")) {
                	y = Integer.parseInt(token.substring(1));
                    }
                }
                continue;
            }
            if (first.equals("B")) {            // Beginning Record
                continue;
            }
            // value starts as null, so a C record with no K token stores null at its position.
            // That null later becomes an empty column element.
            if (first.equals("C")) {            // Cell Record
            	String value = null;
                for (int i = 0; i < tokens.size(); i++) {
                    String token = (String)tokens.get(i);
                    if (token.startsWith("X")) {
                	x = Integer.parseInt(token.substring(1));
                    } else if (token.startsWith("Y")) {
                	y = Integer.parseInt(token.substring(1));
                    } else if (token.startsWith("K")) {
                    	// A quoted K token loses its outer quotes: K"abc" gives abc and K"" gives
                    	// an empty string. Unquoted tokens keep everything after K, so K12 gives
                    	// 12 and a bare K" gives a lone quote.
                    	if (token.length() > 2 && token.charAt(1)=='"' && token.charAt(token.length()-1)=='"')
                    		value = token.substring(2,token.length()-1);
                    	else
                    		value = token.substring(1);
                    }
                }
                // Clamping to 1 keeps the indexes y-1 and x-1 from going negative, so Y0 or a
                // missing coordinate lands in the first row or column.
                if (x<1)
                	x = 1;
                if (y<1)
                	y = 1;
                // The grid grows with null rows, so rows the file skips still produce empty row
                // elements. For example, a first cell at Y3 X2 gives [null, null, [null, value]].
                while (grid.size() < y)
                	grid.add(null);
                if (grid.get(y-1)==null)
                	grid.set(y-1, new ArrayList());
				ArrayList cols = (ArrayList)grid.get(y-1);
				while (cols.size() < x)
					cols.add(null);
				// A later C record at the same position replaces the earlier value.
				cols.set(x-1, value);
                continue;
            }
            if (first.equals("P")) {
            	tokens.remove(0);
				patt.add(tokens);
            }
        }

        // Each grid index produces one row element, with null rows left empty. A row has columns
        // only up to its last set cell, and rows are not padded to a common width.
        for (y=0; y < grid.size(); y++) {
        	xw.startElement("row");
        	if (grid.get(y) != null) {
	        	ArrayList cols = (ArrayList)grid.get(y);
				for (x=0; x < cols.size(); x++) {
					xw.startElement("column");
					if (cols.get(x) != null)
						xw.characters((String)cols.get(x));
					xw.endElement();
				}
            }
            xw.endElement();
        }

        xw.endElement();
        xw.flush();
    }

    /**
     * Splits a record at single semicolons and turns a doubled semicolon into a literal one. Empty
     * fields are dropped, not kept as empty tokens. For example, "A;;;B" gives ["A;", "B"] and
     * "C;Y1;K\"a;;b\"" gives ["C", "Y1", "K\"a;b\""].
     */
    private ArrayList tokenize(String line) {
    	ArrayList tokens = new ArrayList();
		StringBuffer sb = null;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (c == ';') {
				if (((i + 1) < line.length()) && (line.charAt(i + 1) == ';')) {
					if (sb == null)
						sb = new StringBuffer();
					sb.append(';');
					i++;
				} else {
					// sb is null when no character has been seen since the last separator, so
					// leading or repeated separators add no token.
					if (sb != null)
						tokens.add(sb.toString());
					sb = null;
				}
			} else {
				if (sb == null)
					sb = new StringBuffer();
				sb.append(c);
			}
		}
		if (sb != null)
			tokens.add(sb.toString());
		return tokens;
    }

    /**
     * Each call returns a new handler, so every conversion starts with fresh counters, widths and
     * spool.
     */
    protected ContentHandler getHandler() throws Exception {
        return new SylkHandler();
    }

    /**
     * Turns SAX events from the file/row/column XML into SYLK text. It tracks elements by nesting
     * depth alone, so depth 1 is the file, 2 a row and 3 a column, whatever the element names.
     */
    private class SylkHandler extends AdapterHandler {

        private Writer m_out;
        /**
         * Completed rows are serialized here, one ArrayList of StringBuffers per row, and read
         * back in endDocument.
         */
        private ObjectOutputStream m_spool = null;
        private int m_depth = 0;
        private String sylk_producer = null;
        /**
         * m_max_cols is the length of the longest row and m_max_rows the number of row elements
         * seen.
         */
        private int m_max_cols = 0;
        private int m_max_rows = 0;
        private ArrayList m_cols = null;
        private StringBuffer m_value = null;
        /**
         * m_width holds, at index x-1, the length of the longest value seen in column x across all
         * rows.
         */
        private ArrayList m_width = new ArrayList();
        private Bridge m_cache;

        public SylkHandler() throws IOException {
            super();
        }

        /**
         * The output writer uses the adapter's "encoding" parameter. On failure the partly opened
         * cache is closed before the error is rethrown as a SAXException.
         */
        public void startDocument() throws SAXException {
            try {
                m_out = getWriter(getAdapterParam("encoding"));
               	m_cache = new Bridge();
                m_spool = new ObjectOutputStream(m_cache.getOutputStream());
            } catch (UnsupportedEncodingException uee) {
	        closeCache();
                throw new SAXException(uee);
            } catch (IOException ioe) {
	        closeCache();
                throw new SAXException(ioe);
            }
        }

        /**
         * Nulling both fields after closing means a second call does nothing. Errors from closing
         * the spool are ignored.
         */
        protected void closeCache() {
            if (m_spool != null) try { m_spool.close(); } catch (Exception exc) {}
            if (m_cache != null) m_cache.close();
            m_cache = null;
            m_spool = null;
        }

        public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
            m_depth++;
            switch (m_depth) {
            case 1:  // file
               	// An empty producer attribute counts as absent, so the default name is used in
               	// endDocument.
               	sylk_producer = atts.getValue("producer");
            	if (sylk_producer != null && sylk_producer.length()==0)
            		sylk_producer = null;
            	break;
            case 2:  // row
                m_cols = new ArrayList();
                break;
            case 3:  // column
                m_value = new StringBuffer();
            }
        }

        public void endElement(String namespaceURI, String localName, String qName)
              throws SAXException {
            switch (m_depth) {
            case 1:  // file
            	break;
            case 2:  // row
            	try {
	            	// Each row is serialized when it ends, so only the current row and the width
	            	// list stay in memory.
	            	m_cols.trimToSize();
            		m_spool.writeObject(m_cols);  // write a row
	            	m_max_rows++;
	            } catch (IOException ioe) {
	            	throw new SAXException(ioe);
	            }
	            m_cols = null;
            	break;
            case 3:  // column
            	// A column always has a StringBuffer, even if empty, so endDocument can tell a
            	// real cell from padding. Widths update as a running maximum: columns "ab" then
            	// "abcd" in column 1 leave width 4.
            	m_cols.add(m_value);
	            int x = m_cols.size();
            	Integer w = new Integer(m_value.length());
            	while (m_width.size() < x)
            		m_width.add(null);
            	if (m_width.get(x-1) == null || ((Integer)m_width.get(x-1)).intValue() < w.intValue())
            		m_width.set(x-1, w);	// the widest cell of the column
            	// x equals the current row length, so m_max_cols ends as the longest row's length.
            	if (x > m_max_cols)
            		m_max_cols = m_cols.size();
            	break;
            }
            // Clearing m_value after any end tag stops characters from collecting text outside a
            // column.
            m_value = null;
            m_depth--;
        }

        public void characters(char[] ch, int start, int length) {
            if (m_value != null)
                m_value.append(ch, start, length);
        }

        public void endDocument() throws SAXException {
        	try {
        		if (sylk_producer == null)
        			sylk_producer = "PelviNix";
            	// Semicolons in the producer name are doubled so tokenize reads them back as one P
            	// token.
            	m_out.write("ID;P"+sylk_producer.replaceAll(";",";;")+";N;E");
            	m_out.write(getEndOfLine());
            	// The B record gives row and column counts. When both are non-zero, a D range with
            	// zero-based last indexes follows, so 3 rows of up to 4 columns give "B;Y3;X4;D 0
            	// 0 2 3".
            	m_out.write("B;Y"+m_max_rows+";X"+m_max_cols);
            	if (m_max_rows > 0 && m_max_cols > 0)
	            	m_out.write(";D 0 0 "+(m_max_rows-1)+" "+(m_max_cols-1));
            	m_out.write(getEndOfLine());
            	// Runs of adjacent columns with equal width share one F;W record with first and
            	// last column, both 1-based. For widths [5,5,3], y stops at 2, giving "F;W1 2 5",
            	// and then "F;W3 3 3". Null entries are skipped.
            	for (int x=0; x < m_width.size(); x++) {
            		if (m_width.get(x) != null) {
	            		int wfrom = ((Integer)m_width.get(x)).intValue();
	            		int y;
						for (y=x+1; y < m_width.size() && m_width.get(y)!=null; y++) {
	            			int wto = ((Integer)m_width.get(y)).intValue();
	            			if (wfrom == wto)
	            				continue;
	            			break;
	            		}
	            		m_out.write("F;W"+(x+1)+" "+y+" "+m_width.get(x).toString());
	            		x = y-1;
	            		m_out.write(getEndOfLine());
	            	}
	            }
		        // An empty String marks the end of the rows; the read loop stops at the first
		        // String object.
		        m_spool.writeObject(new String());
		        m_spool.flush();
	            m_spool.close();
		        // The spool is closed before this so all rows can be read back from the Bridge's
		        // input stream.
		        ObjectInputStream ois = new ObjectInputStream(m_cache.getInputStream());
		        Object crow = null;
		        // Y and X are written only when they differ from the previous C record, since
		        // toXML keeps coordinates across records. Cells at row 1 columns 1 and 2, then row
		        // 2 column 1, give "C;Y1;X1", "C;X2" and "C;Y2;X1".
		        int lastx = -1;
		        int lasty = -1;
	            for (int y=0; ; y++) {
	                try {
				    	crow = ois.readObject();
	                } catch (ClassNotFoundException cnfe) {
	                	throw new SAXException(cnfe);
	                }
	                if (crow instanceof String)
	                	break;
	                ArrayList cells = (ArrayList)crow;
	                for (int x=0; x < m_max_cols; x++) {
	                	// Positions past the end of a shorter row are null and write nothing.
	                	// Every column element, even an empty one, writes a C record.
	                	Object cell = x < cells.size() ? cells.get(x) : null;
	                	if (cell instanceof StringBuffer) {
		                	m_out.write("C");
		                	if (y != lasty) {
		                		lasty = y;
							m_out.write(";Y"+(y+1));
		                	}
		                	if (x != lastx) {
		                		lastx = x;
		                		m_out.write(";X"+(x+1));
		                	}
		                    StringBuffer sb = (StringBuffer)cell;
		                   	boolean isNumber = false;
		                    if (sb.length() == 0)
		                    	isNumber = true;
		                   	if (!isNumber && sb.charAt(0) == '0')
		                   		isNumber = true;
		                   	boolean sawNegative = false;
		                   	boolean sawDecimal = false;
		                   	// A value is written unquoted only if it has an optional leading
		                   	// minus, digits, at most one dot, at least one digit, and no leading
		                   	// zero unless it is one character long. So "-12.5" and "0" go out as
		                   	// numbers, while "007", "0.5", "-" and an empty value are quoted.
		                   	StringBuffer number = new StringBuffer();
		                    for (int i=0; i < sb.length() && number != null; i++) {
		                    	char c = sb.charAt(i);
		                    	if (c == '-' && sawNegative)
		                    		number = null;
		                    	else if (i == 0 && c == '-')
		                    		sawNegative = true;
		                    	else if (i > 0 && c == '-')
		                    		number = null;
		                    	else if (i == 0 && c == '0' && sb.length()!=1)
		                    		number = null;
		                    	else if (c == '.' && sawDecimal)
		                    		number = null;
		                    	else if (c == '.')
		                    		sawDecimal = true;
		                    	else if (c < '0' || c > '9')
		                    		number = null;
		                    	if (number != null)
		                    		number.append(c);
		                    }
		                    if (number != null && number.toString().matches(".*[0-9].*"))
		                    	m_out.write(";K"+number.toString());
		                    else
		                    	m_out.write(";K\""+sb.toString().replaceAll(";", ";;")+"\"");
		                    m_out.write(getEndOfLine());
		                }
	                }
	            }
	            m_out.write("E");
            	m_out.write(getEndOfLine());
            	m_out.flush();
            	ois.close();
	        } catch (IOException ioe) {
	        	throw new SAXException(ioe);
	        } finally {
	        	closeCache();
	            setInputFromSAXFinished();
	        }
        }
    }

    /**
     * Main method for testing the class.
     * @param args         Command Line parameters.  Ignored.
     */
    public static void main(String args[]) {
        // The process exit code is the status returned by test.
        System.exit(test(new Sylk(), new PrintStream(System.out,true)));
    }

    /**
     * Test the adapter.
     * @param sylk        Adapter to be tested.
     * @param ps          Output stream for the tests.
     * @return            Zero if no errors.
     */
    public static int test(Sylk sylk, PrintStream ps) {

        int exit = 0;
        ps.println("Testing "+sylk.getUrlName()+"-->");
        int errors = sylk.test(ps);
        if (errors == 0 ) {
            ps.println();
            ps.println("<--"+sylk.getUrlName()+" tested ok");
        } else {
            ps.println();
            ps.println("<--"+sylk.getUrlName()+" tests had "+errors+" errors");
            // Bit 4 of the exit status marks that at least one test failed.
            exit |= 4;
        }
        return exit;
    }

    /**
     * Perform Sylk tests.
     * @param ps         Output stream for the test.
     * @return           Zero if no errors.
     */
    public int test(PrintStream ps) {

        int errors = 0;
        // Every entry in ./testing/SYLK prints a header line, but only names ending in .slk, in
        // any case, are converted.
        File dir = new File("./testing/"+getUrlName());
        String[] name = dir.list();
        for (int test = 0; test < name.length; test++) {
            ps.print("--");
            ps.print(name[test]);
            // Short names are padded with dashes so headers line up at 68 characters plus the
            // surrounding dashes.
            if (name[test].length() < 68)
                ps.print("--------------------------------------------------------------------".substring(0,68-name[test].length()));
            ps.println("--");
            int i = name[test].lastIndexOf('.');
            if (i != -1 && name[test].substring(i+1).equalsIgnoreCase("slk")) {
            	// Output for each test goes under ./testing/Debug with the input's base name:
            	// .xml, then .slk, then -2.xml. Each of the three steps runs even if an earlier
            	// one failed.
            	String base = "./testing/Debug/"+name[test].substring(0,i);
            
            	ps.print("toXML --- ./testing/"+getUrlName()+'/'+name[test]);
            	try {
	            	InputStream  is = new FileInputStream("./testing/"+getUrlName()+'/'+name[test]);
	            	OutputStream os = new FileOutputStream(base+".xml");
	                setSource(is);
	                setResult(os);
	                toXML();
	                is.close();
	                os.close();
	                ps.println();
	            } catch (FileNotFoundException fnfe) {
	                ps.println();
	                fnfe.printStackTrace(ps);
	                errors++;
	        	} catch (IOException ioe) {
	                ps.println();
	                ioe.printStackTrace(ps);
	                errors++;
	            } catch (SAXException saxe) {
	                ps.println();
	                saxe.printStackTrace(ps);
	                errors++;
	            } catch (EmptyFileException ife) {
	                // An empty input is reported but not counted as an error.
	                ps.println(" - EMPTY");
	            } catch (InvalidFormatException ife) {
	                ps.println();
	                ife.printStackTrace(ps);
	                errors++;
	            }

            	// Converts the XML just written back into SYLK, through the handler from
            	// getHandler.
            	ps.print("fromXML - "+base+".xml");
            	try {
	            	InputStream  is = new FileInputStream(base+".xml");
	            	OutputStream os = new FileOutputStream(base+".slk");
	            	setSource(is);
	                setResult(os);
	                fromXML();
	                is.close();
	                os.close();
	                ps.println();
           	    } catch (FileNotFoundException fnfe) {
	                ps.println();
	                fnfe.printStackTrace(ps);
	                errors++;
	            } catch (SAXException saxe) {
	                ps.println();
	                saxe.printStackTrace(ps);
	                errors++;
	            } catch (IOException ioe) {
	                ps.println();
	                ioe.printStackTrace(ps);
	                errors++;
	            } catch (EmptyFileException ife) {
	                ps.println(" - EMPTY");
	            } catch (InvalidFormatException ife) {
	                ps.println();
	                ife.printStackTrace(ps);
	                errors++;
	            }

            	// Reads the regenerated SYLK into a second XML file, finishing the round trip.
            	ps.print("toXML --- "+base+".slk");
            	try {
	            	InputStream  is = new FileInputStream(base+".slk");
	            	OutputStream os = new FileOutputStream(base+"-2.xml");
	                setSource(is);
	                setResult(os);
	                toXML();
	                is.close();
	                os.close();
	                ps.println();
	            } catch (FileNotFoundException fnfe) {
	                ps.println();
	                fnfe.printStackTrace(ps);
	                errors++;
	        	} catch (IOException ioe) {
	                ps.println();
	                ioe.printStackTrace(ps);
	                errors++;
	            } catch (SAXException saxe) {
	                ps.println();
	                saxe.printStackTrace(ps);
	                errors++;
	            } catch (EmptyFileException ife) {
	                ps.println(" - EMPTY");
	            } catch (InvalidFormatException ife) {
	                ps.println();
	                ife.printStackTrace(ps);
	                errors++;
	            }
	        }
	    }
        
        return errors;
    }

    /**
     * Get the XSD schema of a Sylk file.
     * @return The XSD.
     */
    public String getXSD() {

        // The schema describes the XML that toXML writes: a file element with an optional producer
        // attribute, holding any number of rows, each holding any number of string columns.
        StringWriter sw = new StringWriter(2000);
        PrintWriter pw = new PrintWriter(sw);

        pw.println("<xsd:schema xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">");
        pw.println("\t<xsd:element name=\"file\">");
        pw.println("\t\t<xsd:complexType>");
        pw.println("\t\t\t<xsd:sequence maxOccurs=\"unbounded\" minOccurs=\"0\">");
        pw.println("\t\t\t\t<xsd:element name=\"row\">");
        pw.println("\t\t\t\t\t<xsd:complexType>");
        pw.println("\t\t\t\t\t\t<xsd:sequence minOccurs=\"0\" maxOccurs=\"unbounded\">");
        pw.println("\t\t\t\t\t\t\t<xsd:element name=\"column\">");
        pw.println("\t\t\t\t\t\t\t\t<xsd:simpleType>");
        pw.println("\t\t\t\t\t\t\t\t\t<xsd:restriction base=\"xsd:string\"/>");
        pw.println("\t\t\t\t\t\t\t\t</xsd:simpleType>");
        pw.println("\t\t\t\t\t\t\t</xsd:element>");
        pw.println("\t\t\t\t\t\t</xsd:sequence>");
        pw.println("\t\t\t\t\t</xsd:complexType>");
        pw.println("\t\t\t\t</xsd:element>");
        pw.println("\t\t\t</xsd:sequence>");
        pw.println("\t\t\t<xsd:attribute name=\"producer\" type=\"xsd:string\" use=\"optional\"/>");
        pw.println("\t\t</xsd:complexType>");
        pw.println("\t</xsd:element>");
        pw.println("</xsd:schema>");

        pw.flush();
        return sw.toString();
    }
}
