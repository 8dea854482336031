/*
 * Converts an HCatalog schema into the connector's table description and into a short text listing
 * of field names and types. hcatSchemaToTableDesc turns each field, in order, into a column
 * carrying a JDBC or connector type code and HCatalog's type string as its type name.
 */
package com.pribedex.hcat.utils;

import com.pribedex.hadoop.datatype.TeradataTypeDefinition;
import com.pribedex.hadoop.db.TeradataColumnDesc;
import com.pribedex.hadoop.db.TeradataTableDesc;
import com.pribedex.hadoop.exception.TeradataHadoopException;
import com.pribedex.hadoop.exception.TeradataHadoopSchemaException;

import java.sql.Types;
import java.util.List;

import org.apache.hcatalog.data.schema.HCatFieldSchema;
import org.apache.hcatalog.data.schema.HCatSchema;

public class TeradataHCatSchemaUtils {

	public static TeradataTableDesc hcatSchemaToTableDesc(HCatSchema hcatSchema) throws TeradataHadoopException {
		// A null schema is rejected with a schema exception rather than yielding an empty table.
		if (hcatSchema == null) throw new TeradataHadoopSchemaException(14000);

		TeradataTableDesc tableDesc = new TeradataTableDesc();

		List<HCatFieldSchema> hcatFieldSchemas = hcatSchema.getFields();

		for (HCatFieldSchema hcatFieldSchema : hcatFieldSchemas) {
			TeradataColumnDesc columnDesc = new TeradataColumnDesc();

			// set the column name
			columnDesc.setName(hcatFieldSchema.getName());

			// set the column type and type name
			HCatFieldSchema.Type type = hcatFieldSchema.getType();
			// STRING maps to VARCHAR; a field type with no case here fails the whole conversion
			// with a schema exception, not just that column.
			switch (type) {
			case INT:
				columnDesc.setType(Types.INTEGER);
				break;
			case BIGINT:
				columnDesc.setType(Types.BIGINT);
				break;
			case SMALLINT:
				columnDesc.setType(Types.SMALLINT);
				break;
			case TINYINT:
				columnDesc.setType(Types.TINYINT);
				break;
			case FLOAT:
				columnDesc.setType(Types.FLOAT);
				break;
			case DOUBLE:
				columnDesc.setType(Types.DOUBLE);
				break;
			case BOOLEAN:
				columnDesc.setType(Types.BOOLEAN);
				break;
			case STRING:
				columnDesc.setType(Types.VARCHAR);
				break;
			case ARRAY:
				// Complex types get the connector's own type codes rather than a java.sql.Types constant.
				columnDesc.setType(TeradataTypeDefinition.TYPE_ARRAY);
				break;
			case MAP:
				columnDesc.setType(TeradataTypeDefinition.TYPE_MAP);
				break;
			case STRUCT:
				columnDesc.setType(TeradataTypeDefinition.TYPE_STRUCT);
				break;
			default:
				throw new TeradataHadoopSchemaException(14006);
			}
			// Keeps HCatalog's own type string as the name, which holds detail the type code alone
			// drops.
			columnDesc.setTypeName(hcatFieldSchema.getTypeString());

			tableDesc.addColumn(columnDesc);
		}

		return tableDesc;
	}
	
	/**
	 * Builds plain text with no quoting: fields a int and b string give "a int,b string". Each
	 * field is prefixed with a comma and the leading one is then stripped, so an empty schema
	 * yields an empty string.
	 */
	public static String getHCatSchemaJson(HCatSchema schema){
		String schemaJson = "";
		for(HCatFieldSchema field : schema.getFields()){			
			schemaJson += "," + field.getName() +" "+field.getTypeString();
		}
		
		if(schemaJson.length() > 0)
			schemaJson = schemaJson.substring(1);
		return schemaJson;
	}

}
