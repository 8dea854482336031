/*
 * Stand-in for the Teradata database and its JDBC driver (com.pribedex.jdbc.TeraDriver): a server
 * and a driver that cannot be had here. H2 does the real SQL work; a session translates what the
 * connector sends that H2 cannot run. Not part of the product.
 */
package com.pribedex.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import com.pribedex.jdbc.TeraSql.Token;

/**
 * One Teradata session over one H2 connection. Translated here, besides TeraSql's forms:
 * <ul>
 * <li>SELECT DATABASE; CREATE DATABASE (an H2 schema)</li>
 * <li>SET QUERY_BAND = ... FOR SESSION and SET SESSION name = value (kept as H2 session
 * variables @QUERY_BAND and @name)</li>
 * <li>CREATE [MULTISET] TABLE with table options, [UNIQUE] PRIMARY INDEX, NO PRIMARY INDEX,
 * PARTITION BY and secondary INDEX clauses; DROP TABLE</li>
 * <li>tdampcopy(ON t USING AMPList(a, b, ..)): the rows of t on those AMPs, a row's AMP being the
 * hash of its primary index over the AMP count (of its H2 row id without primary index)</li>
 * <li>RANDOM(low, high): a random INTEGER in that range</li>
 * <li>FastLoad: the control session (CONNECT_FUNCTION=1) with its logon sequence number from
 * nativeSQL("{fn teradata_logon_sequence_number()}"), BEGIN LOADING t ERRORFILES e1, e2 (creates
 * both error tables), USING (...) INSERT ..., CHECKPOINT LOADING [END], END LOADING; the task
 * sessions (CONNECT_FUNCTION=2, LOGON_SEQUENCE_NUMBER=n) whose prepareStatement(null) batches rows
 * into the insert their control session defined, rows H2 rejects going to the first error table;
 * TYPE=FASTLOAD sessions, whose insert must target an empty table.</li>
 * <li>product name, version and driver version in DatabaseMetaData; Teradata type names in
 * ResultSetMetaData.</li>
 * </ul>
 */
final class TeraSession implements InvocationHandler {

	private static final String LSN_FUNCTION = "{fn teradata_logon_sequence_number()}";

	private final Connection h2;
	private final String url;
	private final String user;
	private final int amps;
	private final String version;
	private final boolean fastload;
	private final long lsn;
	private final Connection proxy;
	private final String h2Url;
	private final Properties h2Info;
	/** Own autocommit connection for the stand-in's bookkeeping, outside the session's transaction. */
	private Connection dictionary;

	TeraSession(Connection h2, String h2Url, Properties h2Info, String url, Map<String, String> params, String user, int amps,
			String version) throws SQLException {
		this.h2 = h2;
		this.h2Url = h2Url;
		this.h2Info = h2Info;
		this.url = url;
		this.user = user;
		this.amps = amps;
		this.version = version;
		this.fastload = "FASTLOAD".equalsIgnoreCase(params.get("TYPE")) || "FASTLOAD".equalsIgnoreCase(params.get("PARTITION"));
		this.proxy = (Connection) Proxy.newProxyInstance(TeraSession.class.getClassLoader(), new Class<?>[] { Connection.class }, this);

		String database = params.get("DATABASE");
		if (database == null || database.isEmpty()) {
			// A Teradata user is a database too, and it is the session's default.
			if (user != null && !user.isEmpty()) {
				update("CREATE SCHEMA IF NOT EXISTS " + TeraSql.quote(user.toUpperCase(Locale.ROOT)));
				database = user;
			}
		}
		if (database != null && !database.isEmpty()) {
			if (!schemaExists(database.toUpperCase(Locale.ROOT))) {
				throw new SQLException("Database '" + database + "' does not exist.", "42000", 3802);
			}
			h2.setSchema(database.toUpperCase(Locale.ROOT));
		}

		String function = params.get("CONNECT_FUNCTION");
		if ("1".equals(function)) {
			lsn = queryLong(dictionary(), "SELECT NEXT VALUE FOR DBC.StandInLsn");
			update(dictionary(), "INSERT INTO DBC.StandInLoads (LSN, State) VALUES (?, 'LOGON')", lsn);
		} else if ("2".equals(function)) {
			String number = params.get("LOGON_SEQUENCE_NUMBER");
			lsn = number == null ? 0 : Long.parseLong(number.trim());
			if (lsn == 0 || queryLong(dictionary(), "SELECT COUNT(*) FROM DBC.StandInLoads WHERE LSN = ?", lsn) == 0) {
				throw new SQLException("No FastLoad control session has logon sequence number " + number, "08004");
			}
		} else {
			lsn = 0;
		}
	}

	Connection connection() {
		return proxy;
	}

	private Connection dictionary() throws SQLException {
		if (dictionary == null) {
			dictionary = new org.h2.Driver().connect(h2Url, h2Info);
		}
		return dictionary;
	}

	// ------------------------------------------------------------------ JDBC objects

