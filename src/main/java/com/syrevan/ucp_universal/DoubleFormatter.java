package com.syrevan.ucp_universal;

import java.text.DecimalFormatSymbols;

public class DoubleFormatter {
		
	/**
	 * Scratch state shared by formatDigits and emitDigits within one call; formatDigits resets
	 * output, outputLength, exponent and remainingDigits, and each caller sets skipRounding first.
	 */
	private static double epsilon, roundingStep;
	private static int  outputLength,exponent,remainingDigits;
	private static StringBuffer output;
	private static boolean skipRounding = false;
	
	// Initial values; the static block below replaces them with the device's
	// DecimalFormatSymbols so numbers format per the user's locale
	// (e.g. "1.234,56" vs "1,234.56").
	private static char decimalSeparator = ',';
	private static char groupingSeparator = ' ';

	static {
		DecimalFormatSymbols dfs = new DecimalFormatSymbols();
		decimalSeparator = dfs.getDecimalSeparator();
		groupingSeparator = dfs.getGroupingSeparator();
	}
	
	private static char digitChar(int digit) {
		return (char) ((byte) '0' + digit);
	}

	
	private static int digitValue(char c) {
		return (byte)c-(byte)'0';
	}
	
	private static int indexOf(StringBuffer buf, char c) {
		int i;
		for (i= 0; i < buf.length(); i++) {
			if (buf.charAt(i) == c) {
				return i;
			}
		}
		return -1;
	}
	
	private static int indexOfString(StringBuffer buf, String s) {
		int i;
		int j;
		// An empty search string never matches.
		if (s.length() == 0) {
			return -1;
		}
		int buflen = buf.length();
		 for (i= 0; i < buf.length(); i++) {
			 if (buf.charAt(i) == s.charAt(0)) {				
				 if (s.length() == 1) {
					 return i;
				 }
				for (j=1; j < s.length(); ) {
					if (i + j >= buflen ) {
						return -1;
					}
					if (buf.charAt(i+j) == s.charAt(j)) {
						j++;
						if (j == s.length()) {
							return i;
						}
					}
					else {
						break;
					}						
				}
			}
		 }
		 return -1;
	}
		
	public static  String formatNumber(double x) {
		return formatAuto(x).toString();		
	}
	
	// Formats a number with a given number of digits
	public static  String formatNumberWithDigits(double x,int digits) {		
		//minimum of TWO digits 
		if (digits < 2) {
			digits =2;
		}
		else if (digits > 10){ //maximum of 10 digits
			digits = 10;
		}		
		return formatPlain(x,digits, -1).toString();
	}
	
