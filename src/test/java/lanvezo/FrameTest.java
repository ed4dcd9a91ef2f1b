/*
 * Checks Frame's bit-field reading against buffers built with Bits. It covers the water layout
 * read across byte boundaries and the parameter, system and footer getters of frame0. It also cuts
 * sub-frames out of a larger buffer by field positions, checks the exception for an unknown field
 * name, and checks the text Frame.main prints for a file of two water records.
 */
package lanvezo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.FileOutputStream;
import java.util.List;

import org.junit.jupiter.api.Test;

class FrameTest {

	static byte[] waterFrame(long idd, long mech, long czas, long temperatura, long alarm2) {
		// The values follow frameWoda's field order, and the asserts below show the mapping: all
		// but IDD, STAN_LICZ_MECH, CZAS, TEMPERATURA and ALARM2 are fixed, e.g. FRT 3,
		// NAPIECIE_ZAS_BAT 0xB7, ALARM1 and ALARM3 1, RSSI 200.
		return Bits.pack(Frame.frameWoda, 26, idd, 3, mech, 1000, 5, czas, temperatura, 0xB7, 1, alarm2, 1, 0x5C, 200);
	}

	@Test
	void testReadsWaterFrameFieldsAcrossByteBoundaries() {
		Frame f = new Frame(waterFrame(3224036660L, 0x89ABCDEFL, 0xF0000001L, 1445, 0));
		// 3224036660 has bit 31 set, so only the low 32 bits are compared; the other 32-bit fields
		// below are compared the same way.
		assertEquals(3224036660L, f.getHeaderElement(Frame.frameWoda, "IDD") & 0xFFFFFFFFL);
		assertEquals(3, f.getHeaderElement(Frame.frameWoda, "FRT"));
		assertEquals(0x89ABCDEFL, f.getHeaderElement(Frame.frameWoda, "STAN_LICZ_MECH") & 0xFFFFFFFFL);
		assertEquals(1000, f.getHeaderElement(Frame.frameWoda, "STAN_LICZ_DOD"));
		assertEquals(5, f.getHeaderElement(Frame.frameWoda, "STAN_LICZ_UJ"));
		assertEquals(0xF0000001L, f.getHeaderElement(Frame.frameWoda, "CZAS") & 0xFFFFFFFFL);
		assertEquals(1445, f.getHeaderElement(Frame.frameWoda, "TEMPERATURA"));
		assertEquals(0xB7, f.getHeaderElement(Frame.frameWoda, "NAPIECIE_ZAS_BAT"));
		assertEquals(1, f.getHeaderElement(Frame.frameWoda, "ALARM1"));
		assertEquals(0, f.getHeaderElement(Frame.frameWoda, "ALARM2"));
		assertEquals(1, f.getHeaderElement(Frame.frameWoda, "ALARM3"));
		assertEquals(0x5C, f.getHeaderElement(Frame.frameWoda, "SYSBB0"));
		assertEquals(200, f.getHeaderElement(Frame.frameWoda, "RSSI"));
	}

	@Test
	void testReadsParametersSystemAndFooterOfTx0Frame() {
		// Bits.put writes at absolute bit offsets, so this test pins where frame0 places each
		// field: DT at bit 44, NP at 84, three 14-bit parameters at 92, 106 and 120, SYS at 134,
		// IDM at 150, LCN at 182 and HV at 206; 27 bytes hold bits 0 to 215.
		byte[] b = new byte[27];
		Bits.put(b, 0, 8, 26);
		Bits.put(b, 44, 16, 0xBEEF);     // DT
		Bits.put(b, 84, 8, 3);           // NP
		Bits.put(b, 92, 14, 0x2ABC);     // DP 1..3
		Bits.put(b, 106, 14, 0x1555);
		Bits.put(b, 120, 14, 0x3FFF);
		Bits.put(b, 134, 16, 0x1234);    // SYS
		Bits.put(b, 150, 16, 0xCAFE);    // IDM
		Bits.put(b, 182, 16, 0x0BAD);    // LCN
		Bits.put(b, 206, 8, 0x22);       // HV
		Frame f = new Frame(b);
		assertEquals(0xBEEF, f.getHeaderElement(Frame.frame0, "DT"));
		assertEquals(3, f.getHeaderElement(Frame.frame0, "NP"));
		// Index 1 reads the slot at bit 92, and each next index is 14 bits further; 0x3FFF fills
		// all 14 bits of the third slot.
		assertEquals(0x2ABC, f.getParameterElement(Frame.frame0, 1));
		assertEquals(0x1555, f.getParameterElement(Frame.frame0, 2));
		assertEquals(0x3FFF, f.getParameterElement(Frame.frame0, 3));
		assertEquals(0x1234, f.getSystemElement(Frame.frame0, 0));
		assertEquals(0xCAFE, f.getFooterElement(Frame.frame0, "IDM"));
		assertEquals(0x0BAD, f.getFooterElement(Frame.frame0, "LCN"));
		assertEquals(0x22, f.getFooterElement(Frame.frame0, "HV"));
	}

