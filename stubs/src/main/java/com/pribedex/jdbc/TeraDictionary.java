/*
 * Stand-in for the Teradata database and its JDBC driver (com.pribedex.jdbc.TeraDriver): a server
 * and a driver that cannot be had here. H2 does the real SQL work; this class lays out the data
 * dictionary views the connector reads, as H2 views over H2's own INFORMATION_SCHEMA plus the few
 * facts H2 has no place for (primary index, partitioning, running loads). Not part of
 * the product.
 */
package com.pribedex.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Creates schema DBC with the stand-in's own tables and the dictionary views DatabasesV, TablesV,
 * ColumnsV, IndicesV, TriggersV, All_RI_ChildrenV and their X forms. Names in the views are
 * VARCHAR_IGNORECASE, so they compare without regard to case, as on a Teradata server.
 */
final class TeraDictionary {

	/** Raised whenever a view or stand-in table changes, so existing data directories are updated. */
	static final int LAYOUT = 6;

	/** Name prefix of the unique constraints that make a unique primary index unique. */
	static final String UPI_PREFIX = "STANDIN_UPI_";

	private static final String NAME = "VARCHAR_IGNORECASE(128)";

	private static final String[] TABLES = {
		"CREATE SCHEMA IF NOT EXISTS DBC",
		"CREATE TABLE IF NOT EXISTS DBC.StandInLayout (Layout INT)",
		// Kind 'T' with a primary index, 'O' without.
		"CREATE TABLE IF NOT EXISTS DBC.StandInTables (DatabaseName VARCHAR(128), TableName VARCHAR(128), TableKind CHAR(1), "
			+ "PartitionExpr VARCHAR(4000), PRIMARY KEY (DatabaseName, TableName))",
		"CREATE TABLE IF NOT EXISTS DBC.StandInIndexColumns (DatabaseName VARCHAR(128), TableName VARCHAR(128), "
			+ "ColumnName VARCHAR(128), ColumnPosition INT, UniqueFlag CHAR(1))",
		// One row per FastLoad control session: the table it loads and the insert its tasks run.
		"CREATE TABLE IF NOT EXISTS DBC.StandInLoads (LSN BIGINT PRIMARY KEY, TargetTable VARCHAR(600), ErrorTable1 VARCHAR(600), "
			+ "ErrorTable2 VARCHAR(600), InsertSql VARCHAR(100000), State VARCHAR(10))",
		"CREATE SEQUENCE IF NOT EXISTS DBC.StandInLsn START WITH 1000",
	};

