package com.jetbrains.php.lang.inspections.phpdoc;

import com.intellij.openapi.project.Project;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocParamTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import org.jetbrains.annotations.NotNull;

/**
 * When a doc comment says no more than the code: a property's comment that holds only a
 * {@code @var} tag naming the type the property already declares.
 */
public final class PhpRedundantDocCommentInspection {
  private PhpRedundantDocCommentInspection() {
  }

  public static boolean isRedundantPropertyDocComment(@NotNull Project project, @NotNull Field field, @NotNull PhpDocComment docComment) {
    PhpDocParamTag varTag = docComment.getVarTag();
    if (varTag == null || PsiTreeUtil.findChildrenOfType(docComment, PhpDocTag.class).size() != 1) return false;
    // any text besides the comment marks and the tag is a description worth keeping
    String rest = docComment.getText().replace(varTag.getText(), "");
    if (!rest.replaceAll("[/*\\s]", "").isEmpty()) return false;
    PhpType declared = field.getDeclaredType();
    return !declared.isEmpty() && declared.global(project).equals(varTag.getType().global(project));
  }
}
