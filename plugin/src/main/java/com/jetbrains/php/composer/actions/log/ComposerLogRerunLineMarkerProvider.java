/*
 * Adds a run icon in the Composer log's gutter next to each command that has rerun data, and
 * reruns that command when the icon is clicked. The slow marker pass walks the log's PSI and keeps
 * only command-text tokens. For each one it finds the enclosing log message and looks up the rerun
 * generator that ComposerLogService stored under that message's id text.
 * RerunGutterNavigationHandler captures the generator, builds a fresh executor for the current
 * project on each click, and reports failures back into the log.
 */
package com.jetbrains.php.composer.actions.log;

import com.intellij.codeInsight.daemon.GutterIconNavigationHandler;
import com.intellij.codeInsight.daemon.LineMarkerInfo;
import com.intellij.codeInsight.daemon.LineMarkerProvider;
import com.intellij.execution.ExecutionException;
import com.intellij.icons.AllIcons;
import com.intellij.lang.ASTNode;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.editor.markup.GutterIconRenderer;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ThrowableNotNullFunction;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.composer.actions.ComposerCommandExecutor;
import com.jetbrains.php.composer.actions.log.lang.lexer.ComposerLogTokenTypes;
import com.jetbrains.php.composer.actions.log.lang.psi.ComposerLogMessage;

import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComposerLogRerunLineMarkerProvider implements LineMarkerProvider {
  public static final String PLACE_FOR_STATISTICS = "ComposerLog Rerun";

  @Nullable
  @Override
  public LineMarkerInfo getLineMarkerInfo(final @NotNull PsiElement element) {
    // The fast pass produces no markers; all of them come from collectSlowLineMarkers, which needs
    // the rerun-map lookup.
    return null;
  }

  @Override
  public void collectSlowLineMarkers(@NotNull final List<PsiElement> elements, @NotNull final Collection<LineMarkerInfo> result) {
    for (final PsiElement element : elements) {
      ASTNode node = element.getNode();
      // Only command-text tokens get markers, so a command gets at most one icon per token.
      if (node.getElementType() != ComposerLogTokenTypes.COMMAND_TEXT) {
        continue;
      }

      ComposerLogMessage message = PsiTreeUtil.getParentOfType(element, ComposerLogMessage.class);
      if (message == null) {
        continue;
      }
      // The id text is used directly as the map key, so it has to match the string that
      // putRerunData stored.
      String messageId = message.getComposerLogMessageId().getText();
      ThrowableNotNullFunction<Project, ComposerCommandExecutor, ExecutionException> rerunData = ComposerLogService.getInstance(element.getProject()).getExecutor(messageId);
      // Commands without rerun data get no icon; this includes commands whose entries were removed
      // by cleanRerunMap.
      if (rerunData == null) {
        continue;
      }

      result.add(new LineMarkerInfo<>(element, element.getTextRange(), AllIcons.RunConfigurations.TestState.Run, 11, e -> "Run command", new RerunGutterNavigationHandler(rerunData), GutterIconRenderer.Alignment.LEFT));
    }
  }

  public static class RerunGutterNavigationHandler implements GutterIconNavigationHandler<PsiElement> {

    private final ThrowableNotNullFunction<Project, ComposerCommandExecutor, ExecutionException> myExecutorGenerator;

    public RerunGutterNavigationHandler(final ThrowableNotNullFunction<Project, ComposerCommandExecutor, ExecutionException> data) {
      myExecutorGenerator = data;
    }

    @Override
    public void navigate(final MouseEvent e, final PsiElement elt) {
      final Project project = elt.getProject();
      try {
        // A new executor is generated on each click, so every click runs the command again.
        ComposerCommandExecutor commandExecutor = myExecutorGenerator.fun(project);
        commandExecutor.execute();
      }
      catch (ExecutionException executionException) {
        final String message = executionException.getMessage();
        // A blank exception message yields just the fixed text. Otherwise the exception message is
        // appended after a space.
        final String textMessage = StringUtil.isEmptyOrSpaces(message) ? "Failed to rerun command." : "Failed to rerun command. " + message;
        // Reported as a failed summary with an ERROR notification. Because the type is ERROR, the
        // notification is raised even while the log console is shown.
        ComposerLogService.getInstance(project).report(textMessage, null, false, NotificationType.ERROR, true);
      }
    }
  }
}
