/*
 * Parses a ruleset XML file with SAX and captures the name attribute of its ruleset element into a
 * descriptor tied to that file. The static reader and the handler share one descriptor: the
 * handler writes the name during the parse, and the reader checks it afterwards. Any exception
 * while configuring or parsing yields null, as does a file that never names a ruleset.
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
    final SAXParserFactory spf = SAXParserFactory.newInstance();
    spf.setValidating(false);
    RulesetDescriptor descriptor = new RulesetDescriptor(virtualFile);
    try {
      // external entities and DTDs are never needed to read the ruleset name
      spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      final SAXParser parser = spf.newSAXParser();
      // The file is opened by its path on disk, so a path that cannot be opened throws and ends in
      // the catch below.
      File file = new File(virtualFile.getPath());
      parser.parse(file, new ContentReader(descriptor));
    }
    catch (Exception e) {
      return null;
    }
    // A missing name means no ruleset element was seen, or it lacked a name attribute.
    return descriptor.getName() == null ? null : descriptor;
  }

  private static class ContentReader extends DefaultHandler {
    private RulesetDescriptor rulesetDescriptor;

    private ContentReader(@NotNull RulesetDescriptor rulesetDescriptor) {
      this.rulesetDescriptor = rulesetDescriptor;
    }

    @Override
    public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) throws SAXException {
      // Each matching element overwrites the name, so with several ruleset elements the last one
      // wins.
      if ("ruleset".equals(qName)) {
        rulesetDescriptor.setName(attributes.getValue("name"));
      }
    }
  }
}