	@Override
	public Object invoke(Object self, Method method, Object[] args) throws Throwable {
		String name = method.getName();
		if (name.equals("createStatement")) {
			return statement((Statement) call(h2, method, args));
		}
		if (name.equals("prepareStatement")) {
			if (args[0] == null) {
				if (lsn == 0) {
					throw new SQLException("A statement without SQL is only open to FastLoad task sessions", "42000");
				}
				return Proxy.newProxyInstance(TeraSession.class.getClassLoader(), new Class<?>[] { PreparedStatement.class }, new LoadStatement());
			}
			String sql = translate((String) args[0]);
			if (fastload) {
				checkFastLoadTarget(sql);
			}
			Object[] h2Args = args.clone();
			h2Args[0] = sql;
			return statement((Statement) call(h2, method, h2Args));
		}
		if (name.equals("nativeSQL")) {
			String sql = (String) args[0];
			if (sql != null && sql.replaceAll("\\s", "").equalsIgnoreCase(LSN_FUNCTION.replaceAll("\\s", ""))) {
				if (lsn == 0 || !fastloadControl()) {
					throw new SQLException("Not a FastLoad control session (CONNECT_FUNCTION=1)", "42000");
				}
				return String.valueOf(lsn);
			}
			return h2.nativeSQL(translate(sql));
		}
		if (name.equals("getMetaData")) {
			return Proxy.newProxyInstance(TeraSession.class.getClassLoader(), new Class<?>[] { DatabaseMetaData.class },
					new MetaData(h2.getMetaData()));
		}
		if (name.equals("unwrap")) {
			return ((Class<?>) args[0]).isInstance(self) ? self : h2.unwrap((Class<?>) args[0]);
		}
		if (name.equals("isWrapperFor")) {
			return ((Class<?>) args[0]).isInstance(self) || h2.isWrapperFor((Class<?>) args[0]);
		}
		if (name.equals("equals")) {
			return self == args[0];
		}
		if (name.equals("hashCode")) {
			return System.identityHashCode(self);
		}
		if (name.equals("toString")) {
			return "TeraSession[" + url + "]";
		}
		if (name.equals("close") && dictionary != null) {
			dictionary.close();
			dictionary = null;
		}
		return call(h2, method, args);
	}

	private boolean fastloadControl() throws SQLException {
		return queryLong(dictionary(), "SELECT COUNT(*) FROM DBC.StandInLoads WHERE LSN = ?", lsn) > 0;
	}

