/*
 * Offers a fix on one class reference inside a type declaration: it either replaces the reference
 * with another type name or, when no new name is given, removes it. The matching entry in the
 * declaration's PHPDoc tag, if there is one, is kept in step with the code. The doc tag is edited
 * first, and then the reference itself is replaced or removed. Doc entries are matched by name
 * without regard to case, and only the first match is changed.
 */
package com.jetbrains.php.lang.annotator;

import com.intellij.codeInspection.LocalQuickFixAndIntentionActionOnPsiElement;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.impl.PhpTypeDeclarationImpl;

import java.util.Collection;
import java.util.Collections;
import java.util.Optional;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpChangeTypeQuickFix extends LocalQuickFixAndIntentionActionOnPsiElement {
  @Nullable
  private final String myNewTypePresentation;
  @NotNull
  private final String myOldTypePresentation;

  public PhpChangeTypeQuickFix(@NotNull ClassReference currentType, @Nullable String newTypePresentation) {
    super(currentType);
    myNewTypePresentation = newTypePresentation;
    myOldTypePresentation = currentType.getText();
  }

  @Override
  public @Nls @NotNull String getText() {
    return myNewTypePresentation == null ?
           PhpBundle.message("quickfix.remove.type", myOldTypePresentation) :
           PhpBundle.message("quickfix.change.type", myNewTypePresentation);
  }

  @Override
  public @Nls @NotNull String getFamilyName() {
    return PhpBundle.message("quickfix.change.type.declaration.family");
  }

  @Override
  public void invoke(@NotNull Project project,
                     @NotNull PsiFile file,
                     @Nullable Editor editor,
                     @NotNull PsiElement startElement,
                     @NotNull PsiElement endElement) {
    // Without an enclosing type declaration there is no doc tag to consult, so nothing is changed.
    PhpTypeDeclarationImpl typeDeclaration = PsiTreeUtil.getParentOfType(startElement, PhpTypeDeclarationImpl.class);
    if (typeDeclaration == null) {
      return;
    }
    if (myNewTypePresentation != null) {
      replaceDocType(typeDeclaration, myOldTypePresentation, myNewTypePresentation);
      // The reference is replaced by a freshly created class reference with the new name.
      startElement.replace(PhpPsiElementFactory.createClassReference(project, myNewTypePresentation));
    }
    else {
      removeDocType(typeDeclaration, myOldTypePresentation);
      // Removal of the code reference is handed to the annotator's union-type removal helper.
      PhpAnnotatorVisitor.PhpRemoveUnionTypeReference.removeClassReference(startElement);
    }
  }

  /**
   * If the doc types already name newType, only the old entry is dropped, so the type is not
   * listed twice: a doc of Foo|Bar with Foo changed to Bar keeps just Bar. Otherwise the first
   * entry named oldType is replaced by a new doc type; with no such entry the doc stays unchanged.
   */
  private static void replaceDocType(@NotNull PhpTypeDeclarationImpl typeDeclaration, @NotNull String oldType, @NotNull String newType) {
    Collection<PhpDocType> docTypes = getDocTypes(typeDeclaration);
    boolean alreadyContainsNewType = docTypes.stream().anyMatch(type -> newType.equalsIgnoreCase(type.getName()));
    if (alreadyContainsNewType) {
      removeFromDocTypes(docTypes, oldType);
      return;
    }
    docTypes.stream()
      .filter(type -> oldType.equalsIgnoreCase(type.getName()))
      .findFirst()
      .ifPresent(docType -> docType.replace(PhpPsiElementFactory.createPhpDocType(typeDeclaration.getProject(), newType)));
  }

  private static void removeDocType(@NotNull PhpTypeDeclarationImpl typeDeclaration, @NotNull String type) {
    removeFromDocTypes(getDocTypes(typeDeclaration), type);
  }

  /**
   * Deletes the first doc type whose name matches, passing DOC_PIPE as the delivery token for the
   * separator; when nothing matches, the doc is left unchanged.
   */
  private static void removeFromDocTypes(Collection<PhpDocType> docTypes, @NotNull String type) {
    docTypes.stream()
      .filter(it -> type.equalsIgnoreCase(it.getName()))
      .findFirst()
      .ifPresent(docTypeToRemove -> PhpCodeEditUtil.removeStatementWithDelivery(docTypeToRemove, PhpDocTokenTypes.DOC_PIPE));
  }

  /**
   * Gives the direct PhpDocType children of the declaration's doc tag, or an empty list when there
   * is no doc tag, so callers need no null check.
   */
  @NotNull
  private static Collection<PhpDocType> getDocTypes(@NotNull PhpTypeDeclarationImpl typeDeclaration) {
    return Optional.ofNullable(typeDeclaration.getDocTag())
      .map(docTag -> PsiTreeUtil.getChildrenOfTypeAsList(docTag, PhpDocType.class))
      .orElse(Collections.emptyList());
  }

}