	/**
	 * Formats x in plain or scientific notation with the locale's decimal separator.
	 * @param x   value to format
	 * @param digits  number of digits
	 * @param width  not used
	 */
	private static StringBuffer formatPlain(double x, int digits,int width) {		
		skipRounding = false;
		
		// don't allow more than 15 digits
		if (digits == -1 || digits > 15) {
			digits = 15;
		}		
		
		// formatDigits subtracts the 7 again, so 10 digits give width 17 and 10 digits; 15 gives
		// width 22, where formatDigits keeps its default of 15.
		digits+=7;
	
		StringBuffer t1 = formatDigits(digits, -1, x, false);

		while (t1.charAt(0) == ' ') {
			t1.delete(0, 1);
		}		
		// With negative digits formatDigits always uses scientific notation with the point at
		// index 2; after the leading space is stripped that is index 1, or 2 behind '-'.
		if ((indexOf(t1,'.')+1) != 0) {
			if (t1.charAt(0) == '-') {
				t1.setCharAt(2, decimalSeparator);
			} else {
				t1.setCharAt(1, decimalSeparator);
			}	
		}
		if (t1.length() > 1 && t1.charAt(0) == '-') {
			//Remove any negative zero, i.e. -0.000 becomes 0.000 and -0.0e+000
			//becomes 0.0e+000.
			dropNegativeZero(t1);
		}		
		return t1;
	}

	
	/**
	 * Converts x to its decimal digits in the static output buffer.
	 * @param width  minimum field width, the result is padded with leading spaces
	 * @param digits  number of digits, negative to derive it from the width
	 * @param engineering  true for exponent notation with an exponent that is a multiple of 3
	 */
	private static StringBuffer formatDigits(int width, int digits, double x, boolean engineering) {
		int numDigits,mark;
		int shift;
		int numint = 15;
		epsilon = 2.2204460493e-16;
		
		// Make sure we have a meaningful field width.
		if (width == -32767) {
			width = 22;
		}

		// Check special cases like NaN, +Infinity and -Infinity
		// Copy the raw bits and analyse
		long bits = Double.doubleToLongBits(x);
		boolean negative = (bits & 0x8000000000000000L) != 0;
		boolean noFraction = (bits & 0x000FFFFFFFFFFFFFL) == 0;
		// An exponent field of all ones (2047) is infinity when the fraction bits are zero, NaN
		// otherwise.
		boolean isAllOnes = ((bits & 0x7FF0000000000000L) >> 52) == 2047;

		if (isAllOnes) {
			if (noFraction) {
				if (negative) {
					output = new StringBuffer("-Inf");
				} else {
					output = new StringBuffer("+Inf");
				}
			} else {
				output = new StringBuffer("NaN");
			}
		} else {
			if (negative) {
				x = -x;
			}
			numDigits = numint;
			
			remainingDigits = 15;
		
			//Determine the number of the digits of floating point to represent.
			if (digits <= 15) {
				numDigits = digits;
			}
			if (numDigits < 0) {
				if (width >= 0 && width < 9) {
					width = 9;
				}
				if (width > 0 && width < 22) {
					// With digits negative the count comes from the width minus 7, e.g. width 17
					// gives 10 digits; widths below 9 are first raised to 9.
					remainingDigits = width - 5 - 2;
				}
			}
			
			// Index 0 holds the sign (space or '-') and index 1 a spare '0' that takes a carry out
			// of the first digit, e.g. 9.99 rounding to 10.0; afterwards the spare is dropped, or
			// kept with the exponent raised by one.
			output = new StringBuffer(" 0");
			
			output.setLength(66);
			
			outputLength = 2;
			exponent = 0;
			// Emit the digits of the integral part
			emitDigits(x);
			
			if (x > (1 - epsilon)) {
				// keep only the fractional part
				x %= 1;
			}
					
			if (numDigits >= 0) {
				if (remainingDigits>numDigits) {
					remainingDigits = numDigits;
				}
			}
			
			// No integral digits: normalise the fraction to the 0.1 to 1 range
			if (outputLength == 2 && x != 0) {
				// Scales a pure fraction into 0.1 to 1, e.g. 0.005 becomes 0.5 with exponent -2,
				// and the extra -1 gives 5E-3 because the first digit stands left of the point. In
				// fixed-digit mode each leading zero uses up one of the digits after the point.
				while (x < (0.1 - epsilon)) {
					x = 10 * x;
					exponent = exponent - 1;
					if (numDigits >= 0) {
						remainingDigits = remainingDigits - 1;
					}
				}
				exponent = exponent - 1;
			}
			
			int outputLength2 = outputLength;
			if (remainingDigits >= 0) {				
				int t2;
				double scale = 1.0;
				roundingStep = 0.5;
				for (t2 = 1; t2 <= remainingDigits; t2++) {
					scale = scale * 10;
				}
				roundingStep = roundingStep / scale;
				// Nudges up by a relative epsilon so a value stored just below a decimal still
				// prints with that decimal.
				x = x + epsilon * x;
				
				// Half a unit in the last kept place, e.g. 0.00005 for 4 digits. formatSignificant
				// sets skipRounding because it rounds its string itself.
				if (! skipRounding && x >= roundingStep) {
					x = x + roundingStep;
				}
			
				// Rounding carried the fraction to 1: add it to the integral digits, or to the
				// spare '0' when there are none.
				if (truncate(x) == 1) {
					propagateCarry(output, outputLength);
					x = x % 1;
				}
				
				// Emit the digits of the fractional part
				for (t2 = 1; t2 <= remainingDigits; t2++) {
					if (x >= 1) {
						x = x % 1;
					}
					x = 10 * x;
					outputLength = outputLength+1;
					output.setCharAt(outputLength-1, digitChar((int) x + digitValue('0')));					
					// Floating error can make 10 * x reach 10; write 0 and carry instead.
					if (output.charAt(outputLength - 1) > '9') {
						output.setCharAt(outputLength - 1, digitChar(digitValue(output.charAt(outputLength-1)) - 10));
						propagateCarry(output, outputLength - 1);
					}
				}
				outputLength2 = outputLength;
			}
			
			output.setLength(outputLength2);
			
			if (output.charAt(1) == '0') {
				output.delete(1, 2);
			} else {
				exponent = exponent + 1; 
			}
			if (negative) {
				output.setCharAt(0, '-');
			}
			
			String expstr = "";
			if (engineering) {
				// exponent notation with an exponent that is a multiple of 3
				mark = exponent % 3;
				exponent = exponent - mark;
				if (mark < 0) {
					exponent = exponent - 3;
					mark = mark + 3;
				}
				output.insert(mark + 2, '.');
				
				expstr = Integer.toString(Math.abs(exponent));
				if (expstr.length() < 3) {
					expstr = "0000000000000000000000000000000000000000".substring(0, 3 - expstr.length()) + expstr;
				}
				if (exponent >= 0) {
					expstr = "+" + expstr;
				} else {
					expstr = "-" + expstr;
				}
				output.append('E');
				output.append(expstr);
			} else if (numDigits >= 0 && exponent <= Math.round(Math.log(1e10) / Math.log(10))) {
				// plain notation
				if (negative == false) {
					output.delete(0, 1);
					mark = 2;
				} else {
					mark = 3;
				}
				if (exponent >= 0) {
					if (output.length() < exponent + mark + numDigits - 1) {
						output.append("0000000000000000000000000000000000000000".substring(0, exponent + 0 + mark + numDigits - output.length()));						
					}
					
					// The point goes after exponent + 1 digits, with mark skipping the sign, e.g.
					// 12345 with exponent 2 gives 123.45.
					output.insert(exponent + mark - 1, '.');
				} else {
					exponent = Math.abs(exponent);
					shift = exponent;
					mark = mark - 1;
					
					// Prepends |exponent| zeros and puts the point after the first, e.g. digit 5
					// with exponent -2 gives 0.05.
					output.insert(mark - 1, "0000000000000000000000000000000000000000".substring(0, shift + 0));
					output.insert(mark, '.');
				}
				
				StringBuffer tempString = output;
				mark = indexOf(tempString, '.') + 1;
				if (numDigits > 0) {
					tempString.setLength(mark + numDigits);
				} else {
					tempString.setLength(mark - 1);
				}
			} else {
				// scientific notation
				output.insert(2, '.');
				
				expstr = Integer.toString(Math.abs(exponent));
				if (expstr.length() < 3) {
					expstr = "0000000000000000000000000000000000000000".substring(0, 3 - expstr.length()) + expstr;
				}
				if (exponent >= 0) {
					expstr = "+" + expstr;
				} else {
					expstr = "-" + expstr;
				}
				output.append('E');
				output.append(expstr);
			}
		}
		
		if (output.length() < width) {
			output.insert(0, "                                        ".substring(0, width + 0 - output.length()));	
		}	
		return output;	
	}
	
	
	
