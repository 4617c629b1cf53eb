package com.pelvinix.url;

/**
 * Specification for a "dbxml:" protocol.
 * <p>
 * The path part of a "dbxml:" url is resolved like the path of a "file:" url.
 */
public class DbxmlUrl extends StUrl {
    /** the configuration part of the url string */
    String m_configString;
    /** the "tail" part of the url, if any */
    String m_tailString;
    /** whether the config has an implied directory path */
    boolean m_bHasResolvableConfigFile = false;

    /** the url generated from config and base */
    StUrl m_configUrl;
    /** the url generated from the tail */
    StUrl m_tailUrl;

    /**
     * creates the Url by calling the StUrl constructor.
     */
    DbxmlUrl(String sSpecifier) {
        super(sSpecifier);
    }

    /**
     * creates the Url by calling the StUrl constructor.
     */
    DbxmlUrl(String sSpecifier, String sBaseUrlString) {
        super(sSpecifier, sBaseUrlString);
    }

    /**
     * @return the identifier ("dbxml") for this class
     */
    public String getProtocol() {
        return "dbxml";
    }

    /** returns null since the url is not local */
    public String getLocalFilePath() {
        return null;
    }

    /**
     * Handles the creation of a canonical version of this DbxmlUrl
     *   by resolving its path as a "file:" url and restoring the
     *   "dbxml:" prefix.
     */
    protected void resolveToCanonical(String sUrlString, String sBaseString) {
        if (sUrlString.startsWith("dbxml:")) {
            // Swapping to "file:" lets file-url path resolution apply. "dbxml:" is six characters,
            // hence substring(6).
            sUrlString = "file:" + sUrlString.substring(6);
        } else {
            // This strips the first six characters of the base, so the base must carry a
            // six-character scheme such as "dbxml:".
            sBaseString = "file:" + sBaseString.substring(6);
        }
        String sCanonicalFile = StUrl.getResolvedPathname(sUrlString, sBaseString);
        sCanonicalFile = StUrl.convertPathnameToUrl(sCanonicalFile);
        // This relies on the converted url starting with the five characters "file:", e.g.
        // "file:/data/x" becomes "dbxml:/data/x".
        setCanonical("dbxml:" + sCanonicalFile.substring(5));
    }

}
