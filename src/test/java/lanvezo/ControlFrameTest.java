package lanvezo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ControlFrameTest {

	@Test
	void testPrintsWaterAndElectricityControlFrames() throws Exception {
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			lanvezo.Test.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		List<String> frames = new ArrayList<>();
		for (String line : printed.toString(StandardCharsets.UTF_8).split("\\R"))
			if (!line.startsWith("Ramka"))
				frames.add(line.trim());
		assertEquals(List.of("5 34 e5 2a c0 3", "5 34 e5 2a c0 13", "5 34 e5 2a c0 3",
				"6 34 e5 2a c0 13 0", "6 34 e5 2a c0 23 0", "6 34 e5 2a c0 23 1", "6 34 e5 2a c0 23 0"), frames);
	}
}