	/**
	 * Formats x in exponent notation and removes the superfluous zeros.
	 * @param x  value to format
	 * @param minDigits  number of digits, between 4 and 10
	 */
	public static  String formatCompact(double x,int minDigits) {		
		if (minDigits < 4) {//Minimum for scientific notation.		
			minDigits = 4;
		}
		else if (minDigits > 10){ //maximum of 10 digits
			minDigits = 10;
		}		
		return formatTrimmed(x,minDigits, -1).toString();		
	}
	/**
	 * Picks the number of digits from the magnitude of d.
	 * Values from 1e-5 up to 1e10 use plain notation where possible.
	 */
	private static StringBuffer formatAuto(double d) {
		int digits =10;	
		double L = Math.abs(d);
		// Below 1 each decade down adds one decimal place, so the digits after the leading zeros
		// keep the same count.
		if ((1.0 > L && L >= 0.1 ) ) {
			digits = 11;
			return formatSignificant(d, digits, 10);	
		}else if ((0.1 > L && L >= 0.01 ) ) {
			digits = 12;
			return formatSignificant(d, digits, 10);	
		}else if ((0.01 > L && L >= 0.001 ) ) {
			digits = 13;
			return formatSignificant(d, digits, 10);		
			
		} else if ( (0.001 > L && L >= 0.0001) ) {
			digits = 14;
			return formatSignificant(d, digits, 10);
		}
		else if ((0.0001 > L && L >= 1e-5 ) ) {
			digits = 15;
			return formatSignificant(d, digits, 10);
		}
		else if ((10.0 > L && L >= 1.0 ) ) {
			digits =9;
			return formatSignificant(d, 10, digits);		
		} 
		else if ((100 > L && L >= 10 ) ) {
			digits =8;
			return formatSignificant(d, 10, digits);		
		}else if ((1000 > L && L >= 100 ) ) {
			digits =7;
			return formatSignificant(d, 10, digits);	
		}else if ((10000 > L && L >= 1000 ) ) {
			digits =6;
			return formatSignificant(d, 10, digits);
		}else if ((100000 > L && L >= 10000 ) ) {
			digits =5;
			return formatSignificant(d, 10, digits);
		}else if ((1e6 > L && L >= 100000 ) ) {
			digits =4;
			return formatSignificant(d, 10, digits);
		}
		else if ((1e7 > L && L >= 1e6 ) ) {
			digits =3;
			return formatSignificant(d, 10, digits);
			
		}
		else if ((1e8 > L && L >= 1e7 ) ) {
			digits =2;
			return formatSignificant(d, 10, digits);
			
		}
		else if ((1e9 > L && L >= 1e8 ) ) {
			digits =1;
			return formatSignificant(d, 10, digits);
			
		}
		else if ((1e10 > L && L >= 1e9 ) ) {
			digits =0;
			return formatSignificant(d, 10, digits);
			
		} else {
			// As big as possible
			digits = 10;
		return formatSignificant(d, digits, digits);
		}							
	}
	
