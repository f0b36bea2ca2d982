/*
 * Turns a phpdbg stack-frames XML reply into PhpdbgFrame objects, one per root "frame" child, in
 * document order. Internal frames with no file are held back until the next frame naming a file,
 * then take that frame's path and line.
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
    final SmartList<PhpdbgFrame> uninitialized = new SmartList<>();

    for (Object element : packet.getRootElement().getChildren("frame")) {
      Element frameElement = (Element) element;
      final int level = StringUtilRt.parseInt(frameElement.getAttributeValue("id"), 0);
      final String functionName = frameElement.getAttributeValue("symbol");
      final String remoteUrl = frameElement.getAttributeValue("file");
      // The line attribute is 1-based: "12" becomes 11, and a missing or unparsable value gives
      // -1.
      final int line = StringUtilRt.parseInt(frameElement.getAttributeValue("line"), 0) - 1;
      final PhpdbgFrame frame = new PhpdbgFrame(level, remoteUrl, line, functionName);

      // Buffered frames are still added to the list below as the same objects, so updatePath fixes
      // them in place; internal frames at the end keep no path.
      if (frameElement.getAttribute("internal") != null && remoteUrl == null) {
        uninitialized.add(frame);
      }
      else if (!uninitialized.isEmpty()) {
        assert remoteUrl != null;

        for (PhpdbgFrame phpdbgFrame : uninitialized) {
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
