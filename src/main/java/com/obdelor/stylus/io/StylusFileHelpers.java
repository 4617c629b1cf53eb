package com.obdelor.stylus.io;

import com.pelvinix.url.StUrl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Internal helper methods for StylusFile implementations.
 * <p>
 */
public class StylusFileHelpers
{
	private static Logger s_logger;
	private static final String TARGET_CLASS_NAME =
		"com/obdelor/stylus/io/StylusFileHelpers.class";
	private static final String BINDIR_PROP = "com.pelvinix.bindir";
	private static final String ROOTDIR_PROP = "com.pelvinix.rootdir";
	private static String validatedBinDir = null;
	private static String validatedRootDir = null;

	// Not instantiable.
	private StylusFileHelpers()
	{
	}

	/**
	 * Builds the logger once. Parent handlers are bypassed, so each record is printed only by
	 * LogHandler. TRACE wins over NOINFO, and only the presence of either property counts, not its
	 * value.
	 */
	public static synchronized Logger getLogger()
	{
		if (s_logger == null) {
			s_logger = Logger.getAnonymousLogger();
			s_logger.setUseParentHandlers(false);
			s_logger.addHandler(new LogHandler());
			if (System.getProperty("TRACE") != null)
				s_logger.setLevel(Level.FINE);
			else if (System.getProperty("NOINFO") != null)
				s_logger.setLevel(Level.OFF);
			else
				s_logger.setLevel(Level.INFO);
		}
		return s_logger;
	}

	public static boolean doTRACE()
	{
		// FINE is 500 and INFO is 800. OFF is Integer.MAX_VALUE, so with NOINFO set both checks
		// are false.
		return getLogger().getLevel().intValue() <= Level.FINE.intValue();
	}

	public static boolean doINFO()
	{
		return getLogger().getLevel().intValue() <= Level.INFO.intValue();
	}

