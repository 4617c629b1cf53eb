package com.pelvinix.url;

import com.obdelor.stylus.io.StylusFileHelpers;

import java.io.File;
import java.util.Properties;

/**
 * Specification for a file persisted as an adapter.
 * <p>
 * This protocol never points to an adapter, it points to a configuration.
 * A path is explicitly given to the configuration; default paths are used
 * for all other directories.
 * <p>
 * <p>
 * An AdapterUrl is defined handled by the rule:<br />
 * <code>adapter:///<i>config</i>?<i>tail</i></code> <br />
 * A "." prefix specifies that the configuration is relative to the base
 * URL rather than the default configuration directory.
 * <p>
 * AdapterUrl may also be specified loosely, with the query not specified.<br />
 * In this case, the following construction rules apply:
 * <ol type=1><li>
 *  ".path" or "scheme:path" is resolved relative to the base URL (like a file Url)
 * <li>
 *  "path.ext" is resolved relative to the default configuration directory
 * </li><li>
 *  "adapterSpecifier:parms" is resolved by adapter as defined in AdapterMap.java
 * </li></ol>
 * <p>
 * Examples include:<ul>
 * <li>adapter:///file:path/to/fileName.bsx?<i>tail</i></li>
 * <li>adapter:///fileName.xml?<i>tail</i></li>
 * <li>adapter:///baseConfigurationName?<i>tail</i></li>
 * <li>adapter:///amountIniLine:3.030/15/95?<i>tail</i></li>
 * </ul>
 */
public class AdapterUrl extends StUrl {

    /** the configuration part of the adapter string */
    String m_configString;

    /** the adapter prefix, if any; eg: Dif:380/530/0 has a prefix of "Dif" */
    String m_adapterPrefix;

    /** the adapter parameter, if any; eg: Dif:380/530/0 has a parameter of "380/530/0" */
    String m_adapterParms;

    /** the "tail" part of the adapter, if any */
    String m_tailString;

    /** whether the config is resolved relative to the base url */
    boolean m_bHasResolvableConfigFile;

    /** whether the config is a file rather than a registered adapter */
    boolean m_bHasConfigFile;

    /** the url generated from config and base */
    StUrl m_configUrl;

    /** the url generated from the tail */
    StUrl m_tailUrl;

    /** constructor to be used by newInstance */
    public AdapterUrl(String sUrlString) {
        super(sUrlString);
    }

    /** constructor to be used by newInstance */
    public AdapterUrl(String sUrlString, String sBaseUrlString) {
        super(sUrlString, sBaseUrlString);
    }

	/** returns "adapter" */
	public String getProtocol() {
		return "adapter";
	}

    /** returns null since the url is not local */
    public String getLocalFilePath() {
        return null;
    }
    /**
     * returns the class name of the adapter.
     * When a url points to a conversion file result, the
     * className of the converter is returned.
     * When a prefix is specified, if the prefix is a known adapter,
     * the class associated with that prefix is returned.
     */
    public String getAdapterClassName() {
        // The config-file case is checked first because m_adapterPrefix is only set when a
        // registered adapter was recognised.
        if (m_bHasConfigFile) {
            return getClassNameForConvFile();
        }
        return getClassFromUrlName(m_adapterPrefix);
    }

    /**
     * returns the configuration part of the adapter specification.
     * When the configuration is a usable URL, a relative file path
     * or an absolute file path, that is the return value.
     * When there is no adapter prefix, the config part may be a filename.
     */
    public String getConfigPart() { return m_configString; }

    /**
     * returns the url after the '?'.
     */
    public String getTailPart() {
        return m_tailString;
    }

    /** returns the url of the configuration part of the adapter specification. */
    public StUrl getConfigUrl() {
        return m_configUrl;
    }

    /**
     * returns whether the adapter specification has a configuration file.
     * Return s false if the config part is optional
     */
    public boolean hasConfigUrl() {
        return m_bHasConfigFile;
    }

    /**
     * returns the adapter parameter part of the adapter specification.
     * returns null if there is no adapter parameter
     */
    public String getAdapterParms() {
        return m_adapterParms;
    }

