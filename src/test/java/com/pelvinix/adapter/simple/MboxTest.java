/*
 * Feeds mailbox text held in strings to the Mbox adapter, which only converts to XML. Each message
 * becomes a mail element holding an envelope built from its headers and a content element holding
 * its body. A multipart body nests one content element per part. Messages are split at From lines,
 * and body delimiters that do not match the declared boundary make toXML throw
 * InvalidFormatException.
 */
package com.pelvinix.adapter.simple;

import static com.pelvinix.adapter.AdapterTrips.toXML;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvinix.adapter.InvalidFormatException;

import org.junit.jupiter.api.Test;

/** The MBox adapter (to XML only): one mail element a message, with its envelope and content. */
class MboxTest {

    @Test
    void mailboxToXML() throws Exception {
        // Two messages with CRLF endings. The first carries To, Cc, Newsgroups, a custom X-Tag and
        // a Content-Type; the second carries only From and Subject.
        String mbox = "From alice@example.com Mon Jan  1 10:00:00 2024\r\n"
                + "From: Alice <alice@example.com>\r\nTo: bob@example.com\r\nCc: carol@example.com\r\n"
                + "Newsgroups: comp.mail\r\nSubject: R&D <plan>\r\nX-Tag: one\r\n"
                + "Content-Type: text/plain; charset=ISO-8859-1\r\n\r\nHello\r\n\u00ffes\r\n\r\n"
                + "From bob@example.com Mon Jan  1 11:00:00 2024\r\nFrom: bob@example.com\r\nSubject: Re\r\n\r\nOK\r\n";
        Mbox a = new Mbox();
        a.setIndented(false);

        String xml = toXML(a, mbox, ISO_8859_1);

        // From, Subject, To and Cc get their own envelope elements, while Newsgroups, X-Tag and
        // Content-Type are also listed under headers. The first body keeps its CRLFs and the blank
        // line before the next From. The message without Content-Type gets text/plain.
        assertEquals("<mailbox><mail><envelope><from>Alice &lt;alice@example.com></from><subject>R&amp;D &lt;plan></subject>"
                + "<to>bob@example.com</to><cc>carol@example.com</cc><news newsgroup=\"comp.mail\"/>"
                + "<headers><Newsgroups>comp.mail</Newsgroups><X-Tag>one</X-Tag><Content-Type>text/plain; charset=ISO-8859-1</Content-Type></headers>"
                + "<flags/></envelope><content type=\"text/plain; charset=ISO-8859-1\">Hello\r\n\u00ffes\r\n\r\n</content></mail>"
                + "<mail><envelope><from>bob@example.com</from><subject>Re</subject><headers/><flags/></envelope>"
                + "<content type=\"text/plain\">OK\r\n</content></mail></mailbox>", xml);
    }

    @Test
    void aBlankLineBeforeFromSplitsLfAndCrMailboxes() throws Exception {
        // A mailbox with LF endings; the loop below also runs it with every \n replaced by \r.
        String mbox = "From a@example.org Mon Jan  1 10:00:00 2024\nFrom: a@example.org\nSubject: one\n\nfirst body\n\n"
                + "From c@example.org Tue Jan  2 11:00:00 2024\nFrom: c@example.org\nSubject: two\n\nsecond body\n";
        for (String eol : new String[] { "\n", "\r" }) {
            Mbox a = new Mbox();
            a.setIndented(false);

            String xml = toXML(a, mbox.replace("\n", eol), ISO_8859_1);

            // Splitting on <mail> gives one more piece than there are mail elements, so 2 means
            // the text was split into exactly two messages.
            assertEquals(2, xml.split("<mail>").length - 1, xml);
            // The second message's From line must be consumed as a separator, not left in the
            // first body.
            assertTrue(xml.contains("<subject>two</subject>") && !xml.contains("From c@"), xml);
        }
    }

    @Test
    void multipartNestsItsPartsAndBadPartsAreReported() throws Exception {
        // A single message with no leading From line. Its multipart/mixed body holds a text part
        // and a base64 attachment, delimited by --BB.
        String mbox = "From: a@example.com\r\nSubject: file\r\nMIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=BB\r\n\r\n"
                + "--BB\r\nContent-Type: text/plain\r\n\r\nsee <file>\r\n"
                + "--BB\r\nContent-Type: application/octet-stream\r\nContent-Disposition: attachment; filename=a.bin\r\n"
                + "Content-Transfer-Encoding: base64\r\n\r\nAP8K\r\n--BB--\r\n";
        Mbox a = new Mbox();
        a.setIndented(false);

        String xml = toXML(a, mbox, ISO_8859_1);

        // The base64 text AP8K decodes to the bytes 00, FF and 0A, which the content shows as hex
        // 00FF0A. The filename attribute comes from Content-Disposition.
        assertTrue(xml.contains("<content type=\"multipart/mixed; boundary=BB\"><content type=\"text/plain\">see &lt;file></content>"
                + "<content type=\"application/octet-stream\" filename=\"a.bin\">00FF0A</content></content></mail>"), xml);
        // The replace changes only the --BB delimiters; the header's boundary=BB has no leading
        // dashes, so it stays and finds no matching start.
        InvalidFormatException e = assertThrows(InvalidFormatException.class,
                () -> toXML(new Mbox(), mbox.replace("--BB", "--CC"), ISO_8859_1));
        assertTrue(e.getMessage().contains("Missing start boundary"), e.getMessage());
    }
}
