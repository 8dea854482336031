/*
 * Defines Hive-specific error codes with their texts and registers them in the inherited message
 * map when the class is initialised. The codes are grouped by range: 22xxx for import target
 * options, 23xxx for export source options, 24xxx for field names, and 25xxx for Hive table and
 * metastore problems. An exception is built either from one of these codes or from a message and
 * cause. TeradataHiveConfigException extends this class and is thrown with the same codes by the
 * export job.
 */
package com.pribedex.hive.exception;

import com.pribedex.hadoop.exception.TeradataHadoopException;

public class TeradataHiveException extends TeradataHadoopException {

    private static final long serialVersionUID = 3L;

    /**
     * These are the numeric codes passed to the int constructors; for example, the export job
     * throws 23000 when a table and a path are both given. Each constant has a message under the
     * same field name in ErrorMessage. Keep the two aligned when adding a code, because the static
     * block hands both classes together to loadMessages.
     */
    public static class ErrorCode {
        public static final int INPUT_TARGET_PATH_TABLE_BOTH_PRESENT = 22000;
        public static final int INPUT_TARGET_PATH_TABLE_BOTH_MISSING = 22001;
        public static final int INPUT_TARGET_COLUMN_SCHEMA_MISSING = 22002;
        public static final int INPUT_TARGET_PARTITION_SCHEMA_MISSING = 22003;
        public static final int INPUT_TARGET_PARTITION_FIELDS_MISSING = 22004;
        public static final int INPUT_TARGET_FILE_FORMAT_UNSUPPORTED = 22005;
        public static final int INPUT_TARGET_FIELD_NAMES_NOT_INCLUDE_PARTITION_COLUMNS = 22006;
        public static final int INPUT_TARGET_TABLE_SCHEMA_BOTH_PRESENT = 22008;
        public static final int INPUT_TARGET_TABLE_SCHEMA_CONTAIN_PARTITION_SCHEMA = 22009;
        public static final int INPUT_HIVE_CONF_FILE_NOT_FOUND = 22010;
        public static final int INPUT_HIVE_CONF_FILE_IS_DIR = 22011;

        public static final int OUTPUT_SOURCE_PATH_TABLE_BOTH_PRESENT = 23000;
        public static final int OUTPUT_SOURCE_PATH_TABLE_BOTH_MISSING = 23001;
        public static final int OUTPUT_SOURCE_COLUMN_SCHEMA_MISSING = 23002;
        public static final int OUTPUT_SOURCE_PARTITION_SCHEMA_MISSING = 23003;
        public static final int OUTPUT_SOURCE_FILE_FORMAT_UNSUPPORTED = 23004;
        public static final int OUTPUT_SOURCE_TABLE_SCHEMA_BOTH_PRESENT = 23005;

        public static final int FIELD_NAME_NOT_IN_HIVE_TABLE = 24001;

        public static final int HIVE_TABLE_INVALID = 25000;
        public static final int HIVE_TABLE_INPUTFORMAT_UNSUPPORTED = 25001;
        public static final int HIVE_TABLE_OUTPUTFORMAT_UNSUPPORTED = 25002;
        public static final int HIVE_TABLE_SERDELIB_UNSUPPORTED = 25003;
        public static final int HIVE_COMMAND_NEED_RETRY = 25004;
        public static final int HIVE_THRIFT_EXCEPTION = 25005;
        public static final int HIVE_TABLE_EMPTY = 25006;
        public static final int HIVE_PARTITION_COLUMN_VALUE_NULL = 25007;
        public static final int HIVE_CURRENT_USER_DIRECTORY_NOT_EXISTS = 25008;
        public static final int HIVE_CONF_FILE_BAD_FORMAT = 25009;
        public static final int HIVE_PROVIDED_DIRECTORY_INVALID = 25010;
        public static final int HIVE_PROVIDED_PATH_NOT_EXISTED = 25011;
    }

