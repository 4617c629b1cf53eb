package com.pelvinix.adapter;

import com.obdelor.stylus.io.StylusFileFactory;
import com.obdelor.stylus.io.StylusFileHelpers;
import com.pelvinix.adapter.io.NullOutputStream;
import com.pelvinix.adapter.io.SmartResult;
import com.pelvinix.adapter.io.SmartSource;
import org.apache.xerces.util.XMLChar;
import com.pelvinix.adapter.io.XMLWriter;
import com.pelvinix.url.AdapterUrl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URL;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;

public abstract class AdapterBase {
    protected SmartSource m_source;
    protected SmartResult m_result;

    public final void setSource(InputStream is) throws IOException, InvalidFormatException {
        m_source = new SmartSource(is);
    }

    public final void setSource(org.xml.sax.InputSource is) throws IOException, InvalidFormatException {
        m_source = new SmartSource(is);
    }

    public final void setSource(Source s) throws IOException, InvalidFormatException {
        if (s instanceof SmartSource) {
            m_source = (SmartSource) s;
        } else {
            m_source = new SmartSource(s);
        }
    }

    public final void setSource(File file) throws IOException, InvalidFormatException {
        m_source = new SmartSource(file);
    }

    public final void setSource(URL url) throws IOException, InvalidFormatException {
        m_source = new SmartSource(url);
    }

    public final void setResult(OutputStream os) throws IOException, InvalidFormatException {
        m_result = new SmartResult(os);
    }

    public final void setResult(Result r) throws IOException, InvalidFormatException {
        if (r instanceof SmartResult) {
            m_result = (SmartResult) r;
        } else {
            m_result = new SmartResult(r);
        }
    }

    private boolean m_from = false;

    protected final OutputStream getOutputStream() {
        if (m_result == null || m_result.getOutputStream() instanceof NullOutputStream) {
            return null;
        }
        if (!m_from) {
            throw new RuntimeException("Can only see raw output stream during fromXML() conversion");
        }
        if (m_result.getOutputStream() == null) {
            throw new RuntimeException("Can't send binary data to Writer; need an OutputStream");
        }
        return m_result.getOutputStream();
    }

    protected final Writer getWriter(String charset) throws UnsupportedEncodingException {
        if (m_result == null) {
            return null;
        }
        if (m_result.getOutputStream() instanceof NullOutputStream) {
            return Writer.nullWriter();
        }
        if (!m_from) {
            throw new RuntimeException("Can only see raw output stream during fromXML() conversion");
        }
        return m_result.getWriter(charset);
    }

