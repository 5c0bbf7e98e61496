package com.lanvolor.cubes3d.menu;

import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Five bytes read from a stream, combined into a hash code.
 */
public class FiveByteKey {
	byte a;
	byte b;
	byte c;
	byte d;
	byte e;
	
	/**
	 * Fields are filled in order a through e, so the stream must hold the bytes in that order.
	 */
	public void readFrom(final ObjectInputStream src) throws IOException {
		a = src.readByte();
		b = src.readByte();
		c = src.readByte();
		d = src.readByte();
		e = src.readByte();
	}
	
	@Override
	public int hashCode() {
		// Bytes are signed, so the hash can be negative; for all bytes 1 it is 7+11+13+17+19 = 67.
		return (a * 7 + b * 11 + c * 13 + d * 17 + e * 19);
	}
}
