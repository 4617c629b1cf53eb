/*
 * HL7 dialect of the parser. It reports no message or group boundaries, and rewrites HL7 escape
 * sequences in notes and text into the parser's separator characters and <em> markup. It also
 * splits fields while honouring escapes, and renders timing, interval and priority codes as
 * English phrases. getInterval and getPriority split compound codes and recurse on each part,
 * failing as a whole if any part gives null.
 */
package com.pelvinix.adapter.edi;

import java.io.OutputStream;

public class HL7 extends Dialect {

  HL7() {}

  HL7(Parser sr) {
    super(sr);
  }

  HL7(OutputStream out) {
    super(out);
  }

  public char getCode() {return 'H';}

  public String getName() {return "HL7";}

  /**
   * The boundary hooks return null or false for every segment, so the parser never sees a message,
   * group or reset boundary from this dialect.
   */
  String getMessageStart(StringBuffer segment) {return null;}

  String getMessageEnd(StringBuffer segment) {return null;}

  boolean isReset(String segment) {return false;}

  boolean isGroupStart(String segment) {return false;}

  boolean isGroupEnd(String segment) {return false;}

  // convert release character mark-up notes to proper escaping
  String escapeComment(String comment) {
    char esc = m_parser.getReleaseCharacter();
    int s = comment.length();
    StringBuffer sb = new StringBuffer(s);
    for (int i=0; i < s; i++) {
      char c = comment.charAt(i);
      if (c == esc && i+2 < s && comment.charAt(i+2) == esc) {
        switch (comment.charAt(i+1)) {
          case 'F': c = m_parser.getElementSeparator(); i+=2; break;
          case 'S': c = m_parser.getComponentSeparator(); i+=2; break;
          case 'R': c = m_parser.getRepetitionCharacter(); i+=2; break;
          case 'E': c = m_parser.getReleaseCharacter(); i+=2; break;
          case 'T': c = m_parser.getTertiarySeparator(); i+=2; break;
          case 'H': sb.append("<em>"); i+=2; continue;
          case 'N': sb.append("</em>"); i+=2; continue;
          case 'X':
          case 'Z':
            // copy X and Z escape sequences as is
            sb.append(esc); i++;
            while (i < s && comment.charAt(i) != esc) sb.append(comment.charAt(i++));
            sb.append(esc);
            continue;
        }
      }
      // escape ampersands
      if (c == '&') sb.append("&amp;");
      // replace runs of dashes with equal signs
      else if (c == '-' && i+1 < s && comment.charAt(i+1) == '-') {
        while (i < s && comment.charAt(i) == '-') {
          sb.append('=');
          i++;
        }
        // Steps back onto the last dash because the for loop increments i again.
        i--;
      }
      // all other characters are copied as is
      else
        sb.append(c);
    }
    return sb.toString();
  }

  // convert release character mark-up notes to proper escaping
  String escapeText(String text) {
    // Unlike escapeComment, this version escapes '<' as well and counts open <em> tags. N closes
    // one only if some are open, and any still open are closed at the end, so "\H\bold" yields
    // "<em>bold</em>".
    char esc = m_parser.getReleaseCharacter();
    int s = text.length(),
        em = 0;
    StringBuffer sb = new StringBuffer(s);
    for (int i=0; i < s; i++) {
      char c = text.charAt(i);
      if (c == esc && i+2 < s && text.charAt(i+2) == esc) {
        switch (text.charAt(i+1)) {
          case 'F': c = m_parser.getElementSeparator(); i+=2; break;
          case 'S': c = m_parser.getComponentSeparator(); i+=2; break;
          case 'R': c = m_parser.getRepetitionCharacter(); i+=2; break;
          case 'E': c = m_parser.getReleaseCharacter(); i+=2; break;
          case 'T': c = m_parser.getTertiarySeparator(); i+=2; break;
          case 'H': sb.append("<em>"); em++; i+=2; continue;
          case 'N': if (em > 0) {sb.append("</em>"); em--;} i+=2; continue;
          case 'X':
          case 'Z':
            // copy X and Z escape sequences as is
            sb.append(esc); i++;
            while (i < s && text.charAt(i) != esc) sb.append(text.charAt(i++));
            sb.append(esc);
            continue;
        }
      }
      // escape characters that are special in XML
      if (c == '&') sb.append("&amp;");
      else if (c == '<') sb.append("&lt;");
      // all other characters are copied as is
      else
        sb.append(c);
    }
    // append any outstanding /em tags
    while (em-- > 0) sb.append("</em>");
    return sb.toString();
  }

