/*
 * Per-project service that owns the Composer log console and the map from message ids to rerun
 * generators. Message ids are short strings built from a fixed set of seven characters. MessageId
 * produces each next id, and isLess orders ids by age. ComposerLogMessageBuilder stores rerun
 * generators through putRerunData, the gutter marker provider reads them with getExecutor, and
 * cleanRerunMap drops entries older than a given id. report writes standalone summary messages to
 * the console from a pooled thread.
 */
package com.jetbrains.php.composer.actions.log;

import com.intellij.execution.ExecutionException;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.ThrowableNotNullFunction;
import com.intellij.util.containers.hash.HashMap;
import com.jetbrains.php.composer.actions.ComposerCommandExecutor;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComposerLogService {
  private static final Logger LOG = Logger.getInstance(ComposerLogService.class);

  private final @NotNull Project myProject;
  private ComposerLogConsoleView myConsoleView;
  /**
   * Synchronized because entries are added from whichever thread prints a command and are read
   * during the marker pass. Keys are the prefixed id text.
   */
  private final Map<String, ThrowableNotNullFunction<Project, ComposerCommandExecutor, ExecutionException>> myRerunMap = Collections.synchronizedMap(new HashMap<>());

  public static class MessageId {
    /**
     * Kept in ascending character order, which the binary search in isLess relies on.
     */
    private static final char[] ID_SYMBOLS = {'\u2000', '\u2001', '\u2002', '\u2003', '\u2004', '\u2005', '\u2006'};
    private final @NotNull char[] id;

    /**
     * The first id is the single highest symbol.
     */
    public static MessageId getFirst() {
      return new MessageId(new char[]{ID_SYMBOLS[ID_SYMBOLS.length - 1]});
    }

    private MessageId(final @NotNull char[] id) {
      this.id = id;
    }

    public String getTextPart() {
      return new String(id);
    }

    public String getTextPartWithPrefix() {
      return ComposerLogConsoleViewInterface.MessagePart.ID.getPrefix() + getTextPart();
    }


    //returns null if the first char is not one of ID_SYMBOLS
    public MessageId getNextId() {
      final char firstChar = id[0];

      if (firstChar != ID_SYMBOLS[0]) {
        for (int i = 1; i < ID_SYMBOLS.length; ++i) {
          final char currentTestedChar = ID_SYMBOLS[i];
          if (currentTestedChar == firstChar) {
            final char[] newId = new char[id.length];
            //noinspection ManualArrayCopy
            for (int j = 1; j < id.length; ++j) {
              newId[j] = id [j];
            }
            newId[0] = ID_SYMBOLS[i - 1];
            return new MessageId(newId);
          }
        }
        LOG.error("Unexpected char " + Character.getName(firstChar) + " not found");
        return null;
      } else {
        // The lowest symbol cannot be decremented, so the id grows: the whole old id shifts right
        // by one position and the highest symbol takes the front.
        final char[] newId = new char[id.length + 1];
        //noinspection ManualArrayCopy
        for (int i = 0; i < id.length; ++i) {
          newId[i + 1] = id[i];
        }
        newId[0] = ID_SYMBOLS[ID_SYMBOLS.length - 1];
        return new MessageId(newId);
      }
    }

    @Override
    public boolean equals(final Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      final MessageId messageId = (MessageId)o;
      // Compares char content, consistent with hashCode, so equal ids work as map keys.
      if (!Arrays.equals(id, messageId.id)) return false;
      return true;
    }


    static boolean isLess(final String l, final String r) { //less means older: shorter, or a higher index in ID_SYMBOLS at the first differing char
      // For example, any one-char id is older than any two-char id. For equal lengths, a char at
      // index 6 is older than one at index 5 at the first difference. Equal strings give false.
      if (l.length() != r.length()) {
        return l.length() < r.length();
      }
      int i;
      for (i = 0; i < l.length(); ++i) {
        final char leftSymbol = l.charAt(i);
        final char rightSymbol = r.charAt(i);
        if (leftSymbol != rightSymbol) {
          // The indices come from a binary search, which relies on ID_SYMBOLS being sorted
          // ascending.
          final int leftIndex = Arrays.binarySearch(ID_SYMBOLS, leftSymbol);
          final int rightIndex = Arrays.binarySearch(ID_SYMBOLS, rightSymbol);
          return leftIndex > rightIndex;
        }
      }
      return false;
    }

    @Override
    public int hashCode() {
      return Arrays.hashCode(id);
    }
  }

  public ComposerLogService(final @NotNull Project project) {
    myProject = project;
  }

  public static @NotNull ComposerLogService getInstance(final @NotNull Project project) {
    return ServiceManager.getService(project, ComposerLogService.class);
  }

  /**
   * Synchronized so that concurrent callers share a single console. The console is created lazily
   * inside a read action.
   */
  public synchronized @NotNull ComposerLogConsoleView getConsoleView() {
    if (myConsoleView == null) {
      myConsoleView = ApplicationManager.getApplication().runReadAction((Computable<ComposerLogConsoleView>)() -> new ComposerLogConsoleView(myProject));
    }
    return myConsoleView;
  }


  public void report(final String message, @Nullable ComposerLogMessageBuilder.Settings settings) {
    report(message, settings, true, null, false);
  }

  /**
   * Creates a single-line summary reporting result of the operation.
   *
   * @param message          the  message
   * @param settings         settings to link from the message, or null
   * @param successful       true - successful summary, false - failure message
   * @param notificationType notification type
   * @param showInEventLog   true if the notification should be shown
   */
  public void report(final String message,
                     @Nullable ComposerLogMessageBuilder.Settings settings,
                     boolean successful,
                     NotificationType notificationType,
                     boolean showInEventLog) {
    // In unit-test mode nothing is reported at all.
    if (ApplicationManager.getApplication().isUnitTestMode()) return;

    // The message is printed from a pooled thread, so report returns before the summary appears.
    // The modality state is captured on that thread and passed to every print of this message.
    ApplicationManager.getApplication().executeOnPooledThread(() -> {
      ModalityState modalityState = ModalityState.defaultModalityState();
      // printSummary also detaches the builder, which closes this one-line message.
      getConsoleView()
        .attachMessageBuilder(null, settings, modalityState)
        .printSummary(message, successful, showInEventLog, notificationType, myProject);
    });
  }

  public void putRerunData(final @NotNull MessageId id, @NotNull ThrowableNotNullFunction<Project, ComposerCommandExecutor, ExecutionException> generator) {
    // Keyed by the prefixed id text, so getExecutor must be called with that same form of the id.
    myRerunMap.put(id.getTextPartWithPrefix(), generator);
  }

  @Nullable
  public ThrowableNotNullFunction<Project, ComposerCommandExecutor, ExecutionException> getExecutor(final String id) {
    return myRerunMap.get(id);
  }

  void cleanRerunMap(final String lastId) {
    // Runs later on the UI thread and removes every key that isLess reports as older than lastId.
    // For example, when lastId is two chars long, every single-char key is removed.
    ApplicationManager.getApplication().invokeLater(() -> myRerunMap.keySet().removeIf(s -> MessageId.isLess(s, lastId)));
  }

}
