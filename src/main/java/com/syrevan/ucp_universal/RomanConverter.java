/*
 * Converts a number string between positional bases and Roman numerals, where base 0 stands for
 * Roman. convert first validates the input through validateInput, which hands Roman input to
 * parseOverline. computeResult then decodes the input to a long through parseNumber or romanToInt
 * and encodes it through toRadix or formatRoman. All working state lives in static fields: the
 * decoded value, a status code, the result text and the overlined and plain Roman parts.
 * fillResults therefore reuses whatever the most recent convert call left and must follow it.
 */
package com.syrevan.ucp_universal;

import java.util.Vector;

public class RomanConverter {

	/**
	 * overlinePart and remainder are filled by parseOverline, result is what convert returns, and
	 * numberType is put into the invalid-input message.
	 */
	private static String			overlinePart	= "", remainder = "", result = "", numberType = "";
	private static long				value;
	/**
	 * 3 means validation failed, 0 a valid value, 1 a decoding error or overflow, and 2 empty
	 * input; only 0 lets fillResults produce output.
	 */
	private static int				status;

	/**
	 * Maps digit values of 10 and up to letters, so 10 gives 'A' and 35 gives 'Z'.
	 */
	private static char digitChar(int value) {

		return (char)((byte)'A'+value-10);
	}

	/**
	 * Inverse of digitChar for uppercase letters, 'A' giving 10; lowercase would give wrong
	 * values, which is why callers uppercase first.
	 */
	private static int letterValue(char ch) {

		return (byte)ch-(byte)'A'+10;
	}

	/**
	 * Reads the digits right to left and adds each digit times base^k, so "1F" in base 16 gives 15
	 * + 1*16 = 31. Returns -1 when the value would not fit in a long; the digits are assumed
	 * already checked against the base.
	 */
	private static long parseNumber(String inputNumber, int numberSystem) {

		long result = 0, placeValue = 1;
		double multiplier = 1;	// tracked as double so that overflow can be detected
		int position, digit, inputLength;

		inputLength = inputNumber.length();
		// position takes inputLength values, and the charAt index below maps position 63 to the
		// last character and each lower position one character further left.
		for (position = 63; position >= 63-inputLength+1; position--) {
			switch (inputNumber.charAt(position-(63-inputLength)-1)) {
				case '0':
				case '1':
				case '2':
				case '3':
				case '4':
				case '5':
				case '6':
				case '7':
				case '8':
				case '9':
					digit = Integer.parseInt(String.valueOf(inputNumber.charAt(position-(63-inputLength)-1)));
					break;
				default:
					digit = letterValue(inputNumber.charAt(position-(63-inputLength)-1));
			}

			// The check runs in double before the long addition, so an overflowing sum is caught
			// instead of wrapping. A sum that rounds to 2^63 in double wraps negative in long.
			if ((result+digit*multiplier > Long.MAX_VALUE) || (multiplier > Long.MAX_VALUE) || (result+digit*placeValue < 0)) {
				result = -1;
				break;
			}

			result += digit*placeValue;
			placeValue *= numberSystem;
			multiplier *= numberSystem;
		}

		return result;
	}

	/**
	 * 1 to 3999 gives a plain numeral, and up to 3999999 the thousands are overlined, so 12345
	 * gives "overline(XII) CCCXLV"; zero and negatives give "".
	 */
	private static String formatRoman(long longValue) {

		int value, roman1, roman2;
		String result;

		if (longValue > 3999) {
			if (longValue > 3999999) {
				result = "result too large";
			} else {
				value = (int)(longValue);
				roman1 = value/1000;
				roman2 = value%1000;
				result = "overline("+intToRoman(roman1)+") "+intToRoman(roman2);
			}
		} else {
			if (longValue > 0) {
				result = intToRoman((int)(longValue));
			} else {
				result = "";
			}
		}
		return result;
	}

	/**
	 * Prepends one remainder per division, so 255 in base 16 gives 15 ('F') with quotient 15, then
	 * 'F' again with quotient 0, which is "FF". The do-while makes zero come out as "0".
	 */
	private static String toRadix(long value, int numberSystem) {

		long quotient;
		int digit;
		String result;

		result = "";
		do {
			digit = (int)(value%numberSystem);
			quotient = value/numberSystem;
			// A negative remainder is moved into 0..numberSystem-1 by borrowing one from the
			// quotient.
			if (digit < 0) {
				digit += numberSystem;
				quotient--;
			}
			value = quotient;
			switch (digit) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
					result = String.valueOf(digit)+result;
					break;
				default:
					result = String.valueOf(digitChar(digit))+result;
			}
		} while (value != 0);

