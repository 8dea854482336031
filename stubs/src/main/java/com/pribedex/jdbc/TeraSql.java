/*
 * Stand-in for the Teradata database and its JDBC driver (com.pribedex.jdbc.TeraDriver): a server
 * and a driver that cannot be had here. H2 does the real SQL work; this class turns the Teradata
 * SQL forms the connector sends into H2 SQL. Not part of the product.
 */
package com.pribedex.jdbc;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A small SQL lexer and the translations that need no database look-up. Teradata compares object
 * names without regard to case, quoted or not; H2 does so for table and column names (it runs with
 * CASE_INSENSITIVE_IDENTIFIERS) but not for schema names, so database names are kept in upper case.
 */
final class TeraSql {

	static final int WORD = 0, QUOTED = 1, STRING = 2, NUMBER = 3, SYMBOL = 4, SPACE = 5;

	/** One lexical token; text is the token exactly as written. */
	static final class Token {
		final int kind;
		String text;

		Token(int kind, String text) {
			this.kind = kind;
			this.text = text;
		}

		boolean is(String word) {
			return kind == WORD && text.equalsIgnoreCase(word);
		}

		boolean isSymbol(String symbol) {
			return kind == SYMBOL && text.equals(symbol);
		}

		/** The name this token stands for, unquoted, in the case written. */
		String name() {
			if (kind == QUOTED) {
				return text.substring(1, text.length() - 1).replace("\"\"", "\"");
			}
			return text;
		}

		/** The name in upper case, as database (schema) names are kept. */
		String upperName() {
			return name().toUpperCase(Locale.ROOT);
		}

		@Override
		public String toString() {
			return text;
		}
	}

	private TeraSql() {
	}

	static List<Token> lex(String sql) {
		List<Token> tokens = new ArrayList<Token>();
		int i = 0, n = sql.length();
		while (i < n) {
			char c = sql.charAt(i);
			int start = i;
			if (Character.isWhitespace(c)) {
				while (i < n && Character.isWhitespace(sql.charAt(i))) i++;
				tokens.add(new Token(SPACE, sql.substring(start, i)));
			} else if (c == '-' && i + 1 < n && sql.charAt(i + 1) == '-') {
				while (i < n && sql.charAt(i) != '\n') i++;
				tokens.add(new Token(SPACE, sql.substring(start, i)));
			} else if (c == '/' && i + 1 < n && sql.charAt(i + 1) == '*') {
				int end = sql.indexOf("*/", i + 2);
				i = end < 0 ? n : end + 2;
				tokens.add(new Token(SPACE, sql.substring(start, i)));
			} else if (c == '\'' || c == '"') {
				i++;
				while (i < n) {
					if (sql.charAt(i) == c) {
						if (i + 1 < n && sql.charAt(i + 1) == c) {
							i += 2;
							continue;
						}
						break;
					}
					i++;
				}
				i = Math.min(i + 1, n);
				tokens.add(new Token(c == '\'' ? STRING : QUOTED, sql.substring(start, i)));
			} else if (Character.isLetter(c) || c == '_' || c == '$' || c == '#') {
				while (i < n && (Character.isLetterOrDigit(sql.charAt(i)) || "_$#".indexOf(sql.charAt(i)) >= 0)) i++;
				tokens.add(new Token(WORD, sql.substring(start, i)));
			} else if (Character.isDigit(c)) {
				while (i < n && (Character.isLetterOrDigit(sql.charAt(i)) || sql.charAt(i) == '.')) i++;
				tokens.add(new Token(NUMBER, sql.substring(start, i)));
			} else {
				i++;
				tokens.add(new Token(SYMBOL, sql.substring(start, i)));
			}
		}
		return tokens;
	}

	static String join(List<Token> tokens, int from, int to) {
		StringBuilder sb = new StringBuilder();
		for (int i = from; i < to; i++) {
			sb.append(tokens.get(i).text);
		}
		return sb.toString();
	}

	static String join(List<Token> tokens) {
		return join(tokens, 0, tokens.size());
	}