  /**
   * Copies the field starting at start into small, stopping at the first unescaped mark. It
   * returns the number of characters consumed, excluding the mark.
   */
  protected int getNextThing(StringBuffer big, StringBuffer small, int start, char esc, char mark) {
    int end = start;
    if (small.length() > 0) small.delete(0,small.length());
    while (end < big.length()) {
      // An escaped mark becomes a literal mark. With esc '\' and mark '^', "a\^\b^c" gives small
      // "a^b" and returns 5.
      if (end < big.length()-2 && big.charAt(end) == esc && big.charAt(end+1) == mark && big.charAt(end+2) == esc) {
        small.append(mark);
        end += 3;
        continue;
      } else if (big.charAt(end) == esc) {
        // skip to matching release character
        int next = end + 1;
        while (next < big.length() && big.charAt(next) != esc && big.charAt(next) != mark) next++;
        // When a closing release character is found, the whole sequence, both release characters
        // included, is copied, the closing one by the append below. If a mark or the end comes
        // first, the lone release character is copied as an ordinary character.
        if (next < big.length() && big.charAt(next) == esc) {
          small.append(big, end, next); // the sequence, up to its closing release character
          end = next;
        }
      } else if (big.charAt(end) == mark) {
        break; // found end of field
      }
      if (end < big.length()) small.append(big.charAt(end++));
    }
    return end - start; // next thing found
  }

  /**
   * The first character is the unit and the rest must be digits, so "H12" gives "12 hours". A
   * non-digit or a zero interval ("D", "D0") gives null. A 'T' code describes accumulation up to a
   * total, e.g. "T5" mentions a total of 5.
   */
  public static String getDuration(Parser sr, String code) {
    if (code == null) return null;
    if (code.length() == 0 || code.equals("INDEF")) return "do indefinitely";
    String unit = null, units = null;
    switch (code.charAt(0)) {
      case 'S': unit = "seconds"; units = "seconds"; break;
      case 'M': unit = "minutes"; units = "minutes"; break;
      case 'H': unit = "hours"; units = "hours"; break;
      case 'D': unit = "days"; units = "days"; break;
      case 'W': unit = "weeks"; units = "weeks"; break;
      case 'L': unit = "months"; units = "months"; break;
      case 'X': break;
      case 'T': break;
      default: return null;
    }
    int interval = 0;
    for (int i=1; i < code.length(); i++) {
      char c = code.charAt(i);
      if (c < '0' || c > '9') return null;
      interval = interval * 10 + c - '0';
    }
    if (interval == 0) return null;
    if (code.charAt(0) == 'T')
      return "at the interval and amount stated until a total of "
        + interval
        + " \"DOSAGE\" is accumulated";
    else if (interval == 1)
      return "one "+unit;
    else
      return interval+" "+units;
  }

