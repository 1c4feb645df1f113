package unnamed;

public class Base62Encoder {
	/**
	 * Reverses the buffer and keeps its last entries, as many as it has
	 * positive bytes.
	 */
	private static byte[] keepPositiveReversed(byte[] data) {
		// Written digits are positive ASCII and unused slots stay zero, so counting positives
		// keeps exactly the digits.
		int positives = 0;
		byte[] reversed = new byte[data.length];
		int i;
		for (i = 0; i < data.length; i++) {
			byte digit = data[i];
			if (digit > 0) {
				positives++;
			}

			reversed[data.length - i - 1] = digit;
		}

		byte[] kept = new byte[positives];

		for (int k = 0; k < positives; k++) {
			kept[k] = reversed[reversed.length - positives + k];
		}

		return kept;
	}

	/**
	 * Encode a long value to base 62 number.
	 * 
	 * @param n
	 *            the (decimal) number to be encoded.
	 * @return a string representation of the base62 number.
	 */
	public static String encodeBase62(long n) {
		byte[] numBytes = new byte[200];
		long r;
		int count = 0;
		do {
			// Digits are 0-9, then A-Z, then a-z. 125 = 2 * 62 + 1 gives "21", and 0 gives "0".
			r = (n % 62);
			numBytes[count++] = (byte) (r >= 10 && r < 36 ? r - 10 + 65
					: (r >= 36 && r < 62 ? r - 36 + 97 : r - 0 + 48));
			if (n < 62) {
				break;
			}
			n = (n - r) / 62;
		} while (true);

		byte[] result = keepPositiveReversed(numBytes);
		return new String(result);
	}
}