	/**
	 * Prints x in exponent notation and removes the zeros of the exponent and the
	 * trailing zeros of the mantissa.
	 * @param x
	 * @param sig : number of significant digits. -1 is full accuracy (15 digits)
	 * @param digits not used
	 */
	private static StringBuffer formatTrimmed(double x, int sig, int digits) {
		skipRounding = false;
		
		// don't allow more than 15 digits
		if (sig == -1 || sig > 15) {
			sig = 15;
		}		
			
		sig+=7;
		
		StringBuffer t1 = formatDigits(sig, -1, x, true);		
			
		while (t1.charAt(0) == ' ') {						
			t1.delete(0, 1);
		}
		int dpIndex =  indexOf(t1,'.');	
		//check if a valid DP has been found !
		if ((dpIndex+1 != 0)  && (1 <= dpIndex) && (dpIndex <= 4)) {
			t1.setCharAt(dpIndex, decimalSeparator);
		}
		int expind = indexOf(t1,'E');		
		
		if (expind != -1) {			
			int i = expind + 2;
			int j = i + 1;			
			
			// remove the leading zeros of the exponent
			if (t1.charAt(i-1) == '+') {
				// At least one exponent digit is kept: E+003 becomes E+3, E+000 becomes E+0.
				while ((i < t1.length() -1) && (expind > 1) && (t1.charAt(j-1) == '0')) {
					t1.delete(i,j);
				}
			} else {
				while ((i < t1.length() -1) && (expind > 1) &&  (t1.charAt(j-1) == '0')) {
					t1.delete(i,j);
				}
			}
			
			// remove the trailing zeros of the mantissa
			while ((expind > 1) && (t1.charAt(expind-1) == '0')) {
				t1.delete(expind-1, expind);
				expind=expind-1;
			}
			if ((expind > 0) && (t1.charAt(expind-1) == decimalSeparator)) {
				t1.delete(expind -1,expind);
			}
			
		}
		
		if (t1.length() > 1 && t1.charAt(0) == '-') {
			dropNegativeZero(t1);
		}
		return t1;
	}
	
	


	// Adds 5 at position outPos and carries to the left
	private static StringBuffer propagateRound(StringBuffer output, int outPos) {
		boolean again= true;
		int num = 5;
		StringBuffer t4;
		while(again) {			
			t4=output;
			int k=outPos -1;
			t4.setCharAt(k, digitChar(digitValue(t4.charAt(k)) + num));
			num=0;
			again = false;
			if (t4.charAt(k) > '9') {
				t4.setCharAt(k, '0');
				num = 1;
				again = true;
			}
			outPos--;
			output = t4;
		}
		return output;
	}

	// Adds 1 at position outPos and carries to the left
	private static StringBuffer propagateCarry(StringBuffer buf, int outPos) {
	
		int num = 1;
		do {
			int k = outPos -1;
			buf.setCharAt(k, digitChar(digitValue(buf.charAt(k))+num));
			num =0;
			if (buf.charAt(k) > '9') {
				buf.setCharAt(k, '0');
				num = 1;				
			}
			outPos--;
		} while (num != 0);
		return buf;
		
	}