	private static Object call(Object target, Method method, Object[] args) throws Throwable {
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	private Statement statement(Statement h2Statement) {
		Class<?> type = h2Statement instanceof PreparedStatement ? PreparedStatement.class : Statement.class;
		StatementHandler handler = new StatementHandler(h2Statement);
		handler.self = (Statement) Proxy.newProxyInstance(TeraSession.class.getClassLoader(), new Class<?>[] { type }, handler);
		return handler.self;
	}

	private ResultSet resultSet(ResultSet rs, Statement owner) {
		if (rs == null) {
			return null;
		}
		return (ResultSet) Proxy.newProxyInstance(TeraSession.class.getClassLoader(), new Class<?>[] { ResultSet.class },
				new ResultSetHandler(rs, owner));
	}

	private static ResultSetMetaData resultSetMetaData(ResultSetMetaData md) {
		if (md == null) {
			return null;
		}
		return (ResultSetMetaData) Proxy.newProxyInstance(TeraSession.class.getClassLoader(), new Class<?>[] { ResultSetMetaData.class },
				new ResultSetMetaDataHandler(md));
	}

	/** Statements: SQL passes through the translation; results come back wrapped. */
	private final class StatementHandler implements InvocationHandler {
		private final Statement target;
		Statement self;

		StatementHandler(Statement target) {
			this.target = target;
		}

		@Override
		public Object invoke(Object proxyObject, Method method, Object[] args) throws Throwable {
			String name = method.getName();
			if (args != null && args.length > 0 && args[0] instanceof String
					&& (name.startsWith("execute") || name.equals("addBatch"))) {
				String sql = (String) args[0];
				if (!name.equals("addBatch") && special(sql)) {
					if (name.equals("executeQuery")) {
						throw new SQLException("The statement returns no result set", "07005");
					}
					return name.startsWith("executeLarge") ? (Object) 0L : name.equals("execute") ? (Object) Boolean.FALSE : (Object) 0;
				}
				Object[] h2Args = args.clone();
				h2Args[0] = translate(sql);
				Object result = call(target, method, h2Args);
				return result instanceof ResultSet ? resultSet((ResultSet) result, self) : result;
			}
			if (name.equals("getConnection")) {
				return proxy;
			}
			if (name.equals("getMetaData")) {
				return resultSetMetaData((ResultSetMetaData) call(target, method, args));
			}
			if (name.equals("unwrap") || name.equals("equals") || name.equals("hashCode") || name.equals("toString")) {
				return name.equals("equals") ? (Object) (proxyObject == args[0]) : call(target, method, args);
			}
			Object result = call(target, method, args);
			return result instanceof ResultSet ? resultSet((ResultSet) result, self) : result;
		}
	}

	private static final class ResultSetHandler implements InvocationHandler {
		private final ResultSet target;
		private final Statement owner;

		ResultSetHandler(ResultSet target, Statement owner) {
			this.target = target;
			this.owner = owner;
		}

		@Override
		public Object invoke(Object proxyObject, Method method, Object[] args) throws Throwable {
			String name = method.getName();
			if (name.equals("getMetaData")) {
				return resultSetMetaData(target.getMetaData());
			}
			if (name.equals("getStatement")) {
				return owner;
			}
			if (name.equals("equals")) {
				return proxyObject == args[0];
			}
			return call(target, method, args);
		}
	}

	/** Reports column types by their Teradata names, as the Teradata driver does. */
	private static final class ResultSetMetaDataHandler implements InvocationHandler {
		private final ResultSetMetaData target;

		ResultSetMetaDataHandler(ResultSetMetaData target) {
			this.target = target;
		}

		@Override
		public Object invoke(Object proxyObject, Method method, Object[] args) throws Throwable {
			String name = method.getName();
			if (name.equals("getColumnTypeName")) {
				return typeName(target.getColumnTypeName((Integer) args[0]));
			}
			if (name.equals("getColumnType")) {
				int type = target.getColumnType((Integer) args[0]);
				return type == Types.NUMERIC && !"DECFLOAT".equals(target.getColumnTypeName((Integer) args[0])) ? Types.DECIMAL : type;
			}
			if (name.equals("getPrecision")) {
				String h2Type = target.getColumnTypeName((Integer) args[0]);
				Integer digits = DIGITS.get(h2Type);
				return digits != null ? digits : call(target, method, args);
			}
			return call(target, method, args);
		}
	}

	private static final Map<String, String> TYPE_NAMES = new HashMap<String, String>();
	private static final Map<String, Integer> DIGITS = new HashMap<String, Integer>();
	static {
		String[] names = { "TINYINT", "BYTEINT", "NUMERIC", "DECIMAL", "DECFLOAT", "NUMBER", "REAL", "FLOAT",
			"DOUBLE PRECISION", "FLOAT", "CHARACTER", "CHAR", "CHARACTER VARYING", "VARCHAR", "VARCHAR_IGNORECASE", "VARCHAR",
			"CHARACTER LARGE OBJECT", "CLOB", "BINARY", "BYTE", "BINARY VARYING", "VARBYTE", "BINARY LARGE OBJECT", "BLOB" };
		for (int i = 0; i < names.length; i += 2) {
			TYPE_NAMES.put(names[i], names[i + 1]);
		}
		DIGITS.put("TINYINT", 3);
		DIGITS.put("SMALLINT", 5);
		DIGITS.put("INTEGER", 10);
		DIGITS.put("BIGINT", 19);
		DIGITS.put("REAL", 15);
		DIGITS.put("DOUBLE PRECISION", 15);
	}

	static String typeName(String h2Type) {
		String name = TYPE_NAMES.get(h2Type);
		return name == null ? h2Type : name;
	}

	/** Product and version facts are the Teradata server's; the rest is H2's. */
	private final class MetaData implements InvocationHandler {
		private final DatabaseMetaData target;

		MetaData(DatabaseMetaData target) {
			this.target = target;
		}

		@Override
		public Object invoke(Object proxyObject, Method method, Object[] args) throws Throwable {
			String name = method.getName();
			String[] dbVersion = version.split("\\.");
			String[] driverVersion = TeraDriver.DRIVER_VERSION.split("\\.");
			if (name.equals("getDatabaseProductName")) return "Teradata";
			if (name.equals("getDatabaseProductVersion")) return version;
			if (name.equals("getDatabaseMajorVersion")) return Integer.parseInt(dbVersion[0]);
			if (name.equals("getDatabaseMinorVersion")) return dbVersion.length > 1 ? Integer.parseInt(dbVersion[1]) : 0;
			if (name.equals("getDriverName")) return "Teradata JDBC Driver";
			if (name.equals("getDriverVersion")) return TeraDriver.DRIVER_VERSION;
			if (name.equals("getDriverMajorVersion")) return Integer.parseInt(driverVersion[0]);
			if (name.equals("getDriverMinorVersion")) return Integer.parseInt(driverVersion[1]);
			if (name.equals("getJDBCMajorVersion")) return 4;
			if (name.equals("getJDBCMinorVersion")) return 0;
			if (name.equals("getURL")) return url;
			if (name.equals("getUserName")) return user;
			if (name.equals("getConnection")) return proxy;
			if (name.equals("equals")) return proxyObject == args[0];
			Object result = call(target, method, args);
			return result instanceof ResultSet ? resultSet((ResultSet) result, null) : result;
		}
	}

	/**
	 * The statement a FastLoad task session gets from prepareStatement(null): it keeps the rows
	 * set and batched, and at execution inserts them with the insert its control session defined.
	 */
	private final class LoadStatement implements InvocationHandler {
		private final List<Map<Integer, Object[]>> batch = new ArrayList<Map<Integer, Object[]>>();
		private Map<Integer, Object[]> row = new TreeMap<Integer, Object[]>();
		private boolean closed;

		@Override
		public Object invoke(Object proxyObject, Method method, Object[] args) throws Throwable {
			String name = method.getName();
			if (name.startsWith("set") && args != null && args.length >= 2 && args[0] instanceof Integer
					&& method.getDeclaringClass() == PreparedStatement.class) {
				row.put((Integer) args[0], new Object[] { method, args });
				return null;
			}
			if (name.equals("addBatch") && (args == null || args.length == 0)) {
				batch.add(row);
				row = new TreeMap<Integer, Object[]>(row);
				return null;
			}
			if (name.equals("clearParameters")) {
				row = new TreeMap<Integer, Object[]>();
				return null;
			}
			if (name.equals("clearBatch")) {
				batch.clear();
				return null;
			}
			if (name.equals("executeBatch")) {
				int[] counts = load(batch);
				batch.clear();
				return counts;
			}
			if ((name.equals("executeUpdate") || name.equals("execute")) && (args == null || args.length == 0)) {
				List<Map<Integer, Object[]>> one = new ArrayList<Map<Integer, Object[]>>();
				one.add(row);
				load(one);
				return name.equals("execute") ? (Object) Boolean.FALSE : (Object) 1;
			}
			if (name.equals("close")) {
				closed = true;
				return null;
			}
			if (name.equals("isClosed")) return closed;
			if (name.equals("getConnection")) return proxy;
			if (name.equals("getWarnings")) return null;
			if (name.equals("clearWarnings") || name.equals("setQueryTimeout") || name.equals("setFetchSize")) return null;
			if (name.equals("equals")) return proxyObject == args[0];
			if (name.equals("hashCode")) return System.identityHashCode(proxyObject);
			if (name.equals("toString")) return "FastLoad statement of LSN " + lsn;
			throw new SQLFeatureNotSupportedException(name + " is not open to a FastLoad task statement");
		}

		private int[] load(List<Map<Integer, Object[]>> rows) throws Throwable {
			String insertSql = null, errorTable = null, uniquenessTable = null, target = null, state = null;
			PreparedStatement stmt = h2.prepareStatement("SELECT InsertSql, ErrorTable1, State, ErrorTable2, TargetTable FROM DBC.StandInLoads WHERE LSN = ?");
			try {
				stmt.setLong(1, lsn);
				ResultSet rs = stmt.executeQuery();
				if (rs.next()) {
					insertSql = rs.getString(1);
					errorTable = rs.getString(2);
					state = rs.getString(3);
					uniquenessTable = rs.getString(4);
					target = rs.getString(5);
				}
				rs.close();
			} finally {
				stmt.close();
			}
			if (!"LOADING".equals(state) || insertSql == null) {
				throw new SQLException("No FastLoad is in progress for logon sequence number " + lsn, "55000");
			}
			int[] counts = new int[rows.size()];
			PreparedStatement insert = h2.prepareStatement(insertSql);
			try {
				for (Map<Integer, Object[]> values : rows) {
					bind(insert, values);
					insert.addBatch();
				}
				try {
					// Rows reach the target as soon as a task runs its batch, so other sessions
					// can see them once they are committed and before END LOADING. On Teradata the
					// FastLoad target stays locked during the load, and its rows appear only after
					// END LOADING.
					insert.executeBatch();
				} catch (BatchUpdateException e) {
					// Rows the table rejects go to the first error table, as FastLoad does.
					int[] done = e.getUpdateCounts();
					for (int i = 0; i < rows.size(); i++) {
						if (done != null && i < done.length && done[i] != Statement.EXECUTE_FAILED) continue;
						try {
							bind(insert, rows.get(i));
							insert.executeUpdate();
						} catch (SQLException rowError) {
							// Rows breaking a unique index go to the second error table, the others to the first.
							String uniquenessSql = insertSql.replace(target, uniquenessTable);
							if ("23505".equals(rowError.getSQLState()) && !uniquenessSql.equals(insertSql)) {
								PreparedStatement uniqueness = h2.prepareStatement(uniquenessSql);
								bind(uniqueness, rows.get(i));
								uniqueness.executeUpdate();
								uniqueness.close();
								uniqueness = h2.prepareStatement("UPDATE " + uniquenessTable + " SET DBCErrorCode = 2801 WHERE DBCErrorCode IS NULL");
								uniqueness.executeUpdate();
								uniqueness.close();
								continue;
							}
							// Each rejected row gets H2's error code and at most 128 characters of
							// H2's message in ErrorFieldName, and DataParcel stays null.
							// Teradata's first error table instead holds a Teradata error code,
							// the name of the failing field and the row's data in DataParcel.
							PreparedStatement error = h2.prepareStatement("INSERT INTO " + errorTable + " (ErrorCode, ErrorFieldName) VALUES (?, ?)");
							error.setInt(1, rowError.getErrorCode());
							String message = String.valueOf(rowError.getMessage());
							error.setString(2, message.length() > 128 ? message.substring(0, 128) : message);
							error.executeUpdate();
							error.close();
						}
					}
				}
			} finally {
				insert.close();
			}
			java.util.Arrays.fill(counts, Statement.SUCCESS_NO_INFO);
			return counts;
		}

		private void bind(PreparedStatement insert, Map<Integer, Object[]> values) throws Throwable {
			insert.clearParameters();
			for (Object[] call : values.values()) {
				call(insert, (Method) call[0], (Object[]) call[1]);
			}
		}
	}

	// ------------------------------------------------------------------ translation

	/** The H2 form of a Teradata statement that H2 runs as one statement. */
	String translate(String sql) throws SQLException {
		List<Token> tokens = TeraSql.lex(sql);
		while (!tokens.isEmpty() && (tokens.get(tokens.size() - 1).kind == TeraSql.SPACE || tokens.get(tokens.size() - 1).isSymbol(";"))) {
			tokens.remove(tokens.size() - 1);
		}
		TeraSql.foldQualifiers(tokens);
		tokens = TeraSql.stripLocking(tokens);
		tokens = TeraSql.translateHash(tokens, amps);
		tokens = TeraSql.translateRandom(tokens);
		tokens = translateAmpCopy(tokens);
		String head2 = TeraSql.head(tokens, 2);
		List<Token> words = TeraSql.words(tokens);
		if (head2.equals("SET QUERY_BAND")) {
			// SET QUERY_BAND = 'a=b;' | ? FOR SESSION
			return "SET @QUERY_BAND = " + words.get(3).text;
		}
		if (head2.equals("SET SESSION") && words.size() >= 3) {
			String variable = words.get(2).upperName();
			String value = words.get(words.size() - 1).text;
			// The value is only kept as an H2 variable and changes nothing in how later statements
			// run. Teradata applies session settings such as DATEFORM to the session.
			return "SET @" + variable + " = '" + value.replace("'", "''") + "'";
		}
		if (words.size() == 2 && words.get(0).is("SELECT") && words.get(1).is("DATABASE")) {
			return "SELECT CURRENT_SCHEMA AS \"DATABASE\"";
		}
		if (head2.equals("CREATE DATABASE") && words.size() >= 3) {
			return "CREATE SCHEMA " + TeraSql.quote(words.get(2).upperName());
		}
		return TeraSql.join(tokens);
	}

	/** tdampcopy(ON t USING AMPList(a, b)) becomes a derived table of t's rows on those AMPs. */
	private List<Token> translateAmpCopy(List<Token> tokens) throws SQLException {
		for (int i = 0; i < tokens.size(); i++) {
			if (!tokens.get(i).is("TDAMPCOPY")) continue;
			int open = TeraSql.nextWord(tokens, i + 1);
			int close = TeraSql.closing(tokens, open);
			List<Token> inner = new ArrayList<Token>(tokens.subList(open + 1, close));
			int on = TeraSql.nextWord(inner, 0);
			Object[] table = TeraSql.qualifiedName(inner, on + 1);
			int listOpen = 0;
			while (listOpen < inner.size() && !inner.get(listOpen).is("AMPLIST")) listOpen++;
			listOpen = TeraSql.nextWord(inner, listOpen + 1);
			String ampList = TeraSql.join(inner, listOpen + 1, TeraSql.closing(inner, listOpen));
			String schema = table[0] != null ? (String) table[0] : h2.getSchema();
			String name = (String) table[1];
			List<String> columns = primaryIndex(schema, name);
			if (columns.isEmpty()) {
				columns.add("_ROWID_");
			}
			String derived = "(SELECT * FROM " + TeraSql.quote(schema, name) + " WHERE " + TeraSql.ampOf(columns, amps)
					+ " IN (" + ampList + "))";
			List<Token> out = new ArrayList<Token>(tokens.subList(0, i));
			out.add(new Token(TeraSql.WORD, derived));
			out.addAll(tokens.subList(close + 1, tokens.size()));
			tokens = out;
		}
		return tokens;
	}

	private List<String> primaryIndex(String schema, String table) throws SQLException {
		List<String> columns = new ArrayList<String>();
		PreparedStatement ps = h2.prepareStatement("SELECT ColumnName FROM DBC.StandInIndexColumns WHERE UPPER(DatabaseName) = UPPER(?) AND UPPER(TableName) = UPPER(?) ORDER BY ColumnPosition");
		try {
			ps.setString(1, schema);
			ps.setString(2, table);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				columns.add(TeraSql.quote(rs.getString(1)));
			}
		} finally {
			ps.close();
		}
		return columns;
	}

