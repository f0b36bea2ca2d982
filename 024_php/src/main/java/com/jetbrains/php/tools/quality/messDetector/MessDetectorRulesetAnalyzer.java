/*
 * Reads a mess detector ruleset XML file and returns a descriptor that holds the name attribute of
 * its ruleset element, or null. readRulesetFile sets up a SAX parser and passes it a
 * ContentReader, which writes the name into the descriptor created for the file. Any parse
 * failure, or a file with no named ruleset element, is reported as null.
 */
package com.jetbrains.php.tools.quality.messDetector;

import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MessDetectorRulesetAnalyzer {
  @Nullable
  public static RulesetDescriptor readRulesetFile(VirtualFile virtualFile) {
    SAXParserFactory factory = SAXParserFactory.newInstance();
    factory.setValidating(false);
    try {
      // These features keep the parser from loading external entities and external DTDs; a parser
      // that rejects a feature still gets used with its defaults.
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    }
    catch (Exception ignored) {
      // the parser does not support these features
    }

    RulesetDescriptor rulesetDescriptor = new RulesetDescriptor(virtualFile);
    try {
      SAXParser parser = factory.newSAXParser();
      // The parser reads through java.io.File, so the VirtualFile's path must point to a file on
      // the local disk.
      File file = new File(virtualFile.getPath());
      parser.parse(file, new ContentReader(rulesetDescriptor));
    }
    catch (Exception e) {
      return null;
    }

    // The name stays null when no ruleset element was seen or that element had no name attribute.
    if (rulesetDescriptor.getName() == null) {
      return null;
    }

    return rulesetDescriptor;
  }

  private static class ContentReader extends DefaultHandler {
    private RulesetDescriptor rulesetDescriptor;

    private ContentReader(@NotNull RulesetDescriptor rulesetDescriptor) {
      super();
      this.rulesetDescriptor = rulesetDescriptor;
    }

    @Override
    public void startElement(String uri, String localName,
                             String qName, Attributes attributes)
      throws SAXException {
      // The check compares qName because the factory is not made namespace-aware. Every element
      // called ruleset sets the name, and the last one read wins.
      if ("ruleset".equals(qName)) {
        //root element
        rulesetDescriptor.setName(attributes.getValue("name"));
      }
    }
  }
}
