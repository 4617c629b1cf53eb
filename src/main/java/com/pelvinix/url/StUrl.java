package com.pelvinix.url;

import com.obdelor.stylus.io.StylusFileHelpers;

import java.io.File;

/**
 * A URL resolved against its base to a canonical form.
 * <p>
 * A local file has a canonical "file:" URL and an OS path; any other URL
 * is resolved as a URI.  The subclasses {@link AdapterUrl} and
 * {@link DbxmlUrl} resolve their own protocols in resolveToCanonical.
 * Use {@link #newInstance} to get the right class for a URL.
 */
public class StUrl {

    /** the canonical form of the url */
    private String m_canonical;

    /** the OS path of a local file, or null */
    private String m_localPath;

    /** creates the url resolved with no base */
    protected StUrl(String sUrlString) {
        this(sUrlString, null);
    }

    /** creates the url resolved against a base */
    protected StUrl(String sUrlString, String sBaseUrlString) {
        resolveToCanonical(sUrlString, sBaseUrlString);
    }

    /**
     * returns the StUrl for a url resolved against a base url: an AdapterUrl
     * for "adapter:", a DbxmlUrl for "dbxml:" or a relative url on a "dbxml:"
     * base, else a StUrl.
     *
     * @param sUrlString the url, which may be relative.
     * @param sBaseUrlString the base url, or null.
     */
    public static StUrl newInstance(String sUrlString, String sBaseUrlString) {
        if (sUrlString.startsWith("adapter:")) {
            return new AdapterUrl(sUrlString, sBaseUrlString);
        }
        if (sUrlString.startsWith("dbxml:")
            || (sBaseUrlString != null && sBaseUrlString.startsWith("dbxml:") && sUrlString.indexOf(':') < 2)) {
            return new DbxmlUrl(sUrlString, sBaseUrlString);
        }
        return new StUrl(sUrlString, sBaseUrlString);
    }

    /** returns the canonical (absolute) form of the url */
    public String getCanonical() {
        return m_canonical;
    }

    protected void setCanonical(String sCanonical) {
        m_canonical = sCanonical;
    }

    /** returns the OS path when the url names a local file, else null */
    public String getLocalFilePath() {
        return m_localPath;
    }

    /** returns the scheme of the canonical url */
    public String getProtocol() {
        int iColon = m_canonical.indexOf(':');
        return iColon < 0 ? "file" : m_canonical.substring(0, iColon);
    }

    /**
     * Fills the canonical form: a local file gets its path and a "file:" url,
     * anything else is resolved as a URI against the base.
     */
    protected void resolveToCanonical(String sUrlString, String sBaseString) {
        String sPath = getResolvedPathname(sUrlString, sBaseString);
        if (sPath != null) {
            m_localPath = sPath;
            setCanonical(convertPathnameToUrl(sPath));
        } else {
            setCanonical(StylusFileHelpers.getResolvedURI(sUrlString, sBaseString));
        }
    }

    /**
     * removes the "./" segments, and each "segment/../" pair, from a path.
     */
    public static String removeDots(String sPath) {
        StringBuffer sb = new StringBuffer(sPath);
        int i;
        while ((i = sb.indexOf("/./")) >= 0) {
            sb.delete(i, i + 2);
        }
        while (sb.indexOf("./") == 0) {
            sb.delete(0, 2);
        }
        while ((i = sb.indexOf("/../")) > 0) {
            int iStart = sb.lastIndexOf("/", i - 1) + 1;
            if (sb.substring(iStart, i).equals("..")) {
                break;
            }
            sb.delete(iStart, i + 4);
        }
        return sb.toString();
    }

    /**
     * joins a relative path to the directory of a base path; a base that
     * ends with '/' is a directory.  Both use '/' as the separator.
     */
    public static String combineTwo(String sRelPath, String sBasePath) {
        int iSlash = sBasePath.lastIndexOf('/');
        return iSlash < 0 ? sRelPath : sBasePath.substring(0, iSlash + 1) + sRelPath;
    }

    /**
     * returns the path of a url that names a local file resolved against
     * its base, or null if it is not a local file.
     */
    public static String getResolvedPathname(String sUrlString, String sBaseString) {
        return StylusFileHelpers.getResolvedPathname(sUrlString, sBaseString);
    }

    /**
     * returns the "file:" url of a path: file:///C:/x, file:///home/x, or
     * file://server/share for a UNC path.  A relative path is made absolute.
     */
    public static String convertPathnameToUrl(String sPath) {
        String s = sPath.replace('\\', '/').replaceAll(" ", "%20");
        if (s.length() >= 2 && s.charAt(1) == ':' && Character.isLetter(s.charAt(0))) {
            return "file:///" + s;
        }
        if (s.startsWith("//")) {
            return "file:" + s;
        }
        if (s.startsWith("/")) {
            return "file://" + s;
        }
        return convertPathnameToUrl(new File(sPath).getAbsolutePath());
    }

    /** returns the canonical form */
    public String toString() {
        return getCanonical();
    }
}
