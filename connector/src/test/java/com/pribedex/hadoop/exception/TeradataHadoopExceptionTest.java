package com.pribedex.hadoop.exception;

import static org.junit.Assert.assertEquals;

import com.pribedex.hcat.exception.TeradataHCatConfigException;
import com.pribedex.hcat.exception.TeradataHCatException;

import org.junit.Test;

/**
 * The code to message table shared by all the connector's exceptions.
 */
public class TeradataHadoopExceptionTest {

	@Test
	public void codesMapToTheirMessages() {
		assertEquals(TeradataHadoopException.ErrorMessage.OUTPUT_METHOD_INVALID,
				new TeradataHadoopConfigException(13004).getMessage());
		assertEquals(TeradataHCatException.ErrorMessage.INPUT_TARGET_TABLE_MISSING,
				new TeradataHCatConfigException(32001).getMessage());
		assertEquals("Error 99999", new TeradataHadoopException(99999).getMessage());
	}

	@Test
	public void schemaExceptionFillsInItsArguments() {
		assertEquals("The data type conversion is not supported for Date",
				new TeradataHadoopSchemaException(14007, " for Date").getMessage());
	}
}
