package htsjdk;

import com.talnoren.demultiplex.FileUtils;
import htsjdk.samtools.SAMException;
import htsjdk.samtools.fastq.FastqRecord;
import htsjdk.samtools.util.StringUtil;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Simple fastq file reading.  File is expected to be in 4-line format, no blanks between records.
 * Usage:
 * for (FastqRecord rec : new FastqReader(fileHandle)) {...}
 */
public class FastqReader implements Iterator<FastqRecord>, Iterable<FastqRecord>, Closeable {
    private final File fastqFile;
    private final BufferedReader reader;
    /** The read one record ahead.  Null if no more records */
    private FastqRecord nextRecord;
    /**
     * Advances by four per parsed record. Blank lines skipped when skipBlankLines is set are not
     * counted.
     */
    private int line = 1;
	private final boolean skipBlankLines;

    public FastqReader(final File file) {
        this(file,false);
    }

    public FastqReader(File file,boolean skipBlankLines) {
		this.skipBlankLines = skipBlankLines;
		this.fastqFile = file;
        this.reader = FileUtils.getReader(fastqFile);
        // Reads one record ahead, so a malformed first record throws from the constructor, after
        // the file is closed. An empty file gives no records.
        try {
            nextRecord = readNextRecord();
        } catch (final RuntimeException e) {
            close();
            throw e;
        }
    }

    /**
     * Reads fastq records from the given BufferedReader.
     * @param reader
     */
    public FastqReader(final BufferedReader reader) {
        // No file is attached, so error messages carry no path.
        this(null, reader);
    }

	public FastqReader(File file, BufferedReader reader, boolean skipBlankLines) {
        this.fastqFile = file;
        this.reader = reader;
        this.skipBlankLines = skipBlankLines;
        this.nextRecord = readNextRecord();
    }

	public FastqReader(File file, BufferedReader reader) { this(file, reader, false); }

	/**
	 * Returns null only at a clean end of file before a header. A file that ends inside a record
	 * throws through checkLine.
	 */
	private FastqRecord readNextRecord() {
		final FastqRecord frec;
		try {
			String seqHeader = readLineConditionallySkippingBlanks();
			if (seqHeader == null) return null;
			if (StringUtil.isBlank(seqHeader)) throw new SAMException(error("Missing sequence header"));
			if (!seqHeader.startsWith("@"))
				throw new SAMException(error("Sequence header must start with @: " + seqHeader));

			String seqLine = readLineConditionallySkippingBlanks();
			checkLine(seqLine, "sequence line");

			String qualHeader = readLineConditionallySkippingBlanks();
			checkLine(qualHeader, "quality header");
			if (!qualHeader.startsWith("+"))
				throw new SAMException(error("Quality header must start with +: " + qualHeader));

			String qualLine = readLineConditionallySkippingBlanks();
			checkLine(qualLine, "quality line");
			// Each base needs exactly one quality character.
			if (seqLine.length() != qualLine.length())
				throw new SAMException(error("Sequence and quality line must be the same length"));

			// Drops the leading '@' and '+' markers from the stored headers.
			frec = new FastqRecord(seqHeader.substring(1, seqHeader.length()),
					seqLine,
					qualHeader.substring(1, qualHeader.length()),
					qualLine);

			line += 4;

		} catch (IOException e) {
			throw new SAMException(String.format("Error reading fastq '%s'", getAbsolutePath()), e);
		}
		return frec;
	}

    /**
     * Returns true if a call to next() will succeed.
     */
    public boolean hasNext() {
        // Driven purely by the lookahead record.
        if (nextRecord != null) {
            return true;
        }
        return false;
    }

    /**
     * Returns next record in the file.
     */
    public FastqRecord next() {
        if (!hasNext()) {
            throw new NoSuchElementException("next() called when !hasNext()");
        }
        FastqRecord rec = nextRecord;
        nextRecord = readNextRecord();
        return rec;
    }

    public void remove() {
        throw new UnsupportedOperationException("Unsupported operation");
    }

    public Iterator<FastqRecord> iterator() {
        // Returns this reader itself, so iteration is single-pass and shares position with direct
        // next() calls.
        return this;
    }

    /** Allows the caller to determine the line # of a FASTQ record that is about to be returned */
    public int getLineNumber() { return this.line; }

    /** Returns the file from which records are being read. */
    public File getFile() { return this.fastqFile; }

    // implement Closeable:
    public void close() {
        try {
            reader.close();
        } catch (IOException e) {
            throw new SAMException("IO problem in fastq file " + getAbsolutePath(), e);
        }
    }



	private void checkLine(String line, String kind) {
		if (line == null) {
			throw new SAMException(error("File is too short - missing " + kind + " line"));
		}
		if(StringUtil.isBlank(line)) {
			throw new SAMException(error("Missing " + kind ));
		}
	}
	
	private String error(String msg) {
		return msg + " at line " + line +  " in fastq " + getAbsolutePath();
	}

	private String getAbsolutePath() {
		if(fastqFile==null) return "";
		return fastqFile.getAbsolutePath();
	}

	private String readLineConditionallySkippingBlanks() throws IOException {
		String line;
		do {
			// Returns null at end of file. Blank lines are looped over only when skipBlankLines is
			// set.
			line = reader.readLine();
			if(line==null) return line;
		} while ( skipBlankLines && StringUtil.isBlank(line));
		return line;
	}

	@Override public String toString() {
		return "FastqReader[" + ( fastqFile == null? "":fastqFile) + " Line:" + getLineNumber() + "]";
	}
}
