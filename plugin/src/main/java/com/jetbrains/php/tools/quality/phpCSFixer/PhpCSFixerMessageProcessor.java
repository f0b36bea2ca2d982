/*
 * Turns PHP CS Fixer's XML report into editor warnings. The report is found by the <report and
 * </report> markers and parsed by a SAX handler. That handler joins the applied fixers' names into
 * the message text and gathers the report's text, which it reads as a unified diff. The diff hunks
 * are mapped to document line ranges. Each range not already reported becomes one warning offering
 * the reformat-file fix.
 */
package com.jetbrains.php.tools.quality.phpCSFixer;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDocumentManager;
import com.jetbrains.php.tools.quality.QualityToolAnnotatorInfo;
import com.jetbrains.php.tools.quality.QualityToolMessage;
import com.jetbrains.php.tools.quality.QualityToolType;
import com.jetbrains.php.tools.quality.QualityToolXmlMessageProcessor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PhpCSFixerMessageProcessor extends QualityToolXmlMessageProcessor {
  @NonNls private static final String WARNING_MESSAGE_START = "<report";
  @NonNls private static final String WARNING_MESSAGE_END = "</report>";
  @NonNls private static final String APPLIED_FIXER = "applied_fixer";
  public static final IntentionAction REFORMAT_FILE_ACTION = new PhpCSFixerReformatFileAction();
  private static final Logger LOG = Logger.getInstance(QualityToolXmlMessageProcessor.class);

  /**
   * Ranges already turned into messages by this processor; a hunk that covers the same lines again
   * is dropped.
   */
  private final Set<TextRange> lineMessages = new HashSet<>();

  protected PhpCSFixerMessageProcessor(QualityToolAnnotatorInfo<?> qualityToolAnnotatorInfo) {
    super(qualityToolAnnotatorInfo);
  }

  @Override
  protected void processMessage(InputSource inputSource) throws SAXException, IOException {
    // A fresh handler per input keeps the diff and fixer names of one report from leaking into the
    // next.
    MultiLineXMLMessageHandler handler = new MultiLineXMLMessageHandler();
    mySAXParser.parse(inputSource, handler);
    if (handler.isStatusValid()) {
      for (TextRange range : handler.getTextRanges()) {
        // Every range from one report shares the same severity, the same joined fixer names and
        // the same quick fix.
        QualityToolMessage msg = new QualityToolMessage(this, range, handler.getSeverity(), handler.getMessageText(), getQuickFix(handler));

        if (lineMessages.add(range)) {
          addMessage(msg);
        }
      }
    }
  }

  @Override
  protected IntentionAction @NotNull [] getQuickFix(XMLMessageHandler handler) {
    return new IntentionAction[]{REFORMAT_FILE_ACTION};
  }

  @Override
  protected XMLMessageHandler getXmlMessageHandler() {
    return new MultiLineXMLMessageHandler();
  }

  @Override
  public int getMessageStart(@NotNull String line) {
    return line.indexOf(WARNING_MESSAGE_START);
  }

  @Override
  public int getMessageEnd(@NotNull String line) {
    return line.indexOf(WARNING_MESSAGE_END);
  }

  @Nullable
  @Override
  protected String getMessagePrefix() {
    return "PHP CS Fixer";
  }

  @Override
  protected QualityToolType<?> getQualityToolType() {
    return PhpCSFixerQualityToolType.INSTANCE;
  }

  @Override
  public boolean processStdErrMessages(final StringBuffer buffer) {
    // The risky-fixer notice is checked first, so stderr holding both notices still returns true;
    // false comes only with "Loaded config" alone.
    if (buffer.toString().contains("The rules contain risky fixers")) {
      return true;
    }
    if (buffer.toString().contains("Loaded config")) {
      return false;
    }

    return true;
  }

  public class MultiLineXMLMessageHandler extends XMLMessageHandler {
    /**
     * Gathers every text node of the report; getTextRanges reads this text as a unified diff.
     */
    final StringBuilder myDiffBuf = new StringBuilder();

    @Override
    public void characters(char[] ch, int start, int length) {
      myDiffBuf.append(ch, start, length);
    }

    private TextRange createTextRange(int startLineNum, int endLineNum) {
      // The document lookup runs in a read action; when the file has no document, the range is
      // empty.
      Document doc = ReadAction.compute(() -> PsiDocumentManager.getInstance(getFile().getProject()).getDocument(getFile()));
      if (doc == null) return TextRange.EMPTY_RANGE;
      int offset = doc.getLineEndOffset(endLineNum);
      // Line numbers are zero-based, and the end offset is clamped to the text length.
      return TextRange.create(doc.getLineStartOffset(startLineNum), offset < doc.getTextLength() ? offset : doc.getTextLength());
    }

    @Override
    protected void parseTag(@NotNull String elementName, @NotNull Attributes attributes) {
      if (elementName.equals(APPLIED_FIXER)) {
        if (!myMessageBuf.isEmpty()) {
          myMessageBuf.append(", ");
        }
        // Each applied_fixer tag adds its name after a comma, e.g. "braces, indentation_type"; any
        // tag sets the severity to warning.
        myMessageBuf.append(attributes.getValue("name"));
      }
      mySeverity = QualityToolMessage.Severity.WARNING;
    }

    public List<TextRange> getTextRanges() {
      List<TextRange> myTextRanges = new ArrayList<>();
      int modifiedLine = 0;
      int startModifiedLine = 0;
      boolean diffStarted = false;
      // Lines before the first hunk header, including the --- and +++ file headers, are ignored
      // because diffStarted is still false.
      for (String line : StringUtil.splitByLines(myDiffBuf.toString(), false)) {
        if (StringUtil.contains(line, "@@")) {
          // For "@@ -12,3 +12,4 @@", versions[1] is " -12,3 +12,4 " and the text between the first
          // '-' and the first ',' is "12", so modifiedLine becomes 11, the zero-based line before
          // the hunk.
          String[] versions = line.split("@@");
          if (versions.length > 1) {
            String version = versions[1];
            if (StringUtil.contains(version, "-") && StringUtil.contains(version, ",")) {
              try {
                modifiedLine = StringUtil.parseInt(version.substring(StringUtil.indexOf(version, "-") + 1,
                                                                     StringUtil.indexOf(version, ",")), 0) - 1;
                diffStarted = true;
                continue;
              }
              catch (Exception e) {
                // A malformed header is only logged, and the line then falls through to the diff
                // handling below.
                LOG.warn("Wrong version format:" + getFile().getVirtualFile().getCanonicalPath());
              }
            }
          }
        }
        if (diffStarted) {
          // Trace from 11: a context line moves the counter to 12, "-a" sets the start to 12 and
          // moves it to 13, "-b" moves it to 14, and "+c" closes the range from 12 to 13.
          if (StringUtil.startsWith(line, "-") && startModifiedLine == 0 && modifiedLine > 0) {
            //the first line of modification is found
            startModifiedLine = modifiedLine;
          }
          else if (!StringUtil.startsWith(line, "-") && startModifiedLine != 0 && modifiedLine > 0) {
            //the last line of modification is found
            try {
              // When the first line after the "-" run arrives, the "-" lines have advanced the
              // counter one past the last removed line, so the range ends at modifiedLine - 1.
              myTextRanges.add(createTextRange(startModifiedLine, modifiedLine - 1));
            }
            catch (Exception e) {
              LOG.warn("Invalid range: " + getFile().getVirtualFile().getCanonicalPath() + " " + e.toString());
            }
            startModifiedLine = 0;
          }
          // Only removed and context lines advance the counter, because it tracks lines of the
          // original file; '+' lines and "\ No newline" markers do not.
          if (!StringUtil.startsWith(line, "+") && !StringUtil.startsWith(line, "\\")) {
            modifiedLine++;
          }
        }
      }
      return myTextRanges;
    }

    @Override
    public boolean isStatusValid() {
      // A report produces messages only when it has both diff text and at least one fixer name.
      return !myDiffBuf.isEmpty() && !myMessageBuf.isEmpty();
    }
  }
}
