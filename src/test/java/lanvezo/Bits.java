package lanvezo;

/**
 * Builds frames for the tests: fields one after another with no byte alignment, bit 0 being the
 * lowest bit of byte 0.
 */
class Bits {

	/** One value for each field of the layout, in its order. */
	static byte[] pack(Frame.Pair[] layout, long... values) {
		int bits = 0;
		for (Frame.Pair p : layout)
			bits += p.bitsNo;
		byte[] b = new byte[(bits + 7) / 8];
		int pos = 0;
		for (int f = 0; f < layout.length; f++) {
			put(b, pos, layout[f].bitsNo, values[f]);
			pos += layout[f].bitsNo;
		}
		return b;
	}

	static void put(byte[] b, int bitPos, int bits, long value) {
		for (int k = 0; k < bits; k++)
			if ((value >>> k & 1) != 0)
				b[(bitPos + k) / 8] |= 1 << (bitPos + k) % 8;
	}
}
