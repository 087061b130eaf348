package htsjdk;

import htsjdk.samtools.fastq.FastqRecord;

import java.io.File;

/**
 * htsjdk's FASTQ writer that also keeps the path it writes to and counts the records written,
 * so that the output can be re-read and summarised.
 */
public class BasicFastqWriter extends htsjdk.samtools.fastq.BasicFastqWriter {
	private final String path;
	private int numberWritten = 0;

	public BasicFastqWriter(final File file) {
		super(file);
		this.path = file.getPath();
	}

	@Override
	public void write(final FastqRecord rec) {
		super.write(rec);
		numberWritten++;
	}

	public String getPath() {
		return path;
	}

	public int getNumberWritten() {
		return numberWritten;
	}
}
