/*
 * Round-trips framework descriptions through a JDOM document. writeToDocument serialises a
 * description together with its commands, and FrameworkDataService.readFromDocument parses it
 * back. The reader takes the tool's name from the file name it is given. The zend() fixture is
 * shared with FrameworkApplicationDataServiceTest.
 */
package com.jetbrains.php.framework.data;

import org.jdom.Document;
import org.junit.jupiter.api.Test;
import org.xml.sax.SAXException;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class FrameworkDescriptionTest {
  /**
   * The fixture covers the optional fields: multi-line help, a parameter with and without a
   * default, an option with an equals-sign value and help, and --verbose with no short name, value
   * pattern or help.
   */
  static FrameworkConfigurationDescription zend() {
    FrameworkDescription zend = new FrameworkDescription("Zend", "/opt/zf.sh", "zf", "Zend\n  tool", true, "com.zend.framework", "<data/>");
    FrameworkCommand command = new FrameworkCommand(
      "create project ", List.of(new FrameworkCommand.Parameter("path", "."), new FrameworkCommand.Parameter("name")), true, "Creates a project",
      List.of(new FrameworkOption("--env", "-e", FrameworkOption.ValuePattern.EQUALS, "Environment"),
              new FrameworkOption("--verbose", null, null, null)), zend);
    return new FrameworkConfigurationDescription(zend, List.of(command));
  }

  @Test
  void descriptionReadsBackWhatItWrites() throws SAXException {
    FrameworkConfigurationDescription zend = zend();
    Document document = zend.getFramework().writeToDocument(zend.getCommands());
    FrameworkConfigurationDescription read = FrameworkDataService.readFromDocument(document, "Zend.xml");
    assertEquals(zend, read);
    // The help "Zend\n  tool" reads back as "Zend tool": the newline and its indentation collapse
    // into one space.
    assertEquals("Zend tool", read.getHelp());
    // The same document read under another file name gets that name without ".xml", not the stored
    // "Zend".
    assertEquals("Renamed", FrameworkDataService.readFromDocument(document, "Renamed.xml").getName());
  }

  @Test
  void readingRejectsNewerVersionsAndDisablesToolsWithoutInvokeText() throws SAXException {
    FrameworkConfigurationDescription zend = zend();
    Document document = zend.getFramework().writeToDocument(zend.getCommands());
    // Version 3 is rejected with SAXException and version 2 is read. Without the invoke attribute
    // the tool reads as disabled, even though it was written as enabled.
    document.getRootElement().setAttribute("version", "3");
    assertThrows(SAXException.class, () -> FrameworkDataService.readFromDocument(document, "Zend.xml"));
    document.getRootElement().setAttribute("version", "2");
    document.getRootElement().removeAttribute("invoke");
    assertFalse(FrameworkDataService.readFromDocument(document, "Zend.xml").isEnabled());
  }

  @Test
  void commandsInTheFormatThatToolsGenerateAreRead() throws Exception {
    // Worked example: the params text "name table[=null] ..." maps to name with no default and
    // table with the default "null". The expected command lists no parameter for the trailing
    // "...", and with no option elements it has an empty option list.
    String xml = "<framework name=\"Tool\" invoke=\"/opt/tool\" alias=\"t\" enabled=\"true\" version=\"2\">\n" +
                 "  <command><name>make:model</name><help>Creates a model</help><params>name table[=null] ...</params></command>\n" +
                 "</framework>";
    Document document = new org.jdom.input.SAXBuilder().build(new java.io.StringReader(xml));
    FrameworkConfigurationDescription tool = FrameworkDataService.readFromDocument(document, "Tool.xml");
    FrameworkCommand expected = new FrameworkCommand("make:model", List.of(new FrameworkCommand.Parameter("name"), new FrameworkCommand.Parameter("table", "null")),
                                                     true, "Creates a model", List.of(), tool.getFramework());
    assertTrue(expected.equalsIgnoreFramework(tool.getCommands().get(0)));
  }
}
