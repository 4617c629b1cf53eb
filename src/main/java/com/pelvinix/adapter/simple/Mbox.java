package com.pelvinix.adapter.simple;

import com.pelvinix.adapter.AdapterBase;
import com.pelvinix.adapter.InvalidFormatException;
import com.pelvinix.adapter.io.MatchInputStream;
import com.pelvinix.adapter.io.XMLWriter;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.NewsAddress;
import javax.mail.internet.ParseException;

import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * An adapter to parse a RFC822 mailbox into XML.
 */
public class Mbox extends AdapterBase {
    private static SimpleDateFormat m_isodate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    public String getUrlName() {
        return "MBox";
    }

    public String getDescription() {
        return "E-mail mbox";
    }

    public String getExtensions() {
        return "mbox,mbx";
    }

    protected void toXML(InputSource is, XMLWriter xw)
            throws IOException, InvalidFormatException, SAXException {
        if (xw == null)
            return;

        Properties props = System.getProperties();
        Session session = Session.getInstance(props, null);
        session.setDebug(false);
        MatchInputStream mis = new MatchInputStream(is.getByteStream(),
                "From ");

        xw.startElement("mailbox");
        do {
            try {
                MimeMessage msg = new MimeMessage(session, mis);
                boolean empty = (msg.getAllHeaderLines() == null || !msg.getAllHeaderLines().hasMoreElements()) &&
                    (msg.getAllRecipients() == null || msg.getAllRecipients().length == 0) &&
                    (msg.getContent() == null || (msg.getContent() instanceof String && ((String) msg.getContent()).length() == 0));
                if (!empty) {
                    xw.startElement("mail");
                    dumpPart(xw, msg, 0);
                    xw.endElement();
                }
            } catch (MessagingException me) {
                throw new InvalidFormatException(me);
            }
        } while (mis.restart());
        xw.endElement();
        xw.flush();
    }

    public static void dumpPart(XMLWriter xw, Part part, int level)
            throws IOException, MessagingException, SAXException {
        if (part instanceof Message) {
            try {
                xw.startElement("envelope");
                dumpEnvelope(xw, (Message) part);
            } catch (MessagingException me) {
                throw me;
            } catch (SAXException saxe) {
                throw saxe;
            } finally {
                xw.endElement();
            }
        }

        String ct = part.getContentType();
        xw.startElement("content");
        try {
            xw.attribute("type", new ContentType(ct).toString());
        } catch (ParseException pe) {
            // ignore
        }

        String filename = part.getFileName();
        if (filename != null)
            xw.attribute("filename", filename);

        if (part.isMimeType("text/plain")) {
            xw.characters((String) part.getContent());
        } else if (part.isMimeType("multipart/*")) {
            Multipart mp = (Multipart) part.getContent();
            int count = mp.getCount();
            for (int i = 0; i < count; i++)
                dumpPart(xw, mp.getBodyPart(i), level + 1);
        } else if (part.isMimeType("message/rfc822")) {
            dumpPart(xw, (Part) part.getContent(), level + 1);
        } else {
            Object o = part.getContent();
            if (o instanceof String) {
                StringBuffer sb = new StringBuffer((String) o);
                if (sb.length()>0 && sb.charAt(sb.length()-1) == '\u0000')
                    sb.deleteCharAt(sb.length()-1);
                xw.characters(sb);
            } else if (o instanceof InputStream) {
                InputStream is = (InputStream) o;
                if (!(is instanceof BufferedInputStream))
                    is = new BufferedInputStream(is);
                int c, i = 0;
                StringBuffer sb = new StringBuffer(80);
                while ((c = is.read()) != -1) {
                    if (i > 0 && (i % 36) == 0) {
                        sb.append("\r\n");
                        xw.characters(sb);
                        sb.delete(0, sb.length());
                    }
                    sb.append("0123456789ABCDEF".charAt((c >> 4) & 0x0f));
                    sb.append("0123456789ABCDEF".charAt(c & 0x0f));
                    i++;
                }
                xw.characters(sb);
            } else {
                xw.characters(o.toString());
            }
        }
        xw.endElement();
    }

