/*
 * Declares what a file reached through the Stylus Studio file system offers: listing children,
 * type and attribute queries, copying to and from local paths, byte streams for reading and
 * writing, and a close call.
 */
package com.obdelor.stylus.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Interface to access files through the Stylus Studio file system.
 *
 */
public interface StylusFile 
{
    public StylusFile[] listFiles();

    public boolean isDirectory();

    public boolean isReadOnly();
    
    /**
     * Both copy methods name the local side by a path string, not by another StylusFile.
     */
    public void copyFromFile(String localFile) throws IOException;
    void copyToFile(String localFile) throws IOException;
    
    public long getModifiedTime();

    public InputStream getInputStream() throws java.io.IOException;
    public OutputStream getOutputStream() throws java.io.IOException;

    void close();
    
    // METHODS REPLACING JAVA File METHODS
    public String getName();
    public String getPath();
    public long length();

    boolean isDots();
    boolean isHidden();
    boolean isLink();
}