	/** Tokens without blanks and comments. */
	static List<Token> words(List<Token> tokens) {
		List<Token> out = new ArrayList<Token>();
		for (Token t : tokens) {
			if (t.kind != SPACE) out.add(t);
		}
		return out;
	}

	/** Index of the token closing the parenthesis opened at open. */
	static int closing(List<Token> tokens, int open) {
		int depth = 0;
		for (int i = open; i < tokens.size(); i++) {
			if (tokens.get(i).isSymbol("(")) depth++;
			else if (tokens.get(i).isSymbol(")") && --depth == 0) return i;
		}
		return tokens.size() - 1;
	}

	static int nextWord(List<Token> tokens, int from) {
		int i = from;
		while (i < tokens.size() && tokens.get(i).kind == SPACE) i++;
		return i;
	}

	/** The top-level comma-separated parts between the parentheses at open and close. */
	static List<String> splitArgs(List<Token> tokens, int open, int close) {
		List<String> parts = new ArrayList<String>();
		int depth = 0, start = open + 1;
		for (int i = open + 1; i < close; i++) {
			Token t = tokens.get(i);
			if (t.isSymbol("(")) depth++;
			else if (t.isSymbol(")")) depth--;
			else if (t.isSymbol(",") && depth == 0) {
				parts.add(join(tokens, start, i).trim());
				start = i + 1;
			}
		}
		String last = join(tokens, start, close).trim();
		if (!last.isEmpty() || !parts.isEmpty()) parts.add(last);
		return parts;
	}

	/**
	 * Upper-cases the names that qualify another (db in db.t, t in t.c). Table and column names keep
	 * their case and H2 compares them without case, as Teradata does; database names are kept in
	 * upper case because H2 compares schema names with case.
	 */
	static void foldQualifiers(List<Token> tokens) {
		for (int i = 0; i < tokens.size(); i++) {
			Token t = tokens.get(i);
			if (t.kind == WORD || t.kind == QUOTED) {
				int next = nextWord(tokens, i + 1);
				if (next < tokens.size() && tokens.get(next).isSymbol(".")) {
					t.text = t.text.toUpperCase(Locale.ROOT);
				}
			}
		}
	}

	/**
	 * Drops a leading "LOCKING ... FOR ACCESS" modifier (any number of them): the stand-in has no
	 * lock manager.
	 */
	static List<Token> stripLocking(List<Token> tokens) {
		int i = nextWord(tokens, 0);
		while (i < tokens.size() && tokens.get(i).is("LOCKING")) {
			int j = i + 1;
			while (j < tokens.size() && !tokens.get(j).is("FOR")) j++;
			j = nextWord(tokens, j + 1) + 1;
			tokens = new ArrayList<Token>(tokens.subList(Math.min(j, tokens.size()), tokens.size()));
			i = nextWord(tokens, 0);
		}
		return tokens;
	}

	/** The H2 expression giving the AMP (0 .. amps-1) of a row hashed on the given expressions. */
	static String ampOf(List<String> expressions, int amps) {
		StringBuilder sb = new StringBuilder("ORA_HASH(CONCAT('#'");
		for (int i = 0; i < expressions.size(); i++) {
			sb.append(i == 0 ? ", " : ", '|', ").append(expressions.get(i));
		}
		return sb.append("), ").append(amps - 1).append(")").toString();
	}

