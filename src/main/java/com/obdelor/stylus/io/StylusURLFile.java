/*
 * Wraps a URL as a StylusFile. A "file:" URL is resolved once, in the constructor, to a
 * java.io.File, and each method then answers from that File. Any other URL opens a fresh
 * URLConnection or stream on each call, and reports no children, not a directory, not hidden and
 * not read-only. close has nothing to release.
 */
package com.obdelor.stylus.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * A StylusFile over a <code>java.net.URL</code>, for the schemes that no
 * file system is registered for.  A "file:" URL is read, written and listed
 * through <code>java.io.File</code>; other URLs go through their URLConnection.
 */
class StylusURLFile implements StylusFile
{
	private URL m_url;
	private File m_file;	// the local file of a "file:" URL, else null

	StylusURLFile(URL url)
	{
		m_url = url;
		// The scheme test ignores case. The local path is taken from the URL's external form
		// through StylusFileHelpers.stripFile.
		if (url.getProtocol().equalsIgnoreCase("file"))
			m_file = new File(StylusFileHelpers.stripFile(url.toExternalForm()));
	}

	public StylusFile[] listFiles()
	{
		File[] files = m_file == null ? null : m_file.listFiles();
		// A non-file URL, or a File that is not a directory or cannot be listed, gives an empty
		// array rather than null.
		if (files == null)
			return new StylusFile[0];
		StylusFile[] sf = new StylusFile[files.length];
		try {
			for (int i = 0; i < files.length; i++)
				sf[i] = new StylusURLFile(files[i].toURI().toURL());
		}
		catch (IOException ex) {
			throw new RuntimeException(ex);
		}
		return sf;
	}

	public boolean isDirectory()
	{
		return m_file != null && m_file.isDirectory();
	}

	public boolean isReadOnly()
	{
		return m_file != null && m_file.exists() && !m_file.canWrite();
	}

	public void copyFromFile(String localFile) throws IOException
	{
		StylusFileHelpers.copyFromFile(this, localFile);
	}

	public void copyToFile(String localFile) throws IOException
	{
		StylusFileHelpers.copyToFile(this, localFile);
	}

	public long getModifiedTime()
	{
		if (m_file != null)
			return m_file.lastModified();
		try {
			return m_url.openConnection().getLastModified();
		}
		catch (IOException ex) {
			// Unreadable metadata reads as 0, the value URLConnection also gives for an unknown
			// time.
			return 0;
		}
	}

	public InputStream getInputStream() throws IOException
	{
		return m_file != null ? new FileInputStream(m_file) : m_url.openStream();
	}

	public OutputStream getOutputStream() throws IOException
	{
		if (m_file != null)
			return new FileOutputStream(m_file);
		URLConnection uc = m_url.openConnection();
		uc.setDoOutput(true);
		return uc.getOutputStream();
	}

	public void close()
	{
	}

	public String getName()
	{
		if (m_file != null)
			return m_file.getName();
		String path = m_url.getPath();
		// The text after the last '/': a path of /docs/b.txt gives b.txt, and a path ending in '/'
		// gives an empty name.
		return path.substring(path.lastIndexOf('/') + 1);
	}

	public String getPath()
	{
		return m_url.toExternalForm();
	}

	public long length()
	{
		if (m_file != null)
			return m_file.length();
		try {
			return m_url.openConnection().getContentLengthLong();
		}
		catch (IOException ex) {
			return 0;
		}
	}

	public boolean isDots()
	{
		return false;
	}

	public boolean isHidden()
	{
		return m_file != null && m_file.isHidden();
	}

	public boolean isLink()
	{
		return false;
	}
}
