/*
 * Turns a date field in a char range into a yyyy-mm-dd string, or an empty string when it cannot
 * be read. convert trims the range and either reads a three-char packed form directly or hands the
 * range to decode. decode walks the order letters, fills a Unit's values with year, month and day,
 * and moves the Unit's start past what it read. format then checks the date and lays out the
 * digits. Month words are looked up in a static table filled once when the class loads.
 */
package com.pelvinix.adapter.flat.field;

import com.pelvinix.adapter.flat.Chars;

import java.util.HashMap;

public class FDate extends Field
{
  /**
   * Delimiters and padding are trimmed before the length test, so a padded three-char value still
   * takes the packed path.
   */
  public String convert( char[] tdata, int tstart, int tend )
  {
    tend = trimDelim( tdata, tstart, tend );
    tend = trimPadding( tdata, tstart, tend );
    int y = 0, m = 0, d = 0;
    // In the packed form each char's code is the number itself, read in m_dateOrder order; with
    // order YMD, codes 24, 3 and 15 and m_century 2000 give 2024-03-15. Any other letter still
    // uses up one char.
    if (tend - tstart == 3)
    { // fixed micro format
      for (int i = 0; i < m_dateOrder.length; i++, tstart++)
        switch (m_dateOrder[i])
        {
          case 'M' : 
            m = tdata[ tstart ];
            break;
          case 'D' : 
            d = tdata[ tstart ];
            break;
          case 'Y' : 
            y = tdata[ tstart ];
            break;
          default :
            break;
        }
      // The year char holds only an offset, so m_century is always added, even when the order has
      // no Y.
      y += m_century;
    }
    else
    {
      // A failed decode returns empty at once; a decode that runs out of input leaves zeros, which
      // format rejects.
      Unit ymd = new Unit( tstart, tend );
      if ( !decode( tdata, m_dateOrder, m_dateSep, m_century, ymd ) )
        return "";
      y = ymd.values[ 0 ];
      m = ymd.values[ 1 ];
      d = ymd.values[ 2 ];
    }

    return format( y, m, d );
  }

  static String format( Unit ymd )
  {
    return format( ymd.values[ 0 ], ymd.values[ 1 ], ymd.values[ 2 ] );
  }

  /**
   * Returns empty unless the date exists: month 1 to 12, a non-zero year, days within the month,
   * and February 29 only when the year is divisible by 4 and, if divisible by 100, also by 400; so
   * 1900-02-29 fails and 2000-02-29 passes.
   */
  static String format( int y, int m, int d )
  {
    if (m < 1 || m > 12 || y == 0 || d < 1 || d > 31)
      return "";
    if (d==31 && (m==4||m==6||m==9||m==11))
      return "";                     // wrong # of days for month
    if (m==2 && d>=29)
    {
      if (d > 29)
        return "";
      if (y%4 != 0)
        return "";
      if (y%100==0 && y%400!=0)
        return "";
    }
    StringBuffer res = new StringBuffer( "0000-00-00" );
    res.setCharAt( 9, (char )(d % 10 + '0') );
    res.setCharAt( 8, (char )((d - d % 10) / 10 + '0') );
    res.setCharAt( 6, (char )(m % 10 + '0') );
    res.setCharAt( 5, (char )((m - m % 10) / 10 + '0') );
    // Only the low four year digits are written, zero padded, so 987 gives 0987 and 12345 gives
    // 2345.
    for (int i = 0; i <= 3; i++)
    {
      res.setCharAt( 3 - i, (char )(y % 10 + '0') );
      y = (y - y % 10) / 10;
    }
    return res.toString();
  }

