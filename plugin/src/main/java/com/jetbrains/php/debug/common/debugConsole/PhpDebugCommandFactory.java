package com.jetbrains.php.debug.common.debugConsole;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XSourcePosition;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.debug.common.PhpEvaluator;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpUseList;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Makes the command for a console input. With a source position (the "import use statements from context" option),
 * the use statements in scope at that position are put before the input, so short class names resolve as they do
 * in the code being debugged.
 */
public final class PhpDebugCommandFactory {
  private PhpDebugCommandFactory() {
  }

  public static @Nullable PhpDebugConsoleCommand createCommand(@NotNull PsiFile consoleFile, @Nullable XSourcePosition position) {
    if (position == null) return null;
    PsiFile file = PsiManager.getInstance(consoleFile.getProject()).findFile(position.getFile());
    if (file == null) return null;
    PsiElement element = file.findElementAt(position.getOffset());
    PhpPsiElement scope = PhpCodeInsightUtil.findScopeForUseOperator(element);
    if (scope == null) return null;
    List<String> imports = new ArrayList<>();
    for (PhpUseList useList : PhpCodeInsightUtil.collectImports(scope)) {
      imports.add(useList.getText());
    }
    return imports.isEmpty() ? null : new ImportContextCommand(imports);
  }

  private static final class ImportContextCommand implements PhpDebugConsoleCommand {
    private final List<String> myImports;

    private ImportContextCommand(@NotNull List<String> imports) {
      myImports = imports;
    }

    @Override
    public @NotNull String prepareCommandText(@NotNull String text) {
      if (text.isBlank()) return "";
      return String.join("\n", myImports) + "\n" + text;
    }

    /** The engines answer IDE_EVAL_ERR for code they could not evaluate. */
    @Override
    public boolean isError(@NotNull String value) {
      return PhpEvaluator.IDE_EVAL_ERR.equals(value);
    }

    /** The code may have changed variables, so the views are built again. */
    @Override
    public void updateSession(@NotNull XDebugSession session) {
      session.rebuildViews();
    }
  }
}