  /**
   * Space-separated parts are resolved separately, so "ACM QAM" joins two phrases. "ACM" gives
   * "Ante (before) Cibus Matutinus (breakfast)". A three-character code with an unknown letter
   * falls through to the later checks.
   */
  public static String getInterval(Parser sr, String code) {
    if (code == null) return null;
    if (code.length() == 0) return "one time only.";
    int spc = code.indexOf(' ');
    if (spc > -1) {
      String one = getInterval(sr,code.substring(0,spc));
      if (one == null) return null;
      String two = getInterval(sr,code.substring(spc+1));
      if (two == null) return null;
      return one+' '+two;
    }
    if (code.length() == 3 && code.charAt(1) == 'C') {
      String timing = null, meal = null;
      switch (code.charAt(0)) {
        case 'A': timing = "Ante (before)"; break;
        case 'P': timing = "Post (after)"; break;
        case 'I': timing = "Inter (e.g., between this meal and the next, between dinner and sleep"; break;
        case 'C': timing = "service is provided continuously between start time and stop time"; break;
      }
      switch (code.charAt(2)) {
        case 'M': meal = "Cibus Matutinus (breakfast)"; break;
        case 'D': meal = "Cibus Diurnus (lunch)"; break;
        case 'V': meal = "Cibus Vespertinus (dinner)"; break;
      }
      if (timing != null && meal != null) return timing+' '+meal;
    }
    if (code.length() == 3 && code.charAt(1) == 'I' && code.charAt(2) == 'D') {
      switch (code.charAt(0)) {
        case '5': return "five times per day at institution-specified times";
        case '6': return "six times per day at institution-specified times";
        case '7': return "seven times per day at institution-specified times";
        case '8': return "eight times per day at institution-specified times";
        case '9': return "nine times per day at institution-specified times";
        case 'Q': return "four times a day at institution-specified times (e.g., 9AM-11AM-4PM-9PM)";
        case 'T': return "three times a day at institution-specified times (e.g., 9AM-4PM-9PM)";
        case 'B': return "twice a day at institution-specified times (e.g., 9AM-4PM)";
      }
    }
    // Any code starting with 'U' matches here, whatever follows. The code is never empty at this
    // point because the empty case returned earlier.
    if (code.charAt(0) == 'U') return "for future use, where <spec> is an interval specification as defined by the UNIX cron specification";
    if (code.equals("QAM")) return "in the morning at institution-specified time";
    if (code.equals("QSHIFT")) return "during each of three eight-hour shifts at institution-specified times";
    if (code.equals("QOD")) return "every other day (same as Q2D)";
    if (code.equals("QHS")) return "every day before the hour of sleep";
    if (code.equals("QPM")) return "in the evening at institution-specified time";
    if (code.equals("PRN")) return "given as needed";
    if (code.equals("Once")) return "one time only";
    if (code.equals("ONCE")) return "one time only";
    // The exact "PRN" was handled above. A longer code resolves its remainder, so "PRNQ4H" gives
    // "every 4 hours given as needed over the frequency period".
    if (code.startsWith("PRN")) {
      String prn = getInterval(sr,code.substring(3));
      if (prn == null) return null;
      return prn+' '+"given as needed over the frequency period";
    }
    if (code.charAt(0) != 'Q') return null;
    int period = 0;
    int idx = 1;
    while (idx < code.length() && code.charAt(idx) >= '0' && code.charAt(idx) <= '9') {
      period = period * 10 + code.charAt(idx) - '0';
      idx++;
    }
    // Digits running to the end with no unit letter, e.g. "Q12", give null. A bare "QJ" counts as
    // period 1.
    if (idx == code.length()) return null;
    if (period == 0 && code.charAt(idx) == 'J') period = 1;
    if (period == 0) return null;
    String unit = null, units = null;
    switch (code.charAt(idx)) {
      case 'S': unit = "second"; units = "seconds"; break;
      case 'M': unit = "minute"; units = "minutes"; break;
      case 'H': unit = "hour"; units = "hours"; break;
      case 'D': unit = "day"; units = "days"; break;
      case 'W': unit = "week"; units = "weeks"; break;
      case 'L': unit = "month (Lunar cycle)"; units = "months (Lunar cycle)"; break;
    }
    // For a non-J code, "Q1H" gives "every hour", "Q2H" gives "every 2 hours", and an unknown unit
    // letter gives null.
    if (code.charAt(idx) != 'J') {
      if (unit != null && period == 1) return "every "+unit;
      if (units != null) return "every "+period+' '+units;
      return null;
    }
    // A J code needs a day digit 1-7 after it; "QJ" alone or "QJ8" give null.
    if (++idx == code.length()) return null;
    String dow = null;
    switch (code.charAt(idx)) {
      case '1': dow = "Monday"; break;
      case '2': dow = "Tuesday"; break;
      case '3': dow = "Wednesday"; break;
      case '4': dow = "Thursday"; break;
      case '5': dow = "Friday"; break;
      case '6': dow = "Saturday"; break;
      case '7': dow = "Sunday"; break;
    }
    if (dow == null) return null;
    int ith;
    switch (period) {
      case 1: return "every "+dow;
      case 2: return "every other "+dow;
      case 3: return "every third "+dow;
      default:
        // Picks the English ordinal suffix: 21 gives "every 21st Monday". Endings 11 to 13 are
        // forced to "th", so 12 gives "every 12th Friday".
        ith = period % 10;
        if (period % 100 >= 11 && period % 100 <= 13) ith = 4;
        switch (ith) {
          case 1: return "every "+period+"st"+' '+dow;
          case 2: return "every "+period+"nd"+' '+dow;
          case 3: return "every "+period+"rd"+' '+dow;
          default: return "every "+period+"th"+' '+dow;
        }
    }
  }

  /**
   * Codes joined by the parser's repetition character are resolved separately and joined with a
   * space. Any code starting with 'R', not just "R", reads as "Routine".
   */
  public static String getPriority(Parser sr, String code) {
    if (code == null) return null;
    int rep = code.indexOf(sr.getRepetitionCharacter());
    if (rep > -1) {
      String one = getPriority(sr,code.substring(0,rep));
      if (one == null) return null;
      String two = getPriority(sr,code.substring(rep+1));
      if (two == null) return null;
      return one+' '+two;
    }
    if (code.length() == 0 || code.charAt(0) == 'R') return "Routine";
    if (code.length() == 1) {
      switch (code.charAt(0)) {
        case 'S': return "Stat";
        case 'A': return "ASAP";
        case 'T': return "Timing critical";
        case 'P': return "Preop";
        case 'C': return "Callback";
        default: return null;
      }
    } else if (code.equals("PRN")) {
      return "As needed";
    } else if (code.charAt(0) == 'T' && code.length() >= 3) {
      String unit = null, units = null;
      switch (code.charAt(1)) {
        case 'S': unit = "second"; units = "seconds"; break;
        case 'M': unit = "minute"; units = "minutes"; break;
        case 'H': unit = "hour"; units = "hours"; break;
        case 'D': unit = "day"; units = "days"; break;
        case 'W': unit = "week"; units = "weeks"; break;
        case 'L': unit = "month"; units = "months"; break;
        default: return null;
      }
      int timing = 0;
      for (int i=2; i < code.length(); i++) {
        char c = code.charAt(i);
        if (c < '0' || c > '9') return null;
        timing = timing * 10 + c - '0';
      }
      if (timing == 0) return null;
      if (timing == 1)
        return "timing critical within one "+unit;
      else
        return "timing critical within "+timing+' '+units;
    }
    return null;
  }
}
