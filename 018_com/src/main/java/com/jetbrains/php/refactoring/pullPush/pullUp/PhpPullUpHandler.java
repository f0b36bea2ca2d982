/*
 * Starts the pull-up refactoring for a PHP class. invoke finds the class from the one selected
 * element and builds its member infos. It then gathers the parent classes and interfaces the
 * members could move to, and opens the dialog. It stops with an error hint when the class has no
 * members to pull or no parents at all. collectAllParentClasses returns the superclasses first,
 * then the interfaces of the class and of each superclass. Each list is filled by a collector
 * processor that accepts every class it is given.
 */
package com.jetbrains.php.refactoring.pullPush.pullUp;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.usageView.UsageViewUtil;
import com.intellij.util.Processor;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.refactoring.pullPush.PhpMemberInfo;
import com.jetbrains.php.refactoring.pullPush.PhpMemberInfoStorage;
import com.jetbrains.php.refactoring.pullPush.PhpPullPushBaseHandler;

import java.util.ArrayList;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class PhpPullUpHandler extends PhpPullPushBaseHandler {

  public static final String REFACTORING_NAME = RefactoringBundle.message("pull.members.up.title");
  public static final String HELP_ID = "members.pull.up";
  private static final Logger LOG = Logger.getInstance(PhpPullUpHandler.class.getName());

  @Override
  public void invoke(@NotNull final Project project, @NotNull PsiElement[] elements, DataContext dataContext) {
    // Only a single selection is handled; any other count returns silently, without an error hint.
    if (elements.length != 1) {
      return;
    }
    PsiElement element = elements[0];
    PhpClass aClass = extractClass(element);
    // extractClass is expected to have found a class; the assertion only logs, so a null here
    // would fail on the next line when the storage is built.
    LOG.assertTrue(aClass != null);
    PhpMemberInfoStorage memberInfoStorage = new PhpMemberInfoStorage(aClass);
    if (memberInfoStorage.getClassMemberInfos(aClass).isEmpty()) {
      CommonRefactoringUtil.showErrorHint(project, myEditor, "No members to pull up found", REFACTORING_NAME, getHelpId());
      return;
    }
    final Collection<PhpClass> superClasses = collectAllParentClasses(aClass);
    if (superClasses.isEmpty()) {
      final String message = RefactoringBundle.getCannotRefactorMessage(RefactoringBundle.message("class.does.not.have.base.classes.interfaces.in.current.project",
                                                                                    UsageViewUtil.getDescriptiveName(aClass)));
      CommonRefactoringUtil.showErrorHint(project, myEditor, message, REFACTORING_NAME, getHelpId());
      return;
    }
    // Pre-checks at most one member, the first whose element is equivalent to the selection, so
    // the dialog opens with it ticked; if none matches, no member is checked here.
    for (PhpMemberInfo member : memberInfoStorage.getClassMemberInfos(aClass)) {
      if (aClass.getManager().areElementsEquivalent(member.getMember(), element)) {
        member.setChecked(true);
        break;
      }
    }
    PhpPullUpDialog dialog = new PhpPullUpDialog(project, aClass, superClasses, memberInfoStorage);
    dialog.show();
  }

  /**
   * Order of the result: superclasses (non-interfaces only), then interfaces reached from the
   * class and from each collected superclass; nothing here removes duplicates across these walks.
   */
  protected static Collection<PhpClass> collectAllParentClasses(@NotNull final PhpClass orig) {
    Collection<PhpClass> l = new ArrayList<PhpClass>();

    Processor<PhpClass> classProcessor = createClassCollector(l);

    // An interface has no superclass chain to walk, so for interfaces only parent interfaces are
    // collected below.
    if (!orig.isInterface()) {
      PhpClassHierarchyUtils.processSuperClasses(orig, false, false, classProcessor);
    }

    // Interfaces go into a separate list so the loop over l does not add to the collection it is
    // iterating; they are appended to l at the end.
    Collection<PhpClass> interfaces = new ArrayList<PhpClass>();
    Processor<PhpClass> interfaceProcessor = createClassCollector(interfaces);
    PhpClassHierarchyUtils.processSuperInterfaces(orig, false, true, interfaceProcessor);
    for (PhpClass cl : l) {
      PhpClassHierarchyUtils.processSuperInterfaces(cl, false, true, interfaceProcessor);
    }
    l.addAll(interfaces);
    return l;
  }

  /**
   * The processor always returns true, so a hierarchy walk never stops early and every class it
   * visits is added.
   */
  private static Processor<PhpClass> createClassCollector(@NotNull final Collection<PhpClass> collection) {
      return new Processor<PhpClass>() {
          @Override
          public boolean process(PhpClass phpClass) {
              collection.add(phpClass);
              return  true;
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
