/*
 * Turns line-by-line tool output into quality tool messages. A line starting with "<" opens a
 * buffer, and the following lines are appended until the subclass's end marker appears. The
 * buffered XML is then SAX-parsed with a handler supplied by the subclass. Valid results become
 * messages, with identical texts on the same line reported once. Lines outside a buffer are
 * ignored, except lines starting with "ERROR", which are logged as warnings.
 */
package com.jetbrains.php.tools.quality;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.containers.hash.HashSet;

import java.io.IOException;
import java.io.StringReader;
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
  private StringBuilder messageBuf;
  private int myPrevLine = -1;
  /**
   * Texts already reported for myPrevLine; cleared when a message for another line arrives, so
   * duplicates are suppressed only among consecutive messages on one line.
   */
  private Set<String> lineMessages = new HashSet<String>();
  private SAXParser mySAXParser;

  private static Logger LOG = Logger.getInstance(QualityToolXmlMessageProcessor.class.getName());

  protected QualityToolXmlMessageProcessor(QualityToolAnnotatorInfo annotatorInfo, int softLimit) {
    super(annotatorInfo, softLimit);
    try {
      SAXParserFactory parserFactory = SAXParserFactory.newInstance();
      // tool output must not pull in external entities
      parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      mySAXParser = parserFactory.newSAXParser();
    }
    catch (ParserConfigurationException e) {
      LOG.error(e.getMessage());
    }
    catch (SAXException e) {
      LOG.error(e.getMessage());
    }
  }

  public void parseLine(String line) {

    // A new buffer opens only when none is open, so a "<" line inside a message is simply
    // appended.
    if (canBeMessageStart(line) && messageBuf == null) {
      messageBuf = new StringBuilder();
    }

    if (messageBuf == null) {
      if (StringUtil.startsWith(line, "ERROR")) {
        LOG.warn(line);
      }
      return;
    }

    // Lines are joined without separators, and the whole buffer is trimmed on each call.
    String message = messageBuf.append(line).toString().trim();
    
    boolean isErrorMessageStart = getMessageStart(message) > -1;
    
    // A buffer that ends with ">" but has no start marker is discarded, for example a lone header
    // or closing tag.
    if (canBeMessageEnd(message)) {
      if (!isErrorMessageStart) {
        messageBuf = null;
        return;
      }
    }
    boolean isErrorMessageEnd = getMessageEnd(message) > -1;
    if (isErrorMessageEnd) {
      InputSource source = new InputSource(new StringReader(message));
      // The buffer is cleared before parsing, so the next line starts fresh even if parsing fails.
      messageBuf = null;
      try {
        // Asked once per message; the handler's text buffer is never reset, so each call should
        // return a new handler.
        final XMLMessageHandler messageHandler = getXmlMessageHandler();
        mySAXParser.parse(source, messageHandler);
        if (messageHandler.isStatusValid()) {
          QualityToolMessage qualityToolMessage = new QualityToolMessage(this,
                                                                         messageHandler.getLineNumber(),
                                                                         messageHandler.getSeverity(),
                                                                         messageHandler.getMessageText());
          final int currLine = qualityToolMessage.getLineNum();
          if (currLine != myPrevLine) {
            lineMessages.clear();
            myPrevLine = currLine;
          }

          final String messageText = qualityToolMessage.getMessageText();
          if (!lineMessages.contains(messageText)) {
            lineMessages.add(messageText);
            addMessage(qualityToolMessage);
          }
        }
      }
      catch (SAXException e) {
        LOG.error(e.getMessage() + message);
      }
      catch (IOException e) {
        LOG.error(e.getMessage());
      }
    }
  }

  private static boolean canBeMessageStart(String message) {
    // Trimmed first, so indented tags still open a message.
    return StringUtil.startsWith(message.trim(), "<");
  }

  private static boolean canBeMessageEnd(String message) {
    // No trim here, but parseLine only passes already-trimmed text.
    return StringUtil.endsWith(message, ">");
  }

  /**
   * Nothing is flushed here; every message is emitted from parseLine as soon as its end marker is
   * seen.
   */
  public void done() {
  }

  protected abstract XMLMessageHandler getXmlMessageHandler();

  /**
   * Any value above -1 counts as a found marker.
   */
  public abstract int getMessageStart(@NotNull final String message);

  public abstract int getMessageEnd(@NotNull final String message);

  public static abstract class XMLMessageHandler extends DefaultHandler {
    /**
     * Stays -1 until parseTag sets a line, and isStatusValid rejects -1.
     */
    protected int myLineNumber = -1;
    protected QualityToolMessage.Severity mySeverity;
    private StringBuilder myMessageBuf = new StringBuilder();

    protected XMLMessageHandler() {
    }

    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
      parseTag(qName, attributes);
    }

    public void characters(char ch[], int start, int length) throws SAXException {
      // Character data from all elements is concatenated into one text.
      myMessageBuf.append(ch, start, length);
    }

    protected abstract void parseTag(@NotNull final String qName, @NotNull final Attributes attributes);

    public int getLineNumber() {
      return myLineNumber;
    }

    public QualityToolMessage.Severity getSeverity() {
      return mySeverity;
    }

    public String getMessageText() {
      String messageText = myMessageBuf.toString().trim();
      // Newlines become spaces, so "a\nb" is reported as "a b".
      if (messageText.indexOf('\n') >= 0) {
        messageText = messageText.replace('\n', ' ');
      }

      return messageText;
    }

    public boolean isStatusValid() {
      // Checks the untrimmed buffer, so whitespace-only content still passes.
      return myLineNumber > -1 && myMessageBuf.length() > 0;
    }

    /**
     * A null or non-numeric value is logged and returned as -1, which makes isStatusValid reject
     * the message.
     */
    protected static int parseLineNumber(@Nullable String lineNumStr) {
      if (lineNumStr != null) {
        try {
          return Integer.parseInt(lineNumStr);
        }
        catch (NumberFormatException nfe) {
          LOG.error("Invalid line number: " + lineNumStr);
          return -1;
        }
      } else {
        LOG.error("Missing line number");
        return -1;
      }
    }
  }
}