	@Test
	void testCutsTemperatureLoggerDataAndReadsFlags() {
		byte[] raw = new byte[31];
		Bits.put(raw, 72, 32, 0x80000000L | 1 << 5 | 1 << 3 | 5);   // INFB: AIBF, PRDF, ACKF, ENCF 5
		byte[] data = Bits.pack(Frame.frameTempLoggerData, 0x12345678, 0xABC, 0x123, 0xFFF, 0x001, 0x800, 0x7FE, 0x5A, 0xBEEF);
		// The data block goes to byte 13, i.e. bit 104, which is where frameTempLogger's DATA
		// field must start for the reads below to match.
		System.arraycopy(data, 0, raw, 13, data.length);
		Bits.put(raw, 232, 8, 0xC8);                                 // RSSI
		Frame whole = new Frame(raw, 0, raw.length);
		assertEquals(0xC8, whole.getHeaderElement(Frame.frameTempLogger, "RSSI"));

		int from = whole.getPositionOfElement(Frame.frameTempLogger, "DATA");
		int to = whole.getPositionOfNextElement(Frame.frameTempLogger, "DATA");
		// This constructor takes a byte offset and a byte length, so the bit positions of DATA and
		// of the field after it are divided by 8; that holds only while DATA is byte aligned and a
		// whole number of bytes long.
		Frame d = new Frame(raw, from / 8, (to - from) / 8);
		assertEquals(0x12345678, d.getHeaderElement(Frame.frameTempLoggerData, "TIME"));
		assertEquals(0xABC, d.getHeaderElement(Frame.frameTempLoggerData, "TEMPERATURE1"));
		assertEquals(0x123, d.getHeaderElement(Frame.frameTempLoggerData, "TEMPERATURE2"));
		// TEMPERATURE3 to 5 are packed but not read; reading TEMPERATURE6, BATTERY_VOLTAGE and
		// DATA_CRC still checks that the field widths before them add up.
		assertEquals(0x7FE, d.getHeaderElement(Frame.frameTempLoggerData, "TEMPERATURE6"));
		assertEquals(0x5A, d.getHeaderElement(Frame.frameTempLoggerData, "BATTERY_VOLTAGE"));
		assertEquals(0xBEEF, d.getHeaderElement(Frame.frameTempLoggerData, "DATA_CRC"));

		// INFB is read as a 4-byte frame of its own, starting at its byte position, so the
		// frameINFB offsets count from INFB's lowest bit.
		Frame infb = new Frame(raw, whole.getPositionOfElement(Frame.frameTempLogger, "INFB") / 8, 4);
		assertEquals(5, infb.getHeaderElement(Frame.frameINFB, "ENCF"));
		assertEquals(1, infb.getHeaderElement(Frame.frameINFB, "ACKF"));
		// No bit of CRCF was set, so it must read 0 even with set flags on both sides of it.
		assertEquals(0, infb.getHeaderElement(Frame.frameINFB, "CRCF"));
		assertEquals(1, infb.getHeaderElement(Frame.frameINFB, "PRDF"));
		assertEquals(1, infb.getHeaderElement(Frame.frameINFB, "AIBF"));
	}

	@Test
	void testUnknownFieldNameThrows() {
		Frame f = new Frame(waterFrame(3224036660L, 1, 1, 1, 0));
		// Each of the three name lookups throws a RuntimeException for a name the layout lacks.
		assertThrows(RuntimeException.class, () -> f.getHeaderElement(Frame.frameWoda, "NOPE"));
		assertThrows(RuntimeException.class, () -> f.getPositionOfElement(Frame.frameWoda, "NOPE"));
		assertThrows(RuntimeException.class, () -> f.getPositionOfNextElement(Frame.frameWoda, "NOPE"));
	}

	@Test
	void testMainPrintsFieldsOfWaterFrameDump() throws Throwable {
		// Frame.main reads this name from the working directory (target/ under Surefire).
		try (FileOutputStream dump = new FileOutputStream("c:\\out_1329238148702.dat")) {
			dump.write(waterFrame(3224036660L, 123456, 3661, 215, 0));
			dump.write(waterFrame(3224036661L, 7, 4026531841L, 2047, 1));
		}
		String[] lines = ControlFrameTest.printedBy(() -> Frame.main(new String[0]));
		// Frame.main prints 14 lines per water record, so 2 records give 28, and the second
		// record's IDD, CZAS and wyciek lines sit at 14+1, 14+6 and 14+10.
		assertEquals(28, lines.length);
		// Fields are printed as unsigned decimals, e.g. NAPIECIE_ZAS_BAT 0xB7 as 183; wyciek shows
		// ALARM2, which is 1 only in the second record.
		assertEquals(List.of("NDB:\t26", "IDD:\t3224036660", "FRT:\t3", "STAN_LICZ_MECH:\t123456", "STAN_LICZ_DOD:\t1000",
				"STAN_LICZ_UJ:\t5", "CZAS:\t3661", "NAPIECIE_ZAS_BAT:\t183", "TEMPERATURA:\t215", "Sabotaz:\t1",
				"wyciek:\t0", "cofanie:\t1", "SYSBB0:\t92", "RSSI:\t200"), List.of(lines).subList(0, 14));
		assertEquals("IDD:\t3224036661", lines[15]);
		// 4026531841 is 0xF0000001, printed unsigned rather than as a negative int.
		assertEquals("CZAS:\t4026531841", lines[20]);
		assertEquals("wyciek:\t1", lines[24]);
	}
}
