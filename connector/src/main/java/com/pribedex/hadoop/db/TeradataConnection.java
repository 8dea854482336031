package com.pribedex.hadoop.db;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;

/**
 * A session with the Teradata database for the job's setup and cleanup steps: the JDBC connection
 * named by the job configuration, the data dictionary look-ups (DBC views, or their X forms when
 * the configuration asks for them), server facts and the DDL and DML the jobs run. The static
 * members build the SQL text and open plain JDBC connections for the tasks.
 */
public class TeradataConnection {
	private static Log logger = LogFactory.getLog(TeradataConnection.class);

	/** Oldest database and JDBC driver versions the connector works with. */
	protected static final int MIN_DATABASE_MAJOR_VERSION = 13;
	protected static final int MIN_JDBC_MAJOR_VERSION = 13;
	/** Extended object names (128 characters) came with database version 14.10. */
	protected static final int EON_MAJOR_VERSION = 14;
	protected static final int EON_MINOR_VERSION = 10;

	protected static final String ACCESS_LOCK = "LOCKING ROW FOR ACCESS ";
	protected static final String SQL_SET_QUERY_BAND = "SET QUERY_BAND = ? FOR SESSION";
	protected static final String SQL_GET_CURRENT_DATABASE = "SELECT DATABASE";
	protected static final String SQL_GET_AMP_COUNT = "SELECT HASHAMP() + 1";
	protected static final String SQL_LIST_DATABASES = "SELECT DatabaseName FROM DBC.DatabasesV%s ORDER BY DatabaseName";
	protected static final String SQL_LIST_TABLES = "SELECT TableName FROM DBC.TablesV%s WHERE DatabaseName = ? AND TableKind IN ('T', 'O') ORDER BY TableName";
	protected static final String SQL_IS_TABLE = "SELECT COUNT(*) FROM DBC.TablesV%s WHERE DatabaseName = ? AND TableName = ? AND TableKind IN ('T', 'O')";
	protected static final String SQL_TABLES_STARTING_WITH = "SELECT TableName FROM DBC.TablesV%s WHERE DatabaseName = ? AND TableName LIKE ? ESCAPE '\\' AND TableKind IN ('T', 'O') ORDER BY TableName";
	protected static final String SQL_COLUMN_NAMES = "SELECT ColumnName FROM DBC.ColumnsV%s WHERE DatabaseName = ? AND TableName = ? ORDER BY ColumnId";
	protected static final String SQL_INDEX_COLUMNS = "SELECT ColumnName FROM DBC.IndicesV%s WHERE DatabaseName = ? AND TableName = ? AND IndexType IN (%s) %s ORDER BY ColumnPosition";
	protected static final String SQL_COUNT_SECONDARY_INDEXES = "SELECT COUNT(*) FROM DBC.IndicesV%s WHERE DatabaseName = ? AND TableName = ? AND IndexType NOT IN ('P', 'Q', 'K')";
	protected static final String SQL_COUNT_TRIGGERS = "SELECT COUNT(*) FROM DBC.TriggersV%s WHERE SubjectTableDataBaseName = ? AND TableName = ?";
	protected static final String SQL_COUNT_REFERENCES = "SELECT COUNT(*) FROM DBC.All_RI_ChildrenV%s WHERE (ChildDB = ? AND ChildTable = ?) OR (ParentDB = ? AND ParentTable = ?)";
	protected static final String SQL_COUNT_ROWS = "SELECT COUNT(*) FROM %s";

	private Configuration configuration;
	private Connection connection = null;
	private String databaseProductName = "";
	private int databaseMajorVersion = 0;
	private int databaseMinorVersion = 0;
	private int jdbcMajorVersion = 0;
	private int jdbcMinorVersion = 0;

	public TeradataConnection(Configuration configuration) {
		this.configuration = configuration;
	}

	///////////////////////////////
	// Session
	///////////////////////////////

	/** Opens the session the configuration names and reads the server facts. */
	public void connect() throws SQLException, ClassNotFoundException {
		connection = getConnection(TeradataConfiguration.getJDBCDriverClass(configuration),
				TeradataConfiguration.getJDBCURL(configuration),
				TeradataConfiguration.getJDBCUsername(configuration),
				TeradataConfiguration.getJDBCPassword(configuration), null);
		getDatabaseProperty();
	}

	/** Closes the session; errors on close are only logged. */
	public void close() {
		if (connection != null) {
			try {
				connection.close();
			} catch (SQLException e) {
				logger.debug(e.getMessage());
			}
			connection = null;
		}
	}

