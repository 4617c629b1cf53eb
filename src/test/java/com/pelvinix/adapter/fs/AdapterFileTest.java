package com.pelvinix.adapter.fs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.pelvinix.adapter.AdapterBase;
import com.pelvinix.adapter.io.Bridge;
import com.pelvinix.converter.Configuration;
import com.pelvinix.url.AdapterUrl;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The adapter: file system between a native file and a Bridge, as AdapterFile
 * runs it once its licence check has passed.
 */
class AdapterFileTest {

    @TempDir
    Path m_dir;

    /** the AdapterFile of the last toXML */
    private AdapterFile m_file;

    /**
     * Stands in for the licensed constructor, whose licence check throws here:
     * an AdapterFile whose init has not run, given the tail and the adapter that
     * init makes from the url.  Its setException/checkException are the real ones.
     */
    static AdapterFile adapterFile(String url) throws Exception {
        // allocateInstance makes the object without running any constructor, so every field stays
        // at its default until it is set below.
        Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        f.setAccessible(true);
        Object unsafe = f.get(null);
        AdapterFile af = (AdapterFile) unsafe.getClass().getMethod("allocateInstance", Class.class)
            .invoke(unsafe, AdapterFile.class);
        AdapterUrl u = new AdapterUrl(url);
        // The tail here is the native file's URI after the '?', and the adapter is the class the
        // url names, with its parameters.
        af.m_tail = u.getTailPart();
        af.m_adapter = (AdapterBase) Class.forName(u.getAdapterClassName()).getDeclaredConstructor().newInstance();
        af.m_adapter.setConfigUrl(u.getAdapterParms());
        // Without a BOM the output starts with the XML declaration the assertion compares.
        af.m_adapter.setBOM(false);
        return af;
    }

    /** Runs toXML from the native file into a Bridge as getInputStream() does; returns the Bridge's reader. */
    private InputStream toXML(String adapter, String name, String text, boolean thread) throws Exception {
        Path in = Files.writeString(m_dir.resolve(name), text);
        AdapterFile f = adapterFile("adapter:///" + adapter + "?" + in.toUri());
        Bridge b = new Bridge(new Configuration());
        AdapterRunner ar = new AdapterRunner(f, f.m_adapter, b, new FileInputStream(in.toFile()), true);
        // Threaded, the runner writes into the Bridge while this thread reads; inline, run() has
        // finished before the reader is returned, so both orders are covered.
        if (thread) {
            Thread t = new Thread(ar);
            b.setThread(true, t);
            t.start();
        }
        else {
            b.setThread(true, Thread.currentThread());
            ar.run();
        }
        m_file = f;
        return b.getInputStream();
    }

    /**
     * Both modes must give the same document; whitespace between tags is dropped before comparing,
     * since indenting is not under test.
     */
    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void nativeToXMLThroughTheBridge(boolean thread) throws Exception {
        InputStream xml = toXML("CSV:first=yes", "in.csv", "name,age\nAnn,7\n", thread);
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><table><row><name>Ann</name><age>7</age></row></table>",
            new String(xml.readAllBytes(), "UTF-8").replaceAll(">\\s+<", "><"));
        // This passes only if the adapter left no exception on the AdapterFile.
        m_file.checkException("read");
    }

    @Test
    void xmlToNativeAtTheAbsolutePathOfTheTail() throws Exception {
        Path out = m_dir.resolve("out.csv");
        // first=yes makes the first row the column names, so the header line written back is
        // name,age.
        AdapterFile f = adapterFile("adapter:///CSV:first=yes?" + out.toUri());
        OutputStream os = f.getOutputStream();
        os.write("<table><row><name>Ann</name><age>7</age></row></table>".getBytes("UTF-8"));
        os.close();
        f.close();
        assertEquals(List.of("name,age", "Ann,7"), Files.readAllLines(out));
    }

    @Test
    void aFailingAdapterReachesTheReaderAndCheckException() throws Exception {
        InputStream xml = toXML("Pyx", "in.pyx", "(a\nZ\n", false);
        // The reader sees the failure as an IOException whose cause carries the adapter's message.
        IOException read = assertThrows(IOException.class, () -> xml.readAllBytes());
        assertEquals("Unknown Pyx event in line 2", read.getCause().getMessage());
        // checkException throws the same failure again, with its argument appended in braces.
        IOException check = assertThrows(IOException.class, () -> m_file.checkException("AdapterFile.getInputStream()"));
        assertEquals("Unknown Pyx event in line 2 {AdapterFile.getInputStream()}", check.getMessage());
    }
}
