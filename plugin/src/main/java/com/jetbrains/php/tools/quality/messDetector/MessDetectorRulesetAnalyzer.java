/*
 * Reads a Mess Detector ruleset XML file with a SAX parser to learn its name, returning a
 * descriptor that keeps the path it was given. ContentReader fills in the descriptor's name while
 * the parse runs. A file that fails to parse, or that has no ruleset element with a name, yields
 * null.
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
    public static RulesetDescriptor readRulesetFile(@NotNull final VirtualFile virtualFile) {
        return readRulesetFile(virtualFile.getPath(), virtualFile);
    }

    @Nullable
    public static RulesetDescriptor readRulesetFile(@NotNull String originalPath, @NotNull final VirtualFile virtualFile) {
        // The descriptor records originalPath, but the file that is parsed is the one at
        // virtualFile's path, and the two may differ.
        final RulesetDescriptor rulesetDescriptor = new RulesetDescriptor(originalPath);
        final SAXParserFactory spf = SAXParserFactory.newInstance();
        spf.setValidating(false);

        try {
            // Do not resolve external entities or DTDs from the ruleset file
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            final SAXParser parser = spf.newSAXParser();
            parser.parse(new File(virtualFile.getPath()), new ContentReader(rulesetDescriptor));
        }
        catch (Exception e1) {
            // Any failure while configuring the parser or reading the file, such as malformed XML,
            // gives null instead of an exception.
            return null;
        }

        // A file that parses but sets no name, for example one whose root element is not ruleset,
        // also gives null.
        return rulesetDescriptor.getName() == null ? null : rulesetDescriptor;
    }

    private static class ContentReader extends DefaultHandler {
        private final RulesetDescriptor rulesetDescriptor;

        private ContentReader(@NotNull RulesetDescriptor rulesetDescriptor) {
            this.rulesetDescriptor = rulesetDescriptor;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            // Matching is on the qualified name, and each ruleset element overwrites the name, so
            // the last one seen wins.
            if ("ruleset".equals(qName)) {
                rulesetDescriptor.setName(attributes.getValue("name"));
            }
        }
    }
}
