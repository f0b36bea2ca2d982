/*
 * Supplies the constant-specific parts of the base import fix. These are the "const" keyword for
 * the use statement, candidates found in the PHP index by the reference's text, and a rewrite of
 * the reference to the chosen constant's presentable fully qualified name.
 */
package com.jetbrains.php.lang.inspections.quickfix;

import com.intellij.openapi.project.Project;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;

/**
 * Quick fix that imports a constant ({@code use const}), with candidates found by constant name in
 * the PHP index.
 */
public class PhpImportConstantQuickFix extends PhpBaseImportQuickFix<Constant> {
  private static final String KEYWORD = "const";

  /**
   * The fix holds no state, so one shared instance serves every reference.
   */
  public static final PhpImportConstantQuickFix INSTANCE = new PhpImportConstantQuickFix();

  @Override
  public @NotNull String getFamilyName() {
    return PhpBundle.message("quickfix.import.constant.name");
  }

  @Override
  protected @NotNull String getImportPopupTitle() {
    return PhpBundle.message("quickfix.import.constant.popup.title");
  }

  @Override
  protected Constant[] toArray(@NotNull Collection<Constant> candidates) {
    // The base class needs a typed array of candidates, which a generic collection cannot produce
    // by itself.
    return candidates.toArray(new Constant[0]);
  }

  @Override
  protected String getImportKeyword() {
    return KEYWORD;
  }

  @Override
  protected void replaceReference(@NotNull Project project, @NotNull PhpReference reference, @NotNull String fqn) {
    // the reference becomes the fully qualified name of the constant
    reference.replace(PhpPsiElementFactory.createConstantReference(project, PhpLangUtil.toPresentableFQN(fqn)));
  }

  @Override
  public @NotNull Collection<Constant> getCandidates(@NotNull Project project, @NotNull PhpReference reference) {
    // Looks up by the reference's whole text, so constants of that name in several namespaces can
    // all come back as candidates.
    return PhpIndex.getInstance(project).getConstantsByName(reference.getText());
  }
}