	public Connection getConnection() {
		return connection;
	}

	public void commit() throws SQLException {
		if (!connection.getAutoCommit()) {
			connection.commit();
		}
	}

	/**
	 * Opens a JDBC connection. extraUrlParams (NAME=VALUE,...) are added to the URL's parameter
	 * list; null or "" adds none.
	 */
	public static Connection getConnection(String driverClass, String url, String user, String password, String extraUrlParams)
			throws SQLException, ClassNotFoundException {
		Class.forName(driverClass);
		String fullUrl = url;
		if (extraUrlParams != null && !extraUrlParams.isEmpty()) {
			int hostStart = url.indexOf("//");
			int paramsStart = url.indexOf('/', hostStart < 0 ? 0 : hostStart + 2);
			if (paramsStart < 0) {
				fullUrl = url + "/" + extraUrlParams;
			} else if (paramsStart == url.length() - 1) {
				fullUrl = url + extraUrlParams;
			} else {
				fullUrl = url + "," + extraUrlParams;
			}
		}
		return DriverManager.getConnection(fullUrl, user, password);
	}

	/** The value of a NAME=VALUE URL parameter, the name matched ignoring case; null if absent. */
	public static String getURLParamValue(String url, String name) {
		int hostStart = url.indexOf("//");
		int paramsStart = url.indexOf('/', hostStart < 0 ? 0 : hostStart + 2);
		if (paramsStart < 0) {
			return null;
		}
		for (String param : url.substring(paramsStart + 1).split(",")) {
			int eq = param.indexOf('=');
			if (eq > 0 && param.substring(0, eq).trim().equalsIgnoreCase(name)) {
				return param.substring(eq + 1).trim();
			}
		}
		return null;
	}

	public void setQueryBandProperty(String queryBand) throws SQLException {
		setQueryBandProperty(connection, queryBand);
	}

	/** Sets the session's query band, e.g. "org=sales;job=nightly;". */
	public static void setQueryBandProperty(Connection connection, String queryBand) throws SQLException {
		PreparedStatement ps = connection.prepareStatement(SQL_SET_QUERY_BAND);
		try {
			ps.setString(1, queryBand);
			ps.execute();
		} finally {
			ps.close();
		}
	}

	///////////////////////////////
	// Server facts
	///////////////////////////////

	/** Reads the product name and the database and JDBC driver versions. */
	public DatabaseMetaData getDatabaseProperty() throws SQLException {
		DatabaseMetaData metaData = connection.getMetaData();
		databaseProductName = metaData.getDatabaseProductName();
		databaseMajorVersion = metaData.getDatabaseMajorVersion();
		databaseMinorVersion = metaData.getDatabaseMinorVersion();
		jdbcMajorVersion = metaData.getDriverMajorVersion();
		jdbcMinorVersion = metaData.getDriverMinorVersion();
		return metaData;
	}

	public String getDatabaseProductName() {
		return databaseProductName;
	}

	public int getDatabaseMajorVersion() {
		return databaseMajorVersion;
	}

	public int getDatabaseMinorVersion() {
		return databaseMinorVersion;
	}

	public int getJDBCMajorVersion() {
		return jdbcMajorVersion;
	}

	public int getJDBCMinorVersion() {
		return jdbcMinorVersion;
	}

	public boolean isSupportedDatabase() {
		return "Teradata".equalsIgnoreCase(databaseProductName) && databaseMajorVersion >= MIN_DATABASE_MAJOR_VERSION;
	}

	public boolean isSupportedJDBC() {
		return jdbcMajorVersion >= MIN_JDBC_MAJOR_VERSION;
	}

	/** Whether object names may have 128 characters rather than 30. */
	public boolean isSupportedEon() {
		return databaseMajorVersion > EON_MAJOR_VERSION
				|| (databaseMajorVersion == EON_MAJOR_VERSION && databaseMinorVersion >= EON_MINOR_VERSION);
	}

	public int getAMPCount() throws SQLException {
		return (int) queryLong(SQL_GET_AMP_COUNT);
	}

	public String getCurrentDatabase() throws SQLException {
		Statement stmt = connection.createStatement();
		try {
			ResultSet rs = stmt.executeQuery(SQL_GET_CURRENT_DATABASE);
			rs.next();
			return rs.getString(1).trim();
		} finally {
			stmt.close();
		}
	}

