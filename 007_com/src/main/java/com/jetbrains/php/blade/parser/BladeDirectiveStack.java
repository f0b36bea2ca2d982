/*
 * Matches Blade directives in document order to find constructions whose opening or closing
 * directive is absent, with subclasses deciding how each problem is reported. pushDirective keeps
 * a stack of open constructions, each carrying the chain of directives that continued it;
 * afterwards any entry left on the stack is reported as unclosed. The stack is never cleared, so
 * an instance serves one pass.
 */
package com.jetbrains.php.blade.parser;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.containers.Stack;
import com.jetbrains.php.blade.psi.BladeFileImpl;
import com.jetbrains.php.blade.psi.BladePsiDirective;

import org.jetbrains.annotations.NotNull;

/** Checks opening/closing directive pairs correctness. */
public abstract class BladeDirectiveStack {
  private final Stack<DirectiveData> myData = new Stack<>();

  public void handleFile(@NotNull BladeFileImpl bladeFile) {
    for (BladePsiDirective directive : bladeFile.getDirectives()) {
      pushDirective(directive);
    }
    iterateUnclosedDirectives();
  }

  public void pushDirective(BladePsiDirective directive) {
    if(!myData.isEmpty()) {
      DirectiveData data = myData.peek();
      if(data.tryToContinue(directive)) return;
    }
    // Reaching here with a continuing directive means the top construction rejected it, so it
    // still opens an entry but its opening is reported missing.
    if(directive.isContinued() || directive.isToBeClosed()) {
      myData.push(new DirectiveData(directive));
      if (directive.isContinuing()) reportMissingOpeningProblem(directive);
    }
    else if(directive.isClosing()) {
      boolean missingOpening;
      if (myData.isEmpty()) {
        missingOpening = true;
      } else {
        DirectiveData data = myData.peek();
        // Only the top entry is checked, so a closer for an outer construction pops nothing.
        missingOpening = !directive.closes(data.myDirective);
        if (!missingOpening) myData.pop();
      }
      if (missingOpening) reportMissingOpeningProblem(directive);
    }
  }

  protected abstract void reportMissingOpeningProblem(BladePsiDirective directive);

  protected abstract void reportMissingClosingProblem(BladePsiDirective directive);

  public void iterateUnclosedDirectives() {
    for (DirectiveData data : myData) {
      reportMissingClosingProblem(data.myDirective);
    }
  }

  private static class DirectiveData {
    final BladePsiDirective myDirective;
    DirectiveData childData;

    private DirectiveData(BladePsiDirective directive) {
      myDirective = directive;
    }

    public boolean tryToContinue(@NotNull BladePsiDirective directive) {
      if(childData != null) {
        return childData.tryToContinue(directive);
      }
      boolean continues = directive.continues(myDirective);
      if(continues) {
        childData = new DirectiveData(directive);
      }
      return continues;
    }
  }

  public void handleDirectivesBeforeElement(PsiElement element) {
    int offset = element.getTextRange().getStartOffset();
    PsiFile file = element.getContainingFile();
    if(!(file instanceof BladeFileImpl)) return;
    BladeFileImpl bladeFile = (BladeFileImpl)file;
    for (BladePsiDirective directive : bladeFile.getDirectives()) {
      // The break relies on getDirectives returning directives in ascending offset order.
      if(directive.getTextRange().getStartOffset() >= offset) break;
      pushDirective(directive);
    }
    iterateUnclosedDirectives();
  }
}