	/**
	 * HASHAMP() gives the highest AMP number; HASHAMP(HASHBUCKET(HASHROW(a, b))) the AMP a row
	 * with those values hashes to.
	 */
	static List<Token> translateHash(List<Token> tokens, int amps) {
		for (int i = 0; i < tokens.size(); i++) {
			if (!tokens.get(i).is("HASHAMP")) continue;
			int open = nextWord(tokens, i + 1);
			if (open >= tokens.size() || !tokens.get(open).isSymbol("(")) continue;
			int close = closing(tokens, open);
			List<Token> inner = words(tokens.subList(open + 1, close));
			String replacement;
			if (inner.isEmpty()) {
				replacement = String.valueOf(amps - 1);
			} else if (inner.size() >= 6 && inner.get(0).is("HASHBUCKET") && inner.get(2).is("HASHROW")) {
				List<Token> sub = new ArrayList<Token>(tokens.subList(open + 1, close));
				int rowAt = 0;
				while (!sub.get(rowAt).is("HASHROW")) rowAt++;
				int rowOpen = nextWord(sub, rowAt + 1);
				int rowClose = closing(sub, rowOpen);
				replacement = ampOf(splitArgs(sub, rowOpen, rowClose), amps);
			} else {
				continue;
			}
			List<Token> out = new ArrayList<Token>(tokens.subList(0, i));
			out.add(new Token(WORD, replacement));
			out.addAll(tokens.subList(close + 1, tokens.size()));
			tokens = out;
		}
		return tokens;
	}

	/** RANDOM(low, high): a random INTEGER from low to high, both included. */
	static List<Token> translateRandom(List<Token> tokens) {
		for (int i = 0; i < tokens.size(); i++) {
			if (!tokens.get(i).is("RANDOM")) continue;
			int open = nextWord(tokens, i + 1);
			if (open >= tokens.size() || !tokens.get(open).isSymbol("(")) continue;
			int close = closing(tokens, open);
			List<String> args = splitArgs(tokens, open, close);
			if (args.size() != 2) continue;
			String replacement = "CAST((" + args.get(0) + ") + FLOOR(RAND() * ((" + args.get(1) + ") - (" + args.get(0) + ") + 1)) AS INTEGER)";
			List<Token> out = new ArrayList<Token>(tokens.subList(0, i));
			out.add(new Token(WORD, replacement));
			out.addAll(tokens.subList(close + 1, tokens.size()));
			tokens = out;
		}
		return tokens;
	}

	/** The first words of a statement, upper-cased and joined by one blank. */
	static String head(List<Token> tokens, int count) {
		StringBuilder sb = new StringBuilder();
		int seen = 0;
		for (Token t : tokens) {
			if (t.kind == SPACE) continue;
			if (seen++ == count) break;
			if (sb.length() > 0) sb.append(' ');
			sb.append(t.text.toUpperCase(Locale.ROOT));
		}
		return sb.toString();
	}

	/** Teradata column types H2 does not know. */
	static String translateColumnDefinition(String definition) {
		List<Token> tokens = lex(definition);
		List<Token> out = new ArrayList<Token>();
		for (int i = 0; i < tokens.size(); i++) {
			Token t = tokens.get(i);
			if (t.is("BYTEINT")) {
				out.add(new Token(WORD, "TINYINT"));
			} else if (t.is("BYTE")) {
				out.add(new Token(WORD, "BINARY"));
			} else if (t.is("VARBYTE")) {
				out.add(new Token(WORD, "VARBINARY"));
			} else if (t.is("NUMBER")) {
				int open = nextWord(tokens, i + 1);
				if (open < tokens.size() && tokens.get(open).isSymbol("(") && !join(tokens, open, closing(tokens, open)).contains("*")) {
					out.add(new Token(WORD, "NUMERIC"));
				} else {
					out.add(new Token(WORD, "DECFLOAT"));
					if (open < tokens.size() && tokens.get(open).isSymbol("(")) i = closing(tokens, open);
				}
			} else {
				out.add(t);
			}
		}
		return join(out);
	}

	/**
	 * Parses "[db.]name" starting at token from; returns {schema (upper case) or null, name, index after}.
	 */
	static Object[] qualifiedName(List<Token> tokens, int from) {
		int i = nextWord(tokens, from);
		int dot = nextWord(tokens, i + 1);
		if (dot < tokens.size() && tokens.get(dot).isSymbol(".")) {
			int second = nextWord(tokens, dot + 1);
			return new Object[] { tokens.get(i).upperName(), tokens.get(second).name(), second + 1 };
		}
		return new Object[] { null, tokens.get(i).name(), i + 1 };
	}

	static String quote(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	static String quote(String schema, String name) {
		return quote(schema) + "." + quote(name);
	}
}
