/*
 * Converts dBase II tables to XML and back. When reading, readHeader checks and parses the
 * 521-byte header into a DbfHeader of field types, lengths and offsets, and toXML then walks the
 * fixed-width records, emitting table, row and field elements. When writing, getHandler supplies a
 * SAX handler that defines each field the first time its element appears and spools every row into
 * a Bridge cache as length-prefixed chunks. At endDocument the handler writes the header, then the
 * rebuilt records, an end marker and padding, because the record count and width are known only
 * once every row has been seen.
 */
package com.pelvinix.adapter.dbase;

import com.pelvinix.adapter.AdapterBase;
import com.pelvinix.adapter.EmptyFileException;
import com.pelvinix.adapter.InvalidFormatException;
import com.pelvinix.adapter.io.AdapterHandler;
import com.pelvinix.adapter.io.Bridge;
import com.pelvinix.adapter.io.XMLWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
*
* dBase II Adapter.
*
* Only reads and writes character, logical and numeric fields.
*
*/
public class dBase2 extends AdapterBase {
   public String getUrlName() {
     return "dBase_II";
   }

   public String getDescription() {
     return "dBase II";
   }

   public String getExtensions() {
     return "dbf";
   }

   /**
   * Get the list of parameters supported by this adapter
   */
   public static String getParametersList() {
      // Each parameter is one line of name|type|description|default, and the newline is added only
      // when the inherited list is not empty.
      String p = AdapterBase.getParametersList();
      if (p.length() > 0) {
        p += "\n";
      }
      p += "deleted|boolean|Include deleted records|no";
      return(p);
   }

   private DbfHeader readHeader(InputStream in) throws IOException, InvalidFormatException {
      // The first byte is read alone, so an empty stream or a wrong version byte is reported
      // before the remaining 520 header bytes are required.
      DbfHeader infil = new DbfHeader(32,521);
      int fdfield;
      int infull;
      if (in.read(infil.getBuffer(),0,1) != 1) {
         throw new EmptyFileException("Cannot convert empty file");
      }
      // The masked tests only give a more specific message for some version bytes; any first byte
      // other than exactly 2 is still rejected by the third test.
      if ((infil.getBuffer(0) & 0x77) == 4) {
         throw new InvalidFormatException("File not a dBase II file - might be dBase VII");
      }
      if ((infil.getBuffer(0) & 0x77) == 3) {
         throw new InvalidFormatException("File not a dBase II file - might be dBase III or higher");
      }
      if (infil.getBuffer(0) != 2) {
         throw new InvalidFormatException("File header must begin with 0x02");
      }
      if (fullRead(in,infil.getBuffer(),1,520) != 520) {
         throw new InvalidFormatException("File header must be 521 bytes");
      }
      infull = DbfField.unsigned(infil.getBuffer(6),infil.getBuffer(7)); // Record width; field lengths are subtracted from it
      infil.setWidth(infull); // set in DbfHeader
      // Two-byte values are read low byte first: the record count from bytes 1–2, and the date
      // from bytes 3, 4 and 5 as month, day and a year offset from 1900.
      infil.setRecords(DbfField.unsigned(infil.getBuffer(1),infil.getBuffer(2)));
      infil.setDate(DbfField.unsigned(infil.getBuffer(5)) + 1900,infil.getBuffer(3),infil.getBuffer(4));
      fdfield = 1; // Offset of next field starts after the 1 byte blank
      for (int i = 0; i < infil.getFieldCount(); ++i) {                                       // For each field...
         // Descriptors are 16 bytes each and start at offset 8, with the name in bytes 0–10, the
         // type at 11, the length at 12 and the decimals at 15; a descriptor whose first byte is
         // 13 ends the list early.
         int j = i * 16 + 8;
         if (infil.getBuffer(j) == 13) {
             break;
         }
         byte fdftyp = infil.getBuffer(j + 11);                                                // read the data type
         if (fdftyp == 'N' || fdftyp == 'C' || fdftyp == 'L') {                             // Only some datatypes are allowed
            int fdflen = DbfField.unsigned(infil.getBuffer(j+12));
            DbfField f = new DbfField();                                                        // Create a new field
            infil.setField(i,f);
            f.setType(fdftyp);
            f.setLength(fdflen);
            // Offsets accumulate in declaration order, so a C10 field followed by an N5 field gets
            // offsets 1 and 11.
            f.setOffset(fdfield);
            fdfield += fdflen;
            infull -= f.getLength();
            if (fdftyp == 'N') {
               f.setDecimals(DbfField.unsigned(infil.getBuffer(j + 15))); // Store the number of decimals
            }
         } else {
            // An unsupported type aborts the whole conversion rather than skipping that field.
            throw new InvalidFormatException("II Datatypes are only C(haracter), L(ogical) and N(umeric), not \""+(char)fdftyp+'"');
         }
         StringBuffer readbuf = new StringBuffer(11);
         // Store the field name...
         for (int k = 0; k <= 10; ++k) {                            // Get the field name...
            byte c = infil.getBuffer(j + k);
            if (c == 0) {
               break;
            }
            readbuf.append(c != ':' ? (char)c : '_');
         }
         infil.getField(i).setName(fixNCName(readbuf.toString()));
      }

      // With width 16 and fields C10 and N5, 16 - 10 - 5 leaves exactly 1, the deletion-marker
      // byte; any other remainder means the descriptors and the stored width disagree.
      if (infull != 1) {
         throw new InvalidFormatException("Field lengths do not add up to the record size");
      }
      return infil;

   }

