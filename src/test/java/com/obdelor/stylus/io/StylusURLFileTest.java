/*
 * Tests StylusURLFile on real file URLs in a temporary folder, plus the static paths of
 * StylusFileFactory and StylusFileHelpers that need no licence. The licence manager of
 * StylusFileMgr accepts no key, so the checked path of createSource is expected to fail with the
 * licenseThrow text.
 */
package com.obdelor.stylus.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Path;

import javax.xml.transform.TransformerException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * StylusURLFile, the StylusFile of StylusFileFactory for a URL with no registered scheme; and the
 * factory's and helpers' static paths that run without a licence.
 */
class StylusURLFileTest {

    @Test
    void writesReadsAndListsAFileUrl(@TempDir Path dir) throws Exception {
        // toUri percent-encodes the space in "a b.txt", so getName and the listing must give the
        // plain name back.
        StylusURLFile f = new StylusURLFile(dir.resolve("a b.txt").toUri().toURL());
        try (OutputStream os = f.getOutputStream()) {
            os.write("hello".getBytes("UTF-8"));
        }
        try (InputStream is = f.getInputStream()) {
            assertEquals("hello", new String(is.readAllBytes(), "UTF-8"));
        }
        assertEquals(5, f.length());
        assertEquals("a b.txt", f.getName());

        // The folder URL acts as a directory, and its listing holds only the file just written.
        StylusURLFile d = new StylusURLFile(dir.toUri().toURL());
        assertTrue(d.isDirectory());
        StylusFile[] files = d.listFiles();
        assertEquals(1, files.length);
        assertEquals("a b.txt", files[0].getName());
        assertEquals(5, files[0].length());
    }

    @Test
    void createSourceReportsTheLicenceAndNamesTheResolvedUri(@TempDir Path dir) throws Exception {
        // With the check flag true, createSource runs the licence check and is expected to throw a
        // TransformerException.
        TransformerException e = assertThrows(TransformerException.class,
            () -> StylusFileFactory.createSource("a.xml", dir.toUri().toString(), true));
        assertTrue(e.getMessage().contains("A licence is needed"), e.getMessage());

        // With the flag false, the source is made though missing.xml does not exist, and its
        // system id resolves against the folder URI.
        assertEquals(dir.resolve("missing.xml"), Path.of(URI.create(
            StylusFileFactory.createSource("missing.xml", dir.toUri().toString(), false).getSystemId())));
    }

    @Test
    void theBinDirOfAClassesFolderIsItsRoot() {
        assertTrue(new File(StylusFileHelpers.getBinDir(), "com/obdelor/stylus/io/StylusFileHelpers.class").isFile(),
            StylusFileHelpers.getBinDir());
    }
}
