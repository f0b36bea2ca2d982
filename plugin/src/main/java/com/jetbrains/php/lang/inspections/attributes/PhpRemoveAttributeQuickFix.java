/*
 * Deletes the attribute passed to the constructor, which invoke receives as startElement. If the
 * attribute is the only one in its list, the whole list is deleted. Otherwise commaNextTo looks
 * for a separating comma, searching forward first and then backward, and crossing only siblings
 * with blank text. That comma is deleted before the attribute, because the search starts from the
 * attribute's siblings.
 */
package com.jetbrains.php.lang.inspections.attributes;

import com.intellij.codeInspection.LocalQuickFixAndIntentionActionOnPsiElement;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpAttributesList;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Removes an attribute that may not stand where it is. The last attribute of a list takes its whole "#[...]" list
 * along; otherwise the attribute goes with the comma next to it.
 */
public class PhpRemoveAttributeQuickFix extends LocalQuickFixAndIntentionActionOnPsiElement {
  public PhpRemoveAttributeQuickFix(@NotNull PhpAttribute attribute) {
    super(attribute);
  }

  @Override
  public void invoke(@NotNull Project project,
                     @NotNull PsiFile file,
                     @Nullable Editor editor,
                     @NotNull PsiElement startElement,
                     @NotNull PsiElement endElement) {
    PsiElement parent = startElement.getParent();
    // Removing A from `#[A]` alone would leave an empty `#[]`, so the list goes whole.
    if (parent instanceof PhpAttributesList list && list.getAttributes().size() == 1) {
      list.delete();
      return;
    }
    PsiElement comma = commaNextTo(startElement);
    if (comma != null) comma.delete();
    startElement.delete();
  }

  private static @Nullable PsiElement commaNextTo(@NotNull PsiElement attribute) {
    // Searching forward first means that removing A from `#[A, B]` takes the comma after A.
    for (PsiElement e = attribute.getNextSibling(); e != null; e = e.getNextSibling()) {
      if (",".equals(e.getText())) return e;
      // Any non-blank sibling that is not a comma ends the search in that direction, so a comma
      // beyond another attribute is never taken.
      if (!e.getText().isBlank()) break;
    }
    // The last attribute has no comma after it; for B in `#[A, B]` the comma before B is removed
    // instead.
    for (PsiElement e = attribute.getPrevSibling(); e != null; e = e.getPrevSibling()) {
      if (",".equals(e.getText())) return e;
      if (!e.getText().isBlank()) break;
    }
    return null;
  }

  @Override
  public @NotNull String getText() {
    return getFamilyName();
  }

  @Override
  public @NotNull String getFamilyName() {
    return PhpBundle.message("intention.family.name.remove.attribute");
  }
}
