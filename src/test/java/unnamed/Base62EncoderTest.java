/*
 * Checks the base-62 digits: 0..9, then A..Z for 10..35 and a..z for 36..61; 125 is 2 * 62 + 1,
 * hence "21".
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Base62EncoderTest
{
	@Test
	public void encodesDigitsUpperAndLowerCase ()
	{
		assertEquals("0", Base62Encoder.encodeBase62(0));
		assertEquals("21", Base62Encoder.encodeBase62(125));
		assertEquals("A", Base62Encoder.encodeBase62(10));
		assertEquals("z", Base62Encoder.encodeBase62(61));
		assertEquals("10", Base62Encoder.encodeBase62(62));
	}
}
