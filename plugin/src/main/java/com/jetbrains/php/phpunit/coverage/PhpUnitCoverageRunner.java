package com.jetbrains.php.phpunit.coverage;

import com.intellij.coverage.CoverageRunner;
import com.intellij.coverage.CoverageSuite;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.rt.coverage.data.ProjectData;

import java.io.File;

import javax.xml.parsers.SAXParserFactory;

/**
 * Reads the clover XML report that PHPUnit (--coverage-clover) and Codeception write with
 * PhpCloverXMLOutputParser: one class data per covered file, named by its path, with a line data per
 * reported line and its hit count.
 */
public class PhpUnitCoverageRunner extends CoverageRunner {
  private static final Logger LOG = Logger.getInstance(PhpUnitCoverageRunner.class);

  @Override
  public ProjectData loadCoverageData(File sessionDataFile, CoverageSuite baseCoverageSuite) {
    // The report's paths are local: a remote run's report is copied back by its coverage result manager.
    PhpCloverXMLOutputParser parser = new PhpCloverXMLOutputParser(null);
    try {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      factory.setNamespaceAware(true);
      factory.newSAXParser().parse(sessionDataFile, parser);
    }
    catch (Exception e) {
      // An unreadable report gives no coverage rather than a failed run.
      LOG.warn("Cannot read coverage report " + sessionDataFile, e);
      return null;
    }
    return parser.getProjectData();
  }

  @Override
  public String getPresentableName() {
    return "PHPUnit";
  }

  @Override
  public String getId() {
    return "PhpUnitCoverageRunner";
  }

  @Override
  public String getDataFileExtension() {
    return "xml";
  }
}
