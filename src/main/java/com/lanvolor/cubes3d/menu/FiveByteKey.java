package com.lanvolor.cubes3d.menu;

import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Five bytes read from a stream, combined into a hash code.
 */
public class FiveByteKey {
	byte x;
	byte y;
	byte z;
	byte state;
	byte index;
	
	/**
	 * Fields are filled in order x, y, z, state, index, so the stream must hold the bytes in that
	 * order.
	 */
	public void readFrom(final ObjectInputStream src) throws IOException {
		x = src.readByte();
		y = src.readByte();
		z = src.readByte();
		state = src.readByte();
		index = src.readByte();
	}
	
	@Override
	public int hashCode() {
		// Bytes are signed, so the hash can be negative; for all bytes 1 it is 7+11+13+17+19 = 67.
		return (x * 7 + y * 11 + z * 13 + state * 17 + index * 19);
	}
}