	/**
	 * Copy the contents of a StylusFile to any file destination.
	 * @param sf the file contents to be copied
	 * @param path filename where the data should be copied
	 * @exception java.io.IOException if an error while copying
	 */
	public static void copyToFile(StylusFile sf, String path)
		throws java.io.IOException
	{
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(path);
			copyToStream(sf, fos);
			// Closing inside the try sends a failing close to the catch, where it is rethrown as
			// an IOException.
			fos.close();
		} catch (Throwable ex) {
			try {
				if (fos != null)
					fos.close();
			} catch (Throwable e) {
				// ignore
			}
			throw createIOException(ex);
		}
	}

	/**
	 * Copy the contents of a StylusFile to a stream destination.
	 * @param sf the file contents to be copied
	 * @param os stream where the data should be copied
	 * @exception java.io.IOException if an error while copying
	 */
	public static void copyToStream(StylusFile sf, OutputStream os)
		throws java.io.IOException
	{
		// Only the StylusFile's input stream is closed here; os stays open for the caller.
		InputStream is = null;
		try {
			is = sf.getInputStream();
			doCopy(is, os);
			is.close();
		} catch (Throwable ex) {
			try {
				if (is != null)
					is.close();
			} catch (Throwable e) {
				// ignore
			}
			throw createIOException(ex);
		}
	}

	/**
	 * Copy the contents of a file to a StylusFile destination.
	 * @param sf the destination to copy the data
	 * @param path filename source
	 * @exception java.io.IOException if an error while copying
	 */
	public static void copyFromFile(StylusFile sf, String path)
		throws java.io.IOException
	{
		InputStream is = null;
		try {
			is = new FileInputStream(path);
			copyFromStream(sf, is);
			is.close();
		} catch (Throwable ex) {
			try {
				if (is != null)
					is.close();
			} catch (Throwable e) {
				// ignore
			}
			throw createIOException(ex);
		}
	}

	/**
	 * Copy the contents from a stream into the destination StylusFile.
	 * @param sf the destination to copy the data
	 * @param is stream source
	 * @exception java.io.IOException if an error while copying
	 */
	public static void copyFromStream(StylusFile sf, InputStream is)
		throws java.io.IOException
	{
		// Closes the StylusFile's output stream but leaves is open for the caller.
		OutputStream os = null;
		try {
			os = sf.getOutputStream();
			doCopy(is, os);
			os.close();
		} catch (Throwable ex) {
			try {
				if (os != null)
					os.close();
			} catch (Throwable e) {
				// ignore
			}
			throw createIOException(ex);
		}
	}

	/**
	 * Copy data from input stream to output stream.
	 * @param is the source of the data
	 * @param os the destination of the data
	 * @exception java.io.IOException if an error while copying
	 */
	public static void doCopy(InputStream is, OutputStream os)
		throws java.io.IOException
	{
		byte[] buf = new byte[65400];
		int n = 0;
		//
		//	Repeat until eof (-1)
		//
		while ((n = is.read(buf)) != -1) {
			os.write(buf, 0, n);
		}
		// Flushes but closes neither stream; closing is the caller's job.
		os.flush();
	}

	public static IOException createIOException(Throwable ex)
	{
		if (ex instanceof IOException)
			return (IOException) ex;
		else {
			// Any other Throwable, Errors included, becomes an IOException that carries only its
			// text and stack trace.
			IOException ie = new java.io.IOException(ex.toString());
			ie.setStackTrace(ex.getStackTrace());
			return ie;
		}
	}

	/**
	 * Create a "clean" filename from the URL.
	 * <ul>
	 * <li>Drive letters for MSFT are put back after a call to
	 *  <tt>URL.getPath()</tt>.  ex., <tt>/c:/temp</tt> is converted to
	 * <tt>c:/temp</tt>
	 * <li>UNC path separators are maintained.  ex., <tt>//ddd</tt> is not
	 * changed.
	 *  </ul>
	 * @param filename the input URI filename
	 */
	public static String stripFile(String filename)
	{
		if (filename == null)
			return filename;
		// Backslashes become '/' and "%20" becomes a space; other percent escapes stay. Only a
		// "file:" prefix is stripped.
		String s = filename.replace('\\', '/');
		s = s.replaceAll("%20", " ");
		int n = s.startsWith("file:") ? 5 : 0;
		if (n > 0) {
			if (s.startsWith("//", n) && s.length() >= n + 5
				&& (Character.isLetter(s.charAt(n + 2)) && s.charAt(n + 3) != ':')) {
				return s.substring(n);
			}
			else if (s.startsWith("//", n))
				n += 2;
			while (s.length() > n + 1) {
				if (s.charAt(n) == '/'
					&& (s.charAt(n + 1) == '/' || s.charAt(n + 1) == '.'))
					++n;
				else if (s.charAt(n) == '/' && s.length() > n + 2
					&& s.charAt(n + 2) == ':'
					&& Character.isLetter(s.charAt(n + 1)))
					++n;
				else
					break;
			}
			if (n > 0)
				s = s.substring(n);
		}
		return s;
	}

	public static boolean isLocalFile(String url, String baseURL)
	{
		// Local means a "file:" URL, a leading slash or backslash, a drive letter, or a colon-free
		// name whose base is null or itself local.
		if (!url.startsWith("file:") && !url.startsWith("/")
				&& !url.startsWith("\\") && (url.length() < 2 || url.charAt(1) != ':'
				|| !Character.isLetter(url.charAt(0))) && (url.indexOf(':') >= 0
				|| baseURL != null && !isLocalFile(baseURL, null))) {
			return false;
		}
		return true;
	}

	public static String getResolvedPathname(String url, String baseURL)
	{
		if (url.startsWith("file:"))
			return stripFile(url);
		// A colon at index 1 or earlier is read as a drive letter. A later colon is read as a
		// scheme, and null makes resolve fall back to URI resolution, as it also does for a
		// relative path against a non-local base.
		if (url.indexOf(':') >= 2)
			return null;

		String s = stripFile(url);
		if (baseURL == null)
			return s;
		if (s.startsWith("/") || s.length() >= 2 && s.charAt(1) == ':'
			&& Character.isLetter(s.charAt(0))) // absolute pathname
			return s;
		if (!isLocalFile(baseURL, null))
			return null;
		return StUrl.removeDots(StUrl.combineTwo(s, stripFile(baseURL)));
	}

	public static String getResolvedURI(String url, String baseURL)
	{
		if (baseURL == null)
			return url;
		// If the base cannot be parsed or the reference cannot be resolved, url is returned
		// unchanged.
		try {
			URI uri = new URI(baseURL);
			uri = uri.resolve(url);
			return uri.toString();
		}
		catch (Throwable ex) {
			return url;
		}
	}

	public static String resolve(String url, String baseURL)
	{
		String resolved = getResolvedPathname(url, baseURL);
		// java.net.URI rejects raw spaces, so they are encoded first; other characters pass as
		// they are.
		if (resolved == null)
			resolved = getResolvedURI(url.replaceAll(" ", "%20"), baseURL);
		return resolved;
	}

	public static synchronized String getBinDir()
	{
		// The first success is cached. Both this method and getRootDir lock the class, so their
		// calls into each other from one thread re-enter freely.
		if (validatedBinDir != null)
			return validatedBinDir;

		String pathname = System.getProperty(BINDIR_PROP);
		if (pathname != null) {
			File f = new File(pathname);
			// The property is used only if it names a directory holding CustomFileSystem.jar;
			// otherwise the location of this class decides.
			if (f.isDirectory() &&
				new File(f, "CustomFileSystem.jar").exists()) {
				validatedBinDir = pathname;
				// validatedBinDir must be set first, because getRootDir calls back into getBinDir
				// and must find the cached value.
				getRootDir();
				return pathname;   // valid .jar in bindir, cache it.
			}
		}
		String filename = null;
		try {
			URL url = StylusFileHelpers.class.getClassLoader().getResource(TARGET_CLASS_NAME);
			String ustring = url.toString();
			// "jar:file:/x/lib/a.jar!/com/..." gives "file:/x/lib/a.jar". A class in a folder,
			// "file:/x/classes/com/.../StylusFileHelpers.class", gives "file:/x/classes/.".
			if (url.getProtocol().equalsIgnoreCase("jar"))
				ustring = ustring.substring(4, ustring.indexOf('!'));
			else // a classes folder: its root stands where the jar would be
				ustring = ustring.substring(0, ustring.length() - TARGET_CLASS_NAME.length()) + ".";

			// URI decodes escapes such as %20 but rejects literal spaces, which URL accepts and
			// keeps in the path.
			if (ustring.indexOf(" ") < 0) {
				URI uri = new URI(ustring);
				filename = uri.getSchemeSpecificPart();
			} else {
				url = new URL(ustring);
				filename = url.getPath();
			}
		}
		catch (Throwable ex) {
			System.out.println("Unable to locate CustomFileSystem.jar: " + ex.toString());
			throw new RuntimeException(ex);
		}
		File f = new File(filename);
		// The bindir is the folder holding the jar, or the classes root: "/x/classes/." has the
		// parent "/x/classes".
		validatedBinDir = f.getParent();
		getRootDir();
		return validatedBinDir;
	}

	public static synchronized String getRootDir()
	{
		if (validatedRootDir != null)
			return validatedRootDir;

		// The rootdir property is taken without any check.
		String override = System.getProperty(ROOTDIR_PROP);
		if (override != null) {
			validatedRootDir = override;
			return override;
		}

		// If it looks like a development environment,
		// (i.e., the parent directory of bin), then we define the
		// rootdir as that directory.
		File binFile = new File(getBinDir());
		String segment = binFile.getName();
		File parent = binFile.getParentFile();
		// A last segment of bin, Debug or Release, in any case, makes the parent the root:
		// "/opt/app/bin" gives "/opt/app".
		if (segment != null && parent != null
			&& (segment.equalsIgnoreCase("bin")
			|| segment.equalsIgnoreCase("Debug")
			|| segment.equalsIgnoreCase("Release")))
			binFile = parent;

		validatedRootDir = binFile.getAbsolutePath();
		return validatedRootDir;
	}

	/**
	 * Create a new XMLReader instance using as many methods as possible
	 * to increase the odds that a working SAX2 XMLReader is available.
	 */
	public static XMLReader createXMLReader()
		throws SAXException
	{
		// The first success wins: the default factory, then the named driver, then fixed class
		// names. Failures are swallowed until the last one.
		String driverName = System.getProperty("org.xml.sax.driver");
		try {
			return XMLReaderFactory.createXMLReader();
		}
		catch (Throwable ex) {
			// ignore
		}

		if (driverName != null) {
			try {
				return createXMLReader(driverName);
			}
			catch (Throwable ex) {
				// ignore
			}
		}
		try {
			return createXMLReader("org.apache.crimson.parser.XMLReaderImpl");
		}
		catch (Throwable ex) {
			// ignore
		}
		try {
			return createXMLReader("com.sun.org.apache.xerces.internal.parsers.SAXParser");
		}
		catch (Throwable ex) {
			// ignore
		}
		try {
			return createXMLReader("org.apache.xerces.parsers.SAXParser");
		}
		catch (Throwable ex) {
			// ignore
		}
		throw new SAXException("Unable to create an XMLReader.  Check the system property org.xml.sax.driver and your classpath.");
	}

	private static XMLReader createXMLReader(String driverName)
		throws SAXException
	{
		try {
			Class cls = Class.forName(driverName);
			return (XMLReader) cls.newInstance();
		}
		catch (Throwable ex) {
			throw new SAXException(ex.toString());
		}
	}

	//
	//	Default log handler simply sends message to System.out
	private static class LogHandler extends Handler
	{
		// Nothing to release.
		public void close()
		{
		}

		public void flush()
		{
			System.out.flush();
		}

		public void publish(LogRecord lr)
		{
			// Prints only the raw message, with no level and no parameter substitution.
			System.out.println(lr.getMessage());
		}
	}
}
