/*
 * These tests cover this package's FastqReader built from a BufferedReader, from a File, from a
 * File with a blank-line flag, and from a name plus a reader. They check how the four record lines
 * are split into fields, that an empty file yields no records, and that malformed input throws a
 * SAMException. Each such message names the line and the file.
 */
package htsjdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import htsjdk.samtools.SAMException;
import htsjdk.samtools.fastq.FastqRecord;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FastqReaderTest {
	private static final String GOOD = "@r1 1:N\nACGT\n+r1\nIIII\n";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File write(final String text) throws IOException {
		final File file = folder.newFile();
		Files.writeString(file.toPath(), text);
		return file;
	}

	private static List<FastqRecord> readAll(final FastqReader reader) {
		final List<FastqRecord> records = new ArrayList<FastqRecord>();
		for (final FastqRecord record : reader)
			records.add(record);
		// Iterating to the end does not close the reader, so it is closed here.
		reader.close();
		return records;
	}

	@Test
	public void readsRecordsFromReaderAndFile() throws IOException {
		final FastqReader reader = new FastqReader(new BufferedReader(new StringReader(GOOD + "@r2\nGG\n+\n!!\n")));
		final FastqRecord first = reader.next();
		assertEquals("r1 1:N", first.getReadHeader());
		assertEquals("ACGT", first.getReadString());
		assertEquals("r1", first.getBaseQualityHeader());
		assertEquals("IIII", first.getBaseQualityString());
		assertEquals("r2", reader.next().getReadHeader());
		assertFalse(reader.hasNext());

		assertEquals(2, readAll(new FastqReader(write(GOOD + GOOD))).size());
		// An empty file gives an empty result rather than an error.
		assertTrue(readAll(new FastqReader(write(""))).isEmpty());
	}

	@Test
	public void skipsBlankLinesOnlyWhenAsked() throws IOException {
		// Blank lines appear before the first record, between records and inside the second
		// record, and the flag skips all of them, leaving 2 records.
		final File file = write("\n" + GOOD + "\n\n@r2\nGG\n\n+\n!!\n");
		assertEquals(2, readAll(new FastqReader(file, true)).size());
		try {
			readAll(new FastqReader(null, new BufferedReader(new StringReader(GOOD + "\n" + GOOD))));
			fail();
		} catch (final SAMException e) {
			assertEquals("Missing sequence header at line 5 in fastq ", e.getMessage());
		}
	}

	@Test
	public void refusesMalformedRecordsNamingLineAndFile() throws IOException {
		// Each bad text follows GOOD; the last case has an empty sequence line.
		final String[][] cases = {
				{ "r2\nGG\n+\n!!\n", "Sequence header must start with @: r2" },
				{ "@r2\nGG\n-\n!!\n", "Quality header must start with +: -" },
				{ "@r2\nGG\n+\n!\n", "Sequence and quality line must be the same length" },
				{ "@r2\nGG\n+\n", "File is too short - missing quality line line" },
				{ "@r2\n\n+\n!!\n", "Missing sequence line" },
		};
		for (final String[] badCase : cases) {
			final File file = write(GOOD + badCase[0]);
			try {
				readAll(new FastqReader(file));
				fail(badCase[1]);
			} catch (final SAMException e) {
				// The reported line is always 5, the second record's header line, even when the
				// fault is further down that record; the file is named by its absolute path.
				assertEquals(badCase[1] + " at line 5 in fastq " + file.getAbsolutePath(), e.getMessage());
			}
		}
	}
}