	private static final String[] VIEWS = {
		"CREATE OR REPLACE VIEW DBC.DatabasesV AS SELECT CAST(SCHEMA_NAME AS " + NAME + ") AS DatabaseName "
			+ "FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME <> 'INFORMATION_SCHEMA'",

		"CREATE OR REPLACE VIEW DBC.TablesV AS SELECT CAST(T.TABLE_SCHEMA AS " + NAME + ") AS DatabaseName, "
			+ "CAST(T.TABLE_NAME AS " + NAME + ") AS TableName, "
			+ "CAST(CASE WHEN T.TABLE_TYPE = 'VIEW' THEN 'V' WHEN O.TableKind IS NOT NULL THEN O.TableKind ELSE 'T' END AS CHAR(1)) AS TableKind "
			+ "FROM INFORMATION_SCHEMA.TABLES T LEFT JOIN DBC.StandInTables O "
			+ "ON O.DatabaseName = T.TABLE_SCHEMA AND O.TableName = T.TABLE_NAME "
			+ "WHERE T.TABLE_SCHEMA <> 'INFORMATION_SCHEMA' AND T.TABLE_TYPE IN ('BASE TABLE', 'VIEW')",

		"CREATE OR REPLACE VIEW DBC.ColumnsV AS SELECT CAST(C.TABLE_SCHEMA AS " + NAME + ") AS DatabaseName, "
			+ "CAST(C.TABLE_NAME AS " + NAME + ") AS TableName, CAST(C.COLUMN_NAME AS " + NAME + ") AS ColumnName, "
			+ "CAST(C.ORDINAL_POSITION + 1024 AS SMALLINT) AS ColumnId "
			+ "FROM INFORMATION_SCHEMA.COLUMNS C WHERE C.TABLE_SCHEMA <> 'INFORMATION_SCHEMA'",

		// The primary index (P, or Q when partitioned) comes from the stand-in's own table; primary
		// key (K), unique constraints (U) and secondary indexes (S) come from H2.
		"CREATE OR REPLACE VIEW DBC.IndicesV AS SELECT CAST(X.S AS " + NAME + ") AS DatabaseName, "
			+ "CAST(X.T AS " + NAME + ") AS TableName, "
			+ "CAST(X.K AS CHAR(1)) AS IndexType, CAST(X.U AS CHAR(1)) AS UniqueFlag, "
			+ "CAST(X.C AS " + NAME + ") AS ColumnName, CAST(X.P AS SMALLINT) AS ColumnPosition FROM ("
			+ "SELECT I.DatabaseName S, I.TableName T, CASE WHEN O.PartitionExpr IS NULL THEN 'P' ELSE 'Q' END K, "
			+ "I.UniqueFlag U, I.ColumnName C, I.ColumnPosition P "
			+ "FROM DBC.StandInIndexColumns I JOIN DBC.StandInTables O ON O.DatabaseName = I.DatabaseName AND O.TableName = I.TableName "
			+ "JOIN INFORMATION_SCHEMA.TABLES T ON T.TABLE_SCHEMA = I.DatabaseName AND T.TABLE_NAME = I.TableName "
			+ "UNION ALL SELECT TC.TABLE_SCHEMA, TC.TABLE_NAME, "
			+ "CASE WHEN TC.CONSTRAINT_TYPE = 'PRIMARY KEY' THEN 'K' ELSE 'U' END, 'Y', KC.COLUMN_NAME, KC.ORDINAL_POSITION "
			+ "FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS TC JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE KC "
			+ "ON KC.CONSTRAINT_SCHEMA = TC.CONSTRAINT_SCHEMA AND KC.CONSTRAINT_NAME = TC.CONSTRAINT_NAME "
			+ "WHERE TC.CONSTRAINT_TYPE IN ('PRIMARY KEY', 'UNIQUE') AND TC.CONSTRAINT_NAME NOT LIKE '" + UPI_PREFIX + "%' "
			+ "UNION ALL SELECT IX.TABLE_SCHEMA, IX.TABLE_NAME, 'S', CASE WHEN IX.INDEX_TYPE_NAME = 'UNIQUE INDEX' THEN 'Y' ELSE 'N' END, "
			+ "IC.COLUMN_NAME, IC.ORDINAL_POSITION FROM INFORMATION_SCHEMA.INDEXES IX JOIN INFORMATION_SCHEMA.INDEX_COLUMNS IC "
			+ "ON IC.INDEX_SCHEMA = IX.INDEX_SCHEMA AND IC.INDEX_NAME = IX.INDEX_NAME "
			+ "WHERE IX.IS_GENERATED = FALSE AND IX.TABLE_SCHEMA <> 'INFORMATION_SCHEMA') X",

		"CREATE OR REPLACE VIEW DBC.TriggersV AS SELECT CAST(EVENT_OBJECT_SCHEMA AS " + NAME + ") AS SubjectTableDataBaseName, "
			+ "CAST(EVENT_OBJECT_TABLE AS " + NAME + ") AS TableName FROM INFORMATION_SCHEMA.TRIGGERS",

		"CREATE OR REPLACE VIEW DBC.All_RI_ChildrenV AS SELECT CAST(C.TABLE_SCHEMA AS " + NAME + ") AS ChildDB, CAST(C.TABLE_NAME AS " + NAME + ") AS ChildTable, "
			+ "CAST(P.TABLE_SCHEMA AS " + NAME + ") AS ParentDB, CAST(P.TABLE_NAME AS " + NAME + ") AS ParentTable "
			+ "FROM INFORMATION_SCHEMA.REFERENTIAL_CONSTRAINTS RC "
			+ "JOIN INFORMATION_SCHEMA.TABLE_CONSTRAINTS C ON C.CONSTRAINT_SCHEMA = RC.CONSTRAINT_SCHEMA AND C.CONSTRAINT_NAME = RC.CONSTRAINT_NAME "
			+ "JOIN INFORMATION_SCHEMA.TABLE_CONSTRAINTS P ON P.CONSTRAINT_SCHEMA = RC.UNIQUE_CONSTRAINT_SCHEMA AND P.CONSTRAINT_NAME = RC.UNIQUE_CONSTRAINT_NAME",
	};

	/** The X views show what the user may access; the stand-in's one user may access all. */
	private static final String[] X_VIEWS = { "DatabasesV", "TablesV", "ColumnsV", "IndicesV", "TriggersV", "All_RI_ChildrenV" };

	private TeraDictionary() {
	}

	/** Creates or updates the dictionary of the database behind the given H2 connection. */
	static synchronized void install(Connection h2) throws SQLException {
		Statement stmt = h2.createStatement();
		try {
			if (layout(stmt) >= LAYOUT) {
				return;
			}
			for (String sql : TABLES) {
				stmt.execute(sql);
			}
			// The X views are dropped first: a view can only be replaced while no other view reads it.
			for (String view : X_VIEWS) {
				stmt.execute("DROP VIEW IF EXISTS DBC." + view + "X");
			}
			for (String sql : VIEWS) {
				stmt.execute(sql);
			}
			for (String view : X_VIEWS) {
				stmt.execute("CREATE OR REPLACE VIEW DBC." + view + "X AS SELECT * FROM DBC." + view);
			}
			stmt.execute("DELETE FROM DBC.StandInLayout");
			PreparedStatement insert = h2.prepareStatement("INSERT INTO DBC.StandInLayout VALUES (?)");
			insert.setInt(1, LAYOUT);
			insert.executeUpdate();
			insert.close();
		} finally {
			stmt.close();
		}
	}

	private static int layout(Statement stmt) throws SQLException {
		ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'DBC' AND UPPER(TABLE_NAME) = 'STANDINLAYOUT'");
		rs.next();
		boolean exists = rs.getInt(1) > 0;
		rs.close();
		if (!exists) {
			return 0;
		}
		rs = stmt.executeQuery("SELECT MAX(Layout) FROM DBC.StandInLayout");
		rs.next();
		int layout = rs.getInt(1);
		rs.close();
		return layout;
	}
}
