/*
 * Builds an in-memory XML connection configuration from a list of JDBC URLs. createDDXQConnections
 * rewrites each URL with two fixed replacements and derives a duplicate key from it, and for each
 * URL whose key has not been seen it calls appendConnection. appendConnection parses the URL's
 * semicolon-separated options and writes one JDBCConnection element. The finished document is
 * returned as a byte stream.
 */
package com.pelvinix.xmlpipeline.runtime;

import com.obdelor.stylus.io.StylusFileMgr;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;

public class DDXQProxy 
{
	private static String createUniqueKeyFromJDBCURL(String url)
	{
		url = url.replaceAll( "db:///","");
		url = url.replaceAll( ":datadirect:",":xquery:");
		int nPos = url.indexOf(";");
		if ( nPos > -1)
		{
			url = url.substring( 0, nPos);
		}
		return url;
	}
	
	public static InputStream createDDXQConnections( String[] collections)
	{	
		//Build a configuration string
		StringBuffer configString = new StringBuffer(1000);
		configString.append("<?xml version='1.0'?>");
		configString.append("<XQJConnection xmlns='http://www.datadirect.com/xquery'>");
		configString.append("  <pragma name='serialize'>indent=yes</pragma>");
		
		//Append the JDBCConnection items for each URL given
		HashMap uniqueNames = new HashMap();
		for ( int i=0; i< collections.length; i++ )
		{
			String jdbcURL = collections[i];
			String uniqueName = createUniqueKeyFromJDBCURL( jdbcURL);
			
			if ( uniqueNames.get( uniqueName ) == null )
			{
				uniqueNames.put(uniqueName, uniqueName);
				jdbcURL = jdbcURL.replaceAll( "db:///","");
				jdbcURL = jdbcURL.replaceAll( ":datadirect:",":xquery:");
				// The element name uses the original array index, so dropped duplicates leave
				// gaps, for example config0 followed by config2.
				appendConnection(configString, jdbcURL, ("config"+i ));
			}
		}
		
		configString.append("</XQJConnection>");
	
		// getBytes uses the platform default charset.
		return ( new ByteArrayInputStream(configString.toString().getBytes()));
	}
	
	/*
	 * Parses the given JDBC URL and appends a JDBCConnection element
	 * for it to the given configuration buffer.
	 */	
	private static void appendConnection(StringBuffer configString, String url, String configName)
	{
		String database = null;
		String schema = null;
		String tableName = null;
		String user = null;
		String password = null;

		String[] subtokens;
		// tokens[0] is the base URL and options start at index 1; each option is split on its
		// first '=' only, so a value may itself contain '=', but a recognized key with no '='
		// throws ArrayIndexOutOfBoundsException.
		String[] tokens = url.split(";");
		if(tokens.length > 0)
		{
			for ( int i=1; i < tokens.length; i++ )
			{
				subtokens = tokens[i].split("=", 2);
				if ( subtokens[0].compareToIgnoreCase("databasename") == 0 )
				{
					database = subtokens[1];
				}
				else if ( subtokens[0].compareToIgnoreCase("schema") == 0 )
				{
					schema = subtokens[1];
				}
				else if ( subtokens[0].compareToIgnoreCase("table") == 0 )
				{
					tableName = subtokens[1];
				}
				else if ( subtokens[0].compareToIgnoreCase("user") == 0 )
				{
					user = subtokens[1];
				}
				else if ( subtokens[0].compareToIgnoreCase("password") == 0 )
				{
					// The password option is run through the Hex helper's convertFromHex before it
					// is written.
					StylusFileMgr.Hex hex = new StylusFileMgr.Hex(null);
					password = hex.convertFromHex( subtokens[1]);
				}
			}
			
			if ( tableName != null )
			{
				if ( schema != null )
				{
					tableName = schema+"."+tableName;
				}
				if ( database != null)
				{
					tableName = database+"."+tableName;
				}
			}
		}
		
		configString.append("  <JDBCConnection name='"+configName+"'>" );
		// The whole rewritten URL, options included, goes into the url element after escaping.
		configString.append("	<url>"+escapeXml(url)+"</url>" );
		if ( user != null )
		{
			configString.append("  <user>"+escapeXml(user)+"</user>");
		}
		if ( password != null)
		{
			configString.append("	<password>"+escapeXml(password)+"</password>" );
		}
		configString.append("	<sqlxmlMapping>");
		configString.append("		<forest>true</forest>");
		configString.append("		<identifierEscaping>full</identifierEscaping>");
		configString.append("	</sqlxmlMapping>");
		configString.append("  </JDBCConnection>");
		
	}
	
	// Escapes XML markup characters so values cannot break the configuration document
	private static String escapeXml(String value)
	{
		// '&' is replaced first so the entities added by the later replacements are not escaped
		// again; for example "a<b&c" becomes "a&lt;b&amp;c".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("'", "&apos;").replace("\"", "&quot;");
	}
}