    public final boolean canToXML() {
        try {
            toXML(null, null);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    private static SmartResult m_null = null;

    public final boolean canFromXML() {
        if (m_null == null) {
            m_null = new SmartResult();
        }
        boolean cando = false;

        SmartResult sr = m_result;
        m_result = m_null;
        try {
            cando = getHandler() != null;
        } catch (Exception e) {
            e.printStackTrace();
            return cando;
        } finally {
            m_result = sr;
        }
        return cando;
    }

    public static final int fullRead(InputStream is, byte[] buffer, int offset, int len) throws IOException {
        int totCount = 0;
        int buffLoc = offset;
        int ret;
        while (totCount < len) {
            ret = is.read(buffer, buffLoc, len - totCount);
            if (ret > 0) {
                totCount += ret;
                buffLoc += ret;
            } else {
                break;
            }
        }
        return totCount;
    }

    private boolean m_to = false;

    public final void toXML() throws IOException, InvalidFormatException, SAXException {
        twice();

        org.xml.sax.InputSource is = m_source.getInputSource();
        XMLWriter xw = m_result.getXMLWriter();

        if (is.getByteStream() == null) {
            throw new RuntimeException("toXML() requires a raw byte stream, not a character reader");
        }

        xw.indent(m_indented, 1, '\t', getEndOfLine());
        xw.bom(m_bom);
        
        m_from = false;
        m_to = true;
        try {
            toXML(is, xw);
        } catch (SAXException saxe) {
            if (saxe.getException() instanceof EmptyFileException) {
                throw (EmptyFileException) saxe.getException();
            } else if (saxe.getException() instanceof IOException) {
                throw (IOException) saxe.getException();
            } else {
                throw saxe;
            }
        } finally {
            m_to = false;
        }

        xw.leave(0);
        xw.flush();
    }

    public final void fromXML() throws IOException, InvalidFormatException, SAXException {
        twice();

        SAXSource ss = m_source.getSAXSource();
        XMLReader xr = m_source.getXMLReader();
        if (ss != null) {
            if (ss.getXMLReader() == null) {
                ss.setXMLReader(xr);
            }
        }
        
        m_from = true;
        m_to = false;
        ContentHandler ch;
        try {
            ch = getHandler();
        } catch (Exception e) {
            m_from = false;
            throw new SAXException("This adapter only supports converting from Native to XML", e);
        }
        if (ch == null) {
            m_from = false;
            throw new SAXException("This adapter only supports converting from Native to XML");
        }
        xr.setContentHandler(ch);
        if (ch instanceof DTDHandler) {
            xr.setDTDHandler((DTDHandler) ch);
        }
        if (ch instanceof org.xml.sax.ext.LexicalHandler) {
            try {
                xr.setProperty("http://xml.org/sax/properties/lexical-handler", ch);
            } catch (SAXNotRecognizedException saxnre) {
            } catch (SAXNotSupportedException saxnse) {
            }
        }

        if (m_source != null) {
            if (ss == null) {
                try {
                    xr.parse(m_source.getInputSource());
                } catch (SAXException saxe) {
                    if (saxe.getException() instanceof EmptyFileException) {
                        throw (EmptyFileException) saxe.getException();
                    } else
                    if (saxe.getException() instanceof IOException) {
                        throw (IOException) saxe.getException();
                    } else {
                        throw saxe;
                    }
                } finally {
                    m_from = false;
                }
            }
        }
    }

    private void twice()
    {
        if (m_source == null) {
            throw new RuntimeException("No source has been set for the adapter toXML phase");
        }
        if (m_result == null) {
            throw new RuntimeException("No result has been set for the adapter toXML phase");
        }
        if (m_to) {
            throw new RuntimeException("There is still an active toXML operation on this object");
        }
        if (m_from) {
            throw new RuntimeException("There is still an active fromXML operation on this object");
        }
    }

    public interface CloseHandler {
        void inputFromSAXFinished();
    }

    protected final void setInputFromSAXFinished() {
        m_from = false;
        if (m_closeHandler != null) {
            m_closeHandler.inputFromSAXFinished();
            m_closeHandler = null;
        }
    }

    private CloseHandler m_closeHandler;

    public void setCloseHandler(CloseHandler handler) {
        m_closeHandler = handler;
    }

    public void cancel() {
    }

    protected abstract void toXML(org.xml.sax.InputSource is, XMLWriter xw) throws IOException, InvalidFormatException, SAXException;
    protected abstract ContentHandler getHandler() throws Exception;


    public String getXSD() {
        return null;
    }


    private boolean m_bom = true;

    public final boolean getBOM() {
        return m_bom;
    }

    public final void setBOM(boolean bom) {
        m_bom = bom;
    }

    private boolean m_indented = true;

    public final boolean getIndented() {
        return m_indented;
    }

    public final void setIndented(boolean indented) {
        m_indented = indented;
    }

    public abstract String getUrlName();

    public abstract String getDescription();

    public abstract String getExtensions();

    private String m_nativeFile = null;

    public String getConfigFileExtension() {
        return null;
    }

    private StreamSource m_configStream = null;

    public final void setConfigSource(String name, InputStream is) {
        if (name == null || name.length() == 0) {
            m_configStream = new StreamSource(is);
        } else {
            m_configStream = new StreamSource(is, name);
        }
        m_configStream.setPublicId(null);   // indicates stream source
    }

    public final void setConfigSource(StreamSource ss) {
        m_configStream = ss;
    }

    public final void setConfigUrl(String list) {
        m_configStream = new StreamSource();
        m_configStream.setPublicId(list); // indicates url source
        m_adapterParams = parseConfig(list);
    }

    static final Properties parseConfig(String list) {
        Properties p = new Properties();
        if (list == null || list.length() == 0) {
            return p;
        }

        int len = 0;
        byte[] buf = new byte[list.length()];
        String left = "";
        for (int i = 0; i <= list.length(); i++) {
            byte one = (byte) ((i == list.length()) ? ':' : list.charAt(i));
            if (one == '=') {
                left = getStringFromByteArray(buf, 0, len);
                len = 0;
            } else
            if (one == ':') {
                p.put(left, getStringFromByteArray(buf, 0, len));
                len = 0;
            } else
            if (one == '%' && i < list.length() - 2) {
                int hi = isHexChar(list.charAt(i + 1));
                if (hi != -1) {
                    int lo = isHexChar(list.charAt(i + 2));
                    if (lo != -1) {
                        one = (byte) ((hi << 4) | lo);
                        i += 2;
                    }
                }
                buf[len++] = one;
            } else {
                buf[len++] = one;
            }
        }
        
        return p;
    }

    private static String getStringFromByteArray(byte[] buf, int offset, int length) {
        if (length == 0) {
            return "";
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(buf, 0, length);
        Reader r = null;
        try {
            r = new InputStreamReader(bais, "UTF-8");
        } catch (UnsupportedEncodingException uee) {
            uee.printStackTrace();
        }
        StringBuffer sb = new StringBuffer(length);
        try {
            for (;;) {
                int c = r.read();
                if (c == -1) {
                    break;
                }
                sb.append((char) c);
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        return sb.toString();
    }

    public final StreamSource getConfigSource() {
        return m_configStream;
    }

    public final void setNativeFile(String file) {
        if (m_nativeFile == null) {
            m_nativeFile = file;
        }
    }

    public final String getNativeFile() {
        return m_nativeFile;
    }

    private Hashtable m_adapterParams = null;

    public static String getParametersList() {
        //Use UTF-8 as default
        String encoding = "utf-8";
        return "newline|choice|Line separator|crlf|cr|mac|lf|unix|crlf|dos|lfcr|nel|null|platform\n" +
               "encoding|name|Encoding|" + encoding;
    }

    public final String getEndOfLine() {
        String eol = getAdapterParam("newline");
        if (eol == null || eol.length() == 0) {
            eol = System.getProperty("line.separator");
        }

        if (eol == null || eol.length() == 0) {
            return "\r\n";
        }
        eol = eol.toLowerCase();
        if (eol.equals("cr") || eol.equals("mac")) {
            return "\r";
        } else
        if (eol.equals("lf") || eol.equals("unix")) {
            return "\n";
        } else
        if (eol.equals("crlf") || eol.equals("dos")) {
            return "\r\n";
        } else
        if (eol.equals("lfcr")) {
            return "\n\r";
        } else
        if (eol.equals("nel")) {
            return "\u0085";
        } else
        if (eol.equals("null")) {
            return "\u0000";
        } else {
            return System.getProperty("line.separator");
        }
    }

    public final String getAdapterParam(String name) {
        if (m_adapterParams == null) {
            return null;
        }
        return (String) m_adapterParams.get(name);
    }

    public final void setAdapterParam(String name, String value) {
        if (name == null) {
            return;
        }
        if (m_adapterParams == null) {
            m_adapterParams = new Properties();
        }
        if (value == null) {
            m_adapterParams.remove(name);
        } else {
            m_adapterParams.put(name, value);
        }
    }

    protected static final boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    protected static final boolean isTrue(String s) {
        if (isEmpty(s)) {
            return false;
        }
        return "YyTt1".indexOf(s.charAt(0)) > -1;
    }

    protected static final int isHexChar(char c) {
        if (c >= '0' && c <= '9') {
            return c - '0';
        } else
        if (c >= 'A' && c <= 'F') {
            return c - 'A' + 10;
        } else
        if (c >= 'a' && c <= 'f') {
            return c - 'a' + 10;
        } else {
            return -1;
        }
    }

    public static final boolean toBoolean(String s) {
        return s == null ? false : s.equals("1") || s.equals("true") ? true : false;
    }

    public static final int toInteger(String s, int base) {
        if (s == null) {
            return 0;
        }
        int left = 0;
        for (; left < s.length() && (s.charAt(left) == ' ' || s.charAt(left) == '\t'); left++);
        int digit, value = 0;
        for (; left < s.length();) {
            char c = s.charAt(left++);
            digit = -1;
            if (c >= '0' && c <= '9') {
                digit = c - '0';
            } else
            if (c >= 'A' && c <= 'Z') {
                digit = c - 'A' + 10;
            } else
            if (c >= 'a' && c <= 'z') {
                digit = c - 'a' + 10;
            }
            if (digit < 0 || digit >= base) {
                break;
            }
            value = value * base + digit;
        }
        return value;
    }

    private HashMap m_ncnames = new HashMap();

    protected final String fixNCName(String ncname) {
        return fixNCName(ncname, m_ncnames);
    }

    public static String fixNCName(String ncname, Map used) {
        if (ncname == null || ncname.length() == 0) {
            return "field";
        }
        String s = used == null ? null : (String) used.get(ncname);
        if (s != null) {
            return s;
        }
        int i, z = ncname.length();
        StringBuffer sb = new StringBuffer();
        char c;
        if (z > 3 && (ncname.charAt(0) == 'x' || ncname.charAt(0) == 'X') &&
            (ncname.charAt(1) == 'm' || ncname.charAt(1) == 'M') &&
            (ncname.charAt(2) == 'l' || ncname.charAt(2) == 'L')) {
            sb.append("_xFFFF_");
        }
        for (i = 0; i < z; i++) {
            c = ncname.charAt(i);
            if (c == ' ') {
                c = '_';
            }
            if (c == ':' || (i == 0 && c != '_' && !XMLChar.isNCNameStart(c)) ||
                (i > 0 && !XMLChar.isNCName(c))) {
                char ch1 = "0123456789ABCDEF".charAt((c & 0xf000) >> 12);
                char ch2 = "0123456789ABCDEF".charAt((c & 0x0f00) >> 8);
                char ch3 = "0123456789ABCDEF".charAt((c & 0x00f0) >> 4);
                char ch4 = "0123456789ABCDEF".charAt(c & 0x000f);
                sb.append("_x");
                sb.append(ch1);
                sb.append(ch2);
                sb.append(ch3);
                sb.append(ch4);
                sb.append('_');
            } else {
                sb.append(c);
            }
        }
        s = sb.toString();
        if (used != null) {
            used.put(ncname, s);
        }
        return s;
    }

    private HashMap m_edinames = new HashMap();

    protected final String fixEDIName(String ediname) {
        return fixEDIName(ediname, m_edinames);
    }

    public static String fixEDIName(String ediname, Map used) {
        if (ediname == null || ediname.length() == 0) {
            return "field";
        }
        String s = used == null ? null : (String) used.get(ediname);
        if (s != null) {
            return s;
        }
        char c = ediname.charAt(0);
        int i, z = ediname.length();
        StringBuffer sb = new StringBuffer();
        if (z > 3 && (c == 'x' || c == 'X') &&
            (ediname.charAt(1) == 'm' || ediname.charAt(1) == 'M') &&
            (ediname.charAt(2) == 'l' || ediname.charAt(2) == 'L')) {
            sb.append('_');
        } else
        if (c < 'A' || c > 'z' || (c > 'Z' && c < 'a')) {
            sb.append('_');
        }
        boolean uc = true; // uppercase next
        for (i = 0, c = 0; i < z; i++) {
            c = ediname.charAt(i);
            if (c >= 'A' && c <= 'Z') {
                if (uc) {
                    sb.append(c);
                } else {
                    sb.append((char) (c - 'A' + 'a'));
                }
                uc = false;
            } else
            if (c >= 'a' && c <= 'z') {
                if (uc) {
                    sb.append((char) (c - 'a' + 'A'));
                } else {
                    sb.append(c);
                }
                uc = false;
            } else
            if (c >= '0' && c <= '9') {
                sb.append(c);
                uc = true;
            } else {
                uc = true;
            }
        }
        s = sb.toString();
        if (used != null) {
            used.put(ediname, s);
        }
        return s;
    }

/////////
////////// Testing functions
/////////

    public static void main(String[] args) {
        String testDir = "";
        String testSet = null;
        boolean heavy = false;

        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-d") && i < args.length - 1) {
                testDir = args[i + 1];
                if (!testDir.endsWith("/") && !testDir.endsWith("\\")) {
                    testDir = testDir + '/';
                }
            } else
            if (args[i].equals("-k") && i < args.length - 1) {
                StylusFileFactory.unlockAPI(args[i + 1]);
            } else
            if (args[i].equals("-t") && i < args.length - 1) {
                testSet = (testSet == null ? "" : testSet + ',') + args[i + 1];
            } else
            if (args[i].equals("-x")) {
                heavy = true;
            }
        }

        String[] classes = new String[AdapterUrl.getAdapters().size()];
        Enumeration e = AdapterUrl.getAdapters().elements();
        for (int i = 0; e.hasMoreElements(); i++) {
            classes[i] = (String) e.nextElement();
        }
        Arrays.sort(classes);

        PrintStream ps = new PrintStream(System.out, true);
        int exit = 0;
        for (int n = 0; n < classes.length; n++) {
            try {
                AdapterBase ab = (AdapterBase) Class.forName(classes[n]).newInstance();
                if (testSet != null && testSet.indexOf(ab.getUrlName()) == -1) {
                    continue;
                }
                ps.println("Testing " + ab.getUrlName() + "-->");
                int errors = ab.test(ps, testDir, heavy);
                if (errors == 0) {
                    ps.println();
                    ps.println("<--" + ab.getUrlName() + " tested ok");
                } else {
                    ps.println("<--" + ab.getUrlName() + " tests had " + errors + " errors");
                    exit |= 1;
                }
            } catch (Exception e1) {
                exit |= 2;
                e1.printStackTrace();
            }
        }
        System.exit(exit);
    }

    protected int test(PrintStream ps, String testDir, boolean heavy) {
        int errors = 0;
        String[] name = new File(testDir + getUrlName()).list();
        if (name == null) {
            return 0;
        }
        String extall = getExtensions().toLowerCase();
        String extuse = extall.indexOf(',') == -1 ? extall : extall.substring(0, extall.indexOf(','));

        for (int test = 0; test < name.length; test++) {
            AdapterBase ab;
            try {
                ab = (AdapterBase) Class.forName(getClass().toString().substring(6)).newInstance();
            } catch (Exception e) {
                e.printStackTrace();
                return 1;
            }

            int period = name[test].lastIndexOf('.');
            if (period == -1 ||
                extall.indexOf(name[test].toLowerCase().substring(period + 1)) == -1) {
                continue;
            }

            extuse = name[test].toLowerCase().substring(period + 1);
        
            Properties p = new Properties();
            InputStream is;
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(testDir + getUrlName() + '/' + name[test] + ".testing");
                p.load(fis);
                fis.close();
            } catch (IOException fnfe) {
            }

            boolean failureExpected = false;

            for (Enumeration e = p.propertyNames(); e.hasMoreElements();) {
                String key = (String) e.nextElement();
                String value = p.getProperty(key);
                if (key.length() > 0 && key.charAt(0) == '@') {
                    if (key.equals("@broken")) {
                        failureExpected = isTrue(value);
                    }
                    continue;
                }
                ab.setAdapterParam(key, value);
            }
            ab.setBOM(false);

            ab.setNativeFile(testDir + getUrlName() + '/' + name[test]);
            if (ab.getConfigFileExtension() != null) {
                try {
                    String s = testDir + getUrlName() + '/' + name[test] + '.' + ab.getConfigFileExtension();
                    fis = new FileInputStream(s);
                    ab.setConfigSource(s, fis);
                } catch (FileNotFoundException fnfe) {
                }
            }

            ps.print("--");
            ps.print(name[test]);
            if (name[test].length() < 68) {
                ps.print("--------------------------------------------------------------------".substring(0, 68 - name[test].length()));
            }
            ps.println("--");

            File debugdir = new File(testDir + "Debug");
            debugdir.mkdir();

            String base = testDir + "Debug/" + name[test].substring(0, period);

            ps.print("toXML --- " + testDir + getUrlName() + '/' + name[test]);       
            boolean passed = false;
            
            try {
                is = new FileInputStream(testDir + getUrlName() + '/' + name[test]);
                OutputStream os = new FileOutputStream(base + ".xml");
                ab.setSource(is);
                ab.setResult(os);
                ab.toXML();
                is.close();
                os.close();
                if (failureExpected) {
                    failureExpected = false;
                    ps.print("- EXPECTED FAILURE DID NOT OCCUR");
                    throw new InvalidFormatException();
                }
                ps.print(" - PARSING");
                org.xml.sax.InputSource in = new org.xml.sax.InputSource(base + ".xml");
                in.setByteStream(new FileInputStream(base + ".xml"));
                StylusFileHelpers.createXMLReader().parse(in);
                ps.println(" - PASS");
                passed = true;
            } catch (FileNotFoundException fnfe) {
                ps.println();
                fnfe.printStackTrace(ps);
                errors++;
            } catch (IOException ioe) {
                ps.println();
                ioe.printStackTrace(ps);
                errors++;
            } catch (SAXException saxe) {
                ps.println();
                saxe.printStackTrace(ps);
                errors++;
            } catch (EmptyFileException ife) {
                ps.println(" - EMPTY(PASS)");
            } catch (InvalidFormatException ife) {
                if (failureExpected) {
                    ps.println(" - ABORT(PASS)");
                } else {
                    ps.println();
                    ife.printStackTrace(ps);
                    errors++;
                }
            } finally {
                System.out.flush();
                System.err.flush();
            }
            if (!passed) {
                continue;
            }
            
            if (ab.canFromXML()) {
                ps.print("fromXML - " + base + ".xml");
                
                passed = false;
                
                try {
                    is = new FileInputStream(base + ".xml");
                    OutputStream os = new FileOutputStream(base + '.' + extuse);
                    ab.setSource(is);
                    ab.setResult(os);
                    ab.fromXML();
                    is.close();
                    os.close();
                    ps.println(" - PASS");
                    passed = true;
                } catch (FileNotFoundException fnfe) {
                    ps.println();
                    fnfe.printStackTrace(ps);
                    errors++;
                } catch (IOException ioe) {
                    ps.println();
                    ioe.printStackTrace(ps);
                    errors++;
                } catch (SAXException saxe) {
                    ps.println();
                    saxe.printStackTrace(ps);
                    errors++;
                } catch (EmptyFileException ife) {
                    ps.println(" - EMPTY(PASS)");
                } catch (InvalidFormatException ife) {
                    if (failureExpected) {
                        ps.println(" - ABORT(PASS)");
                    } else {
                        ps.println();
                        ife.printStackTrace(ps);
                        errors++;
                    }
                } finally {
                    System.out.flush();
                    System.err.flush();
                }
                if (!passed) {
                    continue;
                }
                
                ps.print("toXML --- " + base + '.' + extuse);

                try {
                    is = new FileInputStream(base + '.' + extuse);
                    OutputStream os = new FileOutputStream(base + ".copy.xml");
                    ab.setSource(is);
                    ab.setResult(os);
                    ab.toXML();
                    is.close();
                    os.close();
                    ps.print(" - PARSING");
                    org.xml.sax.InputSource in = new org.xml.sax.InputSource(base + ".copy.xml");
                    in.setByteStream(new FileInputStream(base + ".copy.xml"));
                    StylusFileHelpers.createXMLReader().parse(in);
                    ps.println(" - PASS");
                } catch (FileNotFoundException fnfe) {
                    ps.println();
                    fnfe.printStackTrace(ps);
                    errors++;
                } catch (IOException ioe) {
                    ps.println();
                    ioe.printStackTrace(ps);
                    errors++;
                } catch (SAXException saxe) {
                    ps.println();
                    saxe.printStackTrace(ps);
                    errors++;
                } catch (EmptyFileException ife) {
                    ps.println(" - EMPTY(PASS)");
                } catch (InvalidFormatException ife) {
                    if (failureExpected) {
                        ps.println(" - ABORT(PASS)");
                    } else {
                        ps.println();
                        ife.printStackTrace(ps);
                        errors++;
                    }
                } finally {
                    System.out.flush();
                    System.err.flush();
                }
            }
        }
        System.out.flush();
        System.err.flush();
        return errors;
    }
}
