/*
 * Reports a method call or field access whose member is not found in the receiver's class
 * hierarchy but is declared in at least one subclass, so the call only works for some runtime
 * types. Both visits first skip a reference when a reaching-definition analysis over its receiver
 * reports the member as DEFINED, then hand it to check. Check expands the receiver's global types
 * into indexed classes. Each class yields either itself or, when it is abstract, those of its
 * concrete subclasses that lack the member. When more than one class is found during on-the-fly
 * runs, a quick fix repeats the same lookup and shows a navigation popup.
 */
package com.jetbrains.php.lang.inspections;

import com.google.common.base.Predicates;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiEditorUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.findUsages.PhpNamedElementPsiElementListCellRenderer;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.impl.MemberReferenceImpl;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class PhpPossiblePolymorphicInvocationInspection extends PhpInspection {
  /**
   * The fix holds no state, so one shared array serves every registered problem.
   */
  private static final LocalQuickFix[] FIXES = {PhpFindClassesWithoutMemberInHierarchyQuickFix.INSTANCE};

  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpMethodReference(final MethodReference reference) {
        final String methodName = reference.getName();
        final PhpExpression classReference = reference.getClassReference();
        // The analysis needs both the receiver and the name; if either is null, the analysis is
        // skipped and check still runs.
        if (classReference != null && methodName != null) {
          final PhpUndefinedMethodInspection.PhpMethodExistsReachingDFAnalyzer analyzer =
            new PhpUndefinedMethodInspection.PhpMethodExistsReachingDFAnalyzer(classReference, methodName);
          // A DEFINED result at the receiver's access point means the member was established
          // before this use, so nothing is reported.
          if (PhpPossiblePolymorphicInvocationInspection.isEntityDefinedViaFunctionCall(analyzer)) {
            return;
          }
        }
        check(reference);
      }

      @Override
      public void visitPhpFieldReference(FieldReference fieldReference) {
        final String propertyName = fieldReference.getName();
        final PhpExpression classReference = fieldReference.getClassReference();
        if (classReference != null && propertyName != null) {
          final PhpUndefinedFieldInspection.PhpFieldExistsReachingDFAnalyzer analyzer =
            new PhpUndefinedFieldInspection.PhpFieldExistsReachingDFAnalyzer(classReference, propertyName);
          if (PhpPossiblePolymorphicInvocationInspection.isEntityDefinedViaFunctionCall(analyzer)) {
            return;
          }
        }
        check(fieldReference);
      }

      private void check(@NotNull MemberReference memberReference) {
        final ASTNode node = memberReference.getNameNode();
        // The name node is the element that gets highlighted, so without it there is nothing to
        // anchor a problem to.
        if (node == null) return;

        // Any member resolved in the receiver's own hierarchy makes the access valid, so only
        // unresolved references go on to the subclass search.
        if (MemberReferenceImpl.resolveInHierarchy(memberReference).isEmpty()) {
          final Collection<PhpClass> classesWithAmbiguousPolymorphicDeclaration =
            getClassesWithAmbiguousPolymorphicDeclaration(memberReference);
          if (!classesWithAmbiguousPolymorphicDeclaration.isEmpty()) {
            final String message = classesWithAmbiguousPolymorphicDeclaration.size() == 1
                                   ? PhpBundle
                                     .message("potentially.polymorphic.call.single.subclass",
                                              classesWithAmbiguousPolymorphicDeclaration.iterator().next().getName())
                                   : PhpBundle.message("potentially.polymorphic.call.multiple.subclasses");
            // The fix opens an editor popup, so it is offered only on the fly and only when there
            // are several classes to choose from.
            final LocalQuickFix[] fixes = isOnTheFly && classesWithAmbiguousPolymorphicDeclaration.size() > 1
                                          ? FIXES
                                          : LocalQuickFix.EMPTY_ARRAY;
            holder.registerProblem(node.getPsi(), message, fixes);
          }
        }
      }
    };
  }

  /**
   * Returns the distinct classes that make the access ambiguous, or an empty list for a null
   * receiver or one that isStaticReference accepts.
   */
  private static List<PhpClass> getClassesWithAmbiguousPolymorphicDeclaration(@NotNull MemberReference memberReference) {
    final PhpExpression classReference = memberReference.getClassReference();
    if (classReference == null ||
        classReference instanceof ClassReference && PhpLangUtil.isStaticReference((ClassReference)classReference)) {
      return Collections.emptyList();
    }

    final Project project = memberReference.getProject();
    final PhpIndex index = PhpIndex.getInstance(project);
    // Example: a receiver typed A|B gives two FQNs, each FQN may map to several indexed classes,
    // and each class expands to zero or more results; distinct drops a subclass reached through
    // both A and B.
    return classReference.getType().global(project).getTypes().stream()
      .flatMap(fqn -> index.getAnyByFQN(fqn).stream())
      .flatMap(aClass -> hasAmbiguousPolymorphicDeclaration(aClass, memberReference))
      .distinct()
      .collect(Collectors.toList());
  }

  private static Stream<PhpClass> hasAmbiguousPolymorphicDeclaration(PhpClass aClass, MemberReference memberReference) {
    // limit(1) stops the subclass search at the first subclass declaring the member; a count below
    // 1 means no subclass has it, so the class is not ambiguous.
    if (MemberReferenceImpl.lookInSubclasses(aClass.getProject(), memberReference, aClass.getFQN()).limit(1).count() < 1) {
      return Stream.empty();
    }

    // An abstract class is never instantiated itself, so the classes at risk are its concrete
    // subclasses whose own resolveMember finds nothing; if every one of them has the member, the
    // stream is empty and no warning appears.
    if (aClass.isAbstract()) {
      PhpIndex index = PhpIndex.getInstance(aClass.getProject());
      return StreamEx.of(index.getAllSubclasses(aClass.getFQN()))
        .filter(Predicates.not(PhpClass::isAbstract))
        .filter(subClass -> ((MemberReferenceImpl)memberReference).resolveMember(subClass, false).isEmpty());
    }

    // A concrete class lacking the member but having a subclass that declares it is itself the
    // ambiguous case.
    return Stream.of(aClass);
  }

  /**
   * Takes the shared analyzer type so the method and field analyzers both use it; the
   * reaching-definition pass runs from the receiver's access instruction in the control flow.
   */
  private static boolean isEntityDefinedViaFunctionCall(final PhpUndefinedMethodInspection.PhpEntityDefinedViaFunctionCallDFAnalyzer analyzer) {
    final PhpAccessInstruction instruction =
      PhpControlFlowUtil.getAccessInstruction(analyzer.myClassReference, PhpAccessInstruction.class);
    return PhpUndefinedMethodInspection.performReachingDefinition(analyzer, instruction) == PhpUndefinedMethodInspection.Reachability.DEFINED;
  }

  private static class PhpFindClassesWithoutMemberInHierarchyQuickFix implements LocalQuickFix {

    private static final LocalQuickFix INSTANCE = new PhpFindClassesWithoutMemberInHierarchyQuickFix();

    @Nls(capitalization = Nls.Capitalization.Sentence)
    @NotNull
    @Override
    public String getFamilyName() {
      return PhpBundle.message("find.classes.without.member");
    }

    @Override
    public boolean startInWriteAction() {
      // The fix only shows a popup and edits nothing, so it runs outside a write action.
      return false;
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      // The descriptor's start element is the name node's PSI, so the enclosing member reference
      // is found by walking up its parents.
      MemberReference memberReference =
        (MemberReference)PhpPsiUtil.getParentByCondition(descriptor.getStartElement(), MemberReference.INSTANCEOF);
      if (memberReference == null) return;

      Editor editor = PsiEditorUtil.findEditor(memberReference);
      if (editor == null) return;

      // The class list is computed again when the fix is applied rather than being stored with the
      // problem.
      JBPopupFactory.getInstance()
        .createPopupChooserBuilder(getClassesWithAmbiguousPolymorphicDeclaration(memberReference))
        .setRenderer(new PhpNamedElementPsiElementListCellRenderer(false))
        .setItemChosenCallback(element -> element.navigate(true))
        .setTitle(PhpBundle.message("classes.without.member", memberReference.getName()))
        .createPopup()
        .showInBestPositionFor(editor);
    }
  }
}
