/*
 * Splits paired FASTQ data by a six-letter tag read from the start of each record in the second
 * file. Records from both files are read in lockstep, and each pair goes to the output files for
 * its tag, or to the UNDETERMINED files if no tag matches. Output files are written beside each
 * input, and any old ones are deleted first. After all records are routed, each pair of outputs is
 * closed and read back to check pairing and record counts, and then a summary is printed.
 */
package com.talnoren.demultiplex;

import htsjdk.BasicFastqWriter;
import htsjdk.FastqReader;
import htsjdk.samtools.fastq.FastqRecord;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

public class Demultiplex {
	private static final double VERSION = 1.01;
	private static final String WHITE_SPACE = " ";
	private static final String UNDETERMINED = "UNDETERMINED";

	/**
	 * Wrong argument count or a help flag prints usage and exits with status 0. Missing input
	 * files exit with status 1. printHelpAndExit never returns, so work runs only with two
	 * existing files.
	 */
	public static void main(final String[] args) {
		if (args.length != 2)
			printHelpAndExit(0);
		else if (args[0].equalsIgnoreCase("-help") || args[0].equalsIgnoreCase("-h"))
			printHelpAndExit(0);		

		final File read1 = new File(args[0]);
		final File read2 = new File(args[1]);

		if (!read1.exists() || !read2.exists()) {
			System.err.println("One or both of the input files cannot be found");
			printHelpAndExit(1);
		}
		work(read1, read2);
	}

	private static void work(File read1, File read2) {
		// Writers
		final Map<String, BasicFastqWriter> read1Demux = initWriters(read1);
		final Map<String, BasicFastqWriter> read2Demux = initWriters(read2);

		// Readers
		final FastqReader readerRead1 = new FastqReader(read1);
		final FastqReader readerRead2 = new FastqReader(read2);

		// The second file drives the loop. The first file must hold at least as many records, or
		// next() throws; any extra records in it are ignored.
		for (final FastqRecord indexRead : readerRead2) {
			final FastqRecord dataRead = readerRead1.next();
			// Check they are both first, second, etc. in the stack
			if (!arePairedCorrectly(indexRead, dataRead)) {
				// Report error
				System.err.println("Error: records seem not to be properly paired: " + indexRead.toString() + "\nand\n" + dataRead.toString());
			}
			// Get index
			final String sequencedIndex = indexRead.getReadString().substring(0, 6);	// Change 6 to length of TAGS.get(key)
			// Writer maps are keyed by tag sequence, not tag name, and every read must be at least
			// six characters long or substring throws. The UNDETERMINED key is twelve characters
			// long, so no six-character index can match it.
			if (read1Demux.containsKey(sequencedIndex)) {
				read1Demux.get(sequencedIndex).write(dataRead);
				read2Demux.get(sequencedIndex).write(indexRead);
			} else {
				read1Demux.get(UNDETERMINED).write(dataRead);
				read2Demux.get(UNDETERMINED).write(indexRead);
			}
		}

		// Close output files and verify them
		for (final String barcode : read1Demux.keySet()) {
			// Writers are closed before verify so their contents are on disk when read back.
			read1Demux.get(barcode).close();
			read2Demux.get(barcode).close();
			verify(read1Demux.get(barcode), read2Demux.get(barcode));
		}

		// The TreeMap is keyed by path plus count, so rows print sorted by output path, e.g.
		// "CGATGT\tdir/IL02_r1.fastq.fastq\t42".
		final Map<String, String> outSummary = new TreeMap<String, String>();
		for (final String barcode : read1Demux.keySet())
			outSummary.put(read1Demux.get(barcode).getPath() + "\t" + read1Demux.get(barcode).getNumberWritten(), barcode);

		System.out.println("Summary:");
		System.out.println("Barcode\tFile\tNumber_of_Records");
		for (final String key : outSummary.keySet())
			System.out.println(outSummary.get(key) + "\t" + key);

		readerRead1.close();
		readerRead2.close();
	}

