/*
 * Turns the line-by-line output of an XML-reporting quality tool into messages for one file.
 * parseLine gathers lines, starting at a line that begins with '<', until the subclass's
 * getMessageEnd finds an end. It then hands the text to processMessage, which parses it with a SAX
 * parser and a fresh XMLMessageHandler from the subclass. Each valid result becomes a
 * QualityToolMessage, with a text range when a column is known and only a line otherwise, and a
 * repeat on the same line is dropped. Non-empty output seen before any message is kept as error
 * text, and done throws it when no message was ever found.
 */
package com.jetbrains.php.tools.quality;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDocumentManager;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public abstract class QualityToolXmlMessageProcessor extends QualityToolMessageProcessor {
  private static final Logger LOG = Logger.getInstance(QualityToolXmlMessageProcessor.class);

  /**
   * Non-null only while the lines of a possible message are being gathered; null means the next
   * line is checked for a '<' start.
   */
  private StringBuilder messageBuf;
  /**
   * Holds the line of the last candidate message; together with lineMessages it drops a message
   * whose text was already seen on the same line, as long as no message for another line came in
   * between.
   */
  private int myPrevLine = -1;
  private final Set<String> lineMessages = new HashSet<>();
  /**
   * Collects the non-empty lines that fall outside any message until the first message ends; the
   * lines are joined without separators.
   */
  private StringBuilder errorBuf;
  /**
   * Set as soon as any complete message is handed to the parser, even if that message then fails
   * to parse; from then on, stray lines are no longer treated as errors.
   */
  private boolean myHasMessages = false;
  /**
   * Stays null if the factory rejects a feature or the configuration, because that failure is only
   * logged.
   */
  protected SAXParser mySAXParser;

  protected QualityToolXmlMessageProcessor(QualityToolAnnotatorInfo<?> info) {
    super(info);
    initParser();
  }

  protected QualityToolXmlMessageProcessor(QualityToolAnnotatorInfo<?> info, int maxMessages) {
    super(info, maxMessages);
    initParser();
  }

  /**
   * Builds a single parser per processor, which processMessage reuses for every message.
   */
  private void initParser() {
    try {
      SAXParserFactory factory = SAXParserFactory.newDefaultInstance();
      // external entities and DTDs in tool output are not resolved
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      mySAXParser = factory.newSAXParser();
    }
    catch (ParserConfigurationException | SAXException e) {
      LOG.error(e.getMessage());
    }
  }

  @Override
  public void parseLine(String line) {
    if (LOG.isDebugEnabled()) {
      LOG.debug("'" + line + "'");
    }

    // The start check trims the line, so an indented tag also opens a message; once a buffer
    // exists, later lines are appended whatever they begin with.
    if (canBeMessageStart(line)) {
      if (messageBuf == null) messageBuf = new StringBuilder();
    }

    if (messageBuf == null) {
      if (!myHasMessages && StringUtil.isNotEmpty(line)) {
        if (errorBuf == null) errorBuf = new StringBuilder();
        errorBuf.append(line);
      }
      return;
    }

    // The whole buffered text is trimmed and checked again on every line, so a message split over
    // several lines is detected as soon as its last part arrives.
    String message = messageBuf.append(line).toString().trim();

    boolean isErrorMessageStart = getMessageStart(message) > -1;

    // A buffer that ends with '>' but has no recognised message start, meaning any other complete
    // tag, is dropped; a buffer that has a start but no end yet is kept for the next line.
    if (canBeMessageEnd(message) && !isErrorMessageStart) {
      messageBuf = null;
      return;
    }

    boolean isErrorMessageEnd = getMessageEnd(message) > -1;

    if (isErrorMessageEnd) {
      // The buffer is cleared before parsing, so a message that fails to parse does not carry over
      // into the next one.
      InputSource is = new InputSource(new StringReader(message));
      myHasMessages = true;
      messageBuf = null;
      try {
        processMessage(is);
      }
      catch (SAXException ignored) {
        // bad xml messages are ignored
      }
      catch (IOException e) {
        LOG.error(e.getMessage());
      }
    }
  }

  /**
   * Each message gets a fresh handler, so the line, severity and text it collects belong only to
   * that message. A message is built only when the handler reports both a line and some text, and
   * nothing is added once the project is disposed.
   */
  protected void processMessage(InputSource is) throws SAXException, IOException {
    XMLMessageHandler xmlMessageHandler = getXmlMessageHandler();
    mySAXParser.parse(is, xmlMessageHandler);
    if (xmlMessageHandler.isStatusValid()) {
      if (!getFile().getProject().isDisposed()) {
        QualityToolMessage m;
        Document document = ReadAction.compute(() -> PsiDocumentManager.getInstance(myFile.getProject()).getDocument(myFile));
        // A range is used only when the handler gives a non-zero column and a line from 1 up to,
        // but not including, the document's line count; in every other case the message is tied to
        // the line number alone.
        if (document != null && xmlMessageHandler.getColumn() != 0 &&
            xmlMessageHandler.getLineNumber() > 0 && xmlMessageHandler.getLineNumber() < document.getLineCount()) {
          // Lines and columns are 1-based. For example, line 3 with column 4 starts at getLineStartOffset(2) +
          // 3 and runs to the end of that line.
          int elementStart = document.getLineStartOffset(xmlMessageHandler.getLineNumber() - 1) + xmlMessageHandler.getColumn() - 1;

          int elementEnd = document.getLineEndOffset(xmlMessageHandler.getLineNumber() - 1);

          // When the column falls at or past the line end, the range is empty: for a line of
          // length 5 that starts at offset 10, column 6 gives start 15 and end 15, so EMPTY_RANGE
          // is used.
          TextRange range = elementStart < elementEnd ? TextRange.create(elementStart, elementEnd) : TextRange.EMPTY_RANGE;
          m = new QualityToolMessage(this,
                                     range,
                                     xmlMessageHandler.getSeverity(),
                                     xmlMessageHandler.getMessageText(),
                                     getQuickFix(xmlMessageHandler));
        }
        else {
          m = new QualityToolMessage(this,
                                     xmlMessageHandler.getLineNumber(),
                                     xmlMessageHandler.getSeverity(),
                                     xmlMessageHandler.getMessageText(),
                                     getQuickFix(xmlMessageHandler));
        }


        int currLine = m.getLineNum();
        if (currLine != myPrevLine) {
          lineMessages.clear();
          myPrevLine = currLine;
        }
        String messageText = m.getMessageText();

        if (lineMessages.add(messageText)) {
          addMessage(m);
        }
      }
    }
  }

  /**
   * The default offers no quick fixes; the handler is passed in so that subclasses can build fixes
   * from what it parsed.
   */
  protected IntentionAction @NotNull [] getQuickFix(XMLMessageHandler xmlMessageHandler) {
    return IntentionAction.EMPTY_ARRAY;
  }

  private static boolean canBeMessageStart(String message) {
    return StringUtil.startsWith(message.trim(), "<");
  }


  private static boolean canBeMessageEnd(String message) {
    return StringUtil.endsWith(message, ">");
  }

  @Override
  public void done() throws QualityToolExecutionException {
    // The collected non-message output is reported as a failure only when no message was found at
    // all.
    if (!myHasMessages && errorBuf != null) throw new QualityToolExecutionException(errorBuf.toString());
  }

  protected abstract XMLMessageHandler getXmlMessageHandler();

  public abstract int getMessageStart(@NotNull String message);

  public abstract int getMessageEnd(@NotNull String message);

  /**
   * Receives the SAX callbacks: the name and attributes of every element go to parseTag, and the
   * character data of all elements is joined into myMessageBuf.
   */
  public abstract static class XMLMessageHandler extends DefaultHandler {
    protected int myLineNumber = -1;

    protected QualityToolMessage.Severity mySeverity;
    protected final StringBuilder myMessageBuf = new StringBuilder();

    protected XMLMessageHandler() {
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
      parseTag(qName, attributes);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
      myMessageBuf.append(ch, start, length);
    }

    /**
     * @param attributes          xml tag attributes
     */
    protected abstract void parseTag(@NotNull String name, @NotNull Attributes attributes);

    public int getLineNumber() {
      return myLineNumber;
    }

    /**
     * The default of 0 means no column, which makes processMessage fall back to a line-only
     * message.
     */
    protected int getColumn(){
      return 0;
    };

    public QualityToolMessage.Severity getSeverity() {
      return mySeverity;
    }

    /**
     * Trims the collected text and turns each newline into a space, so a message spread over
     * several lines reads as one line.
     */
    @NlsSafe
    public String getMessageText() {
      String rc = myMessageBuf.toString().trim();
      if (rc.indexOf('\n') >= 0) {
        rc = rc.replace('\n', ' ');
      }
      return rc;
    }

    /**
     * Valid only when a line number of 0 or more was parsed and some text was collected; both the
     * initial -1 and the -1 from parseLineNumber fail this check.
     */
    public boolean isStatusValid() {
      return myLineNumber > -1 && !myMessageBuf.isEmpty();
    }

    /**
     * Returns -1 for a missing or non-numeric value and logs it as an error, which later makes
     * isStatusValid false; the string "12" gives 12.
     */
    protected static int parseLineNumber(@Nullable String lineNumStr) {
      int rc = -1;
      if (lineNumStr != null) {
        try {
          rc = Integer.parseInt(lineNumStr);
        }
        catch (NumberFormatException nfe) {
          LOG.error("Invalid line number: " + lineNumStr);
        }
      }
      else {
        LOG.error("Missing line number");
      }
      return rc;
    }
  }

  /**
   * Immutable holder of one problem's severity, line, column, message text and file name.
   */
  public static class ProblemDescription {
    private final QualityToolMessage.Severity mySeverity;
    private final int myLineNumber;
    private final int myColumn;
    @NlsSafe
    private final String myMessage;
    private final String myFile;

    public ProblemDescription(final QualityToolMessage.Severity severity,
                              final int lineNumber,
                              final int column,
                              @NlsSafe final String message,
                              final String file) {
      mySeverity = severity;
      myLineNumber = lineNumber;
      myColumn = column;
      myMessage = message;
      myFile = file;
    }

    public QualityToolMessage.Severity getSeverity() {
      return mySeverity;
    }

    public int getLineNumber() {
      return myLineNumber;
    }

    public int getColumn() {
      return myColumn;
    }

    @NlsSafe
    public String getMessage() {
      return myMessage;
    }

    public String getFile() {
      return myFile;
    }
  }
}
