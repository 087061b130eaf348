package com.talnoren.demultiplex;

import htsjdk.samtools.util.IOUtil;

import java.io.BufferedReader;
import java.io.File;

/**
 * File helpers shared by the readers.
 */
public class FileUtils {
	/**
	 * Opens the file for buffered reading; failures are thrown unchecked.
	 */
	public static BufferedReader getReader(final File file) {
		return IOUtil.openFileForBufferedReading(file);
	}
}