	/**
	 * Removes the '-' only when every later character is 0, a separator, 'E' or '+', e.g. -0.000
	 * becomes 0.000.
	 */
	private static void dropNegativeZero(StringBuffer t1) {
		boolean neverNotzero = false;
		 char c;		
		for (int i = 2; i <= t1.length(); i++) {
			c = t1.charAt(i-1);
			neverNotzero = c == '0' || c == decimalSeparator || c == 'E' || c == '+' || c == groupingSeparator ;
			if (!neverNotzero) {
				break;
			}
		}
		if (neverNotzero) {
			t1.delete(0, 1);
		}
	}
	
	
	public static String formatWithGrouping(double value) {
		StringBuffer tempBuffer = formatAuto(value);				
		int dpIndex = indexOf(tempBuffer,decimalSeparator);
		// Whole numbers get a decimal separator and a 0 so grouping has a point to count from;
		// exponent, Inf and NaN forms are left as they are.
		if (dpIndex==-1 && indexOf(tempBuffer, 'E') == -1 && indexOfString(tempBuffer,"Inf") == -1 && indexOfString(tempBuffer,"NaN") == -1) {
			dpIndex = tempBuffer.length();			
			tempBuffer.append(decimalSeparator);
			tempBuffer.append('0');
		}		
		int startDigitIndex = (tempBuffer.charAt(0) == '-') ? 2 : 1;					
		// Inserts a separator every three digits leftwards from the point, e.g. 1234567.5 becomes
		// 1 234 567.5; inserting never shifts the positions still to the left.
		for (int i=dpIndex-2;i>startDigitIndex;i = i-3) {
			tempBuffer.insert(i-1,groupingSeparator);
		}
		return tempBuffer.toString();
	}
	
	private static StringBuffer formatSignificant(double x, int digits, int width) {		
		
		// Rounding is left to roundToSignificant, so formatDigits must not also add its half
		// step.
		skipRounding= true;
		boolean usedExponential = false;
		int i, dpIndex = 0, cutIndex;
		
		StringBuffer t1 = new StringBuffer();
		
		if (digits == -1 || digits > 15) {
			digits = 15;
		}
		
		// very small values are always printed in exponent notation
		if (Math.abs(x)<1e-5 && x!= 0.0) {
			usedExponential = true;
		} 
		
		if (!usedExponential) {
			t1 = formatDigits(0,digits, x, false);
			roundToSignificant(t1, digits);					
			dpIndex = indexOf(t1,'.') + 1;
			if (dpIndex != 0) {
				t1.setCharAt(dpIndex-1,decimalSeparator);
			}
			
			if(x < 0) {
				// Exponent form when the point lies beyond digits + 1 (one further behind '-'),
				// i.e. more integral digits than allowed, or when formatDigits already used an
				// exponent.
				usedExponential = dpIndex -1 > digits +1 || indexOf(t1,'E')+1 != 0;
			} else {
				usedExponential = dpIndex > digits+1 || indexOf(t1,'E')+1 != 0;
			}			
		}
		
		
		if (usedExponential) {		
			t1 = formatPlain(x, digits, width);
			int expind = indexOf(t1,'E')-1+1;
			if (expind != -1) {	
				i = expind+2-1;
				// remove the sign and leading zeros of a positive exponent,
				// or the leading zeros of a negative one
				if (t1.charAt(i) == '+') {
					do {
						t1.delete(i, i+1);
					} while((expind > 1) && (t1.charAt(i) == '0'));
				} else {					
					while((expind > 1) && (t1.charAt(i+1) == '0')) {						
						t1.delete(i+1, i+2);					
					}
				}						
				// Trailing mantissa zeros and a then dangling separator go, e.g. 1.500E3 becomes
				// 1.5E3 and 2.000E-7 becomes 2E-7.
				while((expind > 1) && (t1.charAt(expind-1) == '0')) {
					t1.delete(expind-1, expind);						
					expind--;
				}
				if ((expind > 0) && (t1.charAt(expind-1) == decimalSeparator)) {
					t1.delete(expind-1, expind);
				}			
			}
		} else if (dpIndex != 0) {
			if (t1.charAt(0) == '-') {
				i = digits+1;
			} else {
				i = digits;
			}			
			cutIndex = t1.length();
			// Keeps digits characters plus the point (one more behind '-'), e.g. digits 10:
			// 12.5000000000 becomes 12.50000000, then 12.5 once trailing zeros are stripped.
			if ((cutIndex > i+1 && i+1 > dpIndex) || (cutIndex > i+1 && i+1 == dpIndex)) {
				t1.setLength(i+1);
			}
			i = t1.length();
			while (i > 0 && t1.charAt(i-1) == '0') {
				i--;
			}
			if (i > 0 && t1.charAt(i-1) == decimalSeparator) {
				i--;
			}
			t1.setLength(i);
		}
		if (t1.length() > 1 && t1.charAt(0) == '-') {			
			//Remove the negative sign before zero			
			dropNegativeZero(t1);
		}
		
		return t1;
	}
	
