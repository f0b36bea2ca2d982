package com.jetbrains.php.lang.psi;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.codeInsight.PhpScope;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlow;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowImpl;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The PHP expression fragment whose context can be moved later: the debugger console keeps one
 * fragment and points it at each new stop position.
 */
public class PhpExpressionCodeFragmentImpl extends PhpExpressionCodeFragment {
  private PsiElement myMovableContext;

  public PhpExpressionCodeFragmentImpl(@NotNull Project project, @NonNls String name, @NotNull CharSequence text,
                                       @Nullable PsiElement context, boolean isPhysical) {
    super(project, name, text, context, isPhysical);
    myMovableContext = context;
  }

  /** A fragment over the text of a console's file; the element type names the kind of fragment the console wants. */
  public PhpExpressionCodeFragmentImpl(@NotNull Project project, @NotNull VirtualFile file, @NotNull IElementType elementType,
                                       @Nullable PsiElement context, boolean isPhysical) {
    this(project, file.getName(), textOf(file), context, isPhysical);
    setContentElementType(elementType);
  }

  private static CharSequence textOf(VirtualFile file) {
    try {
      return new String(file.contentsToByteArray(), StandardCharsets.UTF_8);
    }
    catch (IOException e) {
      return "";
    }
  }

  @Override
  public PsiElement getContext() {
    return myMovableContext;
  }

  public void setContext(@Nullable PsiElement context) {
    myMovableContext = context;
  }

  /** The scope of something with no code of its own: its control flow holds only entry and exit. */
  public static class CodeFragmentEmptyScope implements PhpScope {
    private final PhpControlFlow myControlFlow = new PhpControlFlowImpl(PhpControlFlowImpl.EMPTY);

    @Override
    public @NotNull PhpControlFlow getControlFlow() {
      return myControlFlow;
    }

    @Override
    public void clear() {
    }
  }
}
