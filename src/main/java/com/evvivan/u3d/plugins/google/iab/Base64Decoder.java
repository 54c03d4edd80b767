/*
 * Turns Base64 text, such as keys and signatures, into bytes.
 */
package com.evvivan.u3d.plugins.google.iab;

import android.util.Base64;

class Base64Decoder
{
	static byte[] decode(String data)
	{
		return Base64.decode(data, Base64.DEFAULT);
	}
}