  /**
   * Parses ymd.start to ymd.end in the order of cdateOrder (C, D, M, J, Y) and stores year, month
   * and day in ymd.values. Returns false only when a part that must start with a digit does not,
   * or when a month word is not in the table.
   */
  static boolean decode( char[] tdata, char[] cdateOrder, char[] dateSep, int century, Unit ymd )
  {
    int iCentury, iJulian;
    iCentury = iJulian = -1;
    int iYear, iMonth, iDay, iSize;
    iYear = iMonth = iDay = 0;
    iSize = ymd.end - ymd.start;
    int iSpace= 0, iSlash = 0, iHyphen = 0, iPeriod = 0, iCustom = 0;
    char cSep = '\0';                  // '\0' means no separator found
    // With a J part one occurrence of a char is enough to choose it as separator; otherwise it
    // must occur at least twice.
    int need = Chars.isCharIn(cdateOrder, 'J') ? 1 : 2;

    // A char found in dateSep counts as custom before the fixed checks, and cSep keeps the last
    // custom one seen.
    for (int i = ymd.start; i < ymd.end; i++)
      if (Chars.isCharIn( dateSep, tdata[i] ))
      {
        cSep = tdata[i];
        ++iCustom;
      }
      else if (tdata[i] == ' ')
        ++iSpace;
      else if (tdata[i] == '/')
        ++iSlash;
      else if (tdata[i] == '-')
        ++iHyphen;
      else if (tdata[i] == '.')
        ++iPeriod;

    // When custom separators fall short, the first of slash, hyphen, period and space that occurs
    // often enough wins, else none; for 03/15/2024 with no custom separator present, two slashes
    // pick '/'.
    if (iCustom < need && iSlash >= need)
      cSep = '/';
    else if (iCustom < need && iHyphen >= need)
      cSep = '-';
    else if (iCustom < need && iPeriod >= need)
      cSep = '.';
    else if (iCustom < need && iSpace >= need)
      cSep = ' ';
    else if (iCustom < need)
      cSep = '\0';

    // Each order letter reads one part after skipping punctuation, quotes, tabs, spaces and cSep;
    // running out of input ends the loop.
    for (int iOrder = 0; iOrder < cdateOrder.length; iOrder++)
    { 
      // advance past any delim or separator or space
      while (ymd.start < ymd.end && (" -,.'/\"\t".indexOf( tdata[ymd.start] ) != -1 || tdata[ymd.start] == cSep))
        ymd.start++;

      if (ymd.start == ymd.end)
        break;

      int i = 0, tempI;
      char c1, c2;
      switch (cdateOrder[iOrder])
      {
        case 'C' :
          if (tdata[ymd.start] < '0' || tdata[ymd.start] > '9')
            return false;
          i = 2;
          iCentury = 0;
          tempI = i;
          for (; tempI > 0 && ymd.start < ymd.end && tdata[ymd.start] >= '0' && tdata[ymd.start] <= '9' ; tempI--)
            iCentury = iCentury * 10 + (tdata[ymd.start++]-'0');
          iCentury *= 100;
          break;
        case 'D' :
        { 
          if (tdata[ymd.start] < '0' || tdata[ymd.start] > '9')
            return false;
          i = 2;
          // Without a separator a day is at most two digits, so it can be cut from a run like
          // 20240315; with one, up to five digits are read.
          if ( cSep != '\0' )
            i = 5;                     // allow for delimited AND embedded
          tempI = i;
          for (; tempI > 0 && ymd.start < ymd.end && tdata[ymd.start] >= '0' && tdata[ymd.start] <= '9'; tempI--)
            iDay = iDay * 10 + (tdata[ymd.start++]-'0');

          // skip ordinal suffix (st, nd, rd, th)
          if (ymd.end - ymd.start > 1)
          {
            // A suffix that normalizeChar turns into ST, ND, RD or TH right after the day is
            // skipped.
            c1 = normalizeChar(tdata[ymd.start]);
            c2 = normalizeChar(tdata[ymd.start+1]);

            if (c1 == 'S' && c2 == 'T' || (c1 == 'N' || c1 == 'R') && c2 == 'D' ||
                c1 == 'T' && c2 == 'H')
              ymd.start += 2;
          }
          break;
        }
        case 'M' :
          if (tdata[ymd.start] >= '0' && tdata[ymd.start] <= '9')
          { 
            i = 2;
            if ( cSep != '\0' )
              i = 5;                   // allow for delimted and embedded
            tempI = i;
            for (; tempI > 0 && ymd.start < ymd.end && tdata[ymd.start] >= '0' && tdata[ymd.start] <= '9'; tempI--)
              iMonth = iMonth * 10 + (tdata[ymd.start++]-'0');

            break;
          }
          // A letter starts a month word that findMonth consumes; any other char leaves the month
          // at zero without consuming input.
          if (tdata[ymd.start] >= 'A' && tdata[ymd.start] <= 'Z' || tdata[ymd.start] >= 'a' && tdata[ymd.start] <= 'z')
          {
            Unit of = new Unit( ymd.start, ymd.end );
            iMonth = findMonth( tdata, of );
            ymd.start = of.start;
            if (iMonth == 0)
              return false;
          }
          break;
        // Up to three day-of-year digits, turned into month and day after the loop.
        case 'J' :
          if (tdata[ymd.start] < '0' || tdata[ymd.start] > '9')
            return false;
          i = 3;
          iJulian = 0;
          tempI = i;
          for (; tempI > 0 && ymd.start < ymd.end && tdata[ymd.start] >= '0' && tdata[ymd.start] <= '9'; tempI--)
            iJulian = iJulian * 10 + (tdata[ymd.start++]-'0');
          break;
        case 'Y' :
        { // handle yy and yyyy
          if (tdata[ymd.start] < '0' || tdata[ymd.start] > '9')
            return false;
          // Without separators the width comes from the whole range size: under 7 chars a
          // two-digit year (150324), otherwise four digits (20240315).
          if ( cSep != '\0' )
            i = 5;                     // allow for delimited and embedded
          else
            i = (iSize < 7) ? 2 : 4;
          tempI = i;
          for (; tempI > 0 && ymd.start < ymd.end && tdata[ymd.start] >= '0' && tdata[ymd.start] <= '9'; tempI--)
            iYear = iYear * 10 + (tdata[ymd.start++]-'0');
          break;
        }
        default : 
          break;                       // ignore other format decodes
      }
    }

    // An explicit century part wins; otherwise a positive century acts as a pivot for two-digit
    // years: with 1950, n is 50, so 51 gives 1951 while 50 gives 2050.
    if (iCentury != -1)
      iYear += iCentury;
    else if (century > 0 && iYear < 100)
    {
      int n = century % 100;
      iYear += (century - n) + (iYear <= n ? 100 : 0);
    }

    // The day count is walked through month lengths from January; 60 gives February 29 in 2024 and
    // March 1 in 2023.
    if (iJulian > 0)
    { // convert julian to M/D/Y
      int daysInFeb = iYear % 4 == 0 ? 29 : 28;
      if (iYear % 100 == 0 && iYear % 400 != 0)
        daysInFeb = 28;
      iMonth = 1;
      iDay = iJulian;
      if (iDay > 31) {iMonth++; iDay -= 31; }
      if (iDay > daysInFeb) {iMonth++; iDay -= daysInFeb; }
      if (iDay > 31) {iMonth++; iDay -= 31; }
      if (iDay > 30) {iMonth++; iDay -= 30; }
      if (iDay > 31) {iMonth++; iDay -= 31; }
      if (iDay > 30) {iMonth++; iDay -= 30; }
      if (iDay > 31) {iMonth++; iDay -= 31; }
      if (iDay > 31) {iMonth++; iDay -= 31; }
      if (iDay > 30) {iMonth++; iDay -= 30; }
      if (iDay > 31) {iMonth++; iDay -= 31; }
      if (iDay > 30) {iMonth++; iDay -= 30; }
    }

    ymd.values = new int[]{ iYear, iMonth, iDay };
    return true;
  }