		return result;
	}

	/**
	 * Returns the converted text or an error message. The value and status stay in the static
	 * fields for a later fillResults call.
	 */
	public static String convert(String input, String validInputDescription, double inputNumberSystem, double outputNumberSystem) {

		int inputSystem, outputSystem;

		inputSystem = (int)Math.round(inputNumberSystem);
		outputSystem = (int)Math.round(outputNumberSystem);

		numberType = validInputDescription;
		status = 3;
		// validateInput returns true on error and has then already put the message in result, so
		// status stays 3.
		if (!validateInput(input, inputSystem)) {
			computeResult(input, inputSystem, outputSystem);
		}
		return result;
	}

	/**
	 * Relies on validateInput having run, because the Roman path reads the parts that
	 * parseOverline left in overlinePart and remainder.
	 */
	private static void computeResult(String input, int inputSystem, int outputSystem) {

		long longValue;
		long thousands;
		boolean isError;
		String outputnumber;

		// A single space means output is pending; "" marks empty input, which skips encoding and
		// sets status 2.
		outputnumber = " ";
		longValue = 0;
		isError = false;

		if (inputSystem == 0) {
			// Decode Roman numeral input
			if (!overlinePart.equals("") || !remainder.equals("")) {
				// overlined part of input not greater than 3999999
				longValue = romanToInt(remainder);
				if (longValue == -1) isError = true;
				thousands = romanToInt(overlinePart);
				if (thousands == -1) isError = true;
				if (!isError) {
					// The overlined part counts in thousands, so "(V)X" gives 10 + 5*1000 = 5010.
					longValue += 1000*thousands;
				}
				if (longValue < 1) isError = true;
			} else {
				outputnumber = "";
			}
		} else {
			// decode numbers given in other bases
			if ((input.equals("")) || (input.equals("0"))) {
				// An empty input and a lone "0" both give status 2, so fillResults blanks every
				// result.
				outputnumber = "";
			} else {
				// NOTE: inputnumber was already validated
				longValue = parseNumber(input.toUpperCase(), inputSystem);
			}
		}

		if (longValue == -1) isError = true;
		status = 0;

		value = longValue;
		if (isError) status = 1;
		if (outputnumber.equals("")) status = 2;

		// Encode output
		if (!outputnumber.equals("")) {
			if (outputSystem == 0) {
				if (!isError) outputnumber = formatRoman(longValue);
			} else {
				if (!isError) outputnumber = toRadix(longValue, outputSystem);
			}
		}
		if (isError) {
			// Roman errors come from romanToInt or a total below 1, and other errors come only
			// from parseNumber overflow, hence the two messages.
			result = (inputSystem == 0) ? "invalid Roman numeral" : "result too large";
		} else {
			result = outputnumber;
		}
	}

	/**
	 * Each unit's getValue() is rounded to a base, with 0 meaning Roman. results must be at least
	 * as long as outputUnits, and any status other than 0 blanks the whole array.
	 */
	public static void fillResults(Vector<CurrencyRate> outputUnits, String[] results) {

		if (status == 0) {

			for (int i = 0; i < outputUnits.size(); i++) {
				int outputSystem = (int)Math.round(outputUnits.elementAt(i).getValue());
				long longValue = value;
				String outputnumber;
				if (outputSystem == 0) {
					outputnumber = formatRoman(longValue);
				} else {
					outputnumber = toRadix(longValue, outputSystem);
				}
				results[i] = outputnumber;
			}
		} else {
			for (int i = 0; i < results.length; i++) {
				results[i] = "";
			}
		}
	}

	/**
	 * Accepts "X", "(V)X", "OL(V)X" and "OVERLINE(V)X". The brackets must both appear or both be
	 * absent, and '(' must come before ')'.
	 */
	private static boolean parseOverline(String inputString) {

		// input is a Roman numeral with possibly an overlined (multiplied by 1000) part, return true if isError

		int openPosition, closePosition;
		boolean isError;

		// Cleared first so that a failed parse keeps no parts from an earlier input.
		overlinePart = "";
		remainder = "";

		isError = false;
		inputString = inputString.toUpperCase();

		openPosition = inputString.indexOf('(');
		closePosition = inputString.indexOf(')');

		// Only the first '(' and ')' are found. A '(' without ')' fails here, because the -1 from
		// indexOf is then below the other position.
		if (openPosition <= closePosition) {

			if ((openPosition == -1) || (closePosition == -1)) {

				if (((openPosition == -1) && (closePosition != -1)) || ((openPosition != -1) && (closePosition == -1))) isError = true;
				// Empty input passes with both parts empty, which computeResult reports as empty.
				if (hasNonRomanChar(inputString) && !isError) return true;

				remainder = inputString;
				overlinePart = "";
			} else {
				// Further brackets inside the parts fail later as non-Roman characters.
				String prefix = inputString.substring(0, openPosition);

				try {
					overlinePart = inputString.substring(openPosition+1, closePosition);
				} catch (IndexOutOfBoundsException e) {
					overlinePart = "";
				}

				try {
					remainder = inputString.substring(closePosition+1, inputString.length());
				} catch (IndexOutOfBoundsException e) {
					remainder = "";
				}
				if (!prefix.equals("") && !prefix.equals("OL") && !prefix.equals("OVERLINE")) isError = true;
				if (hasNonRomanChar(overlinePart)) isError = true;
				if (hasNonRomanChar(remainder)) return true;
			}
		} else {
			isError = true;
		}
		return isError;
	}

	/**
	 * Builds units, tens and hundreds from " IVXLCDM": place 1, 3 or 5 picks I, X or C, place+1
	 * the five symbol and place+2 the next ten. It then prepends one M per thousand. For 1994 the
	 * digits 4, 9, 9 give IV, XC and CM, so "CMXCIV", and then "MCMXCIV"; the leading space makes
	 * the symbols start at index 1.
	 */
	private static String intToRoman(int localOutputnumber) {
		// Symbols: I=1, V=5, X=10, L=50, C=100, D=500, M=1000

		String roman, romanPart;
		int place, remainder, zahl[] = new int[4];

		remainder = localOutputnumber%1000;
		localOutputnumber = localOutputnumber/1000;

		// Store decimal digits in zahl[1..3]
		for (int i = 1; i <= 3; i++) {
			// zahl[1] holds units, zahl[2] tens and zahl[3] hundreds, so i matches place = 2i-1.
			zahl[i] = remainder%10;
			remainder = remainder/10;
		}

		// Convert into Roman number
		roman = "";
		romanPart = "";
		for (int i = 1; i <= 3; i += 1) {
			place = ((i*2)-1);	// place code (I, V, X) for current digit
			switch (zahl[i]) {
				case (0):
					romanPart = "";
					break;
				case (1):
					romanPart = " IVXLCDM".charAt(place)+"";
					break;
				case (2):
					romanPart = ""+" IVXLCDM".charAt(place)+ " IVXLCDM".charAt(place);
					break;
				case (3):
					romanPart = ""+" IVXLCDM".charAt(place)+ " IVXLCDM".charAt(place)+ " IVXLCDM".charAt(place);
					break;
				case (4):
					romanPart = ""+" IVXLCDM".charAt(place)+ " IVXLCDM".charAt(place+1);
					break;
				case (5):
					romanPart = " IVXLCDM".charAt(place+1)+"";
					break;
				case (6):
					romanPart = ""+" IVXLCDM".charAt(place+1)+ " IVXLCDM".charAt(place);
					break;
				case (7):
					romanPart = ""+" IVXLCDM".charAt(place+1)+ " IVXLCDM".charAt(place)+ " IVXLCDM".charAt(place);
					break;
				case (8):
					romanPart = ""+" IVXLCDM".charAt(place+1)+ " IVXLCDM".charAt(place)+ " IVXLCDM".charAt(place)+ " IVXLCDM".charAt(place);
					break;
				case (9):
					romanPart = ""+" IVXLCDM".charAt(place)+ " IVXLCDM".charAt(place+2);
			}
			roman = romanPart+roman;
		}
		for (int i = 1; i <= localOutputnumber; i += 1) {
			roman = "M" + roman;	// one M per thousand, in front of the hundreds
		}
		return roman;
	}

	/**
	 * Only the uppercase symbols pass, and an empty string passes as well.
	 */
	private static boolean hasNonRomanChar(String romanNumber) {
		// characters that are outside of a Roman 'number alphabet'
		boolean isError = false;
		char ch;

		for (int i = 0; i < romanNumber.length(); i++) {
			ch = romanNumber.charAt(i);
			if ((ch != 'C') && (ch != 'D') && (ch != 'I') && (ch != 'V') && (ch != 'X') && (ch != 'L') && (ch != 'M')) {
				isError = true;
				break;
			}
		}
		return isError;
	}

	/**
	 * Returns true when the input is invalid. Other bases allow only 0-9 and A-Z, each below the
	 * base, so in base 16 'F' (15) passes and 'G' (16) fails. Lowercase passes through
	 * uppercasing, any other character fails, and empty input passes.
	 */
	private static boolean validateInput(String inputString, int inputSystem) {

		// verify that the user input is consistent with the number system
		char ch;
		boolean isError;

		isError = false;
		overlinePart = "";
		remainder = "";

		if (inputSystem == 0) {
			isError = parseOverline(inputString);
			if (isError) result = "invalid Roman numeral";
		} else {
			inputString = inputString.toUpperCase();

			for (int i = 0; i < inputString.length(); i++) {
				ch = inputString.charAt(i);
				switch (ch) {
					case '0':
						if (inputSystem > 0) break;
						isError = true;
						break;
					case '1':
						if (1 < inputSystem) break;
						isError = true;
						break;
					case '2':
						if (2 < inputSystem) break;
						isError = true;
						break;
					case '3':
						if (3 < inputSystem) break;
						isError = true;
						break;
					case '4':
						if (4 < inputSystem) break;
						isError = true;
						break;
					case '5':
						if (5 < inputSystem) break;
						isError = true;
						break;
					case '6':
						if (6 < inputSystem) break;
						isError = true;
						break;
					case '7':
						if (7 < inputSystem) break;
						isError = true;
						break;
					case '8':
						if (8 < inputSystem) break;
						isError = true;
						break;
					case '9':
						if (9 < inputSystem) break;
						isError = true;
						break;
					case 'A':
						if (10 < inputSystem) break;
						isError = true;
						break;
					case 'B':
						if (11 < inputSystem) break;
						isError = true;
						break;
					case 'C':
						if (12 < inputSystem) break;
						isError = true;
						break;
					case 'D':
						if (13 < inputSystem) break;
						isError = true;
						break;
					case 'E':
						if (14 < inputSystem) break;
						isError = true;
						break;
					case 'F':
						if (15 < inputSystem) break;
						isError = true;
						break;
					case 'G':
						if (16 < inputSystem) break;
						isError = true;
						break;
					case 'H':
						if (17 < inputSystem) break;
						isError = true;
						break;
					case 'I':
						if (18 < inputSystem) break;
						isError = true;
						break;
					case 'J':
						if (19 < inputSystem) break;
						isError = true;
						break;
					case 'K':
						if (20 < inputSystem) break;
						isError = true;
						break;
					case 'L':
						if (21 < inputSystem) break;
						isError = true;
						break;
					case 'M':
						if (22 < inputSystem) break;
						isError = true;
						break;
					case 'N':
						if (23 < inputSystem) break;
						isError = true;
						break;
					case 'O':
						if (24 < inputSystem) break;
						isError = true;
						break;
					case 'P':
						if (25 < inputSystem) break;
						isError = true;
						break;
					case 'Q':
						if (26 < inputSystem) break;
						isError = true;
						break;
					case 'R':
						if (27 < inputSystem) break;
						isError = true;
						break;
					case 'S':
						if (28 < inputSystem) break;
						isError = true;
						break;
					case 'T':
						if (29 < inputSystem) break;
						isError = true;
						break;
					case 'U':
						if (30 < inputSystem) break;
						isError = true;
						break;
					case 'V':
						if (31 < inputSystem) break;
						isError = true;
						break;
					case 'W':
						if (32 < inputSystem) break;
						isError = true;
						break;
					case 'X':
						if (33 < inputSystem) break;
						isError = true;
						break;
					case 'Y':
						if (34 < inputSystem) break;
						isError = true;
						break;
					case 'Z':
						if (35 < inputSystem) break;
						isError = true;
						break;
					default:
						isError = true;
						break;
				}
			}
			if (isError) result = "invalid "+numberType+" number";
		}
		return isError;
	}

	/**
	 * previousValue holds the previous symbol's value. A larger symbol turns the pending value into
	 * a difference. "XIV": X, then I, then V-I=4, total 14. "MCM" gives 1900. Non-Roman characters
	 * are skipped. Returns -1 once the running total passes 100000.
	 */
	private static long romanToInt(String romanNumber) {

		// Values of: I=1, V=5, X=10, L=50, C=100, D=500, M=1000

		long previousValue = 0, symbolValue;
		long resultValue = 0;
		long subtractedValue = 0;
		boolean isError = false;

		romanNumber = romanNumber.toUpperCase();
		for (int i = 0; i < romanNumber.length(); i++) {
			switch (romanNumber.charAt(i)) {
				case ('M'):
					symbolValue = 1000;
					break;
				case ('D'):
					symbolValue = 500;
					break;
				case ('C'):
					symbolValue = 100;
					break;
				case ('L'):
					symbolValue = 50;
					break;
				case ('X'):
					symbolValue = 10;
					break;
				case ('V'):
					symbolValue = 5;
					break;
				case ('I'):
					symbolValue = 1;
					break;
				default:
					continue;
			}

			// The first character is compared with itself, so it becomes the pending value without
			// any subtraction.
			if (i == 0) previousValue = symbolValue;
			if (previousValue < symbolValue) {
				subtractedValue = symbolValue-subtractedValue;
			} else {
				// previous symbol is not smaller
				resultValue += subtractedValue;
				// Checked only when a pending value is folded in.
				if (resultValue > 100000) isError = true;
				subtractedValue = symbolValue;
			}
			if (isError) break;
			previousValue = symbolValue;
		}
		if (isError) {
			return -1;
		} else {
			// The last pending value, such as 900 in "MCM", is added here.
			return (resultValue+subtractedValue);
		}
	}
}