	///////////////////////////////
	// Dictionary
	///////////////////////////////

	public String[] listDatabases() throws SQLException {
		return queryStrings(String.format(SQL_LIST_DATABASES, xView()));
	}

	public String[] listTables(String database) throws SQLException {
		return queryStrings(String.format(SQL_LIST_TABLES, xView()), database);
	}

	/** Whether the name, e.g. "db"."t", db.t or t (in the current database), is a table. */
	public boolean isTable(String table) throws SQLException {
		String[] name = databaseAndTable(table);
		return queryLong(String.format(SQL_IS_TABLE, xView()), name[0], name[1]) > 0;
	}

	public boolean isTableNonEmpty(String table) throws SQLException {
		return queryLong(String.format(SQL_COUNT_ROWS, table)) > 0;
	}

	/**
	 * FastLoad loads only an empty table with no secondary, join or hash index, no trigger and no
	 * referential constraint.
	 */
	public boolean isTableFastloadable(String table) throws SQLException {
		String[] name = databaseAndTable(table);
		return !isTableNonEmpty(table)
				&& queryLong(String.format(SQL_COUNT_SECONDARY_INDEXES, xView()), name[0], name[1]) == 0
				&& queryLong(String.format(SQL_COUNT_TRIGGERS, xView()), name[0], name[1]) == 0
				&& queryLong(String.format(SQL_COUNT_REFERENCES, xView()), name[0], name[1], name[0], name[1]) == 0;
	}

	/** The quoted qualified names of the tables in the database whose names start with prefix. */
	public String[] getTablesOfNameStartWith(String database, String prefix) throws SQLException {
		if (database == null || database.isEmpty()) {
			database = getCurrentDatabase();
		}
		String pattern = prefix.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
		String[] tables = queryStrings(String.format(SQL_TABLES_STARTING_WITH, xView()), database, pattern);
		for (int i = 0; i < tables.length; i++) {
			tables[i] = getQuotedEscapedName(database, tables[i]);
		}
		return tables;
	}

	public String[] getColumnNamesForTable(String table) throws SQLException {
		String[] name = databaseAndTable(table);
		return queryStrings(String.format(SQL_COLUMN_NAMES, xView()), name[0], name[1]);
	}

	/** The primary key columns; a table without one gives those of its unique primary index. */
	public String[] getPrimaryKey(String table) throws SQLException {
		String[] name = databaseAndTable(table);
		String[] columns = queryStrings(String.format(SQL_INDEX_COLUMNS, xView(), "'K'", ""), name[0], name[1]);
		if (columns.length == 0) {
			columns = queryStrings(String.format(SQL_INDEX_COLUMNS, xView(), "'P', 'Q'", "AND UniqueFlag = 'Y'"), name[0], name[1]);
		}
		return columns;
	}

	/** The primary index columns in index order; none for a table without primary index. */
	public String[] getPrimaryIndex(String table) throws SQLException {
		String[] name = databaseAndTable(table);
		return queryStrings(String.format(SQL_INDEX_COLUMNS, xView(), "'P', 'Q'", ""), name[0], name[1]);
	}

	public TeradataColumnDesc[] getColumnDescsForTable(String table, String[] fieldNames) throws SQLException {
		return getColumnDescsForSQL(getSelectSQL(table, fieldNames, ""));
	}

	/** Describes the result columns of a query without running it. */
	public TeradataColumnDesc[] getColumnDescsForSQL(String sql) throws SQLException {
		PreparedStatement ps = connection.prepareStatement(sql);
		try {
			ResultSetMetaData metaData = ps.getMetaData();
			TeradataColumnDesc[] columns = new TeradataColumnDesc[metaData.getColumnCount()];
			for (int i = 0; i < columns.length; i++) {
				TeradataColumnDesc column = new TeradataColumnDesc();
				column.setName(metaData.getColumnLabel(i + 1));
				column.setType(metaData.getColumnType(i + 1));
				column.setTypeName(metaData.getColumnTypeName(i + 1));
				column.setPrecision(metaData.getPrecision(i + 1));
				column.setScale(metaData.getScale(i + 1));
				column.setNullable(metaData.isNullable(i + 1) != ResultSetMetaData.columnNoNulls);
				switch (column.getType()) {
				case Types.CHAR:
				case Types.VARCHAR:
				case Types.LONGVARCHAR:
				case Types.CLOB:
				case Types.BINARY:
				case Types.VARBINARY:
				case Types.LONGVARBINARY:
				case Types.BLOB:
					column.setLength(metaData.getPrecision(i + 1));
					break;
				default:
					break;
				}
				columns[i] = column;
			}
			return columns;
		} finally {
			ps.close();
		}
	}

