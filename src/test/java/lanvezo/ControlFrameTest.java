/*
 * Runs lanvezo.Test.main with System.out redirected into a buffer and checks the control frames it
 * prints, one per line as space-separated hex bytes, once the lines starting with "Ramka" are
 * dropped.
 */
package lanvezo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class ControlFrameTest {

	/** The lines that a program's main prints to standard output. */
	static String[] printedBy(Executable main) throws Throwable {
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// UTF-8 is used both for printing and for decoding at the end, so any non-ASCII text
		// survives the round trip.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			main.execute();
		} finally {
			// The finally block restores the real stdout even when main throws, so later tests
			// print normally.
			System.setOut(stdout);
		}
		// \R matches any line break, and split drops trailing empty strings, so a final newline
		// adds no extra line.
		return printed.toString(StandardCharsets.UTF_8).split("\\R");
	}

	@Test
	void testPrintsWaterAndElectricityControlFrames() throws Throwable {
		List<String> frames = new ArrayList<>();
		for (String line : printedBy(() -> lanvezo.Test.main(new String[0])))
			if (!line.startsWith("Ramka"))
				frames.add(line.trim());
		assertEquals(List.of("5 34 e5 2a c0 3", "5 34 e5 2a c0 13", "5 34 e5 2a c0 3",
				"6 34 e5 2a c0 13 0", "6 34 e5 2a c0 23 0", "6 34 e5 2a c0 23 1", "6 34 e5 2a c0 23 0"), frames);
	}
}
