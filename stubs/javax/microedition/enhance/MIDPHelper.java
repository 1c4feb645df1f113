/*
 * Stand-in for javax.microedition.enhance.MIDPHelper, a class of the Android runtime that once
 * carried the game (not served). Only its one called member is here.
 */
package javax.microedition.enhance;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MIDPHelper
{
	/**
	 * Returns the resource from the class path, or null when there is none. Its callers read
	 * with one read(byte[]) and one skip(n) and never loop, so the whole resource is read into
	 * memory first: one read then fills the buffer and one skip skips all it is asked to.
	 */
	public static InputStream d (Class c, String name)
	{
		InputStream in = c.getResourceAsStream(name);
		if (in == null)
		{
			return null;
		}
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0; )
			{
				out.write(buf, 0, n);
			}
			in.close();
			return new ByteArrayInputStream(out.toByteArray());
		}
		catch (IOException e)
		{
			return null;
		}
	}
}
