package com.pelvinix.adapter.flat.region;

import com.pelvinix.adapter.flat.Chars;
import com.pelvinix.adapter.flat.Flat;
import com.pelvinix.adapter.flat.field.Field;

import java.io.IOException;
import java.util.ArrayList;

import org.xml.sax.SAXException;

/**
 * Base class for region converters.
 */
public abstract class Region {
	// Document.
    protected Flat m_document;

    // Region name.
    protected String m_regionName;
    
    // Record width (chars).
    protected int m_width;

    // First record offset.
    protected long m_start;
    
    // Record count.
    protected long m_split;
    
    // Collapse repeated field separators into one?
    protected boolean m_collapse;
    
    // Treat a doubled delimiter as literal text?
    protected boolean m_twice;
    
    // Omit record from output?
    protected boolean m_omit;
    
    // Skip obsolete records.
    protected int m_skip;
    
    // Record or line is being ignored if it starts with this string.
    protected char[] m_comment;
    
    // List of component separators.
    protected char[] m_component;
    
    // List of sub-component separators.
    protected char[] m_subcomponent;

    // Field enclosure characters.
    protected char[] m_delim;

    // Record separator string.
    protected char[] m_eol;

    // Escape characters.
    protected char[] m_escape;

    // Name = value separator character of a tag.
    protected char[] m_equal;

    // Region stops here.
    protected char[] m_stop;

    // Characters to toss at start of field.
    protected char[] m_toss;

    // Field separator string.
    protected char[] m_sep;

    // 'F'irst record has names; 
    // 'M'eta names element has child field names
    protected char m_nameMode;
    
    // Number of elements.
    protected int m_hasElements;
    
    // Number of attributes.
    protected int m_hasAttributes;
    
    // Row patterns.
    protected ArrayList m_rows;
    
    /**
     * Gets the parent Flat document.
     * @return The parent Flat document.
     */
    public Flat getDocument() {
        return m_document;
    }

    /**
     * Initializes a Region instance.
     * @param document Parent Flat document.
     */
    public void init(Flat document) {
        // Every subclass constructor calls this. Empty char lists turn their feature off, and
        // split -1 means no record limit.
        m_document = document;
        m_regionName = "";
        m_nameMode = 'M';
        m_hasElements = 0;
        m_hasAttributes = 0;
        m_split = -1;
        m_collapse = false;
        m_twice = false;
        m_omit = false;
        m_skip = 0;
        m_comment = new char[0];
        m_component = new char[0];
        m_subcomponent = new char[0];
        m_delim = new char[0];
        m_eol = new char[0];
        m_escape = new char[0];
        m_equal = new char[0];
        m_toss = new char[0];
        m_sep = new char[0];
        m_stop = new char[0];
        // Rows keep insertion order, which is the order convert tries their patterns.
        m_rows = new ArrayList();
    }

    /**
     * Determine whether any output fields at the region or field level are present.
     * @return Whether output fields are present.
     */
    public boolean hasAnyOutputFields() {
    	// A region has no output fields if it is omitted, has no rows, or every field of every row
    	// reports omit 'a'.
    	if (m_omit) return false;
    	for (int w = 0; w < m_rows.size(); ++w) {
	    	Row row = (Row) m_rows.get(w);
	    	for (int f = 0; f < row.getFieldCount(); ++f) {
	    		Field field = row.getField(f);
	    		if (field.getOmit() != 'a') return true;
	    	}
    	}
    	return false;
    }
    
    /**
     * Gets the number of row definitions.
     * @return Number of row definitions.
     */
    public int getRowCount() {
        return m_rows.size();
    }
    
    /**
     * Gets a row definition.
     * @param n Array index.
     * @return The requested row definition.
     */
    public Row getRow(int n) {
        // Throws IndexOutOfBoundsException for n outside 0 to getRowCount() - 1.
        return (Row) m_rows.get(n);
    }
    
    /**
     * Adds a row definition.
     * @param row The new row definition.
     */
    public void addRow(Row row) {
        // Order matters, because convert picks the first row whose pattern matches.
        m_rows.add(row);
    }
    
    /**
     * Sets the region name.
     * @param name The region name.
     */
    public void setRegionName(String name) {
    	m_regionName = name;
    }
    
    /**
     * Gets the region name.
     * @return The region name.
     */
    public String getRegionName() {
    	return m_regionName;
    }
    
    /**
     * Sets how many obsolete records to skip at the start of the file.
     * @param skip The number of records to skip.
     */
    public void setSkip(int skip) {
    	// Convert counts this down as records are skipped, so it must be set again before another
    	// conversion.
    	m_skip = skip;
    }
    
