/*
 * Entry point for inlining PHP functions and static methods. It accepts any Function, takes a
 * function reference under the caret when there is one, validates the target, and only then opens
 * PhpInlineFunctionDialog. validate rejects ambiguous references, instance methods, functions with
 * no parsed body, functions outside the project content, and bodies that validateBody objects to.
 * Each rejection is a PhpRefactoringErrorException, which inlineElement turns into an error hint.
 * validateBody looks for recursion, global statements, yield, unresolved parent references, and
 * returns that cut execution short. validateFunctionContext separately reports class members whose
 * visibility blocks them at the caller's site.
 */
package com.jetbrains.php.refactoring.inline.function;

import com.intellij.codeInsight.TargetElementUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.ScrollType;
import com.intellij.openapi.project.Project;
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

  public static final String REFACTORING_HELP_ID = null;

  @Override
  public boolean canInlineElement(PsiElement element) {
    return element instanceof Function;
  }

  @Override
  public void inlineElement(Project project, Editor editor, PsiElement element) {
    // Any other kind of reference at the caret is ignored, and the refactoring then runs as if
    // started on the declaration.
    PsiReference reference = TargetElementUtil.findReference(editor);
    FunctionReference functionReference = null;
    if (reference instanceof FunctionReference) {
      functionReference = (FunctionReference)reference;
    }

    try {
      invoke(project, editor, functionReference, (Function)element);
    }
    catch (PhpRefactoringErrorException e) {
      // A validation failure ends here as an editor hint prefixed with the standard
      // cannot-refactor text, and no dialog is opened.
      CommonRefactoringUtil.showErrorHint(project, editor,
                                          RefactoringBundle.getCannotRefactorMessage(e.getMessage()),
                                          PhpBundle.message("dialog.title.inline.variable"), REFACTORING_HELP_ID);
    }
  }

  public static void invoke(final @NotNull Project project, final @NotNull Editor editor,
                            @Nullable FunctionReference functionReference, Function function)
    throws PhpRefactoringErrorException {
    // Scrolling to the caret is skipped in unit test mode.
    if (!ApplicationManager.getApplication().isUnitTestMode()) {
      editor.getScrollingModel().scrollToCaret(ScrollType.MAKE_VISIBLE);
    }

    // Validation runs before the dialog is built, so a rejected target never opens it.
    validate(project, functionReference, function);

    final PhpInlineFunctionDialog dialog = new PhpInlineFunctionDialog(project, editor, function, functionReference);
    dialog.show();
  }

  public static void validate(final @NotNull Project project, @Nullable FunctionReference functionReference, Function function)
    throws PhpRefactoringErrorException {

    if (functionReference != null) {
      Collection<? extends PhpNamedElement> elements = functionReference.resolveGlobal(false);
      // More than one global candidate means the call could bind to a different body than the one
      // being inlined; zero or one candidate passes.
      if (elements.size() > 1) {
        throw new PhpRefactoringErrorException(PhpBundle.message("refactoring.inline.function.reference.is.ambiguous"));
      }
    }

    // Plain functions and static methods pass this check; any instance method is rejected.
    if (function instanceof Method && !((Method)function).isStatic()) {
      throw new PhpRefactoringErrorException(PhpBundle.message("refactoring.inline.function.only.static.method.is.supported"));
    }

    // The body is taken as the first GroupStatement child, so a declaration without a braced body,
    // such as an abstract method, fails here.
    GroupStatement functionBody = (GroupStatement) PhpPsiUtil.getChildByCondition(function, GroupStatement.INSTANCEOF);
    if (functionBody == null) {
      throw new PhpRefactoringErrorException(PhpBundle.message("refactoring.inline.function.cannot.parse.function.body"));
    }

    PsiFile file = function.getContainingFile();
    if (file != null) {
      VirtualFile vFile = file.getVirtualFile();
      // A file with no VirtualFile skips this check, while a file outside the project content
      // roots is refused as library code.
      if (vFile != null && !ProjectRootManager.getInstance(project).getFileIndex().isInContent(vFile)) {
        throw new PhpRefactoringErrorException(PhpBundle.message("refactoring.inline.function.cannot.inline.library.function"));
      }
    }

    // Only one message is thrown. Because the problems come back in a HashSet, which one is
    // reported is not fixed when there are several.
    Set<String> problemsInFunction = validateBody(function);
    if (!problemsInFunction.isEmpty()) {
      throw new PhpRefactoringErrorException(problemsInFunction.iterator().next());
    }
  }

  /**
   * Walks the whole function for method and class-constant references whose target would not be
   * visible where the call sits. Every message is keyed by the one call reference, so all problems
   * attach to that call site.
   */
  public static MultiMap<PsiElement, String> validateFunctionContext(final Function function, final FunctionReference functionReference) {
    final PhpClass contextClass = getContextClass(functionReference);

    final MultiMap<PsiElement, String> problems = new MultiMap<>();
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

      // Unresolved references are skipped, and any resolved target is cast to a class member.
      public void validateVisibilityOfMemberReference(MemberReference reference) {
        PsiElement resolve = reference.resolve();
        if (resolve != null) {
          PhpClassMember member = (PhpClassMember)resolve;
          PhpModifier modifier = member.getModifier();
          PhpClass declarationClass = member.getContainingClass();
          // A non-public member cannot be checked without both the caller's class and the
          // declaring class, so it is reported once and the remaining checks are skipped.
          if (!modifier.isPublic() && (contextClass == null || declarationClass == null)) {
            problems.putValue(functionReference, PhpBundle.message("refactoring.inline.function.not.accessible.from.caller.site", reference.getText()));
            return;
          }
          // Private access passes only when the caller's class is the very same class object that
          // declares the member.
          if (modifier.isPrivate() && contextClass != declarationClass) {
            problems.putValue(functionReference, PhpBundle.message("refactoring.inline.function.not.accessible.from.caller.site", reference.getText()));
          }
          // Example: a protected constant of class A used in the body passes when the call sits in
          // a method of B extends A, and is reported when the call sits in an unrelated class.
          if (modifier.isProtected() && !checkHierarchy(declarationClass)) {
            problems.putValue(functionReference, PhpBundle.message("refactoring.inline.function.not.accessible.from.caller.site", reference.getText()));
          }
        }
      }

      public boolean checkHierarchy(PhpClass declarationClass) {
        // Protected access counts when the declaring class is the caller's class or a superclass of it.
        return !(declarationClass == null || contextClass == null) &&
               PhpClassHierarchyUtils.isSuperClass(declarationClass, contextClass, true);
      }
    });
    return problems;
  }

  @Nullable
  private static PhpClass getContextClass(FunctionReference functionReference) {
    // The context is the class of the nearest enclosing Method. A call in a plain function or in
    // global code gets null, so every non-public member it reaches is reported.
    Method method = (Method)PhpPsiUtil.getParentByCondition(functionReference, Method.INSTANCEOF);
    PhpClass contextClass = null;
    if (method != null) {
      contextClass = method.getContainingClass();
    }
    return contextClass;
  }

  /**
   * Problems are collected in a set, so repeats collapse; two recursive calls, for example, yield
   * one message.
   */
  private static Set<String> validateBody(final Function function) {
    final Set<String> problems = new HashSet<>();
    final Collection<PhpReturn> returnStatements = new ArrayList<>();

    function.accept(new PhpRecursiveElementVisitor() {
      @Override
      public void visitPhpFunction(Function statement) {
        // Closure bodies are not descended into, so returns, globals, yields and self-calls inside
        // a closure are ignored.
        if (statement.isClosure()) return;
        super.visitPhpFunction(statement);
      }

      @Override
      public void visitPhpReturn(PhpReturn statement) {
        // Returns are only collected here; they are judged later by the flow analysis.
        returnStatements.add(statement);
        super.visitPhpReturn(statement);
      }

      @Override
      public void visitPhpFunctionCall(FunctionReference reference) {
        isRecursive(reference);
        super.visitPhpFunctionCall(reference);
      }

      @Override
      public void visitPhpMethodReference(MethodReference reference) {
        isRecursive(reference);
        super.visitPhpMethodReference(reference);
      }

      @Override
      public void visitPhpClassReference(ClassReference reference) {
        // A parent reference that does not resolve, such as one in a class with no resolvable
        // superclass, would have nothing to bind to after inlining.
        if ("parent".equals(reference.getName()) && reference.resolve() == null) {
          problems.add(PhpBundle
                         .message("refactoring.inline.function.parent.reference.unresolved",
                                  PhpInlineFunctionPresenter.getElementDescription(function, false)));
        }
        super.visitPhpClassReference(reference);
      }

      @Override
      public void visitPhpGlobal(Global reference) {
        // Any global statement in the body is enough to reject the function.
        problems.add(PhpBundle
                       .message("refactoring.inline.function.cannot.inline.function.with.global.usage",
                                PhpInlineFunctionPresenter.getElementDescription(function, false)));
        super.visitPhpGlobal(reference);
      }

      @Override
      public void visitPhpYield(PhpYield element) {
        problems.add(PhpBundle.message("refactoring.inline.function.yield.found.in.function.body"));
        super.visitPhpYield(element);
      }

      private void isRecursive(FunctionReference reference) {
        // This is an identity comparison, so only a call that resolves to this exact function
        // counts as recursive, whether written as a function call or a method call.
        if (reference.resolve() == function) {
          problems.add(PhpBundle.message("refactoring.inline.function.reference.is.recursive"));
        }
      }
    });
    // A function without return statements skips the flow analysis.
    if (!returnStatements.isEmpty()) {
      // check function control flow
      boolean returnInterruptsFlow = analyzeFunctionFlow(function, returnStatements);
      if (returnInterruptsFlow) {
        problems.add(PhpBundle.message("refactoring.inline.function.inline.function.refactoring.is.not.supported.when.return" +
                                       ".statement.interrupts.the.execution.flow"));
      }
    }
    return problems;
  }

  /**
   * Works on a copy parsed from the function's text, so replacing statements never touches the
   * real code. Each return becomes "$result = <argument>;", or "$result = null;" for a bare
   * return. The method reports true when one replaced return can be reached after another.
   * Example: "if ($x) return 1; return 2;" becomes two assignments where the first precedes the
   * second, so it returns true. "if ($x) return 1; else return 2;" has no such path, so it returns
   * false.
   */
  private static boolean analyzeFunctionFlow(final Function function, Collection<PhpReturn> returns) {
    Function functionToProcess = PhpPsiElementFactory.createFunction(function.getProject(), function.getText());
    // An insertion-ordered set holds the inserted replacements and serves the membership test made
    // during the predecessor walk.
    final Collection<PsiElement> statements = new LinkedHashSet<>();

    functionToProcess.accept(new PhpRecursiveElementVisitor() {
      @Override
      public void visitPhpReturn(PhpReturn statement) {
        statements.add(statement.replace(
          PhpPsiElementFactory.createStatement(statement.getProject(),
                                               "$result = " + (statement.getArgument() == null ? "null" : statement.getArgument().getText()) +
                                               ";")));
      }
    });

    final PhpControlFlow flow = functionToProcess.getControlFlow();
    // The anonymous processor cannot assign a local variable, so the flag is held in a Ref that
    // starts as false.
    final Ref<Boolean> result = new Ref<>();
    result.set(false);
    for (PsiElement statement : statements) {
      // The cast assumes every replacement is a Statement; a replacement with no instruction in
      // the flow is skipped.
      PhpStatementInstruction instruction = PhpControlFlowUtil.getStatementInstruction(flow, (Statement)statement);
      if (instruction == null) continue;
      PhpControlFlowUtil.processPredecessors(instruction, false, new PhpInstructionProcessor() {
        @Override
        public boolean processStatementInstruction(PhpStatementInstruction instruction) {
          if (statements.contains(instruction.getStatement())) {
            result.set(true);
            // The walk stops at the first replaced return it finds, and the flag is never reset to
            // false afterwards.
            return false;
          }
          return true;
        }
      });
    }

    return result.get();
  }
}
