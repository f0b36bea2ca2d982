/*
 * Draws a spinning character after a console's text while an attached process runs. A process
 * listener posts start to the UI thread when the process starts, and posts stop when it
 * terminates. start runs an alarm that checks the console editor every 300 ms. When the text ends
 * in a newline, the alarm places or advances a single inlay at the end; otherwise it removes the
 * inlay. The inlay, the last document length and the counter persist across ticks until stop
 * disposes the inlay and the alarm.
 */
package com.jetbrains.php.rector.ui;

import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorCustomElementRenderer;
import com.intellij.openapi.editor.Inlay;
import com.intellij.openapi.editor.InlayModel;
import com.intellij.openapi.editor.colors.EditorFontType;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.util.Disposer;
import com.intellij.ui.JBColor;
import com.intellij.util.Alarm;
import com.intellij.util.concurrency.ThreadingAssertions;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Minimalistic inline progress for console
 */
public final class RectorConsoleProgress {

  private static final long DELAY_MILLIS = 300L;

  private final ConsoleViewImpl myConsoleView;
  private Alarm myAlarm;
  private int myCounter = 0;
  private Inlay myCurrentInlay;
  /**
   * This is the document length at which the current inlay was placed; a different length means
   * new output arrived and the inlay has to move.
   */
  private int myCurrentDocumentLength;

  private RectorConsoleProgress(@NotNull ConsoleViewImpl consoleView, @NotNull ProcessHandler processHandler) {
    myConsoleView = consoleView;

    // If the process has already ended, no listener is added, so start never runs and no progress
    // appears.
    if (!processHandler.isProcessTerminated()) {
      processHandler.addProcessListener(new ProcessAdapter() {
        @Override
        public void startNotified(@NotNull ProcessEvent event) {
          // The listener calls are posted to the UI thread; ModalityState.any lets them run even
          // while a modal dialog is open.
          ApplicationManager.getApplication().invokeLater(RectorConsoleProgress.this::start, ModalityState.any());
        }

        @Override
        public void processTerminated(@NotNull ProcessEvent event) {
          ApplicationManager.getApplication().invokeLater(RectorConsoleProgress.this::stop, ModalityState.any());
        }
      });
    }
  }

  @Nullable
  public static RectorConsoleProgress install(@NotNull ConsoleView consoleView, @NotNull ProcessHandler processHandler) {
    // Other console view types get no progress and null is returned, so callers must handle null.
    if (consoleView instanceof ConsoleViewImpl consoleViewImpl) {
      return new RectorConsoleProgress(consoleViewImpl, processHandler);
    }
    return null;
  }

  private char nextProgressChar() {
    // Counter 0 gives '-', 1 gives '\\', 2 gives '|', 3 gives '/', and 4 wraps back to '-'.
    return ("-\\|/").charAt((myCounter++) % 4);
  }

  private void start() {
    ThreadingAssertions.assertEventDispatchThread();
    // A repeated start while the alarm exists is ignored, which keeps a single polling loop
    // running.
    if (myAlarm != null) return;

    final ProgressRenderer renderer = new ProgressRenderer(nextProgressChar());
    myAlarm = new Alarm();
    myAlarm.addRequest(new Runnable() {
      @Override
      public void run() {
        Editor editor = myConsoleView.getEditor();
        if (editor != null && !editor.isDisposed()) {
          Document document = editor.getDocument();
          int documentLength = document.getTextLength();
          // Progress shows only when the output ends with a newline, that is, on an empty last
          // line; output that stops mid-line hides it.
          if (documentLength > 0 && document.getImmutableCharSequence().charAt(documentLength - 1) == '\n') {
            // The same length as on the last tick means no new output, so the existing inlay just
            // takes the next character and is redrawn.
            if (documentLength == myCurrentDocumentLength && myCurrentInlay != null) {
              renderer.setProgressChar(nextProgressChar());
              myCurrentInlay.update();
              myCurrentInlay.repaint();
            }
            else {
              // The output grew, so the old inlay is disposed and a new one is added at the new
              // end, reusing the same renderer.
              myCurrentDocumentLength = documentLength;
              hideProgress();
              InlayModel inlayModel = editor.getInlayModel();
              renderer.setProgressChar(nextProgressChar());
              myCurrentInlay = inlayModel.addInlineElement(documentLength, renderer);
            }
          }
          else {
            hideProgress();
          }
        }
        // The runnable requeues itself after every tick, even when the editor is missing or
        // disposed, until stop cancels all requests.
        myAlarm.addRequest(this, DELAY_MILLIS, ModalityState.any());
      }
    }, DELAY_MILLIS, ModalityState.any());
  }

  private void hideProgress() {
    if (myCurrentInlay != null) {
      Disposer.dispose(myCurrentInlay);
      myCurrentInlay = null;
    }
  }

  private void stop() {
    ThreadingAssertions.assertEventDispatchThread();
    hideProgress();
    if (myAlarm != null) {
      myAlarm.cancelAllRequests();
      Disposer.dispose(myAlarm);
    }
  }

  private static final class ProgressRenderer
    implements EditorCustomElementRenderer {

    private char myProgressChar;

    private ProgressRenderer(char initialProgressChar) {
      myProgressChar = initialProgressChar;
    }

    void setProgressChar(char progressChar) {
      myProgressChar = progressChar;
    }

    @Override
    public int calcWidthInPixels(@NotNull Inlay inlay) {
      final Editor editor = inlay.getEditor();
      final Font font = getFont(editor);
      // The width is that of the current character in the editor's plain font, recomputed when
      // update is called after a character change.
      return editor.getContentComponent().getFontMetrics(font).stringWidth(String.valueOf(myProgressChar));
    }

    @Override
    public void paint(@NotNull Inlay inlay,
                      @NotNull Graphics g,
                      @NotNull Rectangle targetRegion,
                      @NotNull TextAttributes textAttributes) {
      final Editor editor = inlay.getEditor();
      g.setColor(JBColor.DARK_GRAY);
      g.setFont(getFont(editor));
      g.drawString(String.valueOf(myProgressChar), targetRegion.x, targetRegion.y + editor.getAscent());
    }

    private static Font getFont(@NotNull Editor editor) {
      return editor.getColorsScheme().getFont(EditorFontType.PLAIN);
    }
  }
}