	/**
	 * Re-reads both outputs in lockstep, like work does, and returns false with a message on
	 * stderr for any mismatch. The first file's reader throws if it holds fewer records than the
	 * second.
	 */
	private static boolean verify(BasicFastqWriter basicFastqWriter1, BasicFastqWriter basicFastqWriter2) {
		boolean correct = true;

		if (basicFastqWriter1.getNumberWritten() != basicFastqWriter2.getNumberWritten()) {
			System.err.println("Error: Number of expected records do not match for " + basicFastqWriter1.getPath() + " and " + basicFastqWriter2.getPath());
			correct = false;
		}

		final FastqReader readerRead1 = new FastqReader(new File(basicFastqWriter1.getPath()));
		final FastqReader readerRead2 = new FastqReader(new File(basicFastqWriter2.getPath()));

		int read1ReadCount = 0;
		int read2ReadCount = 0;

		for (final FastqRecord indexRead : readerRead2) {
			final FastqRecord dataRead = readerRead1.next();
			// Check they are both first, second, etc. in the stack
			if (!arePairedCorrectly(indexRead, dataRead)) {
				// Report error
				System.err.println("Error: records seem not to be properly paired in the final output: " + indexRead.toString() + "\nand\n" + dataRead.toString());
				correct = false;
			}
			read1ReadCount++;
			read2ReadCount++;
		}
		readerRead1.close();
		readerRead2.close();

		if (read1ReadCount != read2ReadCount) {
			System.err.println("Error: Number of written records does not match for " + basicFastqWriter1.getPath() + " and " + basicFastqWriter2.getPath());
			correct = false;
		}

		if (read1ReadCount != basicFastqWriter1.getNumberWritten()) {
			System.err.println("Error: Expected to find " + basicFastqWriter1.getNumberWritten() + " in " + basicFastqWriter1.getPath() + " but only found " + read1ReadCount);
			correct = false;
		}
		
		if (read2ReadCount != basicFastqWriter2.getNumberWritten()) {
			System.err.println("Error: Expected to find " + basicFastqWriter2.getNumberWritten() + " in " + basicFastqWriter2.getPath() + " but only found " + read2ReadCount);
			correct = false;
		}

		return correct;
	}

	/**
	 * Deletes any existing file, so a rerun starts with empty outputs.
	 */
	private static File makeFqFile(File parentFile, final String fileName) {
		File desiredFile = new File(parentFile, fileName);
		if (desiredFile.exists())
			desiredFile.delete();
		return desiredFile;
	}

	/**
	 * Builds one writer per TAGS entry, named from the tag name and the input name. For example,
	 * input dir/r1.fastq gives dir/IL01_r1.fastq.fastq. A parent-less input name resolves against
	 * the working directory.
	 */
	private static Map<String, BasicFastqWriter> initWriters(File read) {
		final Map<String, BasicFastqWriter> writers = new HashMap<String, BasicFastqWriter>();

		for (final String indexName : TAGS.keySet()) {
			// Get output file
			File desiredFile = makeFqFile(read.getParentFile(), indexName + '_' + read.getName()+".fastq");
			writers.put(TAGS.get(indexName), new BasicFastqWriter(desiredFile));
		}
		return writers;
	}
	
	/**
	 * Compares only the first space-separated token of each header. For example, "A:1 1:N" and
	 * "A:1 2:N" both give "A:1" and count as paired. An empty header makes nextToken throw.
	 */
	private static boolean arePairedCorrectly(final FastqRecord record1, final FastqRecord record2) {
		final StringTokenizer tokenizer1 = new StringTokenizer(record1.getReadHeader(), WHITE_SPACE);
		final StringTokenizer tokenizer2 = new StringTokenizer(record2.getReadHeader(), WHITE_SPACE);

		return tokenizer1.nextToken().equals(tokenizer2.nextToken());
	}

	private static void printHelpAndExit(final int status) {
		System.out.println("Demultiplexer v" + VERSION);
		System.out.println("Copyright (c) 2016");
		System.out.println("Usage:");
		System.out.println("\tjava -jar Demultiplex.jar path/to/read1 path/to/read2");
		System.exit(status);
	}

	/**
	 * Maps each tag name, which is used in file names, to the six-letter sequence that is matched
	 * against index reads.
	 */
	private static final Map<String, String> TAGS = new HashMap<String, String>();
	static {
		TAGS.put("IL01", "CTAGCT");
		TAGS.put("IL02", "CGATGT");
		TAGS.put("IL03", "TTAGGC");
		TAGS.put("IL04", "TGACCA");
		TAGS.put("IL05", "ACAGTG");
		TAGS.put("IL06", "TATAAT");
		TAGS.put("IL07", "CAGATC");
		TAGS.put("IL08", "ACTTGA");
		TAGS.put("IL09", "GATCAG");
		TAGS.put("IL10", "TAGCTT");
		TAGS.put("IL11", "GGCTAC");
		TAGS.put("IL12", "CTTGTA");
		// Gives unmatched records a writer under the UNDETERMINED key.
		TAGS.put("UNDETERMINED", "UNDETERMINED");
	}
}
