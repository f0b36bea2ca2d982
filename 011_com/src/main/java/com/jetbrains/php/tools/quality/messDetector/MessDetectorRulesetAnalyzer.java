/*
 * Reads a mess detector ruleset XML file and returns a descriptor carrying the file's path and the
 * ruleset's declared name. The public overload that takes only a file uses the file's own path as
 * that path. The other overload parses the stream with a non-validating SAX parser. The nested
 * handler copies the `name` attribute of each `ruleset` element into the shared descriptor. A
 * descriptor is returned only when parsing succeeds and a name was found.
 */
package com.jetbrains.php.tools.quality.messDetector;

import com.intellij.openapi.vfs.VirtualFile;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public final class MessDetectorRulesetAnalyzer {

  /**
   * SAX callback that fills in the descriptor it was given, so the caller reads the result from
   * that same descriptor after `parse` returns.
   */
  private static final class ContentReader extends DefaultHandler {

    private final RulesetDescriptor rulesetDescriptor;

    private ContentReader(@NotNull RulesetDescriptor rulesetDescriptor) {
      this.rulesetDescriptor = rulesetDescriptor;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
      // Matches on the qualified name, so a prefixed element such as `x:ruleset` would not match;
      // if several `ruleset` elements appear, the last one's name wins.
      if ("ruleset".equals(qName)) {
        rulesetDescriptor.setName(attributes.getValue("name"));
      }
    }
  }

  @Nullable
  public static RulesetDescriptor readRulesetFile(@NotNull VirtualFile virtualFile) {
    return readRulesetFile(virtualFile.getPath(), virtualFile);
  }

  @Nullable
  public static RulesetDescriptor readRulesetFile(@NotNull String originalPath, @NotNull VirtualFile virtualFile) {
    final RulesetDescriptor descriptor = new RulesetDescriptor(originalPath);

    SAXParserFactory spf = SAXParserFactory.newDefaultInstance();
    spf.setValidating(false);
    // Setting the features inside the `try` means an unsupported feature also lands in the catch
    // and yields null.
    try (InputStream inputStream = virtualFile.getInputStream()) {
      // ruleset files come from the project, so external entities and DTDs are not resolved
      spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      final SAXParser saxParser = spf.newSAXParser();
      saxParser.parse(inputStream, new ContentReader(descriptor));
    }
    catch (Exception e) {
      return null;
    }

    // A well-formed XML file with no `ruleset` element, or one without a `name` attribute, leaves
    // the name null and is rejected here.
    return descriptor.getName() == null ? null : descriptor;
  }
}
