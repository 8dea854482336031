/*
 * Stand-in for the Teradata database and its JDBC driver: a server and a driver that cannot be had
 * here. It accepts jdbc:teradata://HOST/NAME=VALUE,... URLs and hands the real SQL work to an H2
 * database kept in files, translating only the Teradata forms the connector sends that H2 cannot
 * run (see TeraSession). Not part of the product.
 */
package com.pribedex.jdbc;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * JDBC driver for jdbc:teradata:// URLs, backed by H2.
 * <p>
 * Settings, each a URL parameter or else a system property:
 * <ul>
 * <li>STANDIN_DIR / teradata.standin.dir: directory of the H2 files (default
 * ${java.io.tmpdir}/teradata-standin). The files persist, and a second process reaches the same
 * data through H2's automatic server, bound to the loopback address only.</li>
 * <li>STANDIN_AMPS / teradata.standin.amps: number of AMPs (default 4).</li>
 * <li>STANDIN_VERSION / teradata.standin.version: database version reported (default 16.20.05.01).</li>
 * </ul>
 * The other URL parameters (DATABASE, CHARSET, TMODE, TYPE=FASTLOAD, CONNECT_FUNCTION,
 * LOGON_SEQUENCE_NUMBER, ...) are read as a Teradata driver reads them.
 * <p>
 * As a command: {@code java com.pribedex.jdbc.TeraDriver URL [SQL ...]} runs each SQL argument
 * (or, with none, the ';'-separated statements read from standard input) and prints result rows
 * tab-separated.
 */
public class TeraDriver implements Driver {

	public static final String URL_PREFIX = "jdbc:teradata://";
	static final String DRIVER_VERSION = "16.20.00.13";
	static final String DEFAULT_VERSION = "16.20.05.01";
	static final int DEFAULT_AMPS = 4;

	static {
		// The automatic server H2 starts for a second process listens on the loopback address only.
		if (System.getProperty("h2.bindAddress") == null) {
			System.setProperty("h2.bindAddress", "127.0.0.1");
		}
		try {
			DriverManager.registerDriver(new TeraDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		Map<String, String> params = urlParams(url);
		String dir = setting(params, "STANDIN_DIR", "teradata.standin.dir",
				new File(System.getProperty("java.io.tmpdir"), "teradata-standin").getPath());
		int amps = Integer.parseInt(setting(params, "STANDIN_AMPS", "teradata.standin.amps", String.valueOf(DEFAULT_AMPS)));
		String version = setting(params, "STANDIN_VERSION", "teradata.standin.version", DEFAULT_VERSION);
		String user = info == null ? null : info.getProperty("user");

		Properties h2Info = new Properties();
		h2Info.setProperty("user", "sa");
		h2Info.setProperty("password", "");
		String h2Url = "jdbc:h2:file:" + new File(dir, "teradata").getAbsolutePath()
				+ ";AUTO_SERVER=TRUE;DB_CLOSE_DELAY=-1;LOCK_TIMEOUT=20000;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE";
		Connection h2 = new org.h2.Driver().connect(h2Url, h2Info);
		try {
			TeraDictionary.install(h2);
			return new TeraSession(h2, h2Url, h2Info, url, params, user, amps, version).connection();
		} catch (SQLException e) {
			h2.close();
			throw e;
		} catch (RuntimeException e) {
			h2.close();
			throw e;
		}
	}

	/** The NAME=VALUE parameters after the host, names upper-cased. */
	static Map<String, String> urlParams(String url) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		String rest = url.substring(URL_PREFIX.length());
		int slash = rest.indexOf('/');
		params.put("HOST", slash < 0 ? rest : rest.substring(0, slash));
		if (slash >= 0) {
			for (String part : rest.substring(slash + 1).split(",")) {
				int eq = part.indexOf('=');
				if (eq > 0) {
					params.put(part.substring(0, eq).trim().toUpperCase(Locale.ROOT), part.substring(eq + 1).trim());
				}
			}
		}
		return params;
	}

	static String setting(Map<String, String> params, String param, String property, String fallback) {
		String value = params.get(param);
		if (value == null || value.isEmpty()) {
			value = System.getProperty(property);
		}
		return value == null || value.isEmpty() ? fallback : value;
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.regionMatches(true, 0, URL_PREFIX, 0, URL_PREFIX.length());
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return Integer.parseInt(DRIVER_VERSION.split("\\.")[0]);
	}

	@Override
	public int getMinorVersion() {
		return Integer.parseInt(DRIVER_VERSION.split("\\.")[1]);
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}

	/** Runs SQL through the stand-in and prints result rows tab-separated. */
	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			System.err.println("usage: java " + TeraDriver.class.getName() + " jdbc:teradata://HOST/NAME=VALUE,... [SQL ...]");
			System.exit(2);
		}
		List<String> statements = new ArrayList<String>();
		for (int i = 1; i < args.length; i++) {
			statements.add(args[i]);
		}
		if (statements.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
			for (String line; (line = in.readLine()) != null;) {
				sb.append(line).append('\n');
			}
			statements.addAll(splitStatements(sb.toString()));
		}
		Properties info = new Properties();
		info.setProperty("user", System.getProperty("user", "dbc"));
		Connection conn = new TeraDriver().connect(args[0], info);
		try {
			Statement stmt = conn.createStatement();
			for (String sql : statements) {
				if (stmt.execute(sql)) {
					ResultSet rs = stmt.getResultSet();
					ResultSetMetaData md = rs.getMetaData();
					StringBuilder sb = new StringBuilder();
					for (int i = 1; i <= md.getColumnCount(); i++) {
						sb.append(i > 1 ? "\t" : "").append(md.getColumnLabel(i));
					}
					System.out.println(sb);
					while (rs.next()) {
						sb.setLength(0);
						for (int i = 1; i <= md.getColumnCount(); i++) {
							sb.append(i > 1 ? "\t" : "").append(rs.getString(i));
						}
						System.out.println(sb);
					}
					rs.close();
				} else {
					System.out.println("(" + stmt.getUpdateCount() + " rows)");
				}
			}
		} finally {
			conn.close();
		}
	}

	/** Splits a script on the semicolons that end statements (not those in strings). */
	static List<String> splitStatements(String script) {
		List<String> out = new ArrayList<String>();
		StringBuilder current = new StringBuilder();
		for (TeraSql.Token t : TeraSql.lex(script)) {
			if (t.isSymbol(";")) {
				if (!current.toString().trim().isEmpty()) out.add(current.toString().trim());
				current.setLength(0);
			} else {
				current.append(t.text);
			}
		}
		if (!current.toString().trim().isEmpty()) out.add(current.toString().trim());
		return out;
	}
}