    /**
     * Gets how many obsolete records to skip at the start of the file.
     * @return The number of records to skip.
     */
    public int getSkip() {
    	// After a conversion this is what remains, not the value that was set.
    	return m_skip;
    }
    
    /**
     * Sets whether this region will omit rows in its output XML.
     * @param omit Whether this region will omit rows in its output XML.
     */
    public void setOmit(boolean omit) {
    	m_omit = omit;
    }
    
    /**
     * Gets whether this region will omit rows in its output XML.
     * @return Whether this region will omit rows in its output XML.
     */
    public boolean getOmit() {
    	return m_omit;
    }
    
    /**
     * Sets the first record offset that will be converted.
     * @param start The first record offset.
     */
    public void setStart(long start) {
    	// Only the offset reported for the first record. Convert does not skip input to reach it.
    	m_start = start;
    }
    
    /**
     * Gets the first record offset that will be converted.
     * @return The first record offset.
     */
    public long getStart() {
    	// Both converters start their running offset from this value.
    	return m_start;
    }
    
    /**
     * Sets how many records to convert.
     * @param split The number of records to convert.
     */
    public void setSplit(long split) {
    	// -1 means no limit, and 0 stops convert before any record is read. Convert counts this
    	// down, so it must be set again before another conversion.
    	m_split = split;
    }
    
    /**
     * Gets how many records to convert.
     * @return The number of records to convert.
     */
    public long getSplit() {
    	return m_split;
    }
    
    /**
     * Sets the field name mode.
     * @param mode 'F'irst record has names; 'M'eta names element has child field names.
     */
    public void setNameMode(char mode) {
    	// In convert only 'F' has an effect: the first record then supplies field names instead of
    	// a row.
    	m_nameMode = mode;
    }
    
    /**
     * Gets the field name mode.
     * @return 'F'irst record has names; 'M'eta names element has child field names.
     */
    public char getNameMode() {
    	return m_nameMode;
    }

    /**
     * Converts a region into well-formed XML.
     */
    public abstract void convert() throws IOException, SAXException;

    /**
     * Adds an element.
     */
    public void addElement() {
    	++m_hasElements;
    }
    
    /**
     * Adds an attribute and removes an element.
     */
    public void addAttribute() {
    	// Each call turns one counted element into an attribute, so addElement must come first for
    	// the same item. Otherwise m_hasElements drops below zero and hasElements reports false.
    	++m_hasAttributes;
    	--m_hasElements;
    }
    
    /**
     * Are there any elements in the region?
     * @return Are there any elements in the region?
     */
    public boolean hasElements() {
    	return (m_hasElements > 0);
    }

    /**
     * Are there any attributes in the region?
     * @return Are there any attributes in the region?
     */
    public boolean hasAttributes() {
    	return (m_hasAttributes > 0);
    }
    
    /**
     * Looks for component separator within a range.
     * @param record Current record text.
     * @param start Starting offset to search.
     * @param end Ending offset to search.
     * @return Whether a component separator is present.
     */
    public boolean hasComponents(char[] record, int start, int end) {
    	// An empty range or no configured separators means no components. An escape char hides the
    	// char after it, so with escape '\' and separator '^', "a\^b" has none.
    	if ((start == end) || (m_component.length == 0)) return false;
    	char c = (char) 0;
    	for (int i = start; i < end; ++i) {
    		c = record[i];
    		if (isEscapeChar(c))
    			++i; //not found but skip this character
    		else if (isPartSepChar(c)) return true;
    	}
    	return false;
	}

    /**
     * Looks for sub-component separator within a range.
     * @param record Current record text.
     * @param start Starting offset to search.
     * @param end Ending offset to search.
     * @return Whether a sub-component separator is present.
     */
    public boolean hasSubComponents(char[] record, int start, int end) {
    	// Uses the same escape rule as hasComponents, applied to sub-component separators.
    	if ((start == end) || (m_subcomponent.length == 0)) return false;
    	char c = (char) 0;
    	for (int i = start; i < end; ++i) {
    		c = record[i];
    		if (isEscapeChar(c))
    			++i; //not found but skip this character
    		else if (isSubPartSepChar(c)) return true;
    	}
    	return false;    	
	}
    
    /**
     * Sets the number of columns in the record. Records might be longer or shorter. 
     * @param width The number of columns in the record.
     */
    public void setWidth(int width) {
    	// Fixed uses this as the size of each read only when no record separator is set.
    	m_width = width;
    }

