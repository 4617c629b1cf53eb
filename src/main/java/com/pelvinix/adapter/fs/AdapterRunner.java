package com.pelvinix.adapter.fs;

import com.pelvinix.adapter.AdapterBase;
import com.pelvinix.adapter.io.Bridge;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Runs the adapter of an {@link AdapterFile} between the native stream and a
 * {@link Bridge}: toXML from the native input into the Bridge, or fromXML
 * from the Bridge into the native output.  It runs on the caller's thread
 * or on a thread of its own.
 */
class AdapterRunner implements Runnable {

  private AdapterFile m_file;
  private AdapterBase m_adapter;
  private Bridge m_bridge;
  private InputStream m_nis;
  private OutputStream m_nos;
  private boolean m_closeWhenDone;

  /**
   * A runner from the native input to XML in the Bridge.
   * @param closeWhenDone true if the native stream is closed at the end.
   */
  AdapterRunner(AdapterFile f, AdapterBase a, Bridge b, InputStream nis, boolean closeWhenDone) {
    m_file = f;
    m_adapter = a;
    m_bridge = b;
    m_nis = nis;
    m_closeWhenDone = closeWhenDone;
  }

  /**
   * A runner from XML in the Bridge to the native output.
   * @param closeWhenDone true if the native stream is closed at the end.
   */
  AdapterRunner(AdapterFile f, AdapterBase a, Bridge b, OutputStream nos, boolean closeWhenDone) {
    m_file = f;
    m_adapter = a;
    m_bridge = b;
    m_nos = nos;
    m_closeWhenDone = closeWhenDone;
  }

  public void run() {
    if (m_nis != null) {
      runToXML();
    }
    else {
      runFromXML();
    }
  }

  private void runToXML() {
    try {
      m_adapter.setSource(m_nis);
      m_adapter.setResult(m_bridge.getOutputStream());
      m_adapter.toXML();
    }
    catch (Throwable t) {
      AdapterFile.log("AdapterRunner toXML: " + t);
      m_bridge.setException(t);
      m_file.setException(t);
    }
    finally {
      close(m_bridge.getOutputStream());
      if (m_closeWhenDone) {
        close(m_nis);
      }
    }
  }

  private void runFromXML() {
    try {
      m_adapter.setSource(m_bridge.getInputStream());
      m_adapter.setResult(m_nos);
      m_adapter.fromXML();
    }
    catch (Throwable t) {
      AdapterFile.log("AdapterRunner fromXML: " + t);
      m_file.setException(t);
    }
    finally {
      close(m_bridge.getInputStream());
      try {
        m_nos.flush();
      }
      catch (IOException e) {
        m_file.setException(e);
      }
      if (m_closeWhenDone) {
        close(m_nos);
      }
    }
  }

  private void close(java.io.Closeable c) {
    try {
      c.close();
    }
    catch (IOException e) {
      m_file.setException(e);
    }
  }
}
