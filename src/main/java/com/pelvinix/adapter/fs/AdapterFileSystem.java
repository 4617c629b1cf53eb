package com.pelvinix.adapter.fs;

import com.obdelor.stylus.io.StylusFileHelpers;

import java.io.File;

/**
 * The layout of the adapter: file system: <code>adapter:///path</code> names
 * the configuration file or folder <code>&lt;root dir&gt;/Adapter/path</code>,
 * the default configuration directory of {@link com.pelvinix.url.AdapterUrl}.
 */
class AdapterFileSystem {

  /**
   * Returns the folder that holds the adapter configurations.
   */
  static String getRoot() {
    return StylusFileHelpers.getRootDir() + File.separator + "Adapter";
  }

  /**
   * Returns the real path of the config part of an adapter URL;
   * "" gives the root folder itself.
   */
  static String buildRealPath(String configPart) {
    if (configPart == null || configPart.length() == 0) {
      return getRoot();
    }
    return getRoot() + File.separator + configPart.replace('/', File.separatorChar);
  }

  /**
   * Returns the adapter URL of a real path under the root folder.
   */
  static String buildVirtualPath(String realPath) {
    String path = realPath;
    if (path.startsWith(getRoot())) {
      path = path.substring(getRoot().length());
    }
    path = path.replace(File.separatorChar, '/');
    while (path.startsWith("/")) {
      path = path.substring(1);
    }
    return "adapter:///" + path;
  }

  /**
   * Writes a trace message of the adapter file system.
   */
  static void logger(String msg) {
    StylusFileHelpers.getLogger().fine(msg);
  }
}
