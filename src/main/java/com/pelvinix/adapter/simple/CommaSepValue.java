/*
 * Comma-separated values adapter built on TabSepValue. It changes only inherited settings, its
 * names and its parameter list.
 */
package com.pelvinix.adapter.simple;

import com.pelvinix.adapter.AdapterBase;

public class CommaSepValue extends TabSepValue
{
	/**
	 * Sets a comma separator and turns off the first-row and collapse settings, matching the sep,
	 * first and collapse defaults listed in getParametersList.
	 */
	public CommaSepValue() { super();
		m_separators = ",";
		m_first = false;
		m_collapse = false;
	}

	public String getUrlName() { return "CSV"; }
	public String getDescription() { return "Comma-Separated Values"; }
	public String getExtensions() { return "csv"; }
	public static String getParametersList() {
		String s = AdapterBase.getParametersList();
		if (s.length() > 0) s += "\n";
		s += "sep|character|Separator|,";
		s += "\n";
		s += "first|boolean|First row contains field names|no";
		s += "\n";
		s += "escape|character|Escape character|\\";
		s += "\n";
		s += "quotes|character|Quote characters|\"\'";
		s += "\n";
		s += "number|boolean|Number rows and columns|no";
		s += "\n";
		s += "collapse|boolean|Collapse consecutive separators|no";
		s += "\n";
		s += "double|boolean|Doubling embedded quote escapes it|no";
		return s;
	}
}
