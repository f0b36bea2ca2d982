/*
 * Deletes a PHP method and, if chosen, the private methods and fields of its class that only that
 * method uses. applyFix finds the enclosing method and asks PhpSafeDeleteMemberNode for the
 * private members used only there. Outside unit tests it shows a tree in which each node expands
 * to the members used only by it, and the chooser's callback adds the picked ones to a shared set.
 * The set is then deleted in one write action. Usage is found by walking the method's control
 * flow: references are matched by name first and kept only if every resolve target is among the
 * class's private members.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;
import com.intellij.refactoring.changeSignature.CallerChooserBase;
import com.intellij.refactoring.changeSignature.MemberNodeBase;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.ui.ColoredTreeCellRenderer;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.tree.TreeUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessFieldByVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessFieldInObjectContextInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCallInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.refactoring.PhpFunctionCodeGenerator;
import com.jetbrains.php.refactoring.PhpMoveClassMemberBase;
import com.jetbrains.php.refactoring.changeSignature.PhpMethodNode;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

class PhpRemoveMethodWithPropagationQuickFix implements LocalQuickFix {
  /**
   * Shared zero-length result for findDeepestSuperMethods, so the chooser considers no super
   * members.
   */
  private static final PhpClassMember[] EMPTY_FUNCTIONS = new PhpClassMember[0];

  @Override
  public @NotNull String getFamilyName() {
    return PhpBundle.message("intention.family.name.remove", "method");
  }

  @Override
  public void applyFix(final @NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    // The problem may be reported on an element inside the method, so the nearest enclosing Method
    // is looked up, including the start element itself.
    Method method = PhpPsiUtil.getParentOfClass(descriptor.getStartElement(), false, Method.class);
    if (method == null) return;

    // Shared with the chooser callback, which adds the user's picks here; as a set, a member
    // picked twice is deleted once.
    Collection<PhpClassMember> methodsToDelete = new HashSet<>();
    methodsToDelete.add(method);

    List<PhpClassMember> unusedCalls = PhpSafeDeleteMemberNode.doComputeUnusedCalls(method);
    if (!unusedCalls.isEmpty()) {
      // Tests cannot answer a dialog, so every exclusively used member is deleted without asking.
      if (ApplicationManager.getApplication().isUnitTestMode()) {
        methodsToDelete.addAll(unusedCalls);
      }
      else {
        CallerChooserBase<PhpClassMember> callerChooser = createCallerChooser(project, method, methodsToDelete);
        //noinspection TestOnlyProblems
        TreeUtil.expand(callerChooser.getTree(), 2);
        // Cancelling the dialog aborts the whole fix, including deletion of the method itself.
        if (!callerChooser.showAndGet()) {
          return;
        }
      }
    }

    // Only the original method's file is checked; the other members are declared in the same
    // class.
    if (!CommonRefactoringUtil.checkReadOnlyStatus(method)) return;
    // Deletion runs here instead of in an automatic write action because the dialog above must be
    // shown outside one.
    WriteAction.run(() -> methodsToDelete.forEach(element -> {
      if (element instanceof Method) {
        PhpUnusedPrivateMethodInspection.BATCH_FIX.remove(element);
      }
      else {
        // Every non-method candidate comes from the class's own fields, so this cast holds for
        // members produced by collectUsedMemberReferences.
        PhpMoveClassMemberBase.removeFieldWithPhpDoc((Field)element);
      }
    }));
  }

  @Override
  public @NotNull IntentionPreviewInfo generatePreview(final @NotNull Project project, final @NotNull ProblemDescriptor descriptor) {
    // The preview removes only the method itself, without the propagated members, since no dialog
    // can be shown here.
    Method method = PhpPsiUtil.getParentOfClass(descriptor.getStartElement(), false, Method.class);
    PhpUnusedPrivateMethodInspection.BATCH_FIX.remove(method);
    return IntentionPreviewInfo.DIFF;
  }

  private static @NotNull CallerChooserBase<PhpClassMember> createCallerChooser(final @NotNull Project project,
                                                                               Method method,
                                                                               Collection<PhpClassMember> methodsToDelete) {
    // The callback appends the members selected in the dialog to methodsToDelete, which applyFix
    // then deletes.
    return new PhpSafeDeleteCallerChooserBase<>(method, project,
                                                PhpBundle.message("dialog.title.select.methods.to.propagate.safe.delete"),
                                                methodsToDelete::addAll) {

      @Override
      protected MemberNodeBase<PhpClassMember> createNode(PhpClassMember element, HashSet<PhpClassMember> called, Runnable cancelCallback) {
        return new PhpSafeDeleteMemberNode(project, element, called, cancelCallback);
      }

      @Override
      protected PhpClassMember[] findDeepestSuperMethods(PhpClassMember method) {
        return EMPTY_FUNCTIONS;
      }
    };
  }

  @Override
  public boolean startInWriteAction() {
    return false;
  }

  /**
   * Returns true only if the reference resolves to at least one element and every target is a
   * class member in candidates. For example, a call that resolves both to a private method in
   * candidates and to a method outside them gives false, so ambiguous references never count as
   * exclusive usage.
   */
  private static boolean resolvedToCandidates(PhpReference reference, Collection<PhpClassMember> candidates) {
    ResolveResult[] resolveResults = reference.multiResolve(false);
    if (resolveResults.length == 0) {
      return false;
    }
    for (ResolveResult result : resolveResults) {
      PsiElement element = result.getElement();
      if (!(element instanceof PhpClassMember) || !candidates.contains((PhpClassMember)element)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Tree node whose children are not real callers but the private members used only by this node's
   * member, so expanding a node shows what its deletion would also free.
   */
  public static class PhpSafeDeleteMemberNode extends MemberNodeBase<PhpClassMember> {
    protected PhpSafeDeleteMemberNode(Project project, PhpClassMember method, Set<PhpClassMember> called, Runnable cancelCallback) {
      super(method, called, project, cancelCallback);
    }

    @Override
    protected MemberNodeBase<PhpClassMember> createNode(PhpClassMember caller, HashSet<PhpClassMember> called) {
      return new PhpSafeDeleteMemberNode(myProject, caller, called, myCancelCallback);
    }

    @Override
    protected List<PhpClassMember> computeCallers() {
      PhpClassMember member = getMember();
      // Fields use nothing, so field nodes are leaves.
      return member instanceof Method ? doComputeUnusedCalls((Method)member) : Collections.emptyList();
    }

    @Override
    protected void customizeRendererText(@NotNull final ColoredTreeCellRenderer renderer) {
      PhpClassMember member = getMember();
      if (member instanceof Method) {
        // Fields are shown with a leading "$" as in PHP source; methods are rendered as their
        // declaration.
        PhpMethodNode.doRenderMethod(renderer, (Function)member, isEnabled(), PhpFunctionCodeGenerator.DECLARATION);
      }
      else if (member instanceof Field) {
        PhpMethodNode.doAppend(renderer, isEnabled(), "$" + member.getName());
      }
    }

    private static @NotNull List<PhpClassMember> doComputeUnusedCalls(Method member) {
      // The method itself is filtered out so that a recursive call does not offer it again, and
      // each remaining member must pass usedOnlyIn.
      return collectUsedMemberReferences(member).stream().filter(f -> member != f).distinct().filter(f -> usedOnlyIn(f, member))
        .collect(Collectors.toList());
    }

    /**
     * Only a private member declared in the same class as usedOnlyIn can qualify, and only if
     * hasRefs finds no references to it apart from those inside usedOnlyIn; public, protected and
     * other-class members give false.
     */
    private static boolean usedOnlyIn(PhpClassMember usage, Method usedOnlyIn) {
      if (usage.getModifier().getAccess().isPrivate()) {
        PhpClass clazz = usage.getContainingClass();
        if (clazz != null && usedOnlyIn != null && usedOnlyIn.getContainingClass() == clazz) {
          return !PhpUnusedPrivateMethodInspection.hasRefs(usage, usedOnlyIn, clazz);
        }
      }
      return false;
    }

    private static @NotNull Collection<PhpClassMember> collectUsedMemberReferences(Method member) {
      // Insertion order keeps members in the order the control flow first reaches them, and
      // duplicates collapse.
      final Collection<PhpClassMember> res = new LinkedHashSet<>();
      PhpClass aClass = member.getContainingClass();
      if (aClass == null) {
        return Collections.emptyList();
      }

      // Candidates are limited to the class's own private methods and fields; inherited or
      // non-private members are never offered for deletion.
      Collection<PhpClassMember> privateMembers =
        StreamEx.<PhpClassMember>of(aClass.getOwnMethods()).append(aClass.getOwnFields())
          .filter(m -> m.getModifier().getAccess().isPrivate()).toList();

      // Adds every class member the reference resolves to; processCandidatesUsagesInMethod has
      // already checked that all targets are candidates.
      Consumer<PhpReference> consumer = reference -> {
        for (ResolveResult result : reference.multiResolve(false)) {
          PsiElement element = result.getElement();
          if (element instanceof PhpClassMember) {
            res.add((PhpClassMember)element);
          }
        }
      };
      processCandidatesUsagesInMethod(member, privateMembers, consumer);
      return res;
    }

    public static void processCandidatesUsagesInMethod(Method method,
                                                       final Collection<PhpClassMember> candidates,
                                                       Consumer<PhpReference> consumer) {
      // Each handler returns true so the walk always continues over the whole flow, even after a
      // match.
      PhpControlFlowUtil.processFlow(method.getControlFlow(), new PhpControlFlowUtil.PhpClosureVisitingInstructionProcessor() {

        @Override
        public boolean processPhpCallInstruction(PhpCallInstruction instruction) {
          FunctionReference reference = instruction.getFunctionReference();
          // The cheap name comparison against candidate methods runs before the costlier
          // multiResolve; calls whose name matches no candidate are skipped unresolved.
          if (reference instanceof MethodReference &&
              ContainerUtil.exists(candidates,
                                   m -> m instanceof Method && PhpLangUtil.equalsMethodNames(reference.getName(), m.getName()))) {
            if (resolvedToCandidates(reference, candidates)) {
              consumer.accept(reference);
            }
            return true;
          }
          return true;
        }

        @Override
        public boolean processAccessFieldInObjectContextInstruction(PhpAccessFieldInObjectContextInstruction instruction) {
          return doCheckFieldReference(instruction, instruction.getFieldName());
        }

        @Override
        public boolean processAccessFieldByVariableInstruction(PhpAccessFieldByVariableInstruction instruction) {
          return doCheckFieldReference(instruction, instruction.getFieldName());
        }

        private boolean doCheckFieldReference(PhpInstruction instruction, CharSequence name) {
          // Same name pre-filter as for calls, using PHP field-name comparison against candidate
          // fields only.
          if (!ContainerUtil.exists(candidates, m -> m instanceof Field && PhpLangUtil.equalsFieldNames(m.getName(), name))) {
            return true;
          }

          // The anchor of a field access instruction is cast to FieldReference, and a null anchor
          // is skipped.
          FieldReference reference = (FieldReference)instruction.getAnchor();
          if (reference != null && resolvedToCandidates(reference, candidates)) {
            consumer.accept(reference);
          }
          return true;
        }
      });
    }

    @Override
    protected Condition<PhpClassMember> getFilter() {
      // Excludes the node's own member, so a member never appears as its own child.
      return member -> !getMember().equals(member);
    }
  }
}