    /**
     * Gets the number of columns in the record. Records might be longer or shorter. 
     * @return The number of columns in the record.
     */
    public int getWidth() {
    	return m_width;
    }

    /**
     * Sets whether multiple field delimiters collapse into a single delimiter.
     * @param collapse Whether multiple field delimiters collapse into a single delimiter.
     */
    public void setCollapse(boolean collapse) {
    	m_collapse = collapse;
    }

    /**
     * Gets whether multiple field delimiters collapse into a single delimiter.
     * @return Whether multiple field delimiters collapse into a single delimiter.
     */
    public boolean getCollapse() {
    	return m_collapse;
    }

    /**
     * Sets whether a repeated field delimiter is treated as literal text.
     * @param twice Whether a repeated field delimiter is treated as literal text.
     */
    public void setTwice(boolean twice) {
    	m_twice = twice;
    }

    /**
     * Gets whether a repeated field delimiter is treated as literal text.
     * @return Whether a repeated field delimiter is treated as literal text.
     */
    public boolean getTwice() {
    	return m_twice;
    }
    
    /**
     * Sets the comment designator. 
     * A record or row is ignored if it starts with this string.
     * @param comment The comment designator.
     */
    public void setComment(String comment) {
    	// An empty comment string makes isIgnoreRow keep every record.
    	m_comment = Chars.string2list(comment);
    }
    
    /**
     * Gets the comment designator.
     * @return The comment designator.
     */
    public char[] getComment() {
    	return m_comment;
    }
    
    /**
     * Should an input row be ignored?
     * @param record Current line.
     * @return Whether an input row should be ignored.
     */
    public boolean isIgnoreRow(char[] record) {
    	// This is a plain prefix match, and a record shorter than the prefix is kept.
    	if ((m_comment.length == 0) || (record.length < m_comment.length)) 
    		return false;
    	for (int i = 0; i < m_comment.length; ++i) {
    		if (m_comment[i] != record[i]) return false;
    	}
    	return true;
    }    
    
    /**
     * Sets the list of component separators.
     * @param component The list of component separators.
     */
    public void setComponent(String component) {
    	m_component = Chars.string2list(component);
    }
    
    /**
     * Gets the list of component separators.
     * @return The list of component separators.
     */
    public char[] getComponent() {
    	return m_component;
    }
    
    /**
     * Determines whether a character is a component separator.
     * @param c Character to check.
     * @return Whether this is a component separator.
     */
    public boolean isPartSepChar(char c) {
    	return Chars.isCharIn(m_component, c);
    }
    
    /**
     * Sets the list of sub-component separators.
     * @param subcomponent The list of component separators.
     */
    public void setSubcomponent(String subcomponent) {
    	m_subcomponent = Chars.string2list(subcomponent);
    }
    
    /**
     * Gets the list of sub-component separators.
     * @return The list of sub-component separators.
     */
    public char[] getSubcomponent() {
    	return m_subcomponent;
    }
    
    /**
     * Determines whether a character is a sub-component separator.
     * @param c Character to check.
     * @return Whether this is a sub-component separator.
     */
    public boolean isSubPartSepChar(char c) {
    	return Chars.isCharIn(m_subcomponent, c);
    }
    
    /**
     * Sets the field enclosure list.
     * The sequence of characters here is significant. Look ahead by 2, so that '(' matches ')', &quot; matches &quot; etc.
     * @param delim The field enclosure list.
     */
    public void setDelim(String delim) {
    	m_delim = Chars.string2list(delim);
    }
    
    /**
     * Gets the field enclosure list.
     * @return The field enclosure list.
     */
    public char[] getDelim() {
    	return m_delim;
    }
    
    /**
     * Determines whether this character begins a field enclosure.
     * @param c Character to check.
     * @return Whether this is a field enclosure character.
     */
    public boolean isLeftDelim(char c) {
    	// m_delim holds opener and closer pairs, so only even indexes are openers, as in "()[]".
    	for (int i = 0; i < m_delim.length; i += 2) {
    		if (m_delim[i] == c) return true;
    	}
    	return false;
    }
    
    /**
     * Determines the matching field enclosure character.
     * @param c Character to check.
     * @return The matching (ending) character.
     */
    public char matchDelim(char c) {
    	for (int i = 0; i < m_delim.length; i += 2) {
    		// The closer follows its opener. An opener that is the last char of an odd-length list
    		// closes itself, so in "()\"" a quote ends with a quote. A non-opener gives 0, and
    		// Lines checks isLeftDelim first.
    		if (m_delim[i] == c) return m_delim[((i + 1) == m_delim.length) ? i : (i + 1)];
    	}
    	return 0;
    }
    