	/**
	 * Runs the statements that need more than one H2 statement or the session's state; returns
	 * false for all others.
	 */
	boolean special(String sql) throws SQLException {
		List<Token> tokens = TeraSql.lex(sql);
		TeraSql.foldQualifiers(tokens);
		String head = TeraSql.head(tokens, 3);
		if (head.startsWith("CREATE TABLE") || head.startsWith("CREATE MULTISET TABLE")) {
			createTable(tokens);
			return true;
		}
		if (head.startsWith("DROP TABLE")) {
			dropTable(tokens);
			return true;
		}
		if (head.startsWith("BEGIN LOADING")) {
			beginLoading(tokens);
			return true;
		}
		if (head.startsWith("USING")) {
			using(tokens);
			return true;
		}
		if (head.startsWith("CHECKPOINT LOADING")) {
			// CHECKPOINT LOADING only checks that a load is in progress. Nothing is recorded, so a
			// load cannot restart from a checkpoint as a Teradata FastLoad can.
			loadState();
			return true;
		}
		if (head.startsWith("END LOADING")) {
			loadState();
			// END LOADING only marks the load as ended, because the rows are already in the
			// target. On Teradata this is the step that applies them.
			update(dictionary(), "UPDATE DBC.StandInLoads SET State = 'ENDED' WHERE LSN = ?", lsn);
			return true;
		}
		return false;
	}

