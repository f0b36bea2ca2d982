/*
 * Offers quick fixes that make one PHP class or interface inherit from another, built by the
 * static getFix factory from an argument class and a declared parameter type. Each fix keeps only
 * the two fully qualified names, and looks the classes up again in PhpIndex when it is applied or
 * previewed. The fix is applied in two steps: first a read-only check on the subclass outside any
 * write action, then the subclass's doApply inside a write action. The subclasses differ only in
 * the edit they make and the keyword shown in the name and preview.
 */
package com.jetbrains.php.lang.inspections.type;

import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.project.Project;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.refactoring.extract.extractInterface.PhpExtractInterfaceProcessor;

import java.util.List;
import java.util.StringJoiner;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds names rather than PSI elements, so the fix does nothing if the lookup no longer finds
 * exactly one class.
 */
public abstract class PhpSetInheritanceBetweenClassesQuickFixBase implements LocalQuickFix {
  @NotNull
  private final String mySubClassFqn;
  @NotNull
  private final String myBaseClassFqn;

  protected PhpSetInheritanceBetweenClassesQuickFixBase(@NotNull String subClassFqn, @NotNull String baseClassFqn) {
    mySubClassFqn = subClassFqn;
    myBaseClassFqn = baseClassFqn;
  }

  @Override
  public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
    return PhpBundle.message(
      "quickfix.set.inheritance.between.classes",
      PhpLangUtil.toShortName(mySubClassFqn),
      inheritanceModifierPresentation(),
      PhpLangUtil.toShortName(myBaseClassFqn)
    );
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    final PhpIndex index = PhpIndex.getInstance(project);
    // getOnlyItem yields null when the name matches no class or several, so the fix is skipped for
    // an ambiguous name.
    final PhpClass subClass = ContainerUtil.getOnlyItem(index.getAnyByFQN(mySubClassFqn));

