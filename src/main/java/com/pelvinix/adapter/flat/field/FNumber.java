/*
 * Parses text in base m_base into a decimal digit string with a sign and a scale for
 * rescaleNumber. Sign markers are stripped from the ends first, then each digit is folded into the
 * string.
 */
package com.pelvinix.adapter.flat.field;

public class FNumber extends Field {
	@Override
	public String convert(char[] tdata, int tstart, int tend) {
		tend = trimDelim(tdata, tstart, tend);
		tend = trimPadding(tdata, tstart, tend);
		int tscale = m_scale;

		// Letters stand for digits 10 to 35, so only bases 2 to 36 are accepted.
		if (tstart == tend || m_base < 2 || m_base > 36)
			return "";

		boolean negate;
		negate = false;
		int tbase = m_base;

		// Only the first sign or prefix form that matches in this chain is taken.
		if (m_clang && tbase == 10 && tend - tstart > 2
				&& tdata[tstart] == '0'
				&& (tdata[tstart + 1] == 'x' || tdata[tstart + 1] == 'X')) {
			tstart += 2;
			tbase = 16;
		} else if (tdata[tstart] == '-') {
			negate = true;
			tstart++;
		} else if (tdata[tstart] == '+')
			tstart++;
		else if (tdata[tend - 1] == '-') {
			negate = true;
			tend--;
		} else if (tdata[tend - 1] == '+')
			tend--;
		else if (m_money && tend - tstart > 2 && tdata[tstart] == '('
				&& tdata[tend - 1] == ')') { // accounting number
			negate = true;
			tstart++;
			tend--;
		} else if (m_money
				&& tbase == 10
				&& tend - tstart > 2
				&& (tdata[tend - 2] == 'C' || tdata[tend - 2] == 'c')
				&& (tdata[tend - 1] == 'R' || tdata[tend - 1] == 'r')) { // credit
			// Here and for DB/DR only the last letter is cut; the C or D left is skipped later
			// since its digit value is not below 10.
			negate = true;
			tend--;
		} else if (m_money
				&& tbase == 10
				&& tend - tstart > 2
				&& (tdata[tend - 2] == 'D' || tdata[tend - 2] == 'd')
				&& (tdata[tend - 1] == 'B' || tdata[tend - 1] == 'b'
						|| tdata[tend - 1] == 'R' || tdata[tend - 1] == 'r')) {
			tend--;
		}

		// A trailing percent sign lowers the scale by 2 and per mille by 3, so 15% gives digits 15
		// with the scale lowered by 2.
		if (tend - tstart > 1 && tdata[tend - 1] == '%')
			tscale -= 2;
		else if (tend - tstart > 1 && tdata[tend - 1] == '\u2030')
			tscale -= 3;

		StringBuffer res = new StringBuffer();
		int i, maj;
		boolean frac = false;
		// res holds the value so far in decimal; each digit multiplies it by the base and adds,
		// carrying leftwards, so base 16 1F gives 1, then 31.
		for (int pos = tstart; pos < tend; pos++) {
			i = tdata[pos];
			if (i >= '0' && i <= '9')
				i -= '0';
			else if (i >= 'a' && i <= 'z')
				i -= ('a' - 10);
			else if (i >= 'A' && i <= 'Z')
				i -= ('A' - 10);
			else {
				// thousands separators and other characters are skipped
				if (!isThousands((char) i) && tbase == 10 && isDecimal((char) i))
					frac = true;		// decimal point
				continue;
			}
			// Digits too large for the base are skipped, and each digit after the decimal point
			// lowers the scale by one.
			if (i >= tbase)
				continue;	// illegal character for base
			if (frac)
				tscale--;
			maj = i;
			// multiply the accumulated decimal digits by the base and add the new digit
			for (int pos2 = res.length() - 1; pos2 >= 0; pos2--) {
				i = res.charAt(pos2) - '0';
				i *= tbase;
				i += maj;
				res.setCharAt(pos2, (char) ('0' + (i % 10)));
				i -= i % 10;
				i /= 10;
				maj = i;
			}
			while (maj != 0) {
				i = maj % 10;
				maj -= i;
				maj /= 10;
				res.insert(0, (char) ('0' + i));
			}
		}
		if (negate)
			res.insert(0, '-');

		return rescaleNumber(res.toString(), tscale);
	}
}
