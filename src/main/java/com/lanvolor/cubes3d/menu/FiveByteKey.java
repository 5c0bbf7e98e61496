package com.lanvolor.cubes3d.menu;

import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Five bytes read from a stream, combined into a hash code.
 */
public class FiveByteKey {
	byte first;
	byte second;
	byte third;
	byte fourth;
	byte fifth;
	
	/**
	 * Fields are filled in order first through fifth, so the stream must hold the bytes in that order.
	 */
	public void readFrom(final ObjectInputStream src) throws IOException {
		first = src.readByte();
		second = src.readByte();
		third = src.readByte();
		fourth = src.readByte();
		fifth = src.readByte();
	}
	
	@Override
	public int hashCode() {
		// Bytes are signed, so the hash can be negative; for all bytes 1 it is 7+11+13+17+19 = 67.
		return (first * 7 + second * 11 + third * 13 + fourth * 17 + fifth * 19);
	}
}