   /**
    * A null writer makes the call a no-op, and the stream is not read.
    */
   protected void toXML(InputSource is, XMLWriter xw) throws IOException, InvalidFormatException, SAXException {
      if (xw==null) {
        return;
      }
      InputStream in = is.getByteStream();
      DbfHeader infil = readHeader(in);
      xw.startElement("table");
      xw.attribute("date",infil.getDate());
      xw.attribute("rows",Integer.toString(infil.getRecords()));
      String p = getAdapterParam("deleted");
      // Deleted records are skipped unless the "deleted" parameter starts with t, T, y or Y; a
      // missing or empty value skips them.
      boolean skipDel = p == null || p.length() == 0 || "tTyY".indexOf(p.charAt(0)) == -1;
      byte[] readbuffer = new byte[infil.getWidth()];
      boolean printNames = false;

      for (int i = 1; i <= infil.getRecords(); ++i) {
         // Each record is exactly getWidth() bytes, with byte 0 as the deletion marker and the
         // fields at their header offsets; a short read is a format error.
         int fdfull = fullRead(in,readbuffer,0,infil.getWidth()); // Read data into a buffer
         if (fdfull != infil.getWidth()) {
            throw new InvalidFormatException("File record " + i + " ended prematurely");
         }
         // A 0x1a byte ends the data early even if the header announced more records, so the rows
         // attribute can exceed the number of rows emitted.
         if (readbuffer[0] == 0x1a) {
            break;
         }
         if (readbuffer[0] == '*' && skipDel) {
           continue;
         }
         if (readbuffer[0] != ' ' && readbuffer[0] != '*') {
            throw new InvalidFormatException("Record " + i + " unknown character as deletion marker");
         }
         xw.startElement("row");
         // The row attribute is the 1-based record position, so the numbering keeps gaps where
         // deleted records were skipped.
         xw.attribute("row",Integer.toString(i));
         if (readbuffer[0] == '*') {
           xw.attribute("deleted","yes");
         }
         for (int j = 0; infil.getField(j) != null; ++j) {
            DbfField f = infil.getField(j);
            StringBuffer write = new StringBuffer(f.getLength());
            int readstart = f.getOffset();
            int length = f.getLength();
            switch (f.getType()) {  // translate each field
              case 'C':       // Remove the trailing spaces...
                 while (length-- > 0) {
                    // Masking with 0xff turns each byte into a char from 0 to 255 instead of a
                    // negative value.
                    write.append((char)(readbuffer[readstart++] & 0xff));
                 }
                 while (write.length() > 0 && write.charAt(write.length() - 1) == ' ') {
                    write.setLength(write.length() - 1);
                 }
                 break;
              case 'N':         // Strip spaces off the beginning
                 // Numeric fields keep only the text after leading blanks, so an all-blank field
                 // gives an empty element.
                 while (length > 0 && readbuffer[readstart] == ' ') {
                    ++readstart;
                    --length;
                 }
                 while (length-- > 0) {
                    write.append((char)readbuffer[readstart++]);
                 }
                 break;
              case 'L':         // Rewrite the one character representation of logical values
                 // Only the byte at the field offset is inspected; any value other than the eight
                 // listed letters yields an empty element.
                 switch (readbuffer[f.getOffset()]) {
                   case 't': case 'T': case 'y': case 'Y':
                     write.append("yes");
                     break;
                   case 'n': case 'N': case 'f': case 'F':
                     write.append("no");
                     break;
                 }
                 break;
            }
            xw.startElement(f.getName());
            // Type, length and decimals go only on the fields of the first emitted row; TwoHandler
            // builds its field definitions from these attributes when it first sees each name.
            if (!printNames) {
               xw.attribute("type",Character.toString((char)f.getType()));
               xw.attribute("length",Integer.toString(f.getLength()));
               if (f.getDecimals() != 0) {
                 xw.attribute("decimals",Integer.toString(f.getDecimals()));
               }
            }
            xw.characters(write);
            xw.endElement();
         }
         xw.endElement();
         printNames = true;
      }
      xw.endElement();
      xw.flush();
   }

