/*
 * Starts a pull-up from a single selected element. It finds the enclosing class and stops with a
 * hint if that class has no members or no parent class or interface. It pre-checks the member
 * under the caret and opens PhpPullUpDialog with every candidate target. collectAllParentClasses
 * lists superclasses first. After them come the interfaces of the class and of each superclass,
 * each listed only once.
 */
package com.jetbrains.php.refactoring.pullPush.pullUp;

import com.intellij.lang.findUsages.DescriptiveNameUtil;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.util.Processor;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.refactoring.PhpMemberInfo;
import com.jetbrains.php.refactoring.PhpMemberInfoStorage;
import com.jetbrains.php.refactoring.pullPush.PhpPullPushBaseHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PhpPullUpHandler extends PhpPullPushBaseHandler {

  public static final String REFACTORING_NAME = RefactoringBundle.message("pull.members.up.title");
  public static final String HELP_ID = "members.pull.up";
  private static final Logger LOG = Logger.getInstance(PhpPullUpHandler.class.getName());

  public void invoke(@NotNull final Project project, @NotNull final PsiElement[] elements, DataContext dataContext) {

    // Any selection other than exactly one element does nothing.
    if (elements.length != 1) {
      return;
    }

    final PsiElement element = elements[0];
    final PhpClass aClass = extractClass(element);
    // extractClass comes from the base handler; a null result fails the assertion.
    LOG.assertTrue(aClass != null);

    final PhpMemberInfoStorage memberInfoStorage = new PhpMemberInfoStorage(aClass);
    if (memberInfoStorage.getClassMemberInfos(aClass).isEmpty()) {
      CommonRefactoringUtil.showErrorHint(project, myEditor, "No members to pull up found", REFACTORING_NAME, getHelpId());
      return;
    }

    // These parents become the target choices offered in the dialog.
    final Collection<PhpClass> superClasses = collectAllParentClasses(aClass);

    if (superClasses.isEmpty()) {
      final String message = RefactoringBundle.getCannotRefactorMessage(RefactoringBundle
                                                                          .message("class.does.not.have.base.classes.interfaces.in.current.project",
                                                                                   DescriptiveNameUtil
                                                                                     .getDescriptiveName(aClass)));
      CommonRefactoringUtil.showErrorHint(project, myEditor, message, REFACTORING_NAME, getHelpId());
      return;
    }

    for (PhpMemberInfo member : memberInfoStorage.getClassMemberInfos(aClass)) {
      // Matching uses the PSI manager's equivalence rather than identity, and only the first
      // matching member is pre-checked, for example the method the caret was on.
      if (aClass.getManager().areElementsEquivalent(member.getMember(), element)) {
        member.setChecked(true);
        break;
      }
    }

    final PhpPullUpDialog dialog = new PhpPullUpDialog(project, aClass, superClasses, memberInfoStorage);
    dialog.show();
  }

  public static List<PhpClass> collectAllParentClasses(@NotNull final PhpClass original) {
    final List<PhpClass> classes = new ArrayList<PhpClass>();
    final Processor<PhpClass> classCollector = createClassCollector(classes);

    // An interface has no superclass chain, so for it only parent interfaces are gathered.
    if (!original.isInterface()) {
      PhpClassHierarchyUtils.processSuperClasses(original, false, false, classCollector);
    }

    final Collection<PhpClass> interfaces = new LinkedHashSet<PhpClass>();
    final Processor<PhpClass> interfaceCollector = createClassCollector(interfaces);

    PhpClassHierarchyUtils.processSuperInterfaces(original, false, true, interfaceCollector);
    // Interfaces of each superclass are added after those of the class itself, in the order the
    // superclasses were found.
    for (PhpClass clazz : classes) {
      PhpClassHierarchyUtils.processSuperInterfaces(clazz, false, true, interfaceCollector);
    }

    // Superclasses always precede interfaces in the returned list.
    classes.addAll(interfaces);
    
    return classes;
  }

  private static Processor<PhpClass> createClassCollector(@NotNull final Collection<PhpClass> collection) {
    return new Processor<PhpClass>() {
      public boolean process(final PhpClass PhpClass) {
        collection.add(PhpClass);
        // Returning true keeps the hierarchy walk going, so every reached class is collected.
        return true;
      }
    };
  }

  @Override
  protected String getHelpId() {
    return HELP_ID;
  }

  @Override
  protected String getRefactoringName() {
    return REFACTORING_NAME;
  }

  @Override
  protected String getErrorMessageForCaretPosition() {
    return RefactoringBundle.message("the.caret.should.be.positioned.inside.a.class.to.pull.members.from");
  }
}