	/**
	 * Like getColumnDescsForSQL for a session with the given character set. Lengths are reported
	 * in characters whatever the session character set, so the descriptions are the same.
	 */
	public TeradataColumnDesc[] getColumnDescsForSQLWithCharSet(String sql, String charset) throws SQLException {
		return getColumnDescsForSQL(sql);
	}

	public String[] getColumnNamesForSQL(String sql) throws SQLException {
		TeradataColumnDesc[] columns = getColumnDescsForSQL(sql);
		String[] names = new String[columns.length];
		for (int i = 0; i < columns.length; i++) {
			names[i] = columns[i].getName();
		}
		return names;
	}

	/** Column name to java.sql.Types code, in column order. */
	public Map<String, Integer> getColumnTypesForSQL(String sql) throws SQLException {
		Map<String, Integer> types = new LinkedHashMap<String, Integer>();
		for (TeradataColumnDesc column : getColumnDescsForSQL(sql)) {
			types.put(column.getName(), column.getType());
		}
		return types;
	}

	///////////////////////////////
	// DDL and DML
	///////////////////////////////

	public void executeDDL(String sql) throws SQLException {
		Statement stmt = connection.createStatement();
		try {
			stmt.execute(sql);
		} finally {
			stmt.close();
		}
		commit();
	}

	public void dropTable(String table) throws SQLException {
		executeDDL("DROP TABLE " + table);
	}

	public void dropTables(String[] tables) throws SQLException {
		for (String table : tables) {
			dropTable(table);
		}
	}

	/** Deletes all rows of the table. */
	public void deleteTable(String table) throws SQLException {
		executeUpdate("DELETE FROM " + table);
	}

	/** INSERT INTO target (targetFields) SELECT sourceFields FROM source */
	public void executeInsertSelect(String sourceTable, String[] sourceFields, String targetTable, String[] targetFields) throws SQLException {
		executeUpdate("INSERT INTO " + targetTable + fieldList(targetFields) + " " + getSelectSQL(sourceTable, sourceFields, ""));
	}

	/** One insert of the rows of all source tables: INSERT INTO target SELECT .. UNION ALL SELECT .. */
	public void executeInsertUnionSelect(String targetTable, String[] targetFields, String[] sourceTables, String[] sourceFields) throws SQLException {
		StringBuilder sql = new StringBuilder("INSERT INTO ").append(targetTable).append(fieldList(targetFields));
		for (int i = 0; i < sourceTables.length; i++) {
			sql.append(i > 0 ? " UNION ALL " : " ").append(getSelectSQL(sourceTables[i], sourceFields, ""));
		}
		executeUpdate(sql.toString());
	}

	///////////////////////////////
	// SQL text
	///////////////////////////////