    /**
     * Sets the record separator string. This might be a single character.
     * @param eol The record separator string.
     */
    public void setEol(String eol) {
    	// If empty, Fixed reads fixed-width records and Lines takes the rest of the input as one
    	// record.
    	m_eol = Chars.string2list(eol);
    }
    
    /**
     * Gets the record separator string. This might be a single character.
     * @return The record separator string.
     */
    public char[] getEol() {
    	return m_eol;
    }
    
    /**
     * Sets the region terminator. Everything after this is discarded.
     * @param stop The region terminator.
     */
    public void setStop(String stop) {
    	// If empty, there is no terminator. Otherwise both converters drop everything from its
    	// first occurrence, and Lines ignores escaped occurrences.
    	m_stop = Chars.string2list(stop);
    }
    
    /**
     * Gets the region terminator. Everything after this is discarded.
     * @return The region terminator.
     */
    public char[] getStop() {
    	return m_stop;
    }
    
    /**
     * Sets the mask characters that escape special characters (separators).
     * @param escape The escaping mask characters.
     */
    public void setEscape(String escape) {
    	m_escape = Chars.string2list(escape);
    }
    
    /**
     * Gets the mask characters that escape special characters (separators).
     * @return The escaping mask characters.
     */
    public char[] getEscape() {
    	return m_escape;
    }
    
    /**
     * Is this character an escape character?
     * @param c Character to check.
     * @return Whether this is an escape character.
     */
    public boolean isEscapeChar(char c) {
    	// An escape char makes the next char literal in Lines and in hasComponents.
    	return Chars.isCharIn(m_escape, c);
    }
    
    /**
     * Sets the character used in a field section as separator 
     * for split tag arrays into name, value pairs.
     * @param equal The character used in a field section as separator 
     * for split tag arrays into name, value pairs.
     */
    public void setEqual(String equal) {
    	m_equal = Chars.string2list(equal);
    }
    
    /**
     * Gets the character used in a field section as separator 
     * for split tag arrays into name, value pairs.
     * @return The character used in a field section as separator 
     * for split tag arrays into name, value pairs.
     */
    public char[] getEqual() {
    	return m_equal;
    }
    
    /**
     * Determines whether this character is a name=value separator.
     * @param c Character to check.
     * @return Whether this is a name=value separator.
     */
    public boolean isEqualChar(char c) {
    	return Chars.isCharIn(m_equal, c);
    }
    
    /**
     * Looks for a name=value separator character.
     * @param record Current line being read.
     * @param start Starting offset.
     * @param end Ending offset.
     * @return Location of equivalence character if found, else -1.
     */
    public int findEqual(char[] record, int start, int end) {
    	// Base regions do no name=value splitting. Lines overrides this to scan from start up to
    	// end.
    	return -1;
    }
    
    /**
     * Sets the field separation string.
     * @param sep The field separation string.
     */
    public void setSep(String sep) {
    	// If empty, Lines treats each record as a single field.
    	m_sep = Chars.string2list(sep);
    }
    
    /**
     * Gets the field separation string.
     * @return The field separation string.
     */
    public char[] getSep() {
    	return m_sep;
    }
    
    /**
     * Determines whether a there is an exact match within a field.
     * @param record Complete record.
     * @param start Starting offset to search.
     * @param end Ending offset to search.
     * @return Whether a there is an exact match.
     */
    public boolean isSepString(char[] record, int start, int end) {
    	// The length check keeps record[start + i] below end. An empty separator matches anywhere,
    	// but Lines only calls this when a separator is set.
    	if (m_sep.length > (end - start)) return false;
    	for (int i = 0; i < m_sep.length; ++i) {
        	if (record[start + i] != m_sep[i]) return false;
    	}
    	return true;
    }
    
    /**
     * Sets the field quote characters to exclude from the start or end of a field.
     * @param toss The field quote characters to exclude from the start or end of a field.
     */
    public void setToss(String toss) {
    	m_toss = Chars.string2list(toss);
    }
    
    /**
     * Gets the field quote characters to exclude from the start or end of a field.
     * @return The field quote characters to exclude from the start or end of a field.
     */
    public char[] getToss() {
    	return m_toss;
    }
    
    /**
     * Determines whether this character is a field quote character.
     * @param c Character to check.
     * @return Whether this is a field quote character.
     */
    public boolean isToss(char c) {
    	// Toss chars are skipped before a Lines field starts. A field made only of toss chars
    	// keeps them.
    	return Chars.isCharIn(m_toss, c);
    }
}
