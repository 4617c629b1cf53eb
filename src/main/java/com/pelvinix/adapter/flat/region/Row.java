package com.pelvinix.adapter.flat.region;

import com.pelvinix.adapter.flat.field.Field;

import java.util.ArrayList;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Part of the region definition beyond the generic settings.
 * Rows are nested inside a region.
 */
public class Row {
	protected Region m_region;
    protected ArrayList m_fields;
    protected Pattern m_regex;
    protected String m_rowName = "row";
    protected String m_pattern = "";
    
    /**
     * Initializes the row.
     */
    public Row() {
        m_regex = null;
        m_fields = new ArrayList();
    }

    /**
     * Returns the pattern to apply to records to test whether these rules apply.
     * A pattern can be one of the following:
     * <ul>
     * <li>A regular expression</li>
     * <li>Empty string: always matches</li>
     * <li>* (asterisk): always matches</li>
     * <li>!* (exclamation + asterisk): matches nothing</li>
     * </ul>
     * @return The pattern to apply to records.
     */
    public String getPattern() {
    	return m_pattern;
    }

    /**
     * Sets the pattern to apply to records to test whether these rules apply.
     * A pattern can be one of the following:
     * <ul>
     * <li>A regular expression</li>
     * <li>Empty string: always matches</li>
     * <li>* (asterisk): always matches</li>
     * <li>!* (exclamation + asterisk): matches nothing</li>
     * </ul>
     * @param pattern The pattern to apply to records.
     */
    public void setPattern(String pattern) {
        // Null becomes the empty pattern, which matches every record.
        m_pattern = (pattern != null) ? pattern : "";
    	try {
    		m_regex = Pattern.compile(m_pattern);
    	} catch (PatternSyntaxException pse) {
    		// A pattern that does not compile, such as "*", leaves m_regex null. isPattern then
    		// returns false unless the pattern is one of the special forms checked before the
    		// regex.
    		m_regex = null;
    	}    	
    }
    
    /**
     * Returns the XML standard row name tag.
     * @return The XML standard row name tag.
     */
    public String getRowName() {
    	return m_rowName;
    }

    /**
     * Sets the XML row name tag.
     * @param rowName the XML row name tag.
     */
    public void setRowName(String rowName) {
    	m_rowName = rowName;
    }
    
    /**
     * Is this a pattern that matches all rows?
     * @return Is this a pattern that matches all rows?
     */
    public boolean isEmptyPattern() {
    	// Must agree with the first test in isPattern. The converters keep such a row as the
    	// fallback tried after every other pattern.
    	return ((m_pattern.length() == 0) || m_pattern.equals("*"));
    }

    /**
     * Does a record match this pattern?
     * @param record Record to check.
     * @return Does a record match this pattern?
     */
    public boolean isPattern(char[] record) {
    	if ((m_pattern.length() == 0) || m_pattern.equals("*")) return true;
    	if (m_pattern.equals("!*")) return false;
    	// find(0) matches anywhere in the record, so "HDR" also matches "xxHDRxx". Anchor with ^
    	// or $ to test a position.
    	return !(m_regex == null) && m_regex.matcher(String.copyValueOf(record)).find(0);
    }
    
    /**
     * Number of fields in a record for this pattern.
     * @return Number of fields in a record for this pattern.
     */
    public int getFieldCount() {
        return m_fields.size();
    }
    
    /**
     * Gets a field definition for this pattern.
     * @param n Array index.
     * @return The requested field definition.
     */
    public Field getField(int n) {
        return (Field) m_fields.get(n);
    }
    
    /**
     * Adds a field.
     * @param f The field to be added.
     */
    public void addField(Field f) {
        m_fields.add(f);
    }
}
