/*
 * Checks that adapter: URLs map to paths under the Adapter folder of the root directory, and that
 * those paths map back to the URLs. The root comes from the com.pelvinix.rootdir property, which
 * the test points at a temporary folder. StylusFileHelpers' cached root is cleared by reflection
 * so the new property is read, and the finally block restores both the property and the cache for
 * later tests.
 */
package com.pelvinix.adapter.fs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obdelor.stylus.io.StylusFileHelpers;
import com.pelvinix.url.AdapterUrl;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The folder that an adapter: URL names.
 */
class AdapterFileSystemTest {

    @Test
    void mapsAdapterUrlsToTheRootDirAndBack(@TempDir Path root) throws Exception {
        // StylusFileHelpers caches the root dir on first use: clear it, and put it back after
        Field cache = StylusFileHelpers.class.getDeclaredField("validatedRootDir");
        cache.setAccessible(true);
        Object cached = cache.get(null);
        // System.setProperty returns the previous value, or null if there was none, and that value
        // is kept for the restore.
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
            // System.setProperty rejects a null value, so a property that was unset before is
            // cleared instead.
            if (property == null) {
                System.clearProperty("com.pelvinix.rootdir");
            }
            else {
                System.setProperty("com.pelvinix.rootdir", property);
            }
        }
    }
}
