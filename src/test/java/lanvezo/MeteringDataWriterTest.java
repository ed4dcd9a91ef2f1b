/*
 * Writes a file of records, each a length byte followed by that many bytes, and runs
 * MeteringDataWriter.main on it in another thread. Meanwhile the test accepts on port 12121 as the
 * gateway and checks the bytes that arrive, plus the error for a record that ends early.
 */
package lanvezo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.junit.jupiter.api.Test;

/** Binds the gateway's port 12121 itself, as the only test that does. */
class MeteringDataWriterTest {

	static FutureTask<Void> replay(byte[] records) throws Exception {
		File file = File.createTempFile("frames", ".dat", new File("."));
		Files.write(file.toPath(), records);
		System.setProperty("lanvezo.host", "127.0.0.1");
		// Wrapping main in a FutureTask makes any exception it throws reach the test as the cause
		// of an ExecutionException from get.
		FutureTask<Void> writer = new FutureTask<>(() -> {
			MeteringDataWriter.main(new String[] {file.getPath()});
			return null;
		});
		new Thread(writer).start();
		return writer;
	}

	@Test
	void testSendsRecordsOfFileToGatewayPortAndStopsInsideRecord() throws Exception {
		byte[] records = {3, 1, 2, 3, 2, (byte) 0xFE, (byte) 0xFF};
		byte[] cut = {3, 1, 2, 3, 9, 1, 2, 3};
		// The port is bound before replay starts, so the writer's connection finds a listener.
		try (ServerSocket gateway = new ServerSocket(12121)) {
			FutureTask<Void> writer = replay(records);
			try (Socket meter = gateway.accept()) {
				// readAllBytes ends only when the writer closes the connection; both records, of 3
				// and 2 bytes, must arrive unchanged.
				assertArrayEquals(records, meter.getInputStream().readAllBytes());
			}
			writer.get();

			writer = replay(cut);
			try (Socket meter = gateway.accept()) {
				meter.setSoTimeout(10000);
				// Only the complete first record arrives; the second declares 9 bytes, but just 3
				// remain in the file.
				assertArrayEquals(new byte[] {3, 1, 2, 3}, meter.getInputStream().readNBytes(4));
				ExecutionException e = assertThrows(ExecutionException.class, writer::get);
				assertEquals("NDB ramki deklaruje: 9 bajtów, odczytano natomiast: 3 bajtów", e.getCause().getMessage());
				meter.setSoTimeout(500);
				// The timeout shows that no byte of the short record follows.
				assertThrows(SocketTimeoutException.class, () -> meter.getInputStream().read());
			}
		}
	}
}
