/*
 * Talks to LanveZoThread over a loopback socket and checks both the reply bytes and the rows it
 * leaves in the meter database. registerMeters clears meters 901 to 904 and registers them once,
 * with their number, cut flag and tariff. Each test then opens a connection through the shared
 * ServerSocket and writes frames packed with Bits. It then queries pomiary, wartosci, liczniki and
 * zgloszone_alarmy through the shared Connection.
 */
package lanvezo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Runs against the meter database that stubs/oracle-db serves. */
class LanveZoThreadTest {

	/**
	 * These are the meter numbers sent as IDD; the expected replies carry them after the length
	 * byte, low byte first, e.g. WATER 0xC0000101 as 01 01 00 C0.
	 */
	static final long WATER = 0xC0000101L, ELECT = 0xD3000202L, GAS = 0xE8000303L, OTHER = 0xC0000404L;
	static Connection db;
	static ServerSocket server;

	@BeforeAll
	static void registerMeters() throws Exception {
		db = DriverManager.getConnection(System.getProperty("lanvezo.db.url"), "meter", "<DB_PASSWORD>");
		// Port 0 lets the system pick a free port, which connect reads back.
		server = new ServerSocket(0);
		// Rows for ids 901 to 904 left by an earlier run are deleted, wartosci through its pomiary
		// first, so the single-row and count checks start from nothing.
		update("delete from wartosci where WA_PO_ID in (select PO_ID from pomiary where PO_LI_ID between ? and ?)", 901, 904);
		update("delete from pomiary where PO_LI_ID between ? and ?", 901, 904);
		update("delete from zgloszone_alarmy where ZA_LI_ID between ? and ?", 901, 904);
		update("delete from liczniki where li_id between ? and ?", 901, 904);
		String register = "insert into liczniki (li_id, li_numer, LI_ODCIECIE_MEDIUM, LI_USTAWIONA_TARYFA) values (?, ?, ?, ?)";
		// WATER alone gets cut flag "T", and ELECT alone gets tariff 2; the expected reply bytes
		// in the tests differ accordingly.
		update(register, 901, WATER, "T", 1);
		update(register, 902, ELECT, "N", 2);
		update(register, 903, GAS, "N", 1);
		update(register, 904, OTHER, "N", 1);
	}

	static PreparedStatement prepare(String sql, Object... params) throws SQLException {
		PreparedStatement st = db.prepareStatement(sql);
		// JDBC numbers statement parameters from 1.
		for (int i = 0; i < params.length; i++)
			st.setObject(i + 1, params[i]);
		return st;
	}

	static void update(String sql, Object... params) throws SQLException {
		try (PreparedStatement st = prepare(sql, params)) {
			st.executeUpdate();
		}
	}

	/** Each row as its columns joined by spaces. */
	static List<String> query(String sql, Object... params) throws SQLException {
		List<String> rows = new ArrayList<>();
		try (PreparedStatement st = prepare(sql, params)) {
			ResultSet rs = st.executeQuery();
			while (rs.next()) {
				// A NULL column gives a null String, which the concatenation renders as "null".
				String row = rs.getString(1);
				for (int c = 2; c <= rs.getMetaData().getColumnCount(); c++)
					row += " " + rs.getString(c);
				rows.add(row);
			}
		}
		return rows;
	}

	static List<String> values(int licznik) throws SQLException {
		return query("select WA_WT_ID, WA_WARTOSC from wartosci join pomiary on WA_PO_ID = PO_ID where PO_LI_ID = ? order by PO_ID, WA_WT_ID", licznik);
	}

	/** A meter connected the way LanveZo hands each accepted socket to its own thread. */
	static Socket connect() throws IOException {
		// The client connects first, and the connection waits in the listen backlog, so accept
		// returns at once on this same thread; the accepted end goes to a new LanveZoThread.
		Socket meter = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
		new LanveZoThread(server.accept()).start();
		// A missing reply fails the test after 10 s instead of hanging it.
		meter.setSoTimeout(10000);
		return meter;
	}

	static byte[] reply(Socket meter, byte[] frame, int replyLength) throws IOException {
		meter.getOutputStream().write(frame);
		// readNBytes blocks until replyLength bytes arrive or the stream ends; on end it returns
		// fewer bytes, which the array comparison then rejects.
		return meter.getInputStream().readNBytes(replyLength);
	}

	static byte[] othersFrame(long idd) {
		return Bits.pack(Frame.frameOthers, 30, idd, 3, 12345, 100, 1, 0, 0x04, 86461, 300, 36, 0, 0, 100);
	}