    /**
     * returns the adapter name part of the adapter specification.
     * returns null if none was specified.
     */
    public String getAdapterPrefix() {
        return m_adapterPrefix;
    }
	/**
     * Handles the creation of a canonical version of this Adapter Url
     *  by collecting the parts from the other StUrl and storing that
     *  information in this AdapterUrl.
     *
     * @param sUrlString  the relative URL string from which this instance is created.
     * @param sBaseString is the canconical base string to which the
     *                      relative URL string is resolved.
     *
     * AdapterUrl objects are not resolved to a local file
     */
    protected void resolveToCanonical(String sUrlString, String sBaseString) {
        // This must run first, since it sets the flags and strings that every branch below reads.
        getAdapterFields(sUrlString);
        String sAdapterProtocol = "adapter:///";
        StringBuffer sbResult;
        if (m_bHasResolvableConfigFile) {
            // Configs given as ".path" or "scheme:stuff" resolve against the base URL, and the
            // canonical form embeds the resolved config url.
            m_configUrl = newInstance(m_configString, sBaseString);
            sbResult = new StringBuffer(sAdapterProtocol).append(m_configUrl.getCanonical());
        } else if (m_bHasConfigFile) {
            //@TODO put the path to AdapterConfigDir in its own home.
            m_configUrl = newInstance(m_configString, StylusFileHelpers.getRootDir() + File.separator + "Adapter" + File.separator);
            sbResult = new StringBuffer(sAdapterProtocol).append(m_configUrl.getCanonical());
        } else {
            sbResult = new StringBuffer(sAdapterProtocol).append(m_configString);
        }
        if (m_tailString != null) {
            // The tail always resolves against the base URL. With an empty tail such as "x?",
            // m_tailString stays null and no '?' is appended.
            m_tailUrl = newInstance(m_tailString, sBaseString);
            sbResult.append('?').append(m_tailUrl.getCanonical());
        }
        setCanonical(sbResult.toString());
    }
    /**
      * Resolves the components of the adapterURL into 'this' AdapterUrl object.
      * The input may be of the following forms:<br >
      *    Prefix:Parms?Tail<br >
      *        "?Tail" is optional.<br >
      *      Prefix must be a registered adapter; Parms are passed to it.<br >
      *    Prefix?Tail<br >
      *      A registered adapter without parameters.<br >
      *    .path<br >
      *      A configuration file resolved against the BaseUrl.<br >
      *    name.ext<br >
      *      A configuration file name without a scheme.<br >
      *      In this case, we assume that adapter config files of all flavors
      *        are found in the ..../Adapter directory.<br >
      *    other:stuff<br >
      *      A configuration file url resolved against the BaseUrl.
      */
    private void getAdapterFields(String sUrlString) {
        // The flags are reset on every parse. Each branch below sets both of them explicitly.
        m_bHasResolvableConfigFile = false;
        m_bHasConfigFile = false;

        int iStart = 0;
        // drop the adapter protocol header
        if (sUrlString.startsWith("adapter:")) {
            iStart = "adapter:".length();
        }
        // drop leading slashes
        while (sUrlString.length() > iStart && sUrlString.charAt(iStart) == '/') {
            iStart++;
        }
        // find any existing "?Tail" piece
        int iQuery = sUrlString.indexOf('?', iStart);
        m_tailString = null;
        if (iQuery >= 0) {
            m_configString = sUrlString.substring(iStart, iQuery);
            iQuery++;
            if (iQuery < sUrlString.length()) {
                m_tailString = sUrlString.substring(iQuery);
            }
        } else {
            m_configString = sUrlString.substring(iStart);
        }
        // look for a file "." at start
        if (m_configString.startsWith(".")) {
            // normal file pattern - is relative to BaseUrl
            m_bHasResolvableConfigFile = true;
            m_bHasConfigFile = true;
            return;
        }
        // look for a registered adapter token for prefix
        int iEndPrefix = m_configString.indexOf(':');
        if (iEndPrefix < 0 && IsValidAdapter(m_configString)) {
            // we have just the prefix with no parms for adapter
            m_bHasResolvableConfigFile = false;
            m_bHasConfigFile = false;
            m_adapterPrefix = m_configString;
            return;
        }
        // This covers any colon-free name that is not registered, e.g. "fileName.xml".
        if (iEndPrefix < 0) {
            // a config file in the default configuration directory
            m_bHasResolvableConfigFile = false;
            m_bHasConfigFile = true;
            return;
        }
        // see if an adapter is specified.  If so, then handle it as an invocation with parms.
        String sPrefix = m_configString.substring(0, iEndPrefix);
        if (IsValidAdapter(sPrefix)) {
            // we have found a possible adapter with parms
            m_bHasResolvableConfigFile = false;
            m_bHasConfigFile = false;
            m_adapterPrefix = sPrefix;
            m_adapterParms = m_configString.substring(iEndPrefix + 1);
            return;
        }
        // otherwise a config file url resolved against the BaseUrl
        m_bHasResolvableConfigFile = true;
        m_bHasConfigFile = true;
        return;
    }



    /**
	 * retrieves the name of the adapter handler class from the property name
	 * supplied as a parameter.
	 *
	 * @param name is the name to be retrieved from the static property values, itself.
	 */
	static public String getClassFromUrlName(String name) {
		// This returns null for unknown names. Properties rejects a null key with a
		// NullPointerException.
		return getAdapters().getProperty(name);
	}

    /**
	  * retrieves the name of the class associated with the default
	  *   treatment of conversion files.
	  */
    static public String getClassNameForConvFile() {
		return getAdapters().getProperty("ConvertToXML");
	}

	/**
     * determines whether the adapter name is known.
     *
     * @param sName is the candidate adapter name.
     * @return true is the adapter was known; false otherwise.
     */
    static public boolean IsValidAdapter(String sName) {
        // containsKey also throws NullPointerException on null, and callers here pass only
        // substrings, which are never null.
        return getAdapters().containsKey(sName);
    }

    /**
     * returns the adapter map, assumed to have a safe value (key and mapped value)
     */
    static public java.util.Properties getAdapters() {
       return com.pelvinix.url.AdapterMap.s_AdapterMap;
    }

}
