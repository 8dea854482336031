/*
 * Loads connector build details (revision, version, build date, name) from a version.info
 * properties resource next to a given class and exposes them read-only; get returns null when
 * loading fails, so callers must check for it.
 */
package com.wellerix.connector.teradata;

import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VersionInfo {

  public static final Log LOG = LogFactory.getLog(VersionInfo.class.getName());

  private static String RESOURCE_NAME = "/version.info";
  private static String RES_GIT_REVISION = "revision";
  private static String RES_VERSION = "version";
  private static String RES_BUILD_DATE = "date";
  private static String RES_NAME = "name";

  private String gitRevision;
  private String version;
  private String buildDate;
  private String name;

  public static VersionInfo get(@SuppressWarnings("rawtypes") Class klass) {
    Properties properties = new Properties();

    // The leading slash makes the path absolute on the class's loader; a missing resource gives a
    // null stream, Properties.load then throws, and the catch returns null.
    try (InputStream in = klass.getResourceAsStream(RESOURCE_NAME)) {
      properties.load(in);
    } catch (Exception e) {
      LOG.error("Can't find version.info file on the classpath", e);
      return null;
    }

    // Keys absent from the file leave the matching field null instead of failing.
    return new VersionInfo(
      properties.getProperty(RES_GIT_REVISION),
      properties.getProperty(RES_VERSION),
      properties.getProperty(RES_BUILD_DATE),
      properties.getProperty(RES_NAME)
    );
  }

  private VersionInfo(String gitRevision, String version, String buildDate, String name) {
    this.gitRevision = gitRevision;
    this.version = version;
    this.buildDate = buildDate;
    this.name = name;
  }

  public String getGitRevision() {
    return gitRevision;
  }

  public String getVersion() {
    return version;
  }

  public String getBuildDate() {
    return buildDate;
  }

  public String getName() {
    return name;
  }

}