    if (subClass != null) {
      // The read-only check may prompt the user, so it must run before the write action starts.
      if (!CommonRefactoringUtil.checkReadOnlyStatus(subClass)) {
        return;
      }

      WriteAction.run(() -> {
        doApply(subClass, myBaseClassFqn);
      });
    }
  }

  @Override
  public boolean startInWriteAction() {
    // Returning false lets applyFix run the read-only check first and open its own write action
    // only around the edit.
    return false;
  }

  protected abstract void doApply(@NotNull PhpClass subClass, @NotNull String baseClassFqn);

  protected abstract @NotNull String inheritanceModifierPresentation();

  @Nullable
  static LocalQuickFix getFix(@NotNull PhpClass argumentClass, @NotNull PhpClass declaredParameterClass) {
    // A trait is never offered as a parent.
    if (declaredParameterClass.isTrait()) {
      return null;
    }

    // For an interface parameter, an interface argument gets an extends clause and a class
    // argument gets an implements clause.
    if (declaredParameterClass.isInterface()) {
      return argumentClass.isInterface()
             ? new PhpMakeInterfaceExtendsInterfaceQuickFix(argumentClass.getFQN(), declaredParameterClass.getFQN())
             : new PhpMakeClassImplementInterfaceQuickFix(argumentClass.getFQN(), declaredParameterClass.getFQN());
    }

    // A class is offered a parent only when the argument is a class with no superclass and the
    // parameter class is not final, because PHP allows a single parent and forbids extending a
    // final class.
    return !argumentClass.isInterface() && argumentClass.getSuperFQN() == null && !declaredParameterClass.isFinal()
           ? new PhpMakeClassExtendsClassQuickFix(argumentClass.getFQN(), declaredParameterClass.getFQN())
           : null;
  }

  @Override
  public @NotNull IntentionPreviewInfo generatePreview(@NotNull Project project, @NotNull ProblemDescriptor previewDescriptor) {
    PhpIndex index = PhpIndex.getInstance(project);
    PhpClass subClass = ContainerUtil.getOnlyItem(index.getAnyByFQN(mySubClassFqn));
    PhpClass baseClass = ContainerUtil.getOnlyItem(index.getAnyByFQN(myBaseClassFqn));
    if (subClass == null || baseClass == null) {
      return IntentionPreviewInfo.EMPTY;
    }
    // Short names of the interfaces the subclass implements, used to build the before and after
    // header text.
    List<String> implementedInterfaces = ContainerUtil.map(subClass.getImplementedInterfaces(), PhpNamedElement::getName);
    // The trailing space set as the joiner's suffix means the prefix ends ready for a name, for
    // example "class Foo extends Bar implements ".
    StringJoiner sj = new StringJoiner(" ", "", " ");
    sj.add(subClass.isInterface() ? "interface" : "class");
    sj.add(subClass.getName());
    if (!subClass.isInterface() && subClass.getSuperClass() != null) {
      sj.add("extends");
      sj.add(subClass.getSuperClass().getName());
    }
    sj.add(this.inheritanceModifierPresentation());
    String fileName = subClass.getContainingFile().getName();
    String prefix = sj.toString();
    if (implementedInterfaces.isEmpty()) {
      // With no interfaces, the diff only appends the base name: "class Foo implements " becomes
      // "class Foo implements I".
      return new IntentionPreviewInfo.CustomDiff(PhpFileType.INSTANCE, fileName, prefix, prefix + baseClass.getName());
    }
    else if (this instanceof PhpMakeClassExtendsClassQuickFix) {
      String head = "class " + subClass.getName() + " ";
      String implementsList = "implements " + String.join(", ", implementedInterfaces);
      return new IntentionPreviewInfo.CustomDiff(PhpFileType.INSTANCE, fileName, head + implementsList,
                                                 head + "extends " + baseClass.getName() + " " + implementsList);
    }
    else {
      // Otherwise the base is appended to the list: "class Foo implements A" becomes "class Foo
      // implements A, I".
      String beforeList = String.join(", ", implementedInterfaces);
      String afterList = String.join(", ", ContainerUtil.append(implementedInterfaces, baseClass.getName()));
      return new IntentionPreviewInfo.CustomDiff(PhpFileType.INSTANCE, fileName, prefix + beforeList, prefix + afterList);
    }
  }

  /**
   * Inherits doApply from the interface fix, so both add the name through addImplementClause and
   * differ only in the keyword shown.
   */
  private static class PhpMakeClassImplementInterfaceQuickFix extends PhpMakeInterfaceExtendsInterfaceQuickFix {
    protected PhpMakeClassImplementInterfaceQuickFix(@NotNull String subClassFqn, @NotNull String baseClassFqn) {
      super(subClassFqn, baseClassFqn);
    }

    @Override
    protected @NotNull String inheritanceModifierPresentation() {
      return "implements";
    }
  }

  private static class PhpMakeInterfaceExtendsInterfaceQuickFix extends PhpSetInheritanceBetweenClassesQuickFixBase {
    protected PhpMakeInterfaceExtendsInterfaceQuickFix(@NotNull String subClassFqn, @NotNull String baseClassFqn) {
      super(subClassFqn, baseClassFqn);
    }

    @Override
    protected void doApply(@NotNull PhpClass subClass, @NotNull String baseClassFqn) {
      PhpExtractInterfaceProcessor.addImplementClause(subClass.getProject(), subClass, baseClassFqn);
    }

    protected @NotNull String inheritanceModifierPresentation() {
      return "extends";
    }
  }

  private static class PhpMakeClassExtendsClassQuickFix extends PhpSetInheritanceBetweenClassesQuickFixBase {
    protected PhpMakeClassExtendsClassQuickFix(@NotNull String subClassFqn, @NotNull String baseClassFqn) {
      super(subClassFqn, baseClassFqn);
    }

    @Override
    protected void doApply(@NotNull PhpClass subClass, @NotNull String baseClassFqn) {
      PhpLangUtil.addExtendsClause(subClass, baseClassFqn);
    }

    @Override
    protected @NotNull String inheritanceModifierPresentation() {
      return "extends";
    }
  }
}
