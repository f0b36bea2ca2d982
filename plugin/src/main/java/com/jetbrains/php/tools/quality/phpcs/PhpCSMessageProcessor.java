/*
 * Turns phpcs report output, fed one line at a time, into quality tool messages. A row holding a
 * line number, severity and text starts a new message and flushes the pending one. A row with a
 * blank number column continues the pending message's text. done flushes the last pending message.
 * WARNING rows get the warning level set on the inspection.
 */
package com.jetbrains.php.tools.quality.phpcs;

import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.jetbrains.php.tools.quality.QualityToolAnnotatorInfo;
import com.jetbrains.php.tools.quality.QualityToolMessage;
import com.jetbrains.php.tools.quality.QualityToolMessageProcessor;
import com.jetbrains.php.tools.quality.QualityToolType;

import org.jetbrains.annotations.Nullable;

public class PhpCSMessageProcessor extends QualityToolMessageProcessor {
  private static final String PHPCS_WARNING = "WARNING";

  private QualityToolMessage myCurrMessage;
  private HighlightDisplayLevel myWarningsHighlightLevel;

  protected PhpCSMessageProcessor(QualityToolAnnotatorInfo info, int maxMessages) {
    super(info, maxMessages);
    // The cast requires the annotator's inspection to be a PhpCSValidationInspection.
    myWarningsHighlightLevel = ((PhpCSValidationInspection) info.getInspection()).getWarningLevel();
  }

  @Override
  public void parseLine(String line) {
    // Accepts only rows whose first column holds nothing but spaces and digits and that contain at
    // least two '|' characters.
    if (line.matches("^[\\s\\d]*\\|.*\\|.*")) {
      String[] elements = line.split("\\|");
      // A message text that contains another '|' gives more than three parts, so that row is
      // skipped.
      if (elements.length == 3) {
        String lineStr = elements[0].trim();
        String severity = elements[1].trim();
        String messageText = elements[2].trim();
        if (lineStr.isEmpty()) {
          if (myCurrMessage != null) {
            // The untrimmed text is appended, so the original spacing of the continuation is kept.
            myCurrMessage.append(elements[2]);
          }
        }
        else {
          try {
            // The pending message is flushed before parsing. If the number is then invalid, for
            // example "1 2", that message is still saved and nothing is pending.
            if (myCurrMessage != null) {
              addMessage(myCurrMessage);
              myCurrMessage = null;
            }

            int lineNum = Integer.parseInt(lineStr);
            myCurrMessage = new QualityToolMessage(this, lineNum, severity, messageText);
            if (PHPCS_WARNING.equals(severity)) {
              myCurrMessage.setDisplayLevel(myWarningsHighlightLevel);
            }
          }
          catch (NumberFormatException nfe) {
            //ignore
          }
        }
      }
    }
  }

  @Nullable
  @Override
  protected String getMessagePrefix() {
    return "phpcs";
  }

  @Override
  protected QualityToolType getQualityToolType() {
    return PhpCSQualityToolType.INSTANCE;
  }

  @Override
  public void done() {
    if (myCurrMessage != null) {
      addMessage(myCurrMessage);
    }
  }
}
