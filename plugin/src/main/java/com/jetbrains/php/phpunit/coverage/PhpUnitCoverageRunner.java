package com.jetbrains.php.phpunit.coverage;

import com.intellij.coverage.CoverageRunner;
import com.intellij.coverage.CoverageSuite;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.rt.coverage.data.ClassData;
import com.intellij.rt.coverage.data.LineData;
import com.intellij.rt.coverage.data.ProjectData;

import java.io.File;
import java.util.List;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Reads the clover XML report that PHPUnit (--coverage-clover) and Codeception write: one class
 * data per covered file, named by its path, with a line data per reported line and its hit count.
 */
public class PhpUnitCoverageRunner extends CoverageRunner {
  private static final Logger LOG = Logger.getInstance(PhpUnitCoverageRunner.class);

  @Override
  public ProjectData loadCoverageData(File sessionDataFile, CoverageSuite baseCoverageSuite) {
    ProjectData projectData = new ProjectData();
    try {
      Element root = new SAXBuilder().build(sessionDataFile).getRootElement();
      for (Object project : root.getChildren("project")) {
        collectFiles((Element)project, projectData);
        for (Object aPackage : ((Element)project).getChildren("package")) {
          collectFiles((Element)aPackage, projectData);
        }
      }
    }
    catch (Exception e) {
      // An unreadable report gives no coverage rather than a failed run.
      LOG.warn("Cannot read coverage report " + sessionDataFile, e);
      return null;
    }
    return projectData;
  }

  private static void collectFiles(Element parent, ProjectData projectData) {
    for (Object child : parent.getChildren("file")) {
      Element file = (Element)child;
      List<?> lines = file.getChildren("line");
      int maxLine = 0;
      for (Object line : lines) {
        maxLine = Math.max(maxLine, parseInt(((Element)line).getAttributeValue("num")));
      }
      Object[] lineData = new Object[maxLine + 1];
      for (Object line : lines) {
        Element lineElement = (Element)line;
        int num = parseInt(lineElement.getAttributeValue("num"));
        if (num <= 0) continue;
        LineData data = new LineData(num, lineElement.getAttributeValue("name"));
        data.setHits(parseInt(lineElement.getAttributeValue("count")));
        lineData[num] = data;
      }
      ClassData classData = projectData.getOrCreateClassData(file.getAttributeValue("name"));
      classData.setLines(lineData);
    }
  }

  private static int parseInt(String value) {
    try {
      return value == null ? 0 : Integer.parseInt(value.trim());
    }
    catch (NumberFormatException e) {
      return 0;
    }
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
