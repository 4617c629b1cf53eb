/*
 * Checks how StUrl resolves a reference against a base URL into a canonical URL, and into a local
 * path for file URLs. It covers relative and absolute paths, Windows and UNC paths, other URI
 * schemes, and adapter URLs, which split into a class, parameters and a tail.
 */
package com.pelvinix.url;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

/** URL resolution that the adapter: file system and the config files rest on. */
class StUrlTest {

    @Test
    void relativeUrlResolvesAgainstAFileBase() {
        // The "../" climbs from the base's directory conv to its parent, so the data folder
        // resolves beside conv.
        StUrl url = StUrl.newInstance("../data/in put.csv", "file:///home/juva/conv/x.conv");

        // The space is percent-encoded in the canonical URL but decoded in the local path; the
        // next assertion checks that parsing the canonical form back gives the same path.
        assertEquals("file:///home/juva/data/in%20put.csv", url.getCanonical());
        assertEquals("/home/juva/data/in put.csv", url.getLocalFilePath());
        assertEquals("/home/juva/data/in put.csv", StUrl.newInstance(url.getCanonical(), null).getLocalFilePath());
    }

    @Test
    void absolutePathsKeepTheirFileOnLinuxAndWindows() {
        // An absolute path ignores the http base and still becomes a file URL.
        assertEquals("file:///tmp/a.csv", StUrl.newInstance("/tmp/a.csv", "http://host/x.xml").getCanonical());
        StUrl windows = StUrl.newInstance("C:\\data\\a.csv", null);
        assertEquals("file:///C:/data/a.csv", windows.getCanonical());
        // The local path of a drive URL keeps forward slashes and drops the slash that precedes
        // the drive letter in the URL.
        assertEquals("C:/data/a.csv", StUrl.newInstance(windows.getCanonical(), null).getLocalFilePath());
        assertEquals("file://server/share/a.csv", StUrl.convertPathnameToUrl("\\\\server\\share\\a.csv"));
        String relative = StUrl.newInstance("a.csv", null).getCanonical();
        // With a null base a bare name resolves against the working directory, so the expected
        // path comes from File's own URI for that directory.
        assertEquals(new File("a.csv").getAbsoluteFile().toURI().getPath(), relative.substring("file://".length()));
    }

    @Test
    void otherSchemesResolveAsUris() {
        StUrl url = StUrl.newInstance("b/c.xml", "http://host/a/x.xml");

        assertEquals("http://host/a/b/c.xml", url.getCanonical());
        assertNull(url.getLocalFilePath());
        assertEquals("dbxml:///db/c.dbxml", StUrl.newInstance("c.dbxml", "dbxml:///db/x.dbxml").getCanonical());
    }

    @Test
    void adapterUrlGivesClassParametersAndTail() {
        // The short name CSV maps to a full class name, and the parameters keep %3B encoded. The
        // tail stays as written, while the canonical form resolves it against the base.
        StUrl url = StUrl.newInstance("adapter:///CSV:first=yes:sep=%3B?in.csv", "file:///data/p.xml");

        assertTrue(url instanceof AdapterUrl);
        AdapterUrl au = (AdapterUrl) url;
        assertEquals("com.pelvinix.adapter.simple.CommaSepValue", au.getAdapterClassName());
        assertEquals("first=yes:sep=%3B", au.getAdapterParms());
        assertEquals("in.csv", au.getTailPart());
        assertNull(au.getLocalFilePath());
        assertEquals("adapter:///CSV:first=yes:sep=%3B?file:///data/in.csv", au.getCanonical());

        // A "./orders.conv" where the class name would go is a config file resolved against the
        // base, and it selects the flat adapter class.
        AdapterUrl conv = (AdapterUrl) StUrl.newInstance("adapter:///./orders.conv?in.txt", "file:///data/p.xml");
        assertEquals("com.pelvinix.adapter.flat.Flat", conv.getAdapterClassName());
        assertEquals("/data/orders.conv", conv.getConfigUrl().getLocalFilePath());
    }
}
