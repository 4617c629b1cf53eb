package com.pelvinix.adapter.flat.region;

import com.pelvinix.adapter.flat.Flat;

import java.io.IOException;

import org.xml.sax.SAXException;

/**
 * Converts regions of fixed-format records 
 * into well-formed XML.
 */
public class Fixed extends Region {

	/**
	 * Default constructor.
	 * @param document The parent Flat document.
	 */
    public Fixed(Flat document) {
    	// Every setting starts at the defaults set by Region.init.
    	super.init(document);
    }

    /**
     * Looks for matching patterns.
     * @param target Haystack.
     * @param source Needle.
     * @return Offset just past the match if found, else -1.
     */
    private int match(char[] target, char[] source) {
    	// Returns the offset just past the first occurrence, so needle "\n" in "ab\ncd" gives 3. A
    	// needle longer than the haystack never matches.
    	if (source.length > target.length) return -1;
    	for (int i = 0; i < target.length - source.length + 1; ++i) {
    		if (match(target, source, i)) return (i + source.length);
    	}
    	return -1;
    }
    
    /**
     * Looks for matching patterns.
     * @param target Haystack.
     * @param source Needle.
     * @param start Starting offset.
     * @return Whether they match.
     */
    private boolean match(char[] target, char[] source, int start) {
    	if (start + source.length > target.length) return false;
        // The bound check above keeps target[i + start] in range for every i.
        for (int i = source.length - 1; i >= 0; --i) {
        	if (source[i] != target[i + start]) return false;
        }
        return true;
    }
    

    /**
     * Converts a region of fixed-format records
     * into well-formed XML.
     */
    public void convert() throws IOException, SAXException {
    	char[] buffer = null;
        Row row = null;
        // -2 means no catch-all row has been recorded yet and -1 means none was found. Any other
        // value is the index of the empty or "*" row, tried only after every other pattern fails.
        int emptyRow = -2;
    	boolean bStarted = false;
    	boolean bFirst = (m_nameMode == 'F');
    	String eos = String.copyValueOf(m_stop);

        long offset = getStart();
        while (true) {
        	// A split of -1 never stops the loop. A positive split counts down once per record
        	// read, including skipped, omitted and ignored records. At zero, the unconsumed
        	// lookahead goes back to the document.
        	if (m_split > 0) m_split--;
        	else if (m_split == 0) {
        		if (buffer != null) m_document.unread(buffer, 0, buffer.length);
        		break;
        	}
        	
        	//read a chunk
        	char[] record;
        	if (m_eol.length != 0) {
        		// Leftover text from the previous read is used first. Chunks are appended until a
        		// separator appears, and the separator stays in the record and counts in its
        		// width.
        		record = (buffer != null && buffer.length != 0) ? buffer : m_document.read(8192);
        		buffer = null;
	        	while (record != null) {
	        		int eol = match(record, m_eol);
	        		if (eol == record.length) break;
	        		else if (eol != -1) {
	        			buffer = new char[record.length - eol];
	        			System.arraycopy(record, eol, buffer, 0, record.length - eol);
	        			char[] part1 = new char[eol];
	        			System.arraycopy(record, 0, part1, 0, eol);
	        			record = part1;
	        			break;
	        		}
	        		
	        		buffer = m_document.read(8192);
	        		// An empty chunk counts as end of data, so the record keeps what was gathered.
	        		if ((buffer != null) && (buffer.length == 0)) buffer = null;  //usual end-of-data
	        		if (buffer == null) break;
	        		char[] part = new char[record.length + buffer.length];
	        		System.arraycopy(record, 0, part, 0, record.length);
	        		System.arraycopy(buffer, 0, part, record.length, buffer.length);
	        		record = part;
	        	}
        	} else {
        		// Without a record separator, each record is one read of m_width chars.
        		record = m_document.read(m_width);
        	}
        	if (record == null) break; //end of data
        	// Width is taken before terminator truncation, so offset advances by every char
        	// consumed for this record.
        	int width = record.length;

        	//ignore any text after a terminator
        	if (m_stop.length != 0) {
        		// Text from the terminator on is dropped, and the rest of the document is drained
        		// so nothing after it is converted.
        		int eor = String.copyValueOf(record).indexOf(eos);
        		if (eor != -1) {
        			if (eor >= 0) {
        				char[] oldrecord = record;
        				record = new char[eor];
            			for (int i = 0; i < eor; ++i) record[i] = oldrecord[i];
        			}

    		        char[] discard;
    	        	do {
    	        		discard = m_document.read(8192);
    		        } while ((discard != null) && (discard.length > 0));
        		}
        	}
        	// A terminator at the very start leaves the record empty, which ends the region.
        	if (record.length == 0) break; //end of data due to terminator
        	
            //omit region?
            if (m_omit) {
            	offset += width;
            	continue;
            }

        	//skip row?
        	if (m_skip > 0) {
        		m_skip--;
        		offset += width;
        		continue;
        	}
        	
        	//get field names from this row?
        	boolean bNames = false;
        	// In 'F' mode, the first record that survives omit and skip supplies the field names
        	// and bypasses the comment test.
        	if (bFirst) {
        		bFirst = false;
            	bNames = true;
        	}

        	//is this row being ignored?
        	if (!bNames && isIgnoreRow(record)) {
        		offset += width;
        		continue;
        	}
        	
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
        		offset += width;
        		continue;
        	}
        	
        	//build field markers
        	int[] starts = new int[row.getFieldCount()];
        	int[] ends   = new int[row.getFieldCount()];
        	int fields = row.getFieldCount();
        	// Each field runs to the next field's offset and the last field runs to the width.
        	// Offsets 0, 5, 12 with width 20 give [0,5) [5,12) [12,20).
        	for (int n = 0; n < fields; ++n) {
        		starts[n] = row.getField(n).getOffset();
        		ends[n] = (n == (fields - 1)) ? width : row.getField(n + 1).getOffset();
        	}
        	
        	//start region
        	if (! bStarted) {
        		// Started lazily, so a region with no converted record writes neither start nor
        		// end.
        		m_document.writeRegionStart(this);
        		bStarted = true;
        	}

        	//shorter record trick
        	int fc = row.getFieldCount();
        	// The matched row must define at least one field for getField(fc - 1).
        	int last = row.getField(fc - 1).getOffset();
        	// Short records get clipped ranges, and fields counts only up to the last nonempty
        	// one. Offsets 0, 5, 12 with length 8 give [0,5) [5,8) [8,8) and fields 2.
        	if (record.length <= last) {
        		fields = 0;
            	for (int n = 0, s = 0, e = 0; n <= fc - 1; ++n) {
            		e = (n == fc - 1) ? record.length : row.getField(n + 1).getOffset();
            		e = Math.min(e, record.length);
    	        	starts[n] = s;
    	        	ends[n] = e;
    	        	if (s != e) fields = n + 1;
    	        	s = e;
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
        	offset += width;
        }

        //end region
        if (bStarted) m_document.writeRegionEnd(this);
    }
}