   protected ContentHandler getHandler() throws Exception {
     return(new TwoHandler());
   }

   /**
    * Handles table, row and field events at depths 1, 2 and 3 of m_depth. Field definitions are
    * written straight into the header buffer, and each row goes to a Bridge spool because the
    * header must come first but is complete only at the end.
    */
   private class TwoHandler extends AdapterHandler {
      private DbfHeader m_header;
      private OutputStream m_out;
      private OutputStream m_spool;
      private int m_depth;
      private int m_field;
      private boolean m_deleted;
      private Bridge m_cache;
      private byte[] m_line;
      private int m_finalSize;

      {
        m_out = null;
        m_depth = 0;
        m_field = -1;
        m_finalSize = 0;
      }

      public TwoHandler() throws IOException {
      }

      public void startDocument() throws SAXException {
        m_header = new DbfHeader(32,521);
        // The 260-byte scratch buffer holds one spool chunk: two marker bytes, two length bytes
        // and up to 255 data bytes.
        m_line = new byte[260];
        m_out = dBase2.this.getOutputStream();
        m_cache = new Bridge();
        m_spool = m_cache.getOutputStream();
      }

      /**
       * Closes the spool and the cache and clears both references, so a second call does nothing;
       * close errors on the spool are ignored.
       */
      protected void closeCache() {
        if (m_spool != null) {
          try {
            m_spool.close();
          } catch(Exception e) {
            // Ignore
          }
        }
        if (m_cache != null) {
          m_cache.close();
        }
        m_cache = null;
        m_spool = null;
      }

