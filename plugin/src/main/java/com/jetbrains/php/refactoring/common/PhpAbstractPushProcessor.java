/*
 * Moves the selected PHP fields and methods out of the source class into each target class named
 * by the usages, then deletes them from the source. performRefactoring gathers the members and
 * records the class names they use once, then for each target adds the members and imports those
 * names into the target's use scope. Only after every target is done are the originals removed.
 * refreshElements may replace the source class before this runs, and the two helpers at the end
 * let subclasses collect class references and add use statements themselves.
 */
package com.jetbrains.php.refactoring.common;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.refactoring.BaseRefactoringProcessor;
import com.intellij.usageView.UsageInfo;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclaration;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;
import com.jetbrains.php.refactoring.PhpMemberInfo;
import com.jetbrains.php.refactoring.PhpRefactoringUtil;
import com.jetbrains.php.refactoring.importReferences.PhpClassReferenceResolver;
import com.jetbrains.php.refactoring.pushDown.PhpPushDownHandler;
import com.jetbrains.php.refactoring.pushDown.PhpPushDownProcessor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public abstract class PhpAbstractPushProcessor extends BaseRefactoringProcessor {
  /**
   * Messages are logged under the push-down processor's category, whichever subclass is running.
   */
  protected final static Logger LOG = Logger.getInstance(PhpPushDownProcessor.class.getName());
  protected PhpClass myClass;
  protected final Collection<PhpMemberInfo> mySelectedMemberInfos;

  public PhpAbstractPushProcessor(Project project, PhpClass clazz, Collection<PhpMemberInfo> selectedMemberInfos) {
    super(project);
    myClass = clazz;
    mySelectedMemberInfos = selectedMemberInfos;
  }

  protected void refreshElements(@NotNull PsiElement[] elements) {

    // Only an array holding exactly one PhpClass replaces the source class; an empty, longer or
    // differently typed array leaves myClass as it was.
    boolean condition = elements.length == 1 && elements [0] instanceof PhpClass;
    if (condition) {
      myClass = (PhpClass) elements [0];
    }
  }

  protected void performRefactoring(@NotNull UsageInfo[] usages) {
    List<Method> methods = new ArrayList<Method>();
    List<Field> fields = new ArrayList<Field>();
    // The class names the members use where they stand now, imported into each target as pull up does.
    PhpClassReferenceResolver referenceResolver = new PhpClassReferenceResolver();
    // One resolver serves all targets, so the class names are gathered from the original members
    // before any copying or removal.
    for (PhpMemberInfo member : mySelectedMemberInfos) {
      PhpPsiElement element = member.getMember();
      referenceResolver.processElement(element);
      if (element instanceof Method) {
        methods.add((Method)element);
      }
      if (element instanceof Field) {
        // The type a field declares stands in its declaration list, not under the field.
        PhpTypeDeclaration type = ((Field)element).getTypeDeclaration();
        if (type != null) referenceResolver.processElement(type);
        fields.add((Field)element);
      }
    }

    for (UsageInfo usage : usages) {
      // Every usage is expected to point at a PhpClass; a null element fails the assertion.
      PhpClass targetClass = (PhpClass)usage.getElement();
      LOG.assertTrue(targetClass != null);
      PhpRefactoringUtil.addMethods(targetClass, methods, false);
      PhpRefactoringUtil.addFields(targetClass, fields, false);
      referenceResolver.importReferences(PhpCodeInsightUtil.findScopeForUseOperator(targetClass), targetClass);
    }

    // Removal waits until every target has received the members, since each add takes the original
    // elements as its source.
    PhpPsiUtil.removeFields(fields);
    PhpPsiUtil.removeMethods(methods);
  }

  /**
   * Appends to the caller's list each class reference under the element whose FQN is not a
   * primitive type, so a reference to int is skipped; repeated references are all kept.
   */
  protected void findClassReferences(final List<ClassReference> classReferences, PhpPsiElement element) {
    element.accept(new PhpRecursiveElementVisitor() {
      @Override
      public void visitPhpClassReference(ClassReference classReference) {
        if (!PhpType.isPrimitiveType(classReference.getFQN())) {
          classReferences.add(classReference);
        }
      }
    });
  }

  protected String getCommandName() {
    return PhpPushDownHandler.REFACTORING_NAME;
  }

  /**
   * A use statement is inserted only when the reference's namespace differs from the target's, and
   * it goes into the target's use scope; a name listed twice is inserted twice.
   */
  protected void insertUseIfNeeded(List<ClassReference> classReferences, PhpClass targetClass) {
    for (ClassReference ref : classReferences) {
      if (!ref.getNamespaceName().equals(targetClass.getNamespaceName())) {
        PhpCodeEditUtil.insertUseStatement(ref.getFQN(), PhpCodeInsightUtil.findScopeForUseOperator(targetClass));
      }
    }
  }
}
