/*
 * Turns one array of field values into a single delimited text record using opencsv's CSVWriter.
 * The record is written into an in-memory char buffer, which each print call clears and then reads
 * back.
 */
package com.pribedex.hadoop.utils;

import au.com.bytecode.opencsv.CSVWriter;

import java.io.CharArrayWriter;
import java.io.IOException;

public class TeradataCSVPrinter {
	private char fieldSeparator;
	private char quoteChar;
	private char escapeChar;
	
	private CSVWriter csvWriter;
	private CharArrayWriter out;
	
	public TeradataCSVPrinter(){
		this.fieldSeparator = ',';
		this.quoteChar = '"';
		this.escapeChar = '\\';
		
		initialize();
	}
	
	public TeradataCSVPrinter(String fieldSeparator, String quoteChar, String escapeChar) {
		// Only the first character of each string is used; an empty string throws here, before
		// initialize runs.
		this.fieldSeparator = fieldSeparator.charAt(0);
		this.quoteChar = quoteChar.charAt(0);
		this.escapeChar = escapeChar.charAt(0);

		initialize();
	}
	
	public TeradataCSVPrinter(char fieldSeparator, char quoteChar, char escapeChar) {
		this.fieldSeparator = fieldSeparator;
		this.quoteChar = quoteChar;
		this.escapeChar = escapeChar;

		initialize();
	}

	private void initialize() {
		this.out = new CharArrayWriter();
		// The empty line terminator keeps the returned record free of a trailing newline.
		this.csvWriter = new CSVWriter(out, this.fieldSeparator, this.quoteChar, this.escapeChar, "");
	}

	public String print(String[] objects) throws IOException {
		// Clearing the buffer first makes the result hold only this call's record, not earlier
		// ones.
		out.reset();
		csvWriter.writeNext(objects);
		return out.toString();
	}

	public char getFieldSeparator() {
		return fieldSeparator;
	}

	public char getQuoteChar() {
		return quoteChar;
	}

	public char getEscapeChar() {
		return escapeChar;
	}
}
