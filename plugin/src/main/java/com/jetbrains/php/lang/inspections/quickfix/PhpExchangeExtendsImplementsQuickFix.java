/*
 * Moves the class reference the fix sits on from a class's extends list to its implements list, or
 * the other way round, and rewrites both lists. invoke finds the enclosing class from the
 * reference and picks the source list by membership. It then builds comma-joined texts for both
 * lists, with the moved reference appended at the end of the target list. Each list is then
 * replaced by one parsed from a dummy class declaration.
 */
package com.jetbrains.php.lang.inspections.quickfix;

import com.intellij.codeInspection.LocalQuickFixAndIntentionActionOnPsiElement;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ExtendsList;
import com.jetbrains.php.lang.psi.elements.ImplementsList;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import one.util.streamex.StreamEx;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

/**
 * Moves a class reference of a class declaration from its extends list to its implements list or back: an interface
 * named after "extends", or a class named after "implements".
 */
public class PhpExchangeExtendsImplementsQuickFix extends LocalQuickFixAndIntentionActionOnPsiElement {
  public PhpExchangeExtendsImplementsQuickFix(@NotNull PhpClass clazz, @NotNull ClassReference reference) {
    // Only the reference becomes the fix's element; invoke finds the class again by walking up
    // from it.
    super(reference);
  }

  @Override
  public @NotNull String getText() {
    return getFamilyName();
  }

  @Override
  public @NotNull String getFamilyName() {
    return PhpBundle.message("quickfix.exchange.extends.implements");
  }

  @Override
  public void invoke(@NotNull Project project, @NotNull PsiFile file, @Nullable Editor editor,
                     @NotNull PsiElement startElement, @NotNull PsiElement endElement) {
    // Both this class and the bail-out below are needed, because the fix can be invoked on any
    // element.
    PhpClass clazz = PhpPsiUtil.getParentOfClass(startElement, PhpClass.class);
    // An interface has no implements list to move to.
    if (!(startElement instanceof ClassReference) || clazz == null || clazz.isInterface()) return;
    ExtendsList extendsList = clazz.getExtendsList();
    ImplementsList implementsList = clazz.getImplementsList();
    // Both lists must exist, even if empty, because each one is replaced in place.
    if (extendsList == null || implementsList == null) return;
    boolean fromExtends = extendsList.getReferenceElements().contains(startElement);
    List<ClassReference> from = fromExtends ? extendsList.getReferenceElements() : implementsList.getReferenceElements();
    List<ClassReference> to = fromExtends ? implementsList.getReferenceElements() : extendsList.getReferenceElements();
    // Drops the moved reference by equality and keeps the other references in their order.
    String rest = StreamEx.of(from).remove(startElement::equals).map(PsiElement::getText).joining(", ");
    String moved = StreamEx.of(to).map(PsiElement::getText).append(startElement.getText()).joining(", ");
    String extendsText = fromExtends ? rest : moved;
    String implementsText = fromExtends ? moved : rest;
    // Both texts are computed before either list is replaced. When extendsText is empty, the dummy
    // declaration has no extends clause.
    extendsList.replace(PhpPsiElementFactory.createPhpPsiFromText(
      project, ExtendsList.class, "class A " + (extendsText.isEmpty() ? "" : "extends " + extendsText) + " {}"));
    // Same dummy-declaration parse for the implements list, which is replaced after the extends
    // list.
    implementsList.replace(PhpPsiElementFactory.createPhpPsiFromText(
      project, ImplementsList.class, "class A " + (implementsText.isEmpty() ? "" : "implements " + implementsText) + " {}"));
  }
}
