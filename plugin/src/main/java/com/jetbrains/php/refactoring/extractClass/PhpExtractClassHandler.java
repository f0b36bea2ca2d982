/*
 * Starts the PHP Extract Class refactoring from the caret: invoke finds the class member, or
 * failing that the function, around the caret, refuses unsupported kinds with an error hint, and
 * opens one of two dialogs. For a class member the dialog lists the class's own fields and
 * methods; for a function it lists the non-closure functions found by walking the whole file. The
 * static helpers build those member lists and their checked state, and getCannotRefactorMessage
 * holds the rules that decide which elements are refused.
 */
package com.jetbrains.php.refactoring.extractClass;

import com.intellij.lang.ContextAwareActionHandler;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.ScrollType;
import com.intellij.openapi.editor.ScrollingModel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.lang.ElementsHandler;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocProperty;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.refactoring.PhpMemberInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpExtractClassHandler implements ElementsHandler, ContextAwareActionHandler {

  @Override
  public boolean isAvailableForQuickList(@NotNull Editor editor, @NotNull PsiFile file, @NotNull DataContext dataContext) {
    return file instanceof PhpFile;
  }

  @Override
  public boolean isEnabledOnElements(PsiElement[] elements) {
    // Enabled only for exactly one selected element that is a function or class member; an empty
    // or multiple selection disables it.
    return elements.length == 1 && (elements[0] instanceof Function || elements[0] instanceof PhpClassMember);
  }

  @Override
  public void invoke(@NotNull Project project, Editor editor, PsiFile file, DataContext dataContext) {
    final ScrollingModel scrollingModel = editor.getScrollingModel();
    // The caret is scrolled into view first, so its offset is read and any hint or dialog appears
    // with the caret visible.
    scrollingModel.scrollToCaret(ScrollType.MAKE_VISIBLE);

    final CaretModel caretModel = editor.getCaretModel();
    final int position = caretModel.getOffset();
    final PsiElement element = file.findElementAt(position);
    // A class member is looked up before a function, so a caret inside a method body selects the
    // method as a member; the lookup is strict, so the leaf element itself is never taken. If
    // neither is found, invoke does nothing.
    PhpNamedElement selectedElement = (PhpNamedElement)PsiTreeUtil.getParentOfType(element, PhpClassMember.class, true);
    if (selectedElement == null) {
      selectedElement = (PhpNamedElement)PsiTreeUtil.getParentOfType(element, Function.class, true);
      if (selectedElement == null) return;
    }

    // Stays null for plain functions, so the anonymous-class check in getCannotRefactorMessage
    // does not apply to them.
    PhpClass containingClass = null;
    if (selectedElement instanceof PhpClassMember) {
      containingClass = ((PhpClassMember)selectedElement).getContainingClass();
    }
    // A null message means the element may be refactored; otherwise the hint is shown and no
    // dialog opens.
    @NlsContexts.DialogMessage final String cannotRefactorMessage = getCannotRefactorMessage(selectedElement, containingClass);
    if (cannotRefactorMessage != null) {
      CommonRefactoringUtil.showErrorHint(project, editor, cannotRefactorMessage,
                                          PhpBundle.message("dialog.error.title.php.extract.class"),
                                          getHelpID());
      return;
    }

    if (selectedElement instanceof PhpClassMember) {
      PhpClassMember member = (PhpClassMember)selectedElement;
      // A member without a containing class opens no dialog and shows no message.
      if (containingClass != null) {
        final List<PhpMemberInfo> classMembers = collectClassMembers(containingClass, member);
        new PhpExtractMembersToClassDialog("", member, classMembers).show();
      }
    }
    else {
      // Every non-closure function the collector reaches in the same file is offered, with the
      // selected one checked.
      final List<PhpFunctionInfo> functionInfos = collectFunctions((Function)selectedElement, selectedElement.getContainingFile());
      new PhpExtractFunctionsToClassDialog((Function)selectedElement, functionInfos).show();
    }
  }

  public static List<PhpMemberInfo> collectClassMembers(@NotNull PhpClass containingClass, @Nullable PhpClassMember member) {
    // Only the class's own fields and methods are taken, fields first, then methods, so inherited
    // members are never listed.
    List<PhpClassMember> classMembers = new ArrayList<>(Arrays.asList(containingClass.getOwnFields()));
    classMembers.addAll(Arrays.asList(containingClass.getOwnMethods()));
    return classMembers
      .stream()
      .filter(e -> !(e instanceof PhpDocProperty) && !(e instanceof PhpDocMethod) && !(e instanceof Method && ((Method)e).isAbstract()))
      .map(e -> {
        final PhpMemberInfo i = new PhpMemberInfo(e);
        // Only the entry equal to the given member is checked; with a null member, as
        // getClassMembers passes, none is.
        i.setChecked(e.equals(member));
        return i;
      })
      .collect(Collectors.toList());
  }

  /** The members collectClassMembers offers, none checked. */
  public static List<PhpClassMember> getClassMembers(@NotNull PhpClass containingClass) {
    return ContainerUtil.map(collectClassMembers(containingClass, null), info -> (PhpClassMember)info.getMember());
  }

  /** Member entries for the dialog, the preselected ones checked. */
  public static List<PhpMemberInfo> createClassMembersInfo(@NotNull List<PhpClassMember> members, @NotNull Set<PhpClassMember> preselected) {
    return ContainerUtil.map(members, member -> {
      PhpMemberInfo info = new PhpMemberInfo(member);
      info.setChecked(preselected.contains(member));
      return info;
    });
  }

  /**
   * Walks a PSI tree and records an entry for each non-closure function it reaches, in the order
   * visited, checking the one that is the selected function.
   */
  static final class PhpFunctionNodesCollector extends PhpElementVisitor {
    private final List<PhpFunctionInfo> myCollectedNodes = new SmartList<>();
    private final Function mySelectedFunction;

    PhpFunctionNodesCollector(@Nullable Function selectedFunction) {
      mySelectedFunction = selectedFunction;
    }

    public List<PhpFunctionInfo> getCollectedNodes() {
      return myCollectedNodes;
    }

    @Override
    public void visitElement(@NotNull PsiElement element) {
      // Descends into every child of elements that are not functions, so functions nested in other
      // constructs are still reached.
      element.acceptChildren(this);
    }

    @Override
    public void visitPhpFunction(Function function) {
      // No children are visited from a function, so a function declared inside another function's
      // body is never collected; closures are skipped entirely.
      if (function.isClosure())
        return;

      final PhpFunctionInfo functionInfo = new PhpFunctionInfo(function);
      // Compared by identity, so only that exact PSI element is checked; with a null selection
      // nothing is checked.
      if (mySelectedFunction == function) functionInfo.setChecked(true);
      myCollectedNodes.add(functionInfo);
    }
  }

  private static List<PhpFunctionInfo> collectFunctions(Function selectedFunction, PsiFile file) {
    final PhpFunctionNodesCollector nodesCollector = new PhpFunctionNodesCollector(selectedFunction);
    file.accept(nodesCollector);
    return nodesCollector.getCollectedNodes();
  }

  @Nullable
  @NlsContexts.DialogMessage
  static String getCannotRefactorMessage(PhpNamedElement namedElement, @Nullable PhpClass containingClass) {
    // Checks run in order and the first match wins, so an element outside project sources is
    // refused before any check on its kind.
    if (!namedElement.getManager().isInProject(namedElement)) {
      return PhpBundle.message("refactoring.extract.class.error.the.selected.function.should.belong.to.project.sources");
    }
    else if (namedElement instanceof PhpDocMethod) {
      return PhpBundle.message("refactoring.extract.class.error.extract.class.refactoring.is.not.supported.for.doc.methods");
    }
    else if (namedElement instanceof Method && ((Method)namedElement).isAbstract()) {
      return PhpBundle.message("refactoring.extract.class.error.extract.class.refactoring.is.not.supported.for.abstract.methods");
    }
    else if (namedElement instanceof PhpDocProperty) {
      return PhpBundle.message("refactoring.extract.class.error.extract.class.refactoring.is.not.supported.for.doc.properties");
    }
    else if (namedElement instanceof Function && ((Function)namedElement).isClosure()) {
      return PhpBundle.message("refactoring.extract.class.error.extract.class.refactoring.is.not.supported.for.anonymous.functions");
    }
    else if (containingClass != null && containingClass.isAnonymous()) {
      return PhpBundle.message("refactoring.extract.class.error.extract.class.refactoring.is.not.supported.for.anonymous.classes");
    }
    return null;
  }

  private static String getHelpID() {
    // No help topic is passed to the error hint.
    return null;
  }

  @Override
  public void invoke(@NotNull Project project, PsiElement @NotNull [] elements, DataContext dataContext) {
  }
}
