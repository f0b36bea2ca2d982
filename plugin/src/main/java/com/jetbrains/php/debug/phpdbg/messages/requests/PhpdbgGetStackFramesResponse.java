/*
 * Builds the call stack from the frame children of the reply, keeping document order. Frames
 * flagged internal that have no file are added at once but also collected. The next frame that
 * does not match that case copies its file and line into each collected frame through updatePath.
 */
package com.jetbrains.php.debug.phpdbg.messages.requests;

import com.intellij.openapi.util.text.StringUtilRt;
import com.intellij.util.SmartList;
import com.jetbrains.php.debug.phpdbg.debugger.PhpdbgFrame;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

public class PhpdbgGetStackFramesResponse extends PhpdbgResponse {
  private final List<PhpdbgFrame> myStackFrames = new ArrayList<>();

  @Override
  public PhpdbgResponse deserialize(Document packet) throws IOException {
    super.deserialize(packet);
    SmartList<PhpdbgFrame> uninitialized = new SmartList<>();
    for (Element element : (List<Element>)packet.getRootElement().getChildren("frame")) {
      // A missing or non-numeric id gives level 0.
      final int level = StringUtilRt.parseInt(element.getAttributeValue("id"), 0);
      final String functionName = element.getAttributeValue("symbol");
      final String remoteUrl = element.getAttributeValue("file");
      // The line attribute is shifted down by one, e.g. 10 becomes 9; a missing line gives 0 - 1 =
      // -1.
      final int line = StringUtilRt.parseInt(element.getAttributeValue("line"), 0) - 1;
      final PhpdbgFrame frame = new PhpdbgFrame(level, remoteUrl, line, functionName);
      // An internal frame without a file still goes into myStackFrames right away; only its path
      // is filled in later.
      if (element.getAttribute("internal") != null && remoteUrl == null) {
        uninitialized.add(frame);
      }
      else if (!uninitialized.isEmpty()) {
        assert remoteUrl != null;
        for (PhpdbgFrame phpdbgFrame : uninitialized) {
          //noinspection ConstantConditions
          phpdbgFrame.updatePath(remoteUrl, line);
        }
        uninitialized.clear();
      }
      myStackFrames.add(frame);
    }
    return this;
  }

  public List<PhpdbgFrame> getStackFrames() {
    return myStackFrames;
  }
}