	/** "name" with embedded double quotes doubled. */
	public static String getQuotedName(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	/** "database"."name", or "name" when database is empty; "" for an empty name. */
	public static String getQuotedEscapedName(String database, String name) {
		if (name == null || name.isEmpty()) {
			return "";
		}
		if (database == null || database.isEmpty()) {
			return getQuotedName(name);
		}
		return getQuotedName(database) + "." + getQuotedName(name);
	}

	public static String addAccessLockToSql(String sql) {
		return ACCESS_LOCK + sql;
	}

	/** SELECT fields FROM table [WHERE conditions]; no fields (or "*") selects all columns. */
	public static String getSelectSQL(String table, String[] fields, String conditions) {
		StringBuilder sql = new StringBuilder("SELECT ");
		String list = fieldList(fields);
		sql.append(list.isEmpty() ? "*" : list.substring(2, list.length() - 1)).append(" FROM ").append(table);
		if (conditions != null && !conditions.isEmpty()) {
			sql.append(" WHERE ").append(conditions);
		}
		return sql.toString();
	}

	/** INSERT INTO table (fields) VALUES (?, ..) */
	public static String getInsertPreparedStatmentSQL(String table, String[] fields) {
		StringBuilder sql = new StringBuilder("INSERT INTO ").append(table).append(fieldList(fields)).append(" VALUES (");
		for (int i = 0; i < fields.length; i++) {
			sql.append(i > 0 ? ", ?" : "?");
		}
		return sql.append(')').toString();
	}

	/**
	 * CREATE MULTISET TABLE with the description's columns, data block size and, without a
	 * primary index, NO PRIMARY INDEX.
	 */
	public static String getCreateTableSQL(TeradataTableDesc table) {
		StringBuilder sql = new StringBuilder("CREATE MULTISET TABLE ").append(table.getQualifiedName());
		if (table.getBlockSize() > 0) {
			sql.append(", DATABLOCKSIZE = ").append(table.getBlockSize()).append(" BYTES");
		}
		sql.append(" (");
		TeradataColumnDesc[] columns = table.getColumns();
		for (int i = 0; i < columns.length; i++) {
			sql.append(i > 0 ? ", " : "").append(getQuotedName(columns[i].getName())).append(' ').append(columns[i].getTypeString());
			if (!columns[i].isNullable()) {
				sql.append(" NOT NULL");
			}
		}
		sql.append(')');
		if (!table.hasPrimaryIndex()) {
			sql.append(" NO PRIMARY INDEX");
		}
		return sql.toString();
	}

	/**
	 * The FastLoad insert: USING (c1 type, ..) INSERT INTO table (fields) VALUES (:c1, ..). The
	 * types come from getTypeString4Using for the session character set.
	 */
	public static String getUsingSQL(String table, String[] fieldNames, String[] fieldTypes, String charset) {
		StringBuilder using = new StringBuilder("USING (");
		StringBuilder values = new StringBuilder(" VALUES (");
		for (int i = 0; i < fieldNames.length; i++) {
			using.append(i > 0 ? ", " : "").append("c").append(i + 1).append(' ').append(fieldTypes[i]);
			values.append(i > 0 ? ", " : "").append(":c").append(i + 1);
		}
		return using.append(") INSERT INTO ").append(table).append(fieldList(fieldNames)).append(values).append(')').toString();
	}

	///////////////////////////////
	// Helpers
	///////////////////////////////

	/** " (f1, f2)" with names quoted; "" for no fields or "*". */
	private static String fieldList(String[] fields) {
		if (fields == null || fields.length == 0 || (fields.length == 1 && fields[0].equals("*"))) {
			return "";
		}
		StringBuilder sb = new StringBuilder(" (");
		for (int i = 0; i < fields.length; i++) {
			String field = fields[i].trim();
			sb.append(i > 0 ? ", " : "").append(field.startsWith("\"") ? field : getQuotedName(field));
		}
		return sb.append(')').toString();
	}

	private String xView() {
		return TeradataConfiguration.getDataDictionaryUseXViews(configuration) ? "X" : "";
	}

	/**
	 * Splits "db"."t", db.t or t into database and table; the current database stands in for a
	 * missing one.
	 */
	private String[] databaseAndTable(String table) throws SQLException {
		List<String> parts = new ArrayList<String>();
		StringBuilder part = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < table.length(); i++) {
			char c = table.charAt(i);
			if (c == '"') {
				if (quoted && i + 1 < table.length() && table.charAt(i + 1) == '"') {
					part.append('"');
					i++;
				} else {
					quoted = !quoted;
				}
			} else if (c == '.' && !quoted) {
				parts.add(part.toString().trim());
				part.setLength(0);
			} else {
				part.append(c);
			}
		}
		parts.add(part.toString().trim());
		if (parts.size() == 1) {
			return new String[] { getCurrentDatabase(), parts.get(0) };
		}
		return new String[] { parts.get(0), parts.get(1) };
	}

	private void executeUpdate(String sql) throws SQLException {
		Statement stmt = connection.createStatement();
		try {
			stmt.executeUpdate(sql);
		} finally {
			stmt.close();
		}
		commit();
	}

	private long queryLong(String sql, String... params) throws SQLException {
		PreparedStatement ps = connection.prepareStatement(sql);
		try {
			for (int i = 0; i < params.length; i++) {
				ps.setString(i + 1, params[i]);
			}
			ResultSet rs = ps.executeQuery();
			rs.next();
			return rs.getLong(1);
		} finally {
			ps.close();
		}
	}

	private String[] queryStrings(String sql, String... params) throws SQLException {
		List<String> values = new ArrayList<String>();
		PreparedStatement ps = connection.prepareStatement(sql);
		try {
			for (int i = 0; i < params.length; i++) {
				ps.setString(i + 1, params[i]);
			}
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				values.add(rs.getString(1).trim());
			}
		} finally {
			ps.close();
		}
		return values.toArray(new String[values.size()]);
	}
}
