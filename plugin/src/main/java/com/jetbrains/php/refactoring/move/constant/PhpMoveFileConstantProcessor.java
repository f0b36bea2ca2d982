/*
 * Moves file-level constants into a class and rewrites their uses as class constant accesses.
 * findUsages collects every reference to each constant. performMainRefactoring then works in three
 * passes: it rewrites the references, inserts a class constant for each moved constant, and
 * removes the original declarations. The last two passes must keep this order, because the
 * insertion reads each declaration's value text. A separate static helper rewrites a reference to
 * the short name it is imported under, adding a use statement when it can.
 */
package com.jetbrains.php.refactoring.move.constant;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.intentions.PhpReplaceWithAliasIntention;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpGroupUseElement.PhpUseKeyword;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.refactoring.PhpAliasImporter;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.refactoring.PhpBaseRefactoringProcessor;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.refactoring.ui.UsageViewDescriptorAdapter;
import com.intellij.usageView.UsageInfo;
import com.intellij.usageView.UsageViewDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Moves constants declared in a file ("const A = 1;").
 */
public class PhpMoveFileConstantProcessor extends PhpBaseRefactoringProcessor {
  private final Collection<Constant> myConstants;
  private final PhpClass myTargetClass;

  /**
   * Moves the constants into the class as class constants (public, as no modifier is written); their references become Class::NAME.
   */
  public PhpMoveFileConstantProcessor(@NotNull Collection<Constant> constants, @NotNull PhpClass targetClass) {
    super(targetClass.getProject());
    myConstants = constants;
    myTargetClass = targetClass;
  }

  @Override
  protected @NotNull UsageViewDescriptor createUsageViewDescriptor(UsageInfo @NotNull [] usages) {
    return new UsageViewDescriptorAdapter() {
      @Override
      public PsiElement @NotNull [] getElements() {
        return myConstants.toArray(PsiElement.EMPTY_ARRAY);
      }

      @Override
      public String getProcessedElementsHeader() {
        return PhpMoveFileConstantDelegate.getRefactoringNameText();
      }
    };
  }

  @Override
  protected UsageInfo @NotNull [] findUsages() {
    List<UsageInfo> usages = new ArrayList<>();
    for (Constant constant : myConstants) {
      // allScope covers the project and its libraries, so references outside the project's own
      // files are collected as well.
      for (PsiReference reference : ReferencesSearch.search(constant, GlobalSearchScope.allScope(myProject)).findAll()) {
        // Usages are plain UsageInfo objects, and the refactoring itself decides by element type
        // which ones to rewrite.
        usages.add(new UsageInfo(reference));
      }
    }
    return usages.toArray(UsageInfo.EMPTY_ARRAY);
  }

  @Override
  protected void performMainRefactoring(UsageInfo[] usages) {
    // For a target class "\App\Config", a reference FOO becomes "\App\Config::FOO", parsed out of
    // the text "echo \App\Config::FOO;".
    String classFqn = myTargetClass.getFQN();
    for (UsageInfo usage : usages) {
      PsiElement element = usage.getElement();
      // Any usage whose element is not a constant reference, or is no longer valid, is left
      // unchanged.
      if (element instanceof ConstantReference && element.isValid()) {
        ClassConstantReference reference =
          PhpPsiElementFactory.createFromText(myProject, ClassConstantReference.class, "echo " + classFqn + "::" + ((ConstantReference)element).getName() + ";");
        // If the parsed text yields no class constant reference, the old reference stays as it
        // was.
        if (reference != null) {
          element.replace(reference);
        }
      }
    }
    for (Constant constant : myConstants) {
      // A constant without a value is written into the class with the value text "null".
      PsiElement value = constant.getValue();
      PhpPsiElement classConstant = PhpPsiElementFactory.createClassConstant(myProject, null, constant.getName(),
                                                                             value != null ? value.getText() : "null");
      PhpCodeEditUtil.insertClassMember(myTargetClass, classConstant);
    }
    // Deletion runs only after every constant has been inserted, because each insertion copies the
    // text of a declaration's value.
    for (Constant constant : myConstants) {
      deleteOriginalConstantDeclaration(constant);
    }
  }

  @Override
  protected @NotNull String getCommandName() {
    return PhpMoveFileConstantDelegate.getRefactoringNameText();
  }

  /**
   * Removes the constant from its "const" statement with the comma before it; the statement goes too when the
   * constant was its only one.
   */
  public static void deleteOriginalConstantDeclaration(@NotNull Constant constant) {
    PhpCodeEditUtil.removeStatementWithDelivery(constant, PhpTokenTypes.opCOMMA);
  }

  /**
   * Writes the reference by the name it is imported under in the scope of {@code context}, adding
   * a use statement when the short name is free; a reference that can't be imported stays.
   */
  public static void replaceReferenceWithResolvedImport(@NotNull Project project, @NotNull PsiElement context,
                                                        @NotNull PhpReference reference) {
    String fqn = reference.getFQN();
    PhpPsiElement scope = PhpCodeInsightUtil.findScopeForUseOperator(context);
    // Nothing changes when the reference has no FQN, when context has no scope for use statements,
    // or when the reference kind can't be imported.
    if (fqn == null || scope == null || !PhpCodeInsightUtil.isImportSupported(reference)) return;
    // Constant and function references take their own use keyword, and every other reference is
    // imported as a class.
    PhpUseKeyword keyword = reference instanceof ConstantReference ? PhpUseKeyword.CONSTANT
                          : reference instanceof FunctionReference ? PhpUseKeyword.FUNCTION : PhpUseKeyword.CLASS;
    // A name already imported in the scope, alias included, is reused, and then no use statement
    // is added.
    String name = PhpCodeInsightUtil.findImportedName(scope, fqn, keyword);
    if (name == null && PhpCodeInsightUtil.canImport(scope, fqn, keyword)) {
      // nullize turns an empty keyword value into null before the use statement is inserted.
      PhpAliasImporter.insertUseStatementWithKeyword(StringUtil.nullize(keyword.getValue()), fqn, null, scope);
      // The new import's name is the last segment of the FQN, so "\App\Util\format" gives
      // "format".
      name = PhpLangUtil.toShortName(fqn);
    }
    if (name != null) {
      PhpReplaceWithAliasIntention.replaceReference(project, reference, name);
    }
  }
}
