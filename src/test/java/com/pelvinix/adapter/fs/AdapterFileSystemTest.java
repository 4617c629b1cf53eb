package com.pelvinix.adapter.fs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obdelor.stylus.io.StylusFileHelpers;
import com.pelvinix.url.AdapterUrl;
import com.pelvinix.url.StUrl;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * adapter: URLs: the folder they name, and how they resolve against a base.
 */
class AdapterFileSystemTest {

    @Test
    void mapsAdapterUrlsToTheRootDirAndBack(@TempDir Path root) throws Exception {
        // StylusFileHelpers caches the root dir on first use: clear it, and put it back after
        Field cache = StylusFileHelpers.class.getDeclaredField("validatedRootDir");
        cache.setAccessible(true);
        Object cached = cache.get(null);
        String property = System.setProperty("com.pelvinix.rootdir", root.toString());
        cache.set(null, null);
        try {
            String real = root + File.separator + "Adapter" + File.separator + "sub" + File.separator + "x.conv";
            AdapterUrl url = new AdapterUrl("adapter:///sub/x.conv");
            assertEquals(real, AdapterFileSystem.buildRealPath(url.getConfigPart()));
            assertEquals(real, url.getConfigUrl().getLocalFilePath());
            assertEquals("adapter:///sub/x.conv", AdapterFileSystem.buildVirtualPath(real));
            assertEquals(root + File.separator + "Adapter",
                AdapterFileSystem.buildRealPath(new AdapterUrl("adapter:///").getConfigPart()));
        }
        finally {
            cache.set(null, cached);
            if (property == null) {
                System.clearProperty("com.pelvinix.rootdir");
            }
            else {
                System.setProperty("com.pelvinix.rootdir", property);
            }
        }
    }

    /** outputStreamResolver opens the url resolved as here; it cannot run itself behind the licence */
    @Test
    void resolvesARelativeHrefAgainstItsBase() {
        assertEquals("adapter:///JavaProps?file:///dir/out.properties",
            StUrl.newInstance("adapter:///JavaProps?out.properties", "file:///dir/p.xml").getCanonical());
        assertEquals("http://host/dir/x.xml", StUrl.newInstance("x.xml", "http://host/dir/p.xml").getCanonical());
    }
}
