/*
 * Splits one line of delimited text into its field values using opencsv's CSVParser. The
 * separator, quote and escape characters are set once and default to comma, double quote and
 * backslash.
 */
package com.pribedex.hadoop.utils;

import au.com.bytecode.opencsv.CSVParser;

import java.io.IOException;

public class TeradataCsvParser {
	private char fieldSeparator;
	private char quoteChar;
	private char escapeChar;
	
	private CSVParser csvParser;
	
	public TeradataCsvParser(){
		this.fieldSeparator = ',';
		this.quoteChar = '"';
		this.escapeChar = '\\';
		
		initialize();
	}
	
	public TeradataCsvParser(String fieldSeparator, String quoteChar, String escapeChar) {
		// Only the first character of each string is kept; an empty string throws here.
		this.fieldSeparator = fieldSeparator.charAt(0);
		this.quoteChar = quoteChar.charAt(0);
		this.escapeChar = escapeChar.charAt(0);

		initialize();
	}
	
	public TeradataCsvParser(char fieldSeparator, char quoteChar, char escapeChar) {
		this.fieldSeparator = fieldSeparator;
		this.quoteChar = quoteChar;
		this.escapeChar = escapeChar;

		initialize();
	}

	private void initialize() {
		// The parser is built once here and reused by every parse call.
		this.csvParser = new CSVParser(this.fieldSeparator, this.quoteChar, this.escapeChar);
	}

	public String[] parse(String csvString) throws IOException {
		return csvParser.parseLine(csvString);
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
