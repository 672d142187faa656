/*
 * Drives the command-line image maker end to end. Each test writes pipe-separated approval records
 * as standard input and passes the output file name as an argument. It then checks the exit code,
 * the path echoed on standard output, and the size and ink of the PNG written. The helper run
 * keeps the child's output in a shared field that the assertions read right after each call. inked
 * scans a rectangle for any non-white pixel.
 */
package com.welrivel.tiptop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs MakeImageMain in a child JVM, as it calls System.exit, with standard input read from a file.
 */
public class MakeImageMainTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Output of the most recent run call, overwritten on each call.
	 */
	private String stdout;

	private int run(String input, File outDir, String... args) throws Exception
	{
		File in = tmp.newFile();
		File out = tmp.newFile();
		Files.write(in.toPath(), input.getBytes(StandardCharsets.UTF_8));
		// The child reuses this JVM's launcher and class path, points ImageDir at the temporary
		// folder, points ImageOutputDir at outDir, and sets DisplayTime to true.
		List<String> cmd = new ArrayList<String>(Arrays.asList(
			new File(System.getProperty("java.home"), "bin/java").getPath(),
			"-cp", System.getProperty("java.class.path"),
			"-DImageDir=" + tmp.getRoot(), "-DImageOutputDir=" + outDir, "-DDisplayTime=true",
			MakeImageMain.class.getName()));
		cmd.addAll(Arrays.asList(args));
		// Standard error goes to the test's own console so errors in the child stay visible, and
		// waitFor blocks until the child exits, returning its status.
		Process p = new ProcessBuilder(cmd).redirectInput(in).redirectOutput(out)
			.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		int code = p.waitFor();
		stdout = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
		return code;
	}

	/** True when some pixel in the box is not white. */
	private static boolean inked(BufferedImage img, int x0, int y0, int x1, int y1)
	{
		for (int x = x0; x < x1; x++)
			for (int y = y0; y < y1; y++)
				if ((img.getRGB(x, y) & 0xFFFFFF) != 0xFFFFFF)
					return true;
		return false;
	}

	@Test
	public void drawsSignatureAndNameCells() throws Exception
	{
		// A thick diagonal blue stroke on a transparent canvas gives the signature file ink that
		// survives scaling.
		BufferedImage sig = new BufferedImage(400, 200, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = sig.createGraphics();
		g.setColor(Color.BLUE);
		g.setStroke(new BasicStroke(12));
		g.drawLine(20, 150, 380, 30);
		ImageIO.write(sig, "png", tmp.newFile("sig.png"));

		File outDir = tmp.newFolder();
		// Two records separated by a pipe, the second with an empty image field, yet both first
		// cells are later expected to hold ink.
		assertEquals(0, run("Apply;Sales/Clerk;Wang;2026/12/17 09:30;sig.png;N|Check;Sales/Boss;Lee;2026/12/17 10:05;;N",
			outDir, "chain.png"));
		File png = new File(outDir, "chain.png");
		assertEquals(png.getPath(), stdout.trim());
		BufferedImage img = ImageIO.read(png);
		// Two records give a 734 by 57 image, and the boxes at x 0 to 120 and 122 to 242 below y
		// 17 cover the first two cells.
		assertEquals(734, img.getWidth());
		assertEquals(57, img.getHeight());
		assertTrue(inked(img, 0, 17, 120, 57));
		assertTrue(inked(img, 122, 17, 242, 57));
	}

	@Test
	public void sevenRecordsTakeTwoRows() throws Exception
	{
		StringBuilder input = new StringBuilder();
		for (int i = 0; i < 7; i++)
			input.append("Node;Dept/Title;Name").append(i).append(";t;;N|");
		File outDir = tmp.newFolder();
		assertEquals(0, run(input.toString(), outDir, "rows.png"));
		// Seven records wrap onto a second row, giving 116 against the 57 of the two-record image
		// above.
		assertEquals(116, ImageIO.read(new File(outDir, "rows.png")).getHeight());
	}

	@Test
	public void errorsGiveTheirExitCodes() throws Exception
	{
		File outDir = tmp.newFolder();
		// With no arguments the program exits with ARGS_NULL after printing a usage line that
		// shows the stdin redirection form.
		assertEquals(MakeImage.ARGS_NULL, run("A;D/T;N;t;;N", outDir));
		assertTrue(stdout.contains("output.png] < inputdata.txt"));
		// A .jpg name is rejected, empty input is a format error, a record without a name fails
		// while drawing and leaves no file, and a missing output directory fails at write time.
		assertEquals(MakeImage.UNSUPPORTED_IMAGE_FILETYPE, run("A;D/T;N;t;;N", outDir, "out.jpg"));
		assertEquals(MakeImage.STDIN_FORMAT_ERROR, run("", outDir, "empty.png"));
		assertEquals(MakeImage.PROCESS_IMAGE_ERROR, run("A;Dept/Title", outDir, "noname.png"));
		assertFalse(new File(outDir, "noname.png").exists());
		assertEquals(MakeImage.OUTPUT_IMAGE_ERROR, run("A;D/T;N;t;;N", new File(outDir, "missing"), "out.png"));
	}
}