      public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        m_depth++;
        switch(m_depth) {
          case 1:
            m_header.setDate(attributes.getValue("date"));
            break;
          case 2:
            // A row counts as deleted when the first letter of its deleted attribute, upper-cased,
            // passes isTrue.
            String df = attributes.getValue("deleted");
            if (df != null && df.length() != 0) {
              df = df.substring(0,1).toUpperCase();
              m_deleted = dBase2.isTrue(df);
            } else {
              m_deleted = false;
            }
            // Every row element, deleted or not, adds one to the record count stored in header
            // bytes 1–2.
            m_header.setRecords(m_header.getRecords() + 1);
            m_field = -1;
            for(int i = 0;i < m_header.getFieldCount();i++) {
              m_header.resetValue(i); // a column that this row lacks stays blank
            }
            break;
          case 3:
            // Element names go through makeTwoName before matching, so XML names that convert to
            // the same string share one column.
            String ns = DbfField.makeTwoName((localName!=null && localName.length()!=0 ? localName : qName));
            int last = -1;
            // A field whose name matches is reused; otherwise m_field falls back to the first
            // empty slot remembered in last, and it stays -1 when every slot is taken.
            for(m_field = 0;m_field < m_header.getFieldCount();m_field++) {
              if (m_header.getField(m_field) == null) {
                last = (last==-1 ? m_field : last);
                continue;
              }
              if (m_header.getField(m_field).getName().equals(ns)) {
                break;
              }
            }
            if (m_field == m_header.getFieldCount()) {
              m_field = last;
            }
            if (m_field != -1 && m_header.getField(m_field) == null) {
              DbfField f = new DbfField();
              m_header.setField(m_field,f);
              // Byte 13 goes at the start of the next descriptor and ends the list after this
              // field; defining a later field overwrites it with that field's name.
              m_header.setBuffer((m_field * 16) + 24,(byte)13);
              String ts = attributes.getValue("type");
              String ls = attributes.getValue("length");
              String ds = attributes.getValue("decimals");
              f.setName(ns);
              for(int i = 0;i < ns.length();i++) {
                // The offsets match readHeader: each descriptor starts at 8 + 16·index, with the
                // name at byte 0, the type at 11, the length at 12 and the decimals at 15.
                m_header.setBuffer((m_field * 16) + 8 + i,(byte)ns.charAt(i));
              }
              char t = (ts != null && ts.length() != 0 ? ts.charAt(0) : 'C');
              t = Character.toUpperCase(t);
              if (t != 'N' && t != 'L') {
                t = 'C';
              }
              f.setType((byte)t);
              m_header.setBuffer((m_field * 16) + 19,(byte)t);
              // A length that is absent or below 1 becomes 10, a logical field is forced to 1, and
              // any length above 255 is capped so it fits one byte; for example, C with length 300
              // becomes 255.
              int l = (ls == null ? 0 : Integer.parseInt(ls));
              if (l < 1 && t != 'L') {
                l = 10;
              }
              if (t == 'L') {
                l = 1;
              }
              if (l > 255) {
                l = 255;
              }
              f.setLength(l);
              m_header.setBuffer((m_field * 16) + 20,(byte)l);
              if (t == 'N') {
                int d = (ds == null ? 0 : Integer.parseInt(ds));
                if (d < 0) {
                  d = 0;
                }
                // Decimals are clamped to the range 0 to length−2; for example, N of length 5 with
                // decimals 4 is stored with 3.
                if (d > l - 2) {
                  d = l - 2;
                }
                f.setDecimals(d);
                m_header.setBuffer((m_field * 16) + 23,(byte)d);
              }
            }
            // Resetting starts this element's text fresh, so when a row repeats an element name
            // only the last one is kept.
            m_header.resetValue(m_field);
            break;
        }
      } // End of startElement

      public void characters(char[] ch, int start, int length) {
         // Text accumulates across calls because a parser may deliver one element's text in
         // several pieces.
         StringBuffer sb = m_header.getValue(m_field);
         if (sb != null) {
            sb.append(ch,start,length);
         }
      }

      public void endElement(String uri, String localName, String qName) throws SAXException {
        try {
          switch(m_depth) {
            case 1:
              if (m_header.getField(0) == null) {
                throw new SAXException(new EmptyFileException("The source XML file has no columns"));
              }
              m_header.setBuffer(0,(byte)2);                  // First byte is file type
              // Counts and widths are stored low byte first, the same order readHeader decodes
              // them in.
              m_header.setBuffer(1,(byte)(m_header.getRecords() & 255)); // Two byte number of records
              m_header.setBuffer(2,(byte)(m_header.getRecords() >> 8));
              m_header.setBuffer(3,m_header.getMonth());            // Month
              m_header.setBuffer(4,m_header.getDay());              // Day
              m_header.setBuffer(5,m_header.getYear());             // Year
              m_header.calcWidth();                        // Calculate reclen
              int reclen = m_header.getWidth();
              m_header.setBuffer(6,(byte)(reclen & 255));   // Two byte number of bytes per record
              m_header.setBuffer(7,(byte)(reclen >> 8));
              break;
            case 2:
              int writing = 0;
              // A row is spooled as a marker, 0xfe 0xff if deleted and 0xff 0xff otherwise, then
              // each field as a two-byte length (high byte zero) followed by that many bytes; read
              // low byte first, the markers give 0xfffe and 0xffff, which no length up to 255 can
              // equal.
              m_line[writing++] = (byte)(m_deleted ? 0xfe : 0xff);       // Record start marker, 0xfe if deleted
              m_line[writing++] = (byte)0xff;
              for(int n = 0;n < m_header.getFieldCount() && m_header.getField(n) != null;++n) {
                // getStorage() must return at least as many characters as the field length, and
                // each char is cut to its low eight bits.
                String fld = m_header.getField(n).getStorage();
                int z = m_header.getField(n).getLength();
                m_line[writing++] = (byte)z;                   // Two byte length of the field data
                m_line[writing++] = (byte)0;
                for (int i = 0; i < z; ++i) {
                   m_line[writing++] = (byte)fld.charAt(i);
                }
                try {
                  // The buffer is written to the spool after every field, so it never holds more
                  // than the marker plus one field, 259 bytes.
                  m_spool.write(m_line,0,writing);
                  writing = 0;
                } catch(IOException ioe) {
                  throw new SAXException(ioe);
                }
              }
              break;
            case 3:
              m_field = -1;
              break;
          }
          // On a SAXException the cache is closed and the error rethrown, and the depth is not
          // decreased.
          m_depth--;
        } catch(SAXException saxe) {
          closeCache();
          throw saxe;
        }
      }

