/*
 * Reports PHP classes whose number of own properties or own methods is over a configurable limit,
 * and offers a fix that opens an extract-class dialog. The visitor skips interfaces and test
 * classes. It counts the own fields and own methods that pass two filters, picks a message from
 * the two counts, and registers the problem on the class name identifier, so a class whose
 * identifier is null is never reported. The quick fix groups the class members into clusters,
 * preselects the best cluster and hands the full member list to the extract dialog.
 * createJaccardDistance turns the per-member sets from PhpClassMembersEntitySetMatrix into a
 * JaccardDistance.
 */
package com.jetbrains.php.architecture.complexityMetrics.inspections.clazz;

import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.LocalQuickFixOnPsiElement;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.options.OptPane;
import com.intellij.codeInspection.util.InspectionMessage;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.architecture.complexityMetrics.PhpArchitectureBundle;
import com.jetbrains.php.architecture.complexityMetrics.quickFixes.extractClass.ClassClusteringProvider;
import com.jetbrains.php.architecture.complexityMetrics.quickFixes.extractClass.JaccardDistance;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocProperty;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.type.PhpMissingFieldTypeInspection;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.phpunit.PhpUnitUtil;
import com.jetbrains.php.refactoring.PhpMemberInfo;
import com.jetbrains.php.refactoring.changeSignature.PhpChangeSignatureUsageSearcher;
import com.jetbrains.php.refactoring.extractClass.PhpExtractClassHandler;
import com.jetbrains.php.refactoring.extractClass.PhpExtractMembersToClassDialog;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpClassHasTooManyDeclaredMembersInspection extends PhpInspection {

  /**
   * Default limits. A count must be strictly greater to be reported, so a class with exactly 20
   * properties or exactly 15 methods passes.
   */
  private static final int MAX_NUMBER_OF_PROPERTIES = 20;
  private static final int MAX_NUMBER_OF_METHODS = 15;

  /** @noinspection PublicField*/
  public int myMaxNumberOfProperties = MAX_NUMBER_OF_PROPERTIES;

  /** @noinspection PublicField*/
  public int myMaxNumberOfMethods = MAX_NUMBER_OF_METHODS;

  /**
   * The option ids must match the public field names, because the pane binds to the fields through
   * those strings; each limit can be set from 1 to 1000.
   */
  @Override
  public @NotNull OptPane getOptionsPane() {
    return OptPane.pane(
      OptPane.number("myMaxNumberOfProperties", PhpArchitectureBundle.message("inspection.options.maximum.number.of.fields"), 1, 1000),
      OptPane.number("myMaxNumberOfMethods", PhpArchitectureBundle.message("inspection.options.maximum.number.of.methods"), 1, 1000));
  }

  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {

      @Override
      public void visitPhpClass(PhpClass clazz) {
        if (!isSkipped(clazz)) {
          PsiElement nameIdentifier = clazz.getNameIdentifier();
          if (nameIdentifier != null) {
            Collection<Field> ownProperties =
              ContainerUtil.filter(clazz.getOwnFields(), isPropertyToConsider());
            Collection<Method> ownMethods =
              ContainerUtil.filter(clazz.getOwnMethods(), isMethodToConsider());

            String warningMessage = getWarningMessage(ownProperties, ownMethods);
            if (warningMessage != null) {
              holder.registerProblem(nameIdentifier, warningMessage, getExtractClassQuickFix(clazz));
            }
          }
        }
        super.visitPhpClass(clazz);
      }
    };
  }

  private static @NotNull Condition<Field> isPropertyToConsider() {
    // PhpDocProperties, constants and properties overriding parent ones should be ignored.
    return field ->
      !(field instanceof PhpDocProperty)
        && !field.isConstant()
        && !PhpMissingFieldTypeInspection.overridesFieldOfParentClass(field);
  }

  private static @NotNull Condition<Method> isMethodToConsider() {
    // PhpDocMethods, magic methods and overridden methods should be ignored.
    return method ->
      !(method instanceof PhpDocMethod)
        && !PhpLangUtil.isMagicMethod(method.getName())
        && PhpChangeSignatureUsageSearcher.findDeepestSuperMethod(method, false) == null;
  }

  /**
   * The combined case is checked first so that a class over both limits gets one message naming
   * both counts. With the defaults, 21 properties and 10 methods give the properties message, 21
   * and 16 give the combined one, and 20 and 15 give null, which means no problem is registered.
   */
  private @Nullable @InspectionMessage @NlsSafe String getWarningMessage(@NotNull Collection<Field> ownProperties,
                                                                         @NotNull Collection<Method> ownMethods) {

    if (ownProperties.size() > myMaxNumberOfProperties && ownMethods.size() > myMaxNumberOfMethods) {
      return PhpArchitectureBundle.message("inspection.message.class.has.too.many.own.properties.0.and.methods.1",
                                           ownProperties.size(), ownMethods.size());
    }
    if (ownProperties.size() > myMaxNumberOfProperties) {
      return PhpArchitectureBundle.message("inspection.message.class.has.too.many.own.properties", ownProperties.size());
    }
    if (ownMethods.size() > myMaxNumberOfMethods) {
      return PhpArchitectureBundle.message("inspection.message.class.has.too.many.own.methods", ownMethods.size());
    }
    return null;
  }


  /**
   * For each member the set holds the member itself, the fields it accesses, the members it calls
   * and the same-class methods that use it; the distance between two members is computed from
   * these sets.
   */
  public static @NotNull JaccardDistance<PhpClassMember> createJaccardDistance(List<PhpClassMember> classMembers) {
    PhpClassMembersEntitySetMatrix matrix = new PhpClassMembersEntitySetMatrix(classMembers);
    return new JaccardDistance<>(matrix.getEntitySets());
  }

  /**
   * Interfaces and classes that PhpUnitUtil treats as test classes are never reported.
   */
  private static boolean isSkipped(PhpClass clazz) {
    return clazz.isInterface() || PhpUnitUtil.isTestClass(clazz);
  }

  public static @NotNull LocalQuickFix getExtractClassQuickFix(@NotNull PhpClass containingClass) {
    return new MyLocalQuickFix(containingClass);
  }

  /**
   * The class is stored through LocalQuickFixOnPsiElement, so invoke reads it back with
   * getStartElement instead of using its element arguments.
   */
  private static class MyLocalQuickFix extends LocalQuickFixOnPsiElement {

    private MyLocalQuickFix(@NotNull PhpClass containingClass) {
      super(containingClass);
    }

    /**
     * The fix only opens a modal dialog and edits nothing itself, so it runs outside a write
     * action.
     */
    @Override
    public boolean startInWriteAction() {
      return false;
    }

    @Override
    public @NotNull @IntentionFamilyName String getFamilyName() {
      return PhpArchitectureBundle.message("quickfix.name.extract.class");
    }

    @Override
    public @NotNull String getText() {
      return getFamilyName();
    }

    @Override
    public void invoke(@NotNull Project project,
                       @NotNull PsiFile psiFile,
                       @NotNull PsiElement startElement,
                       @NotNull PsiElement endElement) {
      // The cast holds because the only constructor accepts a PhpClass.
      Set<PhpClassMember> preselectedMembers = getSelectedMembers((PhpClass)getStartElement());

      // Every member of the class is passed to the dialog, with the clustered set marked as
      // preselected.
      final List<PhpMemberInfo> classMembers =
        PhpExtractClassHandler.createClassMembersInfo(PhpExtractClassHandler.getClassMembers((PhpClass)getStartElement()), preselectedMembers);

      PhpExtractMembersToClassDialog dialog = new PhpExtractMembersToClassDialog(classMembers, false);
      dialog.show();
    }

    /**
     * Members are first narrowed by ClassClusteringProvider.filterClassMembers; the clustering
     * then runs on what remains, and the members of the cluster it ranks best are returned.
     */
    public Set<PhpClassMember> getSelectedMembers(PhpClass clazz) {
      List<PhpClassMember> phpClassMembers = PhpExtractClassHandler.getClassMembers(clazz);
      phpClassMembers = ClassClusteringProvider.filterClassMembers(phpClassMembers);

      return ClassClusteringProvider.doClusteringAndGetTheBestCluster(phpClassMembers);
    }

    /**
     * The real action is an interactive dialog, so the preview shows only a message.
     */
    @Override
    public @NotNull IntentionPreviewInfo generatePreview(@NotNull Project project, @NotNull ProblemDescriptor previewDescriptor) {
      return new IntentionPreviewInfo.Html(PhpArchitectureBundle.message("show.extract.members.to.class.dialog"));
    }
  }
}