    /**
     * Human-readable texts for the codes above, each declared under the same field name as its
     * code.
     */
    public static class ErrorMessage {
        public static final String INPUT_TARGET_PATH_TABLE_BOTH_PRESENT = "Either target path or target Hive table name should be provided, but not both";
        public static final String INPUT_TARGET_PATH_TABLE_BOTH_MISSING = "Neither target path nor target Hive table name is provided";
        public static final String INPUT_TARGET_COLUMN_SCHEMA_MISSING = "Import Hive table's column schema is missing";
        public static final String INPUT_TARGET_PARTITION_SCHEMA_MISSING = "Import Hive table's partition schema is missing";
        public static final String INPUT_TARGET_PARTITION_FIELDS_MISSING = "Import Hive table's partition columns are missing in target field names";
        public static final String INPUT_TARGET_FILE_FORMAT_UNSUPPORTED = "Import Hive table file format is invalid";
        public static final String INPUT_TARGET_FIELD_NAMES_NOT_INCLUDE_PARTITION_COLUMNS = "Target table field names not include partition columns";
        public static final String INPUT_TARGET_TABLE_SCHEMA_BOTH_PRESENT = "Import target table schema should not be provided for exist target table";
        public static final String INPUT_TARGET_TABLE_SCHEMA_CONTAIN_PARTITION_SCHEMA = "Target table schema should not contain partition schema";
        public static final String INPUT_HIVE_CONF_FILE_NOT_FOUND = "hive-site.xml specified by -hiveconf is not found";
        public static final String INPUT_HIVE_CONF_FILE_IS_DIR = "hive-site.xml specified by -hiveconf should not be a directory";

        public static final String OUTPUT_SOURCE_PATH_TABLE_BOTH_PRESENT = "Either source path or source Hive table name should be provided, but not both";
        public static final String OUTPUT_SOURCE_PATH_TABLE_BOTH_MISSING = "Neither source path nor source Hive table name is provided";
        public static final String OUTPUT_SOURCE_COLUMN_SCHEMA_MISSING = "Export source Hive table's column schema is missing";
        public static final String OUTPUT_SOURCE_PARTITION_SCHEMA_MISSING = "Export source Hive table's partition schema is missing";
        public static final String OUTPUT_SOURCE_PARTITION_FIELDS_MISSING = "Export source Hive table's partition columns are missing in target field names";
        public static final String OUTPUT_SOURCE_FILE_FORMAT_UNSUPPORTED = "Export source Hive table's file format is invalid";
        public static final String OUTPUT_SOURCE_TABLE_SCHEMA_BOTH_PRESENT = "Export source table schema should not be provided for exist source table";

        public static final String FIELD_NAME_NOT_IN_HIVE_TABLE = "Some field names are not in the hive table schema";

        public static final String HIVE_TABLE_INVALID = "Hive table is not found, either it does not exist, or there is a permission issue";
        public static final String HIVE_COLUMN_VALUE_NULL = "Hive table column value is null";
        public static final String HIVE_TABLE_INPUTFORMAT_UNSUPPORTED = "Hive table's InputFormat class is not supported";
        public static final String HIVE_TABLE_OUTPUTFORMAT_UNSUPPORTED = "Hive table's OutputFormat class is not supported";
        public static final String HIVE_TABLE_SERDELIB_UNSUPPORTED = "Hive table's SerdeLib class is not supported";
        public static final String HIVE_COMMAND_NEED_RETRY = "Hive command needs to be retried";
        public static final String HIVE_THRIFT_EXCEPTION = "Hive command operation on Thrift server failed";
        public static final String HIVE_TABLE_EMPTY = "Hive table is empty with no data";
        public static final String HIVE_PARTITION_COLUMN_VALUE_NULL = "Hive table's partition columns cannot have NULL or empty value";
        public static final String HIVE_CURRENT_USER_DIRECTORY_NOT_EXISTS = "Hive current user directory not exists";
        public static final String HIVE_CONF_FILE_BAD_FORMAT = "Bad Hive Configuration file format";
        public static final String HIVE_PROVIDED_DIRECTORY_INVALID = "Invalid directory provided";
        public static final String HIVE_PROVIDED_PATH_NOT_EXISTED = "Provided path not exists";
    }

    static {
        // Runs once when the class is initialised. This also happens before any subclass, such as
        // TeradataHiveConfigException, is first constructed, so the Hive codes are already in the
        // static messages map inherited from TeradataHadoopException when one is raised. The map
        // is shared, so a code added here must not reuse a number already registered elsewhere.
        messages.putAll(loadMessages(ErrorCode.class, ErrorMessage.class));
    }

    /**
     * Takes a code from ErrorCode, whose text the static block has registered, and hands it to the
     * base class.
     */
    public TeradataHiveException(int errorCode) {
        super(errorCode);
    }

    /**
     * Wraps another failure by keeping its message and cause, with no code from this class.
     */
    public TeradataHiveException(String message, Throwable cause) {
        super(message, cause);
    }
}
