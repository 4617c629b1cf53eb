package com.pelvinix.adapter.io;

import java.io.IOException;
import java.io.OutputStream;

/**
* The NullOutputStream just discards input.
*/
public class NullOutputStream extends OutputStream
{
	/**
	 * Void the input.
	 */
	public void write(int n)
		throws IOException
	{
	}
}