  /**
   * Reads the letter run at mm.start, keeping chars whose normalizeChar value is in A to Z, and
   * leaves mm.start after it; the whole run must equal a stored key, else 0.
   */
  private static int findMonth( char[] tdata, Unit mm )
  {
    StringBuffer temp = new StringBuffer( mm.end - mm.start + 1 );
    int c;
    while(mm.start < mm.end && (c = normalizeChar(tdata[mm.start])) >= 'A' && c <= 'Z')
    {
      temp.append( (char )c );
      mm.start++;
    }
    Integer m = (Integer )m_months.get( temp.toString() );
    return m == null ? 0 : m.intValue();
  }

  /**
   * Normalized month word to month number; a later word with the same normalized key replaces the
   * earlier entry.
   */
  private static HashMap m_months = new HashMap();
  private static Integer[] m_pos = new Integer[12];
  static
  {
    for (int i = 0; i < 12; i++)
      m_pos[i] = new Integer( i+1 );
    addMonth( "January", 1 );
    addMonth( "Januar", 1 );
    addMonth( "Enero", 1 );             // spanish
    addMonth( "Janvier", 1 );           // french
    addMonth( "Gennaio", 1 );           // italian
    addMonth( "Janeiro", 1 );           // portugese
    addMonth( "February", 2 );
    addMonth( "Februar", 2 );
    addMonth( "Febrero", 2 );           // spanish
    addMonth( "F\u00e9vrier", 2 );          // french
    addMonth( "Febbraio", 2 );          // italian
    addMonth( "Fevereiro", 2 );         // portugese
    addMonth( "March", 3 );
    addMonth( "M\u00e4rz", 3 );             // german
    addMonth( "Marcha", 3 );            // spanish ?
    addMonth( "Mars", 3 );              // french
    addMonth( "Marzo", 3 );             // italian, spanish
    addMonth( "Mar\u00e7o", 3 );            // portugese
    addMonth( "April", 4 );
    addMonth( "Abril", 4 );             // spanish, portugese
    addMonth( "Avril", 4 );             // french
    addMonth( "Aprile", 4 );            // italian
    addMonth( "May", 5 );
    addMonth( "Mai", 5 );               // german, french
    addMonth( "Mayo", 5 );              // spanish
    addMonth( "Maggio", 5 );            // italian
    addMonth( "Maio", 5 );              // portugese
    addMonth( "June", 6 );
    addMonth( "Juni", 6 );              // german
    addMonth( "Junio", 6 );             // spanish
    addMonth( "Juin", 6 );              // french
    addMonth( "Giugno", 6 );            // italian
    addMonth( "Junho", 6 );             // portugese
    addMonth( "July", 7 );
    addMonth( "Juli", 7 );              // german
    addMonth( "Julio", 7 );             // spanish
    addMonth( "Juillet", 7 );           // french
    addMonth( "Luglio", 7 );            // italian
    addMonth( "Julho", 7 );             // portugese
    addMonth( "August", 8 );
    addMonth( "Agosto", 8 );            // spanish, portugese
    addMonth( "Ao\u00fbt", 8 );             // french
    addMonth( "September", 9 );
    addMonth( "Septiembre", 9 );        // spanish
    addMonth( "Septembre", 9 );         // french
    addMonth( "Settembre", 9 );         // italian
    addMonth( "Setembro", 9 );          // portugese
    addMonth( "October", 10 );
    addMonth( "Oktober", 10 );          // german
    addMonth( "Octubre", 10 );          // spanish
    addMonth( "Octobre", 10 );          // french
    addMonth( "Ottobre", 10 );          // italian
    addMonth( "Outubro", 10 );          // portugese
    addMonth( "November", 11 );
    addMonth( "Noviembre", 11 );        // spanish
    addMonth( "Novembre", 11 );         // french
    addMonth( "Novembro", 11 );         // portugese
    addMonth( "December", 12 );
    addMonth( "Dezember", 12 );         // german
    addMonth( "Diciembre", 12 );        // spanish
    addMonth( "D\u00e9cembre", 12 );        // french
    addMonth( "Dicembre", 12 );         // italian
    addMonth( "Dezembro", 12 );         // portugese
    addMonth( "Jan", 1 );
    addMonth( "Ene", 1 );               // spanish
    addMonth( "Gen", 1 );               // italian
    addMonth( "Feb", 2 );
    addMonth( "Fev", 2 );               // portugese
    addMonth( "Mar", 3 );
    addMonth( "Apr", 4 );
    addMonth( "Abr", 4 );               // spanish, portugese
    addMonth( "Avr", 4 );               // french, ?
    addMonth( "Mag", 5 );               // italian
    addMonth( "Jun", 6 );
    addMonth( "Gui", 6 );               // spanish ?
    addMonth( "Jul", 7 );
    addMonth( "Jui", 7 );
    addMonth( "Lug", 7 );               // italian
    addMonth( "Aug", 8 );
    addMonth( "Ago", 8 );               // spanish, portugese
    addMonth( "Aou", 8 );               // french ?
    addMonth( "Sep", 9 );
    addMonth( "Set", 9 );               // italian
    addMonth( "Oct", 10 );
    addMonth( "Okt", 10 );
    addMonth( "Out", 10 );              // portugese
    addMonth( "Nov", 11 );
    addMonth( "Dec", 12 );
    addMonth( "Dez", 12 );              // portugese
    addMonth( "Dic", 12 );              // spanish, italian
  }

  /**
   * Stores the word under the same normalizeChar mapping that findMonth applies to input; m must
   * be 1 to 12 to index m_pos.
   */
  private static void addMonth( String name, int m )
  {
    StringBuffer temp = new StringBuffer( name.length() );
    for (int i = 0; i < name.length(); i++)
      temp.append( normalizeChar( name.charAt(i) ) );
    m_months.put( temp.toString(), m_pos[m-1] );
  }
}