	/**
	 * Rounds a plain number to sig significant digits.
	 *             
	 * @param output
	 * @param sig : sig is the significant digit !
	 * @return
	 */
	private static StringBuffer roundToSignificant(StringBuffer output, int sig) {
		
		if (indexOf(output, 'E') != -1) {			
			return output;
		}
		int ind = indexOf(output,'.');
		if (ind == -1) {			
			return output;
		}
		
		// A guard '0' (after any '-') takes a carry out of the first digit, and the point is
		// removed so the carry crosses it; e.g. sig 3: 9.996 becomes 09996, then 10000, then
		// 10.000.
		if (output.charAt(0) == '-') {
			output.insert(1, '0');
			sig = sig +1;
		} else {
			output.insert(0, '0');
		}
		ind = ind+1;
		output.delete(ind, ind+1);
		if (output.length() >= sig+2) {
			// Adds 5 to the digit after the first sig characters and carries left.
			propagateRound(output, sig+2);
		}
		output.insert(ind, ".");
		// Drops the guard '0' when no carry reached it.
		if (output.charAt(0) == '-') {
			if (output.charAt(1) == '0') {
				output.delete(1, 2);
			}
		} else if (output.charAt(0) == '0') {
			output.delete(0, 1);
		}
		return output;
	}

	
	
	/**
	 * Writes the digits of the integral part of value to the output buffer
	 * and sets the decimal exponent.
	 */
	private static void emitDigits(double value)
	{
		boolean wrapped; 
		int digitNO;
		// ring buffer of value, value/10, value/100, ...
		double[] digitb = new double[17];
		int k = 0;		
		double diginc = 0.0;
		
		digitNO = 0;
		wrapped = false;
		
		// Stores value, value/10, value/100, ... in a 16-slot ring (indices 1 to 16); more than 16
		// integral digits wrap around and set wrapped.
		while (value > (1 - epsilon)) {			
			++k;
			digitNO = digitNO + 1;
			if (k > 16) {
				k = 1;
				wrapped = true;
			}			
			digitb[k] = value;
			value = value / 10.0;
		}
		
		if (digitNO == 0) {
			return;
		}
		
		int stopIndex = k + 1;
		if (stopIndex > 16) {
			stopIndex = 1;
		}
		
		diginc = 0.0;		
		exponent = digitNO - 1;
		
		do {
			if (remainingDigits > 0) {
				// Digits are read from the most significant slot; each is the slot minus ten times
				// the integer part of the slot above, e.g. 345: 3, then 34.5 - 30 gives 4, then
				// 345 - 340 gives 5.
				int v = (int) (digitb[k]-diginc) + digitValue('0');
				
				remainingDigits= remainingDigits-1;			
				outputLength = outputLength+1;
				output.setCharAt(outputLength-1, digitChar(v));
				if (output.charAt(outputLength-1) > '9') {				
					output.setCharAt(outputLength - 1, digitChar(digitValue(output.charAt(outputLength - 1)) - 10));
					output = propagateCarry(output, outputLength - 1);
				}
			}
			
			// Compute the next multiplier
			diginc = 10 * truncate(digitb[k]);
			k -= 1;
			
			if (k == 0) {
				k = 16;
			}
		
		} while((!wrapped || k != stopIndex) && (wrapped || k != 16) && remainingDigits != 0);
		
		// Stopped before the last integral digit: no fraction digits follow (remainingDigits -1),
		// and the dropped part rounds the last digit up from 5.
		if (wrapped || k < 16) {
			remainingDigits = -1;			
			// Round if the next digit is at least 5.
			if (truncate(digitb[k]-diginc) >= 5) {
				output = propagateCarry(output, outputLength);
			}
		}
	}

	
	/**
	 * Rounds towards zero, never returns -0.
	 * @param x
	 * @return
	 */
	public static double truncate(double x) {
		// -0 compares equal to 0, so any zero from ceil, including -0.0 for e.g. -0.7, is returned
		// as +0.0.
		if (x <= 0) {
			double val = Math.ceil(x);
			if (val == -0) {
				val = 0;
			}
			return  val;
		} else {	
			double flor = Math.floor(x);
			return flor;
		}
	}
}
