/*
 * These tests run Demultiplex.main end to end on small FASTQ pairs written into a JUnit temporary
 * folder, then check the output files and the printed text. Most runs stay in this JVM with
 * System.out and System.err captured; help and missing-file cases run in a child JVM and check its
 * exit status. The expected output files sit beside the inputs, named from the input name with a
 * label prefix and a ".fastq" suffix, such as "IL02_r1.fq.fastq" for "r1.fq".
 */
package com.talnoren.demultiplex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the program on FASTQ pairs written to a temporary folder.
 */
public class DemultiplexTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static String record(final String header, final String bases) {
		return "@" + header + "\n" + bases + "\n+\n" + "I".repeat(bases.length()) + "\n";
	}

	private File write(final String name, final String text) throws IOException {
		final File file = new File(folder.getRoot(), name);
		Files.writeString(file.toPath(), text);
		return file;
	}

	private String read(final String name) throws IOException {
		return Files.readString(new File(folder.getRoot(), name).toPath());
	}

	/** Runs main on the two files and returns what it printed on System.out and System.err. */
	private String[] run(final File read1, final File read2) {
		// The original streams are kept so the finally block can restore them even if main throws;
		// otherwise later tests would print into this test's buffers.
		final PrintStream out = System.out;
		final PrintStream err = System.err;
		final ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
		final ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
		try {
			// Autoflush makes everything main printed visible in the byte buffers before they are
			// read.
			System.setOut(new PrintStream(outBytes, true));
			System.setErr(new PrintStream(errBytes, true));
			Demultiplex.main(new String[] { read1.getPath(), read2.getPath() });
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return new String[] { outBytes.toString(), errBytes.toString() };
	}

	@Test
	public void splitsPairByBarcodeAndPrintsSummary() throws IOException {
		// A stale output file is planted first; the exact-content check below shows the run
		// replaces it rather than appending.
		write("IL02_r1.fq.fastq", "earlier output");
		final File read1 = write("r1.fq", record("a 1:N", "ACGTAC") + record("b 1:N", "TTTTTT") + record("c 1:N", "GGGGGG"));
		// The barcode comes from the first six bases of read 2: "a" and "c" both start with CGATGT
		// and go to IL02 despite different trailing bases, while "b" starts with Ns and goes to
		// UNDETERMINED.
		final File read2 = write("r2.fq", record("a 2:N", "CGATGTAA") + record("b 2:N", "NNNNNNAA") + record("c 2:N", "CGATGTCC"));

		final String[] printed = run(read1, read2);

		assertEquals(record("a 1:N", "ACGTAC") + record("c 1:N", "GGGGGG"), read("IL02_r1.fq.fastq"));
		assertEquals(record("a 2:N", "CGATGTAA") + record("c 2:N", "CGATGTCC"), read("IL02_r2.fq.fastq"));
		assertEquals(record("b 1:N", "TTTTTT"), read("UNDETERMINED_r1.fq.fastq"));
		assertEquals(record("b 2:N", "NNNNNNAA"), read("UNDETERMINED_r2.fq.fastq"));
		final String out = printed[0];
		assertTrue(out, out.startsWith("Summary:\nBarcode\tFile\tNumber_of_Records\n"));
		assertTrue(out, out.contains("CGATGT\t" + new File(folder.getRoot(), "IL02_r1.fq.fastq").getPath() + "\t2\n"));
		assertTrue(out, out.contains("UNDETERMINED\t" + new File(folder.getRoot(), "UNDETERMINED_r1.fq.fastq").getPath() + "\t1\n"));
		// Two header lines plus thirteen rows, IL01 to IL12 and UNDETERMINED, make 15 lines, so
		// every barcode is listed even when its count is zero.
		assertEquals(15, out.split("\n").length);
		assertTrue(out.indexOf("IL01_r1") < out.indexOf("IL12_r1") && out.indexOf("IL12_r1") < out.indexOf("UNDETERMINED_r1"));
		// A properly paired run prints nothing on standard error.
		assertEquals("", printed[1]);
	}

	@Test
	public void reportsUnpairedRecordsAndFinishes() throws IOException {
		final File read1 = write("r1.fq", record("a 1:N", "ACGTAC"));
		// The names "a" and "z" differ, so the pair check fails and the read-2 header is the one
		// reported.
		final File read2 = write("r2.fq", record("z 2:N", "CGATGT"));

		final String[] printed = run(read1, read2);

		// The mismatch is reported both while splitting and again for the final output, yet the
		// run still finishes and prints its summary.
		assertTrue(printed[1], printed[1].startsWith("Error: records seem not to be properly paired: @z 2:N"));
		assertTrue(printed[1], printed[1].contains("Error: records seem not to be properly paired in the final output: @z 2:N"));
		assertTrue(printed[0], printed[0].contains("CGATGT\t"));
	}

	/** Starts the program in a child JVM, since printing the help ends the JVM. */
	private String[] runChild(final int status, final String... args) throws Exception {
		// The child writes its output into these files, which are read back once it exits.
		final File out = folder.newFile();
		final File err = folder.newFile();
		final String javaCommand = new File(System.getProperty("java.home"), "bin/java").getPath();
		// Reusing this JVM's java binary and class path lets the child load the same Demultiplex
		// class.
		final ProcessBuilder builder = new ProcessBuilder(javaCommand, "-cp", System.getProperty("java.class.path"), Demultiplex.class.getName());
		builder.command().addAll(Arrays.asList(args));
		// waitFor returns the child's exit status, which must match the expected one.
		assertEquals(status, builder.redirectOutput(out).redirectError(err).start().waitFor());
		return new String[] { Files.readString(out.toPath()), Files.readString(err.toPath()) };
	}

	@Test
	public void printsHelpOrMissingFileMessage() throws Exception {
		final String usage = "Demultiplexer v1.01\nCopyright (c) 2016\nUsage:\n\tjava -jar Demultiplex.jar path/to/read1 path/to/read2\n";
		final File read1 = write("r1.fq", record("a 1:N", "ACGTAC"));
		// With no arguments, and with "-h" even when a file is also given, the usage text is
		// printed and the exit status is 0.
		assertEquals(usage, runChild(0)[0]);
		assertEquals(usage, runChild(0, "-h", read1.getPath())[0]);
		// A missing second file still prints the usage on standard output, but adds the message on
		// standard error and exits with status 1.
		final String[] missing = runChild(1, read1.getPath(), new File(folder.getRoot(), "none.fq").getPath());
		assertEquals(usage, missing[0]);
		assertEquals("One or both of the input files cannot be found\n", missing[1]);
	}
}
