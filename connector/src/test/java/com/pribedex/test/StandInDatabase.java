package com.pribedex.test;

import com.pribedex.hadoop.db.TeradataConfiguration;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;

/**
 * A fresh database of the Teradata stand-in (com.pribedex.jdbc.TeraDriver, backed by H2) in its
 * own temporary directory, for tests: its URL, SQL execution, seeding and reading rows back.
 */
public class StandInDatabase {

	public static final String DRIVER = "com.pribedex.jdbc.TeraDriver";
	public static final String USER = "dbc";
	public static final String PASSWORD = "dbc";

	private final File directory;
	private final String database;
	private final int amps;

	/** A new data directory with database TESTDB on 4 AMPs. */
	public StandInDatabase() throws IOException, SQLException {
		this("testdb", 4);
	}

	/** A new data directory holding the given database (created), on the given number of AMPs. */
	public StandInDatabase(String database, int amps) throws IOException, SQLException {
		this.directory = Files.createTempDirectory("standin-").toFile();
		this.database = database;
		this.amps = amps;
		try {
			Class.forName(DRIVER);
		} catch (ClassNotFoundException e) {
			throw new SQLException(e);
		}
		Connection conn = DriverManager.getConnection(getUrl(null, ""), USER, PASSWORD);
		try {
			conn.createStatement().execute("CREATE DATABASE " + database + " FROM dbc AS PERM = 100000000");
		} finally {
			conn.close();
		}
	}

	/** jdbc:teradata://127.0.0.1/DATABASE=db,STANDIN_DIR=dir,STANDIN_AMPS=n */
	public String getUrl() {
		return getUrl(database, "");
	}

	/** The URL with more NAME=VALUE parameters after the stand-in's own, e.g. "CHARSET=UTF8". */
	public String getUrl(String extraParams) {
		return getUrl(database, extraParams);
	}

	private String getUrl(String db, String extraParams) {
		StringBuilder sb = new StringBuilder("jdbc:teradata://127.0.0.1/");
		if (db != null) {
			sb.append("DATABASE=").append(db).append(',');
		}
		sb.append("STANDIN_DIR=").append(directory.getAbsolutePath()).append(",STANDIN_AMPS=").append(amps);
		if (extraParams != null && !extraParams.isEmpty()) {
			sb.append(',').append(extraParams);
		}
		return sb.toString();
	}

	public String getDatabase() {
		return database;
	}

	public File getDirectory() {
		return directory;
	}

	public int getAmps() {
		return amps;
	}

	/** Sets the JDBC driver, URL, user and password of a job configuration to this database. */
	public void configure(Configuration conf) {
		TeradataConfiguration.setJDBCDriverClass(conf, DRIVER);
		TeradataConfiguration.setJDBCURL(conf, getUrl());
		TeradataConfiguration.setJDBCUsername(conf, USER);
		TeradataConfiguration.setJDBCPassword(conf, PASSWORD);
	}

	public Connection connect() throws SQLException {
		return DriverManager.getConnection(getUrl(), USER, PASSWORD);
	}

	/** Runs each statement (Teradata SQL, through the stand-in). */
	public void execute(String... sqls) throws SQLException {
		Connection conn = connect();
		try {
			Statement stmt = conn.createStatement();
			for (String sql : sqls) {
				stmt.execute(sql);
			}
		} finally {
			conn.close();
		}
	}

	/** Inserts rows, each an array of column values in table order, into the table. */
	public void insertRows(String table, Object[]... rows) throws SQLException {
		if (rows.length == 0) {
			return;
		}
		StringBuilder sql = new StringBuilder("INSERT INTO ").append(table).append(" VALUES (");
		for (int i = 0; i < rows[0].length; i++) {
			sql.append(i > 0 ? ", ?" : "?");
		}
		sql.append(')');
		Connection conn = connect();
		try {
			PreparedStatement ps = conn.prepareStatement(sql.toString());
			for (Object[] row : rows) {
				for (int i = 0; i < row.length; i++) {
					ps.setObject(i + 1, row[i]);
				}
				ps.addBatch();
			}
			ps.executeBatch();
		} finally {
			conn.close();
		}
	}

	/** The rows of a query, each an array of column values. */
	public List<Object[]> query(String sql, Object... params) throws SQLException {
		List<Object[]> rows = new ArrayList<Object[]>();
		Connection conn = connect();
		try {
			PreparedStatement ps = conn.prepareStatement(sql);
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			ResultSet rs = ps.executeQuery();
			int columns = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				Object[] row = new Object[columns];
				for (int i = 0; i < columns; i++) {
					row[i] = rs.getObject(i + 1);
				}
				rows.add(row);
			}
		} finally {
			conn.close();
		}
		return rows;
	}

	/** The single value of a query, e.g. SELECT COUNT(*) FROM t. */
	public Object queryValue(String sql, Object... params) throws SQLException {
		List<Object[]> rows = query(sql, params);
		return rows.isEmpty() ? null : rows.get(0)[0];
	}
}
