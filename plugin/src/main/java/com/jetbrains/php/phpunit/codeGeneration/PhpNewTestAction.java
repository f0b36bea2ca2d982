/*
 * Creates a PHP test file through a dialog and then fills the new test class with one generated
 * test method per class member picked in that dialog. getDataProvider finds the source element
 * under the caret, shows PhpNewTestDialog, and only on confirmation reports usage statistics and
 * returns the dialog as the file's data provider. createFile lets the superclass write the file
 * from that data, then inserts the test methods inside a single write command. update renames the
 * action after the class under the caret, but only when a subclass supplies a default test
 * framework.
 */
package com.jetbrains.php.phpunit.codeGeneration;

import com.intellij.internal.statistic.UsageTrigger;
import com.intellij.internal.statistic.beans.ConvertUsagesUtil;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.testIntegration.TestFinderHelper;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.actions.PhpNewBaseAction;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.templates.PhpCreateFileFromTemplateDataProvider;
import com.jetbrains.php.testFramework.PhpTestCreateInfo;

import java.util.Collection;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpNewTestAction extends PhpNewBaseAction {

  /**
   * Common start of every usage descriptor; reportAction escapes each suffix before appending it.
   */
  private static final String STATISTIC_PREFIX = "php.new.test";

  public PhpNewTestAction() {
    this(PhpBundle.message("actions.new.test.class.action.name"), PhpBundle.message("actions.new.test.class.action.description"), PhpIcons.PHP_TEST_FILE);
  }

  /**
   * Subclasses pass their own texts and icon; the public constructor uses the generic new-test
   * ones.
   */
  protected PhpNewTestAction(@NotNull String actionName, @NotNull String description, @NotNull Icon icon) {
    super(actionName, description, icon);
  }

  /**
   * A cancelled dialog returns null, so nothing is created or reported. The target element is
   * computed once so the dialog and the statistics see the same caret context.
   */
  @Override
  @Nullable
  protected PhpNewTestDialog getDataProvider(@NotNull Project project, @NotNull PsiDirectory directory,
                                                     @Nullable PsiFile root, @Nullable Editor editor) {
    final PhpNamedElement targetElement = getTargetElement(root, editor);
    final PhpNewTestDialog dialog = new PhpNewTestDialog(project, directory, root, getDefaultTestCreateInfo(project), targetElement);
    if (!dialog.showAndGet()) return null;
    reportStatistics(dialog, targetElement);
    return dialog;
  }

  private void reportStatistics(@NotNull PhpNewTestDialog dataProvider, @Nullable PhpNamedElement targetElement) {
    reportAction(getTargetElementStatus(targetElement));

    // Example: a framework named PHPUnit with no members selected gives the suffix " with
    // framework PHPUnit without selected methods".
    String testMethodsStatus = dataProvider.getSelectedClassMembers().isEmpty() ? " without selected methods" : "";
    reportAction(" with framework " + dataProvider.getSelectedTestCreateInfo().getName() +
                 testMethodsStatus);

    // Reported only when the dialog says the library was changed, tagged with this action's own
    // display text so the entry point used can be told apart.
    if (dataProvider.isLibraryChanged()) {
      reportAction(".library.changed from " + getTemplatePresentation().getText());
    }
    // A selected member whose file differs (by reference) from the target's file is counted as
    // inherited. Without a target element there is nothing to compare against, so the check is
    // skipped.
    final PsiFile targetFile = targetElement != null ? targetElement.getContainingFile() : null;
    if (targetFile != null &&
        dataProvider.isInheritedMembersOptionSelected() &&
        dataProvider.getSelectedClassMembers()
                    .stream()
                    .anyMatch(m -> m.getContainingFile() != targetFile)) {
      reportAction(" with inherited member selected");
    }
  }

  /**
   * Anything other than a class or a method, including null, gets the last suffix.
   */
  @NotNull
  private static String getTargetElementStatus(@Nullable PhpNamedElement element) {
    if (element instanceof PhpClass) {
      return " from class";
    }
    else if (element instanceof Method) {
      return " from method";
    }
    return " without target element";
  }

  /**
   * The suffix holds spaces and dots, so it is escaped before being joined to the prefix, as in "
   * from class" after "php.new.test".
   */
  private static void reportAction(@NotNull String descriptorSuffix) {
    UsageTrigger.trigger(STATISTIC_PREFIX + ConvertUsagesUtil.escapeDescriptorName(descriptorSuffix));
  }

  /**
   * Maps the PSI leaf at the caret to the source element a test would cover. Returns null without
   * an editor or file, or when that element is not a PhpNamedElement.
   */
  @Nullable
  private static PhpNamedElement getTargetElement(@Nullable PsiFile file, @Nullable Editor editor) {
    PsiElement targetElement = editor != null && file != null
                               ? TestFinderHelper.findSourceElement(PsiUtilCore.getElementAtOffset(file, editor.getCaretModel().getOffset()))
                               : null;
    return ObjectUtils.tryCast(targetElement, PhpNamedElement.class);
  }

  /**
   * This action has no default framework, so the dialog receives null and update keeps the generic
   * text. Subclasses return a specific framework here.
   */
  @Nullable
  protected PhpTestCreateInfo getDefaultTestCreateInfo(@NotNull Project project) {
    return null;
  }

  @Nullable
  @Override
  protected PsiFile createFile(@NotNull Project project, @NotNull PhpCreateFileFromTemplateDataProvider dataProvider) {
    PsiFile createdTestClassFile = super.createFile(project, dataProvider);

    // Only a PhpNewTestDialog carries selected members; any other provider just gets the plain
    // template file.
    if (createdTestClassFile != null && dataProvider instanceof PhpNewTestDialog) {
      addTestMethods(project, (PhpNewTestDialog)dataProvider, createdTestClassFile);
    }

    return createdTestClassFile;
  }

  /**
   * This three-argument overload returns null. This action takes its data from the four-argument
   * overload above, which also receives the editor.
   */
  @Nullable
  @Override
  protected PhpCreateFileFromTemplateDataProvider getDataProvider(@NotNull Project project,
                                                                  @NotNull PsiDirectory directory,
                                                                  @Nullable PsiFile targetFile) {
    return null;
  }

  private static void addTestMethods(@NotNull Project project, @NotNull PhpNewTestDialog dataProvider, @NotNull PsiFile file) {
    Collection<PhpClassMember> members = dataProvider.getSelectedClassMembers();
    // Returning early here means no write command is started when there is nothing to add.
    if (members.isEmpty()) return;

    // The first PhpClass in the generated file is taken as the test class. If the template
    // produced none, no methods are added.
    final PhpClass testClass = PsiTreeUtil.findChildOfType(file, PhpClass.class);
    if (testClass == null) return;
    // PSI edits must run in a write command. One command wraps every insert, so the whole batch
    // undoes as one step.
    WriteCommandAction.runWriteCommandAction(project, () -> {
      PhpTestCreateInfo testCreateInfo = dataProvider.getSelectedTestCreateInfo();
      for (PhpClassMember member : members) {
        // The chosen framework builds each method's text from the tested class FQN and the member
        // name. That text is parsed into a Method and inserted together with its doc comment.
        final Method testMethod = PhpPsiElementFactory.createMethod(project, testCreateInfo.getTestMethodText(project,
                                                                                                              dataProvider.getTargetClassFqn(),
                                                                                                              member.getName()));
        PhpCodeEditUtil.insertClassMemberWithPhpDoc(testClass, testMethod, testMethod.getDocComment());
      }
    });
  }

  @Override
  public void update(AnActionEvent e) {
    super.update(e);

    final Presentation presentation = e.getPresentation();
    // Only a visible presentation is refined. With strict set to false, a class target counts as
    // its own parent, so a method target resolves to its containing class. For class Foo the text
    // becomes getDefaultTestName("Foo").
    if (presentation.isVisible()) {
      PsiFile data = getFile(e.getDataContext());
      PhpClass aClass = PsiTreeUtil.getParentOfType(getTargetElement(data, e.getDataContext().getData(CommonDataKeys.EDITOR)), PhpClass.class, false);
      if (aClass != null) {
        final String name = aClass.getName();
        final PhpTestCreateInfo phpTestCreateInfo = getDefaultTestCreateInfo(aClass.getProject());
        if (phpTestCreateInfo != null) {
          presentation.setText(phpTestCreateInfo.getDefaultTestName(name));
        }
      }
    }
  }
}