	private void createTable(List<Token> tokens) throws SQLException {
		List<Token> w = TeraSql.words(tokens);
		// at.get(k): where word k stands in tokens, to take parts of the statement as written.
		List<Integer> at = new ArrayList<Integer>();
		for (int k = 0; k < tokens.size(); k++) {
			if (tokens.get(k).kind != TeraSql.SPACE) at.add(k);
		}
		int i = 1;
		if (w.get(i).is("MULTISET")) {
			i++;
		}
		i++; // TABLE
		String schema = w.get(i).upperName();
		String name;
		if (i + 1 < w.size() && w.get(i + 1).isSymbol(".")) {
			name = w.get(i + 2).name();
			i += 3;
		} else {
			name = w.get(i).name();
			schema = h2.getSchema();
			i++;
		}
		// Table options (", NO FALLBACK, DATABLOCKSIZE = 130048 BYTES, ...") are skipped.
		while (i < w.size() && w.get(i).isSymbol(",")) {
			// The options have no effect on the H2 table, unlike on Teradata, which applies them
			// to the table it creates.
			i++;
			while (i < w.size() && !w.get(i).isSymbol(",") && !w.get(i).isSymbol("(") && !w.get(i).is("AS")) i++;
		}
		StringBuilder create = new StringBuilder("CREATE TABLE ").append(TeraSql.quote(schema, name)).append(' ');
		if (w.get(i).isSymbol("(")) {
			int close = TeraSql.closing(w, i);
			List<String> elements = TeraSql.splitArgs(tokens, at.get(i), at.get(close));
			create.append('(');
			for (int e = 0; e < elements.size(); e++) {
				create.append(e > 0 ? ", " : "").append(TeraSql.translateColumnDefinition(elements.get(e)));
			}
			create.append(')');
			i = close + 1;
		} else {
			// AS (query) WITH [NO] DATA
			int start = i;
			while (i < w.size() && !(w.get(i).is("DATA") && w.get(i - 1).is("WITH") || w.get(i).is("DATA") && w.get(i - 1).is("NO"))) i++;
			create.append(translate(TeraSql.join(tokens, at.get(start), at.get(Math.min(i, w.size() - 1)) + 1)));
			i++;
		}

		// Index clauses: [UNIQUE] PRIMARY INDEX [name] (cols) | NO PRIMARY INDEX | PRIMARY AMP [INDEX] (cols)
		// | PARTITION BY expr | [UNIQUE] INDEX [name] [ALL] (cols)
		List<String> primaryIndex = null;
		boolean uniquePrimary = false, noPrimaryIndex = false;
		String partition = null;
		List<String> secondary = new ArrayList<String>();
		while (i < w.size()) {
			Token t = w.get(i);
			if (t.isSymbol(",") || t.isSymbol(";")) {
				i++;
			} else if (t.is("NO") && i + 1 < w.size() && w.get(i + 1).is("PRIMARY")) {
				noPrimaryIndex = true;
				i += 3;
			} else if (t.is("UNIQUE") || t.is("PRIMARY") || t.is("INDEX")) {
				boolean unique = t.is("UNIQUE");
				if (unique) i++;
				boolean primary = w.get(i).is("PRIMARY");
				if (primary) i++;
				while (i < w.size() && !w.get(i).isSymbol("(")) i++;
				int close = TeraSql.closing(w, i);
				List<String> columns = new ArrayList<String>();
				for (int c = i + 1; c < close; c++) {
					if (w.get(c).kind == TeraSql.WORD || w.get(c).kind == TeraSql.QUOTED) columns.add(w.get(c).name());
				}
				if (primary) {
					primaryIndex = columns;
					uniquePrimary = unique;
				} else {
					StringBuilder index = new StringBuilder("CREATE ").append(unique ? "UNIQUE " : "").append("INDEX ON ")
							.append(TeraSql.quote(schema, name)).append(" (");
					for (int c = 0; c < columns.size(); c++) {
						index.append(c > 0 ? ", " : "").append(TeraSql.quote(columns.get(c)));
					}
					secondary.add(index.append(')').toString());
				}
				i = close + 1;
			} else if (t.is("PARTITION")) {
				int start = i + 2;
				i = start;
				if (i < w.size() && w.get(i).isSymbol("(")) {
					i = TeraSql.closing(w, i) + 1;
				} else if (i + 1 < w.size() && w.get(i + 1).isSymbol("(")) {
					i = TeraSql.closing(w, i + 1) + 1;
				} else {
					i++;
				}
				// The partitioning expression is kept only as text, so that IndicesV can report
				// index type Q. Rows are not partitioned by it as they are on Teradata.
				partition = TeraSql.join(tokens, at.get(start), at.get(i - 1) + 1);
			} else {
				throw new SQLException("Syntax error in CREATE TABLE near '" + t.text + "'", "42000", 3706);
			}
		}

		update(create.toString());
		for (String index : secondary) {
			update(index);
		}
		if (primaryIndex != null) {
			// The primary index keeps the column names as the table has them.
			PreparedStatement ps = h2.prepareStatement("SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ?");
			ps.setString(1, schema);
			ps.setString(2, name);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				for (int c = 0; c < primaryIndex.size(); c++) {
					if (primaryIndex.get(c).equalsIgnoreCase(rs.getString(1))) primaryIndex.set(c, rs.getString(1));
				}
			}
			ps.close();
		}
		if (primaryIndex != null && uniquePrimary) {
			// A unique primary index rejects duplicate values; the view shows it as the primary index only.
			StringBuilder unique = new StringBuilder("ALTER TABLE ").append(TeraSql.quote(schema, name)).append(" ADD CONSTRAINT ")
					.append(TeraSql.quote(TeraDictionary.UPI_PREFIX + Long.toHexString(System.nanoTime()))).append(" UNIQUE (");
			for (int c = 0; c < primaryIndex.size(); c++) {
				unique.append(c > 0 ? ", " : "").append(TeraSql.quote(primaryIndex.get(c)));
			}
			update(unique.append(')').toString());
		}
		if (primaryIndex == null && !noPrimaryIndex) {
			// Without a PRIMARY INDEX clause the primary key, else the first column, is the primary index.
			primaryIndex = new ArrayList<String>();
			PreparedStatement ps = h2.prepareStatement("SELECT KC.COLUMN_NAME FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS TC "
					+ "JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE KC ON KC.CONSTRAINT_SCHEMA = TC.CONSTRAINT_SCHEMA AND KC.CONSTRAINT_NAME = TC.CONSTRAINT_NAME "
					+ "WHERE TC.CONSTRAINT_TYPE = 'PRIMARY KEY' AND TC.TABLE_SCHEMA = ? AND TC.TABLE_NAME = ? ORDER BY KC.ORDINAL_POSITION");
			ps.setString(1, schema);
			ps.setString(2, name);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) primaryIndex.add(rs.getString(1));
			ps.close();
			uniquePrimary = !primaryIndex.isEmpty();
			if (primaryIndex.isEmpty()) {
				ps = h2.prepareStatement("SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ? AND ORDINAL_POSITION = 1");
				ps.setString(1, schema);
				ps.setString(2, name);
				rs = ps.executeQuery();
				if (rs.next()) primaryIndex.add(rs.getString(1));
				ps.close();
			}
		}
		forget(schema, name);
		PreparedStatement ps = dictionary().prepareStatement("INSERT INTO DBC.StandInTables (DatabaseName, TableName, TableKind, PartitionExpr) VALUES (?, ?, ?, ?)");
		ps.setString(1, schema);
		ps.setString(2, name);
		ps.setString(3, noPrimaryIndex ? "O" : "T");
		ps.setString(4, partition);
		ps.executeUpdate();
		ps.close();
		if (primaryIndex != null) {
			ps = dictionary().prepareStatement("INSERT INTO DBC.StandInIndexColumns VALUES (?, ?, ?, ?, ?)");
			for (int c = 0; c < primaryIndex.size(); c++) {
				ps.setString(1, schema);
				ps.setString(2, name);
				ps.setString(3, primaryIndex.get(c));
				ps.setInt(4, c + 1);
				ps.setString(5, uniquePrimary ? "Y" : "N");
				ps.executeUpdate();
			}
			ps.close();
		}
	}

	private void dropTable(List<Token> tokens) throws SQLException {
		List<Token> w = TeraSql.words(tokens);
		int i = 2;
		if (w.get(i).is("IF")) i += 2;
		Object[] table = TeraSql.qualifiedName(w, i);
		update(translate(TeraSql.join(tokens)));
		forget(table[0] != null ? (String) table[0] : h2.getSchema(), (String) table[1]);
	}

	private void forget(String schema, String name) throws SQLException {
		PreparedStatement ps = dictionary().prepareStatement("DELETE FROM DBC.StandInTables WHERE UPPER(DatabaseName) = UPPER(?) AND UPPER(TableName) = UPPER(?)");
		ps.setString(1, schema);
		ps.setString(2, name);
		ps.executeUpdate();
		ps.close();
		ps = dictionary().prepareStatement("DELETE FROM DBC.StandInIndexColumns WHERE UPPER(DatabaseName) = UPPER(?) AND UPPER(TableName) = UPPER(?)");
		ps.setString(1, schema);
		ps.setString(2, name);
		ps.executeUpdate();
		ps.close();
	}

	/** BEGIN LOADING t ERRORFILES e1, e2 [WITH INTERVAL] [CHECKPOINT n] [INDICATORS] */
	private void beginLoading(List<Token> tokens) throws SQLException {
		if (lsn == 0 || !fastloadControl()) {
			throw new SQLException("BEGIN LOADING needs a FastLoad control session (CONNECT_FUNCTION=1)", "42000");
		}
		List<Token> w = TeraSql.words(tokens);
		Object[] target = TeraSql.qualifiedName(w, 2);
		int i = (Integer) target[2];
		String targetName = TeraSql.quote(target[0] != null ? (String) target[0] : h2.getSchema(), (String) target[1]);
		if (!w.get(i).is("ERRORFILES")) {
			throw new SQLException("Syntax error: expected ERRORFILES", "42000", 3706);
		}
		Object[] error1 = TeraSql.qualifiedName(w, i + 1);
		Object[] error2 = TeraSql.qualifiedName(w, (Integer) error1[2] + 1);
		String error1Name = TeraSql.quote(error1[0] != null ? (String) error1[0] : h2.getSchema(), (String) error1[1]);
		String error2Name = TeraSql.quote(error2[0] != null ? (String) error2[0] : h2.getSchema(), (String) error2[1]);
		// Only emptiness is checked. Teradata FastLoad also refuses a target that has secondary
		// indexes, triggers or referential integrity, and all of these are accepted here.
		if (queryLong("SELECT COUNT(*) FROM " + targetName) > 0) {
			throw new SQLException("Operation not allowed: " + targetName + " is not empty", "55000");
		}
		update("CREATE TABLE " + error1Name + " (ErrorCode INTEGER, ErrorFieldName VARCHAR(128), DataParcel VARBINARY(64000))");
		update("CREATE TABLE " + error2Name + " AS SELECT * FROM " + targetName + " WITH NO DATA");
		update("ALTER TABLE " + error2Name + " ADD COLUMN DBCErrorCode INTEGER");
		update("ALTER TABLE " + error2Name + " ADD COLUMN DBCErrorField VARCHAR(128)");
		PreparedStatement ps = dictionary().prepareStatement("UPDATE DBC.StandInLoads SET TargetTable = ?, ErrorTable1 = ?, ErrorTable2 = ?, "
				+ "InsertSql = NULL, State = 'LOADING' WHERE LSN = ?");
		ps.setString(1, targetName);
		ps.setString(2, error1Name);
		ps.setString(3, error2Name);
		ps.setLong(4, lsn);
		ps.executeUpdate();
		ps.close();
	}

	/** USING (a type, b type) INSERT INTO t (a, b) VALUES (:a, :b): the insert the tasks run. */
	private void using(List<Token> tokens) throws SQLException {
		loadState();
		int open = 0;
		while (!tokens.get(open).isSymbol("(")) open++;
		int close = TeraSql.closing(tokens, open);
		List<String> names = new ArrayList<String>();
		for (String part : TeraSql.splitArgs(tokens, open, close)) {
			List<Token> w = TeraSql.words(TeraSql.lex(part));
			names.add(w.get(0).upperName());
		}
		List<Token> rest = new ArrayList<Token>();
		for (int i = close + 1; i < tokens.size(); i++) {
			Token t = tokens.get(i);
			if (t.isSymbol(":") && i + 1 < tokens.size() && (tokens.get(i + 1).kind == TeraSql.WORD || tokens.get(i + 1).kind == TeraSql.QUOTED)) {
				int position = names.indexOf(tokens.get(i + 1).upperName());
				if (position < 0) {
					throw new SQLException("Column '" + tokens.get(i + 1).text + "' is not in the USING clause", "42000", 3812);
				}
				rest.add(new Token(TeraSql.WORD, "?" + (position + 1)));
				i++;
			} else {
				rest.add(t);
			}
		}
		String insert = translate(TeraSql.join(rest).trim());
		h2.prepareStatement(insert).close();
		PreparedStatement ps = dictionary().prepareStatement("UPDATE DBC.StandInLoads SET InsertSql = ? WHERE LSN = ?");
		ps.setString(1, insert);
		ps.setLong(2, lsn);
		ps.executeUpdate();
		ps.close();
	}

	private void loadState() throws SQLException {
		if (lsn == 0 || queryLong(dictionary(), "SELECT COUNT(*) FROM DBC.StandInLoads WHERE State = 'LOADING' AND LSN = ?", lsn) == 0) {
			throw new SQLException("No BEGIN LOADING is in effect in this session", "55000");
		}
	}

	/** A FastLoad (TYPE=FASTLOAD) insert needs an empty target table. */
	private void checkFastLoadTarget(String sql) throws SQLException {
		List<Token> w = TeraSql.words(TeraSql.lex(sql));
		if (w.size() > 3 && w.get(0).is("INSERT")) {
			int i = w.get(1).is("INTO") ? 2 : 1;
			Object[] table = TeraSql.qualifiedName(w, i);
			String name = TeraSql.quote(table[0] != null ? (String) table[0] : h2.getSchema(), (String) table[1]);
			// As at BEGIN LOADING, only emptiness is checked here, not the secondary indexes,
			// triggers or referential integrity that Teradata FastLoad refuses.
			if (queryLong("SELECT COUNT(*) FROM " + name) > 0) {
				throw new SQLException("FastLoad target " + name + " is not empty", "55000");
			}
		}
	}

	// ------------------------------------------------------------------ helpers

	private void update(String sql) throws SQLException {
		update(h2, sql);
	}

	private long queryLong(String sql) throws SQLException {
		return queryLong(h2, sql);
	}

	private static void update(Connection connection, String sql, Object... params) throws SQLException {
		PreparedStatement stmt = connection.prepareStatement(sql);
		try {
			bind(stmt, params);
			stmt.executeUpdate();
		} finally {
			stmt.close();
		}
	}

	private static long queryLong(Connection connection, String sql, Object... params) throws SQLException {
		PreparedStatement stmt = connection.prepareStatement(sql);
		try {
			bind(stmt, params);
			ResultSet rs = stmt.executeQuery();
			rs.next();
			return rs.getLong(1);
		} finally {
			stmt.close();
		}
	}

	private static void bind(PreparedStatement stmt, Object... params) throws SQLException {
		for (int i = 0; i < params.length; i++) {
			stmt.setObject(i + 1, params[i]);
		}
	}

	private boolean schemaExists(String schema) throws SQLException {
		PreparedStatement ps = h2.prepareStatement("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME = ?");
		try {
			ps.setString(1, schema);
			ResultSet rs = ps.executeQuery();
			rs.next();
			return rs.getInt(1) > 0;
		} finally {
			ps.close();
		}
	}
}
