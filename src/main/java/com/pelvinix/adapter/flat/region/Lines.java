package com.pelvinix.adapter.flat.region;

import com.pelvinix.adapter.flat.Flat;

import java.io.IOException;

import org.xml.sax.SAXException;

/**
 * Converts regions of record-separator (usually newline)
 * to well-formed XML.
 */
public class Lines extends Region {

    /**
     * Default constructor.
     * @param document The parent Flat document.
     */
    public Lines(Flat document) {
    	super.init(document);
    }

    /**
     * Looks for a name=value separator character.
     * @param record Current line being read.
     * @param start Starting offset.
     * @param end Ending offset.
     * @return Location of equivalence character if found, else -1.
     */
    public int findEqual(char[] record, int start, int end) {
    	for (int i = start; i < end; ++i) {
			if (isEqualChar(record[i])) return i;
    	}
    	return -1;
    }

    /**
     * Converts a region of records separated by newlines
     * into well-formed XML.
     */
    public void convert() throws IOException, SAXException {
        // Holds text read but not yet consumed as a record.
        String in = new String();
        String eol = new String(m_eol);
        boolean eof = false;
        Row row = null;
        int emptyRow = -2;
    	boolean bStarted = false;
    	boolean bFirst = (m_nameMode == 'F');
    	String eos = String.copyValueOf(m_stop);
    	
    	long offset = getStart();
    	long recsiz = 0;
        while (true) {
            //get field names from first read?
        	boolean bNames = false;
        	if (m_split > 0) m_split--;
        	else if (m_split == 0) {
        		// When the split count runs out, pending text goes back to the document for the
        		// next region.
        		if (in != null) m_document.unread(in);
        		break;
        	}

            //read next record
        	int ie = -1;
        	char[] record = null;
        	while (true) {
        		//look for line break
	        	if (eol.length() != 0) {
		        	ie = in.indexOf(eol);
		        	while ((ie > 0) && isEscapeChar(in.charAt(ie - 1))) ie = in.indexOf(eol, ie + 1);
		        	if (ie != -1) break;
	        	}

	        	//read next block
	        	record = m_document.read(8192);
	        	eof = (record == null);
	        	if (!eof) in += String.valueOf(record);
	        	else break;
        	}

        	//ignore any text after a terminator
        	if (m_stop.length != 0) {
	        	// The first unescaped terminator truncates the pending text, and the document is
	        	// then drained.
	        	int eor = in.indexOf(eos);
	        	while ((eor > 0) && isEscapeChar(in.charAt(eor - 1))) eor = in.indexOf(eos, eor + 1);
	        	if (eor != -1) {
	        		if (eor >= 0) in = in.substring(0, eor);
        	        do {
        	        	record = m_document.read(8192);
        	        } while ((record != null) && (record.length > 0));
	        	}
        	}
        	
        	//anything left?
        	if (in.length() == 0) break; //end of data due to terminator
    		int fields = 0; //field counter

        	//isolate the field records
        	int e  = 0;
        	int s = 0;
        	// At end of data the record is all pending text, and no separator is removed.
        	int end = (eof) ? in.length() : ie;
    		record = in.substring(0, end).toCharArray();
        	in = in.substring(end + (eof ? 0 : m_eol.length));
        	
        	//update record offsets
        	offset += recsiz;
        	// Offset gains the previous record's recsiz, so it is each record's start. "abc" with
        	// "\n" adds 4. This runs before the omit, skip and ignore checks, so those records
        	// still advance offset.
        	recsiz = record.length + m_eol.length;

            //omit region?
            if (m_omit) continue;

        	//skip row?
        	if (m_skip > 0) {
        		m_skip--;
        		continue;
        	}
        	
        	//get field names from this row?
        	if (bFirst) {
        		bFirst = false;
            	bNames = true;
        	}

        	//is this row being ignored?
        	if (!bNames && isIgnoreRow(record)) continue;

        	//which pattern are we?
        	row = null;
        	for (int w = 0; (w < m_rows.size()) && (row == null); ++w) {
        		if ((emptyRow == -2) && ((Row) m_rows.get(w)).isEmptyPattern()) {
        			emptyRow = w;
        		} else if (w != emptyRow) {
            		if (((Row) m_rows.get(w)).isPattern(record)) row = (Row) m_rows.get(w);
        		}
        	}
        	if (emptyRow == -2) emptyRow = -1;
        	if ((row == null) && (emptyRow >= 0)) {
        		row = (Row) m_rows.get(emptyRow);
        	}
        	if (row == null) {
        		//each row must have at least one pattern
        		continue;
        	}

        	//get fields
        	int[] starts = new int[row.getFieldCount()];
        	int[] ends   = new int[row.getFieldCount()];
        	
        	//start region
        	if (! bStarted) {
        		m_document.writeRegionStart(this);
        		bStarted = true;
        	}
        	
        	//set field boundaries
        	if (m_sep.length == 0) {
            	// Without a field separator, the whole record is field 0.
            	if (bNames) {
            		row.getField(0).setFieldName(new String(record));
            	} else {
	            	starts[0] = 0;
	            	ends[0] = record.length;
	            	m_document.writeRow(this, row, offset, record, starts, ends, 1);
            	}
            	continue;
        	} else {
	            for (int n = 0; n < row.getFieldCount(); ++n) {
	            	int delimiter = -1;
	        		boolean bHasData = false;
	        		int escapeCounter = 0;
	        		int ender = -1;
	        		int sepLength = 0;
	            	// Leading toss chars are skipped. A field whose first data char opens an
	            	// enclosure keeps that char in its range, and separators are ignored until the
	            	// matching closer.
	            	starts[n] = s;
		        	ends[n] = -1;
		            for (; e < end; ++e) {
		            	if (escapeCounter > 0) --escapeCounter;
		            	char c = record[e];
		            	if (!bHasData && (delimiter == -1) && isLeftDelim(c)) {
		            		bHasData = true;
		            		delimiter = c;
		            		ender = matchDelim(c);
		            		// A counter of 1 stops the opener from being taken as its own closer
		            		// when opener and closer are the same char.
		            		escapeCounter = 1;
		            		starts[n] = e;
		            	} else if (!bHasData) {
		            		bHasData = !isToss(c);
		            		if (bHasData) starts[n] = e;
		            	}
		            	if (escapeCounter <= 0) {
		            		// A counter of 2 survives the next decrement, so the following char
		            		// can neither close the enclosure nor separate fields.
		            		if (isEscapeChar(c)) escapeCounter = 2;
		            		else if ((c == delimiter) && (delimiter == ender) && m_twice && 
		            				 (e + 1 < end) && (record[e + 1] == c)) {
	            				// With m_twice, a doubled closer such as "" inside quotes is
	            				// literal text.
	            				escapeCounter = 2; //eat it; treat as literal					
	            			} else if ((escapeCounter == 0) && (c == ender)) {
		            			// -2 marks the enclosure closed, and it cannot reopen within this
		            			// field.
		            			delimiter = -2;
		            		}
		            	}
		            	if ((escapeCounter == 0) && (delimiter < 0)) {
		                	if (isSepString(record, e, end)) {
		                		sepLength = m_sep.length;
		                		break;
		                	}
		            	}
		            }
			    	// This counts every row field, so missing trailing fields get empty ranges at
			    	// the record end. Text after the last field's separator is dropped.
			    	++fields;
		            ends[n] = e;
		    		e += sepLength;
		    		// With collapse, consecutive separators count as one, so empty fields between
		    		// them vanish.
		    		if (getCollapse()) {
		    			while (isSepString(record, e, end)) e += m_sep.length;
		    		}
		    		s = e; //skip over the separation string
	            }
        	}

        	if (bNames) {
        		for (int f = 0; f < fields; ++f)
        			row.getField(f).setFieldName(new String(record, starts[f], ends[f] - starts[f]));
        	} else {
	        	//write row
	        	m_document.writeRow(this, row, offset, record, starts, ends, fields);
        	}

        	// An abort returns without writing the region end.
        	if (m_document.isAborted()) return; //done!
        }

        //end region
        if (bStarted) m_document.writeRegionEnd(this);
    }
}