	@Test
	void testStoresWaterFrameAndAlarmsOnceAndAnswersWithCut() throws Exception {
		try (Socket meter = connect()) {
			// In every expected reply the first byte counts the bytes after it; the last byte is
			// 0x13 here for WATER with cut flag "T", against 0x03 for OTHER with "N".
			byte[] cut = {5, 0x01, 0x01, 0x00, (byte) 0xC0, 0x13};
			assertArrayEquals(cut, reply(meter, FrameTest.waterFrame(WATER, 123456, 3661, 215, 0), 6));
			List<String> pomiary = query("select PO_ID, PO_CZAS, PO_PA_ID from pomiary where PO_LI_ID = ?", 901);
			String first = pomiary.get(0).split(" ")[0];
			// CZAS 3661 is one hour, one minute and one second, stored as 2011-01-01 01:01:01.
			assertEquals(List.of(first + " 2011-01-01 01:01:01 0"), pomiary);
			// Each field becomes a row under its own type id and scale: STAN_LICZ_MECH 123456 as
			// 123.456, TEMPERATURA 215 as 21.500, NAPIECIE_ZAS_BAT 183 as 18.300.
			assertEquals(List.of("1 123.456", "2 1.000", "3 0.005", "8 21.500", "9 18.300", "10 -102.000"), values(901));
			// The meter now points at its newest measurement and has no previous one yet.
			assertEquals(List.of(first + " null"), query("select li_po_id, LI_PRZED_OST_PO_ID from liczniki where li_id = ?", 901));
			// ALARM1 and ALARM3 are set in every waterFrame, so alarm types 1 and 3 are reported.
			assertEquals(List.of("1", "3"), query("select ZA_AT_ID from zgloszone_alarmy where ZA_LI_ID = ? order by ZA_AT_ID", 901));

			// The second frame comes in two TCP segments.
			byte[] next = FrameTest.waterFrame(WATER, 123457, 3662, 215, 0);
			meter.getOutputStream().write(next, 0, 10);
			// The pause lets the thread read the first 10 bytes on their own, so the reply shows
			// that it waits for the rest of the record.
			Thread.sleep(300);
			assertArrayEquals(cut, reply(meter, Arrays.copyOfRange(next, 10, next.length), 6));
			String second = query("select max(PO_ID) from pomiary where PO_LI_ID = ?", 901).get(0);
			// The second measurement becomes the newest, and the first moves to the previous
			// pointer.
			assertEquals(List.of(second + " " + first), query("select li_po_id, LI_PRZED_OST_PO_ID from liczniki where li_id = ?", 901));
			// Sending the same alarms again adds no second row for either type.
			assertEquals(List.of("1", "3"), query("select ZA_AT_ID from zgloszone_alarmy where ZA_LI_ID = ? order by ZA_AT_ID", 901));
		}
	}

	@Test
	void testStoresElectricityAndGasFramesAndAnswersWithTariff() throws Exception {
		try (Socket meter = connect()) {
			// ELECT with tariff 2 gets 0x23 and GAS with tariff 1 gets 0x13 before the final 0 of
			// their 7-byte replies.
			assertArrayEquals(new byte[] {6, 0x02, 0x02, 0x00, (byte) 0xD3, 0x23, 0}, reply(meter, othersFrame(ELECT), 7));
			assertArrayEquals(new byte[] {6, 0x03, 0x03, 0x00, (byte) 0xE8, 0x13, 0}, reply(meter, othersFrame(GAS), 7));
		}
		assertEquals(List.of("2012-02-17 00:01:01"), query("select PO_CZAS from pomiary where PO_LI_ID = ?", 902));
		// The same othersFrame is stored under different type ids and scales per meter: 12345
		// becomes 123.450 under type 4 for ELECT but 12.345 under type 12 for GAS.
		assertEquals(List.of("4 123.450", "5 1.000", "6 0.010", "7 0.000", "8 30.000", "9 3.600", "10 -24.000", "11 3.000"), values(902));
		assertEquals(List.of("8 30.000", "9 3.600", "10 -24.000", "12 12.345", "13 0.100", "14 0.001", "15 0.000", "16 3.000"), values(903));
	}

	@Test
	void testUnknownMeterGetsNoReplyAndShortRecordEndsConnection() throws Exception {
		// These are the names in the working directory before the run, so the archive file the
		// thread writes can be told apart afterwards.
		List<String> archives = Arrays.asList(new File(".").list());
		String pomiary = query("select count(*) from pomiary").get(0);
		byte[] unknown = FrameTest.waterFrame(0xC0000999L, 1, 1, 1, 0);
		byte[] known = FrameTest.waterFrame(OTHER, 1, 1, 1, 0);
		try (Socket meter = connect()) {
			meter.getOutputStream().write(unknown);
			meter.getOutputStream().write(known);
			// This record declares 50 bytes, but only 5 follow before output is shut down, so the
			// stream ends inside it.
			meter.getOutputStream().write(new byte[] {50, 1, 2, 3, 4, 5});
			meter.shutdownOutput();
			// readAllBytes returns only once the thread closes the connection; the unknown meter
			// gets no reply, and only OTHER's frame is answered.
			assertArrayEquals(new byte[] {5, 0x04, 0x04, 0x00, (byte) 0xC0, 0x03}, meter.getInputStream().readAllBytes());
		}
		// Only OTHER's frame adds a measurement; the unknown meter's frame adds none.
		assertEquals(Long.parseLong(pomiary) + 1, Long.parseLong(query("select count(*) from pomiary").get(0)));
		assertEquals(1, query("select PO_ID from pomiary where PO_LI_ID = ?", 904).size());

		// Exactly one new out_<digits>.dat file must appear, holding the two complete frames as
		// received and not the cut record.
		File[] archive = new File(".").listFiles((dir, name) -> name.matches("out_\\d+\\.dat") && !archives.contains(name));
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		sent.write(unknown);
		sent.write(known);
		assertEquals(1, archive.length);
		assertArrayEquals(sent.toByteArray(), Files.readAllBytes(archive[0].toPath()));
	}
}
