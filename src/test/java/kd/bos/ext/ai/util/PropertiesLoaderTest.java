/*
 * Checks that PropertiesLoader caches each file by name and charset: a file is read once, later
 * edits show only after reload, clearCache empties the cache, and a missing file raises a
 * RuntimeException with its name.
 */
package kd.bos.ext.ai.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class PropertiesLoaderTest {

    @Test
    public void getPropertyReadsTheFileOnceWithOrWithoutDefault() {
        // Cleared first so entries left by other tests cannot satisfy the reads below.
        PropertiesLoader.clearCache();
        assertTrue(PropertiesLoader.getProperty("host.properties", "YZJ_TOKEN_URL").endsWith("/getAccessToken"));
        assertNull(PropertiesLoader.getProperty("host.properties", "NO_KEY"));
        assertEquals("fallback", PropertiesLoader.getProperty("host.properties", "NO_KEY", "fallback", "UTF-8"));
        // Loading without a charset gives the same cached object as UTF-8, so UTF-8 is the
        // default.
        assertSame(PropertiesLoader.load("host.properties"), PropertiesLoader.load("host.properties", "UTF-8"));
        // Keys pair the stored file name, here with the ext-ai prefix, and the charset.
        assertTrue(PropertiesLoader.getCachedFiles().contains("ext-aihost.properties|UTF-8"));
        PropertiesLoader.clearCache();
        assertTrue(PropertiesLoader.getCachedFiles().isEmpty());
    }

    @Test
    public void missingFileThrows() {
        try {
            PropertiesLoader.load("no-such.properties");
            fail();
        } catch (RuntimeException e) {
            assertEquals("Properties file not found: no-such.properties", e.getMessage());
        }
    }

    @Test
    public void reloadReadsTheFileAgain() throws Exception {
        // Written into the classpath root so the loader finds it as a resource.
        File file = new File(PropertiesLoaderTest.class.getResource("/").toURI().resolve("reload-test.properties"));
        Files.write(file.toPath(), "name=一\n".getBytes(StandardCharsets.UTF_8));
        assertEquals("一", PropertiesLoader.getProperty("reload-test.properties", "name"));
        Files.write(file.toPath(), "name=二\n".getBytes(StandardCharsets.UTF_8));
        // Still the cached value: the edited file is not read again.
        assertEquals("一", PropertiesLoader.getProperty("reload-test.properties", "name"));
        assertEquals("二", PropertiesLoader.reload("reload-test.properties").getProperty("name"));
        assertEquals("二", PropertiesLoader.getProperty("reload-test.properties", "name"));
    }
}