      /**
       * Writes the header, then replays the spool, rebuilding fixed-width records that start
       * filled with spaces.
       */
      public void endDocument() throws SAXException {
        try {
          m_out.write(m_header.getBuffer());
          m_finalSize += m_header.getBuffer().length;

          InputStream fin = m_cache.getInputStream();
          m_spool.flush();
          m_spool.close();
          int field = 0;
          byte[] record = new byte[m_header.getWidth()];
          int pos;
          for(pos = 0;pos < record.length;pos++) {
            record[pos] = ' ';
          }
          pos = 0;
          while(true) {
            // Fewer than 2 prefix bytes means the spool is used up, so a record still being built
            // is written before the end marker.
            int size = fullRead(fin,m_line,0,2);
            if (size <= 0 && pos > 0) {
              m_out.write(record);
              m_finalSize += record.length;
            }
            int z;
            if (size < 2) {
              // After the 0x1a marker the output is zero-padded to a multiple of 512 bytes; for
              // example, a 521-byte header, two 11-byte records and the marker make 544, and 544 &
              // 0x1ff is 32, so 480 zeros follow for a total of 1024.
              m_out.write(0x1a);
              m_finalSize++;
              // Pad the file to a multiple of 512 bytes
              if ((m_finalSize & 0x1ff) != 0) {
                byte[] chunk = new byte[512 - (m_finalSize & 0x1ff)];
                for(z=chunk.length-1;z>=0;z--) {
                  chunk[z] = 0;
                }
                m_out.write(chunk);
              }
              m_out.flush();
              fin.close();
              return;
            }
            // Decoded low byte first, 0xff 0xff becomes -1 (live record) and 0xfe 0xff becomes -2
            // (deleted record).
            size = DbfField.unsigned(m_line[0],m_line[1]);
            if (size == 0xffff) {
              size = -1;
            } else if (size == 0xfffe) {
              size = -2;
            }
            // A marker starts a new record, so the one being assembled is written out and its used
            // positions are set back to spaces.
            if (size < 0 && pos > 0) {
              m_out.write(record);
              m_finalSize += record.length;
              for(z=0;z<pos;++z) {
                record[z] = ' ';
              }
              pos = 0;
              field = 0;
            }
            if (size == -1) {
              // A live record keeps the space already at its deletion byte, while a deleted one
              // gets '*', which toXML reads back as deleted.
              pos++;
              continue;
            }
            if (size == -2) {
              record[pos++] = '*';
              continue;
            }
            // Field bytes are placed one after another after the deletion byte, so their positions
            // follow the offsets set by descriptor order.
            size = fullRead(fin,m_line,0,size);
            System.arraycopy(m_line,0,record,pos,size);
            pos += size;
            field++;
          }
        } catch(IOException ioe) {
          throw new SAXException(ioe);
        } finally {
          // The cache is closed and setInputFromSAXFinished is called whether or not writing
          // succeeded.
          closeCache();
          dBase2.this.setInputFromSAXFinished();
        }
      }
   }
}
