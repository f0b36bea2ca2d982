/*
 * Turns the phpmd XML report, fed one line at a time, into ERROR messages. A violation opening tag
 * starts a message at its beginline, inner lines append unescaped text, and the closing tag adds
 * the message. The fields carry this state between parseLine calls, so lines must arrive in report
 * order.
 */
package com.jetbrains.php.tools.quality.messDetector;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.containers.hash.HashSet;
import com.jetbrains.php.tools.quality.QualityToolAnnotatorInfo;
import com.jetbrains.php.tools.quality.QualityToolMessage;
import com.jetbrains.php.tools.quality.QualityToolMessageProcessor;
import com.jetbrains.php.tools.quality.QualityToolType;

import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class MessDetectorMessageProcessor extends QualityToolMessageProcessor {
  private QualityToolMessage currMessage;
  private int currLine;
  private int prevLine = -1;

  private Set<String> lineMessages = new HashSet<String>();

  protected MessDetectorMessageProcessor(int maxMessages, QualityToolAnnotatorInfo annotatorInfo)  {
    super(annotatorInfo, maxMessages);
  }

  protected MessDetectorMessageProcessor(QualityToolAnnotatorInfo annotatorInfo) {
    super(annotatorInfo);
  }

  @Override
  public void parseLine(String line) {
    if (line.contains("<violation")) {
      int idx1 = line.indexOf("beginline=");
      if (idx1 > 0) {
        // The extra 1 skips the opening quote: for beginline="12" the substring runs from '1' up
        // to the closing quote, giving "12".
        idx1 += "beginline=".length() + 1;

        int idx2 = line.indexOf('"', idx1);
        if (idx2 > 0) {
          String s = line.substring(idx1, idx2);

          currLine = Integer.parseInt(s);

          // Only consecutive violations on the same line share the duplicate set, so returning to
          // an earlier line starts it fresh.
          if (prevLine != currLine) {
            lineMessages.clear();
          }

          currMessage = new QualityToolMessage(this, currLine, "ERROR", "");
        }
      }
    } else if (line.contains("</violation")) {
      if (!lineMessages.contains(currMessage.getMessageText())) {
        addMessage(currMessage);
        lineMessages.add(currMessage.getMessageText());
      }
      currMessage = null;
      // Recorded at the close so that the next violation can tell whether it is on the same line.
      prevLine = currLine;
    } else if (currMessage != null) {
      // Lines outside a violation are ignored because currMessage is null there.
      currMessage.append(StringUtil.unescapeXmlEntities(line));
    }
  }

  @Override
  public void done() {
  }

  @Nullable
  @Override
  protected String getMessagePrefix() {
    return "phpmd";
  }

  @Override
  protected QualityToolType getQualityToolType() {
    return MessDetectorQualityToolType.INSTANCE;
  }
}
