package o;

/**
 * Character helpers for number parsing.
 */
class RadixUtils {
	
	public RadixUtils() {
	}

	/**
	 * Check whether a character is whitespace or a space character
	 *
	 * @param c - input char
	 *
	 * @return true if the char is any kind of space
	 */
	public static final boolean isSpace(char c) {
    // isWhitespace excludes no-break spaces and isSpaceChar excludes tabs and line breaks, so both
    // checks are needed.
    return Character.isWhitespace(c) || Character.isSpaceChar(c);
  }

	/**
	 * Convert a char to its digit value in the given radix
	 *
	 * @param c - input char
	 * @param radix of number
	 *
	 * @return digit value of the char, or -1 if it is not a digit
	 */
	public static final int digit(char c, int radix) {
    // Returns -1 for characters that are not digits, or for a radix outside 2..36.
    return Character.digit(c, radix);
  }

	/**
	 * Check if radix is within range 2..36, throwing otherwise
	 *
	 * @param radix of number
	 *
	 * @return integer value of radix
	 */
	public static final int checkRadix(int radix) {
		// This matches the radix range that Character.digit accepts.
		IntegerRange range = new IntegerRange(2, 36);
	  if(!range.contains(radix))
	    throw new IllegalArgumentException("radix " + radix + " was not in valid range " + range);
	
	  return radix;
  }
  
}