    public static void dumpEnvelope(XMLWriter xw, Message message)
            throws IOException, MessagingException, SAXException {

        Address[] addresses = message.getFrom();
        for (int i = 0; addresses != null && i < addresses.length; i++) {
            xw.startElement("from");
            xw.characters(addresses[i].toString());
            xw.endElement();
        }

        xw.startElement("subject");
        xw.characters(message.getSubject());
        xw.endElement();

        Date d = message.getSentDate();
        if (d != null) {
            xw.startElement("date");
            xw.characters(m_isodate.format(d));
            xw.endElement();
        }

        for (int i = 0; i < 4; i++) {
            if (i < 3) {
                Message.RecipientType type;
                type = (new Message.RecipientType[] {Message.RecipientType.TO,
                                                 Message.RecipientType.CC,
                                                 Message.RecipientType.BCC})[i];
                addresses = message.getRecipients(type);
            } else {
                addresses = message.getAllRecipients();
            }
            for (int j = 0; addresses != null && j < addresses.length; j++) {

                if (i == 3 && addresses[j].getType().equals("rfc822"))
                    continue;

                xw.startElement((new String[]{"to", "cc", "bcc", addresses[j].getType()})[i]);

                if (addresses[j] instanceof NewsAddress) {
                    NewsAddress na = (NewsAddress) addresses[j];
                    if (na.getHost() != null)
                        xw.attribute("newshost", na.getHost());
                    if (na.getNewsgroup() != null)
                        xw.attribute("newsgroup", na.getNewsgroup());
                    if (na.getNewsgroup() == null ||
                            !na.getNewsgroup().equals(addresses[j].toString()))
                        xw.characters(addresses[j].toString());
                } else
                    xw.characters(addresses[j].toString());

                if (addresses[j] instanceof InternetAddress &&
                        ((InternetAddress) addresses[j]).isGroup()) {
                    InternetAddress[] ia;
                    ia = ((InternetAddress) addresses[j]).getGroup(false);
                    for (int k = 0; k < ia.length; k++) {
                        xw.startElement("group");
                        xw.characters(ia[k].toString());
                        xw.endElement();
                    }
                }
                xw.endElement();
            }
        }

        xw.startElement("headers");
        for (Enumeration e = message.getAllHeaders(); e.hasMoreElements();) {
            Header h = (Header) e.nextElement();
            if (h.getValue() != null && h.getValue().length() != 0 &&
                    h.getName() != null && h.getName().length() != 0 &&
                    h.getName().charAt(0) != '>' &&
                    !h.getName().startsWith("From ") &&
                    !h.getName().equals("From") &&
                    !h.getName().equals("To") &&
                    !h.getName().equals("Cc") &&
                    !h.getName().equals("Bcc") &&
                    !h.getName().equals("Subject") &&
                    !h.getName().equals("Date")) {
                xw.startElement(h.getName());
                xw.characters(h.getValue());
                xw.endElement();
            }
        }
        xw.endElement();

        Flags flags = message.getFlags();
        StringBuffer sb = new StringBuffer();
        Flags.Flag[] sf = flags.getSystemFlags();
        for (int i = 0; i < sf.length; i++) {
            String s;
            Flags.Flag f = sf[i];
            if (f == Flags.Flag.ANSWERED)
                s = "\\Answered";
            else if (f == Flags.Flag.DELETED)
                s = "\\Deleted";
            else if (f == Flags.Flag.DRAFT)
                s = "\\Draft";
            else if (f == Flags.Flag.FLAGGED)
                s = "\\Flagged";
            else if (f == Flags.Flag.RECENT)
                s = "\\Recent";
            else if (f == Flags.Flag.SEEN)
                s = "\\Seen";
            else
                continue;
            if (sb.length() > 0)
                sb.append(' ');
            sb.append(s);
        }
        String[] uf = flags.getUserFlags();
        for (int i = 0; i < uf.length; i++) {
            if (sb.length() > 0)
                sb.append(' ');
            sb.append(uf[i]);
        }
        xw.startElement("flags");
        xw.characters(sb.toString());
        xw.endElement();
    }

    protected ContentHandler getHandler() {
        return null;
    }
}
