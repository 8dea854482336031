package com.pribedex.hadoop.db;

import static org.junit.Assert.assertEquals;

import com.pribedex.hadoop.utils.TeradataUnicodeCharacterConverter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.apache.hadoop.conf.Configuration;
import org.junit.Test;

/**
 * Separators reach the tasks through the job's XML file.
 */
public class TeradataConfigurationTest {

	@Test
	public void separatorsSurviveTheJobFile() throws Exception {
		Configuration conf = new Configuration(false);
		// as the Hive metastore gives a table's default delimiter
		TeradataConfiguration.setInputSeparator(conf, "\u0001");
		// as the Sqoop plug-in passes its delimiters
		TeradataConfiguration.setOutputSeparator(conf, TeradataUnicodeCharacterConverter.toEncodedUnicode("\t"));
		TeradataConfiguration.setOutputEnclosedByString(conf, "\"");

		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		conf.writeXml(xml);
		Configuration task = new Configuration(false);
		task.addResource(new ByteArrayInputStream(xml.toByteArray()));

		assertEquals("\u0001", TeradataConfiguration.getInputSeparator(task));
		assertEquals("\t", TeradataConfiguration.getOutputSeparator(task));
		assertEquals("\"", TeradataConfiguration.getOutputEnclosedByString(task));
	}
}
