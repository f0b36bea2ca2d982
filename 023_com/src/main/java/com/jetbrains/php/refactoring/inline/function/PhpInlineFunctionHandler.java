/*
 * Entry point and checks for the PHP inline-function refactoring. A request from the editor picks
 * up the function reference at the caret, if there is one, and runs validate before opening the
 * options dialog. Any failure surfaces as a PhpRefactoringErrorException, which becomes an error
 * hint. validate rejects ambiguous references, non-static methods, bodies that cannot be found,
 * library code and bodies with unsupported constructs. validateFunctionContext separately collects
 * visibility conflicts between the callee's member accesses and the class around the call site.
 */
package com.jetbrains.php.refactoring.inline.function;

import com.intellij.codeInsight.TargetElementUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.ScrollType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlow;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpStatementInstruction;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Global;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.PhpYield;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;
import com.jetbrains.php.refactoring.PhpRefactoringErrorException;
import com.jetbrains.php.refactoring.inline.PhpInlineActionHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpInlineFunctionHandler extends PhpInlineActionHandler {
  public static final String REFACTORING_NAME = "Inline variable";
  public static final String REFACTORING_HELP_ID = null;

  @Override
  public boolean canInlineElement(PsiElement element) {
    return element instanceof Function;
  }

  @Override
  public void inlineElement(Project project, Editor editor, PsiElement element) {
    // The caret may not be on a call at all; the reference then stays null and the refactoring
    // works from the declaration alone.
    final PsiReference reference = TargetElementUtil.findReference(editor);
    FunctionReference functionReference = null;
    if (reference instanceof FunctionReference) {
      functionReference = (FunctionReference)reference;
    }

    try {
      invoke(project, editor, functionReference, (Function)element);
    }
    catch (PhpRefactoringErrorException e) {
      // Turns a validation failure into a non-modal hint in the editor instead of propagating the
      // exception.
      CommonRefactoringUtil.showErrorHint(project, editor, RefactoringBundle.getCannotRefactorMessage(e.getMessage()), REFACTORING_NAME, REFACTORING_HELP_ID);
    }
  }

  public static void invoke(@NotNull Project project,
                            @NotNull Editor editor,
                            @Nullable FunctionReference methodReference,
                            Function function) throws PhpRefactoringErrorException {
    // Scrolling is skipped in unit test mode.
    if (!ApplicationManager.getApplication().isUnitTestMode()) {
      editor.getScrollingModel().scrollToCaret(ScrollType.MAKE_VISIBLE);
    }

    // Runs before the dialog is created, so a rejected function never shows the dialog.
    validate(project, methodReference, function);

    PhpInlineFunctionDialog dialog = new PhpInlineFunctionDialog(project, editor, function, methodReference);
    dialog.show();
  }

  public static void validate(@NotNull Project project, @Nullable FunctionReference methodReference, Function function) throws PhpRefactoringErrorException  {
    if (methodReference != null) {
      // More than one global resolution means the call site cannot tell which declaration it would
      // inline.
      final Collection<? extends PhpNamedElement> col = methodReference.resolveGlobal(false);
      if (col.size() > 1) {
        throw new PhpRefactoringErrorException(PhpBundle.message("refactoring.inline.function.reference.is.ambiguous"));
      }
    }

    // Only static methods get through; instance methods and their $this context are refused.
    if (function instanceof Method && !((Method)function).isStatic()) {
      throw new PhpRefactoringErrorException(PhpBundle.message("refactoring.inline.function.only.static.method.is.supported"));
    }

    // The body is the first GroupStatement child; an abstract or interface method has none and is
    // refused here.
    final GroupStatement statement = (GroupStatement)PhpPsiUtil.getChildByCondition(function, GroupStatement.INSTANCEOF);
    if (statement == null) {
      throw new PhpRefactoringErrorException(PhpBundle.message("refactoring.inline.function.cannot.parse.function.body"));
    }

    final PsiFile psiFile = function.getContainingFile();
    // A function with no file or virtual file skips the library check entirely; one with a file
    // outside project content is refused as library code.
    if (psiFile != null) {
      final VirtualFile vf = psiFile.getVirtualFile();
      if (vf != null) {
        ProjectRootManager prm = ProjectRootManager.getInstance(project);
        ProjectFileIndex pfi = prm.getFileIndex();
        if (!pfi.isInContent(vf)) {
          throw new PhpRefactoringErrorException(PhpBundle.message("refactoring.inline.function.cannot.inline.library.function"));
        }
      }
    }

    final Set<String> problems = validateBody(function);
    if (!problems.isEmpty()) {
      // Only one problem is reported, and because problems is a HashSet, which one comes first is
      // unspecified when several are found.
      throw new PhpRefactoringErrorException(problems.iterator().next());
    }
  }

  /**
   * Walks every method call and class-constant reference inside the callee. For each one it checks
   * whether the resolved member would still be reachable once its code sits at the call site.
   * Conflicts are all keyed by the call site reference. A reference that does not resolve is
   * skipped.
   */
  public static MultiMap<PsiElement, String> validateFunctionContext(final Function function, final FunctionReference functionReference) {
    final PhpClass contextClass = getContextClass(functionReference);
    final MultiMap<PsiElement, String> conflicts = new MultiMap<>();

    function.accept(new PhpRecursiveElementVisitor() {
      @Override
      public void visitPhpMethodReference(MethodReference reference) {
        validateVisibilityOfMemberReference(reference);
        super.visitPhpMethodReference(reference);
      }

      @Override
      public void visitPhpClassConstantReference(ClassConstantReference reference) {
        validateVisibilityOfMemberReference(reference);
        super.visitPhpClassConstantReference(reference);
      }

      public void validateVisibilityOfMemberReference(MemberReference reference) {
        // The cast assumes method and class-constant references resolve to class members.
        final PsiElement resolve = reference.resolve();
        if (resolve != null) {
          final PhpClassMember classMember = (PhpClassMember)resolve;
          final PhpModifier modifier = classMember.getModifier();
          final PhpClass declarationClass = classMember.getContainingClass();
          // A non-public member cannot be reached when either the caller is outside any class
          // method or the member has no containing class, so that case is reported once and
          // returns early.
          if (!modifier.isPublic() && (contextClass == null || declarationClass == null)) {
            conflicts.putValue(functionReference, PhpBundle.message("refactoring.inline.function.not.accessible.from.caller.site", reference.getText()));
            return;
          }
          // Classes are compared by identity, so a private member passes only when the caller sits
          // in the very same class element.
          if (modifier.isPrivate() && contextClass != declarationClass) {
            conflicts.putValue(functionReference, PhpBundle.message("refactoring.inline.function.not.accessible.from.caller.site", reference.getText()));
          }
          // A protected member passes only when the caller's class is the declaring class or
          // descends from it.
          if (modifier.isProtected() && !checkHierarchy(declarationClass)) {
            conflicts.putValue(functionReference, PhpBundle.message("refactoring.inline.function.not.accessible.from.caller.site", reference.getText()));
          }
        }
      }

      public boolean checkHierarchy(PhpClass declarationClass) {
        // Passes when the caller's class is the declaring class or, per isSuperClass, a descendant
        // of it; a null on either side always fails.
        return declarationClass != null && contextClass != null && (contextClass == declarationClass || PhpClassHierarchyUtils.isSuperClass(declarationClass, contextClass, true));
      }
    });
    return conflicts;
  }

  @Nullable
  private static PhpClass getContextClass(FunctionReference methodReference) {
    Method methodContext = (Method)PhpPsiUtil.getParentByCondition(methodReference, Method.INSTANCEOF);
    PhpClass contextClass = null;
    if (methodContext != null) {
      contextClass = methodContext.getContainingClass();
    }
    return contextClass;
  }

  /**
   * Gathers every body construct the inliner refuses into messages: recursion, an unresolved
   * "parent", a global statement or a yield. It also collects the return statements, which then
   * feed the control-flow check. An empty set means the body is acceptable.
   */
  private static Set<String> validateBody(final Function function) {
    final Set<String> problems = new HashSet<>();
    final Collection<PhpReturn> returns = new ArrayList<>();
    function.accept(new PhpRecursiveElementVisitor() {
      @Override
      public void visitPhpFunction(Function function1) {
        // Closure bodies are not descended into, so their returns, calls and globals belong to the
        // closure and are neither collected nor reported.
        if (function1.isClosure()) return;
        super.visitPhpFunction(function1);
      }

      @Override
      public void visitPhpReturn(PhpReturn aReturn) {
        returns.add(aReturn);
        super.visitPhpReturn(aReturn);
      }

      @Override
      public void visitPhpFunctionCall(FunctionReference reference) {
        // A call that resolves back to the function being inlined would inline forever, so it is
        // refused.
        if (reference.resolve() == function) {
          problems.add(PhpBundle.message("refactoring.inline.function.reference.is.recursive"));
        }
        super.visitPhpFunctionCall(reference);
      }

      @Override
      public void visitPhpClassReference(ClassReference reference) {
        // "parent" only fails when it cannot resolve, for example in a class without a superclass.
        if ("parent".equals(reference.getName()) && reference.resolve() == null) {
          problems.add(PhpBundle.message("refactoring.inline.function.parent.reference.unresolved", PhpInlineFunctionProcessor.getElementDescription(function, false)));
        }
        super.visitPhpClassReference(reference);
      }

      @Override
      public void visitPhpGlobal(Global globalStatement) {
        problems.add(PhpBundle.message("refactoring.inline.function.cannot.inline.function.with.global.usage", PhpInlineFunctionProcessor.getElementDescription(function, false)));
        super.visitPhpGlobal(globalStatement);
      }

      @Override
      public void visitPhpYield(PhpYield element) {
        problems.add(PhpBundle.message("refactoring.inline.function.yield.found.in.function.body"));
        super.visitPhpYield(element);
      }
    });
    // The flow check runs only when the body has at least one return.
    if (!returns.isEmpty() && analyzeFunctionFlow(function, returns)) {
      problems.add(PhpBundle.message("refactoring.inline.function.inline.function.refactoring.is.not.supported.when.return.statement.interrupts.the.execution.flow"));
    }
    return problems;
  }

  /**
   * Reports whether some return can be followed by another return on an execution path. This is
   * true when a return leaves the body early rather than only ending it. Example: "if ($x) return
   * 1; return 2;" becomes "$result = 1;" and "$result = 2;". The first assignment is a predecessor
   * of the second, so the method answers true and the function is refused. A single trailing
   * return gives false.
   */
  private static boolean analyzeFunctionFlow(final Function function, Collection<PhpReturn> returns) {
    // Works on a copy parsed from the function's text, so replacing returns below never touches
    // the user's file.
    final Function functionToProcess = PhpPsiElementFactory.createFunction(function.getProject(), function.getText());
    final Collection<PsiElement> statements = new LinkedHashSet<>();
    functionToProcess.accept(new PhpRecursiveElementVisitor() {
      @Override
      public void visitPhpReturn(PhpReturn aReturn) {
        // Each return becomes an assignment, so control flow continues past it instead of leaving
        // the function. A bare return assigns null, and the new statement, not the old return, is
        // recorded.
        statements.add(aReturn.replace(PhpPsiElementFactory.createStatement(aReturn.getProject(), "$result = " + (aReturn.getArgument() == null ? "null" : aReturn.getArgument().getText()) + ";")));
      }
    });
    final PhpControlFlow flow = functionToProcess.getControlFlow();
    final Ref<Boolean> result = new Ref<>();
    result.set(false);
    // The loop does not stop at the first hit; result only ever flips from false to true.
    for (PsiElement statement : statements) {
      PhpStatementInstruction instruction = PhpControlFlowUtil.getStatementInstruction(flow, (Statement)statement);
      // Statements with no matching instruction in the flow graph are ignored.
      if (instruction == null) {
        continue;
      }
      PhpControlFlowUtil.processPredecessors(instruction, false, new PhpInstructionProcessor() {
        @Override
        public boolean processStatementInstruction(PhpStatementInstruction instruction) {
          if (statements.contains(instruction.getStatement())) {
            result.set(true);
            // Returning false stops walking this statement's predecessors once one replaced return
            // is found.
            return false;
          }
          return true;
        }
      });
    }
    return result.get();
  }
}
