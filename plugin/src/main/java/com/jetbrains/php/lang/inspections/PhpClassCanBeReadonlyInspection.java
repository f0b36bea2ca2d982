/*
 * Offers a quick fix that turns an existing PHP class into a readonly one. The fix is bound to a
 * PhpClass; invoke re-checks that element, borrows a readonly token from a parsed throwaway class
 * header, and inserts it with a space before the class keyword. getText names the class by its
 * presentable fully qualified name.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.LocalQuickFixAndIntentionActionOnPsiElement;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Classes whose fields are all readonly, so the class itself can be declared readonly.
 */
public final class PhpClassCanBeReadonlyInspection {
  private PhpClassCanBeReadonlyInspection() {
  }

  /**
   * Adds the "readonly" modifier right before the "class" keyword.
   */
  public static class PhpMakeClassReadonlyQuickFix extends LocalQuickFixAndIntentionActionOnPsiElement {
    public PhpMakeClassReadonlyQuickFix(@NotNull PhpClass subject) {
      super(subject);
    }

    @Override
    public void invoke(@NotNull Project project,
                       @NotNull PsiFile file,
                       @Nullable Editor editor,
                       @NotNull PsiElement startElement,
                       @NotNull PsiElement endElement) {
      PhpClass phpClass = ObjectUtils.tryCast(startElement, PhpClass.class);
      // Returning when the class is already readonly keeps a repeated application from adding a
      // second modifier.
      if (phpClass == null || phpClass.isReadonly()) return;
      PsiElement classKeyword = PhpPsiUtil.getChildOfType(phpClass, PhpTokenTypes.kwCLASS);
      // Without a class keyword token there is no place to insert before, so nothing changes.
      if (classKeyword == null) return;
      // "readonly" lexes as an identifier; it is taken from a throwaway class header.
      PhpClass dummy = PhpPsiElementFactory.createFromText(project, PhpClass.class, "readonly class A {}");
      PsiElement readonly = dummy == null ? null : PhpPsiUtil.getChildOfType(dummy, PhpTokenTypes.IDENTIFIER);
      // If the first identifier found is not readonly, for example the class name A, nothing is
      // inserted.
      if (readonly == null || !"readonly".equals(readonly.getText())) return;
      phpClass.addBefore(readonly, classKeyword);
      // Both inserts target the class keyword, so the space lands between readonly and class,
      // giving "readonly class"; without it the text would read "readonlyclass".
      phpClass.addBefore(PhpPsiElementFactory.createWhiteSpace(project), classKeyword);
    }

    @Override
    public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
      return PhpBundle.message("php.make.class.readonly.quick.fix.family.name");
    }

    @Override
    public @NotNull String getText() {
      PhpClass phpClass = ObjectUtils.tryCast(getStartElement(), PhpClass.class);
      // When the start element is not a PhpClass, the generic family name is shown instead.
      if (phpClass == null) return getFamilyName();
      return PhpBundle.message("intention.name.make.readonly", PhpLangUtil.toPresentableFQN(phpClass.getFQN()));
    }
  }
}
