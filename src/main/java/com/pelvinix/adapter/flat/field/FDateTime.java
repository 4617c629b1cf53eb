/*
 * Parses a combined field into date, a 'T' and time, or empty on any failure. internal needs at
 * least 10 chars and splits at the first dtSep char found. It decodes and checks the date with
 * FDate, then hands the rest, minus leading spaces and tabs, to FTime. The String overload wraps
 * single chars into arrays and skips trimming.
 */
package com.pelvinix.adapter.flat.field;

public class FDateTime extends Field {
    @Override
    public String convert(char[] tdata, int tstart, int tend) {
        tend = trimDelim(tdata, tstart, tend);
        tend = trimPadding(tdata, tstart, tend);

        return internal(tdata, tstart, tend, m_dateOrder, m_dateSep,
                m_century, m_timeSep, m_dtSep);
    }

    public static String convert(String value, String dateOrder, char dateSep,
            int century, char timeSep, char dtSep) {
        return internal(value.toCharArray(), 0, value.length(),
                dateOrder.toCharArray(), new char[] { dateSep }, century,
                new char[] { timeSep }, new char[] { dtSep });
    }

    private static String internal(char[] tdata, int tstart, int tend, char[] dateOrder,
            char[] dateSep, int century, char[] timeSep,
            char[] dtSep) {
        int iDateEnd, iDateStart;

        iDateStart = tstart;
        iDateEnd = tend;

        if (iDateEnd - iDateStart < 10) {
            return "";
        }

        // look for date/time separator
        iDateEnd = -1;
        // When both separators are the same single char no split is searched; the date is decoded
        // from the whole range and the time starts where decode stopped.
        if (dtSep.length != 1 || dateSep.length != 1 || dtSep[0] != dateSep[0]) {
            // Separators are tried in dtSep order; with ' ' in 2024-03-15 10:30 the split is index
            // 10.
            for (int iDT = 0; iDT < dtSep.length && iDateEnd == -1; iDT++)
                for (int iPos = tstart; iPos < tend && iDateEnd == -1; iPos++) {
                    if (dtSep[iDT] == tdata[iPos]) {
                        iDateEnd = iPos;
                    }
                }
        }

        Unit ymd = new Unit(iDateStart, iDateEnd == -1 ? tend
                : iDateEnd);
        if ( !FDate.decode(tdata, dateOrder, dateSep, century, ymd) ) {
            return "";
        }

        String dt = FDate.format(ymd.values[0], ymd.values[1], ymd.values[2]);
        if (dt.length() == 0) {
            return "";
        }

        if (iDateEnd != -1) {
            ymd.start = iDateEnd + 1;
        }

        ymd.end = tend;
        while (ymd.start < ymd.end
                && (tdata[ymd.start] == ' ' || tdata[ymd.start] == '\t')) {
            ymd.start++;
        }

        if ( !FTime.decode(tdata, timeSep, false, ymd) ) {
            return "";
        }

        String tm = FTime.format(ymd, true);
        if (tm.length() == 0) {
            return "";
        }

        StringBuffer res = new StringBuffer(dt.length() + 1 + tm.length() + 2);
        res.append(dt);
        res.append('T');
        res.append(tm);

        return res.toString();
    }
}
