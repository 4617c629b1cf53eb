/*
 * Builds class loaders for pluggable StylusFile implementations. CreateStylusFileClassLoader
 * returns a URLClassLoader that delegates to this class's loader and searches the
 * "<libraryName>.classpath" system property entries before the default path list.
 * SleepyClassLoader has no application parent, starts with only CustomFileSystem.jar from the bin
 * directory, and scans its classpath for com.sleepycat code on the first request for such a class.
 * ProtocolInfo pairs a class name with a classpath and creates its loader once, on first use. The
 * trace and info flags are read once, when this class initializes.
 */
package com.obdelor.stylus.io;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Logger;

/**
 * Internal support class for a dynamic StylusFile implementation.
 * <p>
 */

class StylusFileLoader
{
	private static Logger s_logger = 	StylusFileHelpers.getLogger();
	private static void TRACE(String s)
	{
		s_logger.fine(s);
	}
	private static void INFO(String s)
	{
		s_logger.info(s);
	}
	/**
	 * Captured at class initialization, so later changes to the shared logger's level do not
	 * change what this class logs.
	 */
	private static boolean doTRACE = StylusFileHelpers.doTRACE();
	private static boolean doINFO = StylusFileHelpers.doINFO();

	static ClassLoader
	CreateStylusFileClassLoader(String libraryName, String defaultClassPath)
	{
		SFFClassLoader loader =
			new SFFClassLoader(StylusFileLoader.class.getClassLoader());
		// Property entries are added before the default ones, and URLClassLoader searches URLs in
		// the order they were added, so the property can override the default path.
		loader.addPathElements(System.getProperty(libraryName + ".classpath"));
		loader.addPathElements(defaultClassPath);
		return loader;
	}

	private static class SFFClassLoader extends URLClassLoader
	{
		private SFFClassLoader(ClassLoader parent)
		{
			super(new URL[0], parent);
		}

		private void addPathElements(String pathList)
		{
			if (pathList == null)
				return;
			// Split uses the platform separator, for example ":" on Unix, so "a.jar:b.jar" gives
			// two elements.
			String[] pathElements = pathList.split(File.pathSeparator);
			for (int i = 0; i < pathElements.length; ++i) {
				try {
					if (doTRACE)
						TRACE("class path element: " + pathElements[i]);
					addURL((new File(pathElements[i])).toURL());
				}
				catch (MalformedURLException ex) {
					System.out.println(pathElements[i]
								+ " is not a valid classpath element");
				}
			}
		}
	}

	// Loads the com.sleepycat classes lazily from the given classpath,
	// on the first request for one of them.
	public static class SleepyClassLoader extends URLClassLoader
	{
		String m_classpath = null;
		boolean m_inited = false;
		public SleepyClassLoader(String classpath)
			throws IOException
		{
			// A null parent leaves only the bootstrap loader for delegation, so application
			// classes must come from URLs added here.
			super(new URL[0], null);
			m_classpath = classpath;
			String urlString = "file:///" + StylusFileHelpers.getBinDir()
				+ File.separator + "CustomFileSystem.jar";
			try {
				addURL(new URL(urlString));
			}
			catch (Throwable ex) {
				throw new IOException("Unable to add CustomFileSystem.jar" +
					" to the classpath.\n" + ex.toString());
			}
		}

		protected Class loadClass(String name, boolean resolve)
			throws ClassNotFoundException
		{
			// Names outside com.sleepycat never trigger the scan, and once m_inited is set the
			// classpath is not scanned again.
			if (!m_inited && name.startsWith("com.sleepycat")) {
				if (doINFO)
					StylusFileLoader.INFO("SleepyClassLoader loadClass initializing...");
				buildURLs(m_classpath);
				m_inited = true;
			}
			return super.loadClass(name, resolve);
		}

		private void buildURLs(String classpath)
		{
			if (doTRACE)
				TRACE("SleepyClassLoader.buildURLs " + classpath);
			// Entries are split on ";" rather than on File.pathSeparator as addPathElements does.
			String[] jarlist = classpath.split(";");
			for (int i = 0; i < jarlist.length; ++i) {
				JarFile jar = null;
				try {
					File f = new File(jarlist[i]);
					// A non-directory entry is opened as a jar and added only if some entry name
					// starts with the sleepycat package. A missing or unreadable file throws
					// IOException and is skipped.
					if (!f.isDirectory()) {
						jar = new JarFile(f);
						Enumeration entries = jar.entries();
						while (entries.hasMoreElements()) {
							JarEntry je = (JarEntry) entries.nextElement();
							if (je.getName().startsWith("com/sleepycat")
								|| je.getName().startsWith("com.sleepycat")) {
								if (doINFO)
									INFO("Jar:         " + jarlist[i]);
								addURL(f.toURL());
								break;
							}
						}
						jar.close();
						jar = null;
					}
					else {
						// If the key sleepycat subdirectory exists, add it.
						String dirName = jarlist[i]
							+ File.separator + "com"
							+ File.separator + "sleepycat";
						File dir = new File(dirName);
						if (dir.isDirectory()) {
							if (doINFO)
								INFO("Directory: " + jarlist[i]);
							addURL(f.toURL());
						}
					}
				}
				catch (IOException ex) {
					if (doTRACE) {
						TRACE(jarlist[i] + " jar skipped due to " + ex);
					}
				}
				finally {
					// Closes the jar when an exception left the loop before the normal close.
					if (jar != null) {
						try {
							jar.close();
							jar = null;
						}
						catch (Throwable ex2) {
							// ignore
						}
					}
				}
			}
		}
	}

	static class ProtocolInfo
	{
		String m_className = null;
		String m_classPath = null;	// null means use the builtin schemes
		ClassLoader m_classLoader = null;

		ProtocolInfo(String className, String classPath)
		{
			m_className = className;
			m_classPath = classPath;
		}

		ClassLoader getClassLoader()
		{
			// The loader is built once and cached for every later call.
			if (m_classLoader == null) {
				if (doTRACE)
					TRACE("Creating StylusFileLoader className=" + m_className
						+ " classpath=" + m_classPath);
				if (m_classPath == null)
					StylusFileFactory.getFactory().registerBuiltinSchemes();
				// The class name is passed as the library name, so the "<className>.classpath"
				// property is consulted.
				m_classLoader = CreateStylusFileClassLoader(m_className, m_classPath);
				if (m_classLoader == null) {
					if (doINFO)
						INFO(m_className + ": Using default class loader");
					m_classLoader = getClass().getClassLoader();
				}
			}
			return m_classLoader;
		}

		String getClassName()
		{
			return m_className;
		}

		String getClassPath()
		{
			return m_classPath;
		}

		void setClassPath(String s)
		{
			m_classPath = s;
		}
	}
}
