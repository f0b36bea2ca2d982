package com.jetbrains.php.lang.inspections.deadcode;

import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.inspections.reference.PhpMembersToReportOptionsPanel;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpElementWithModifier;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/** What the unused declaration inspection shows and leaves out for a declaration. */
public final class PhpUnusedDeclarationPresentation {
  /** Tags of standard PHPDoc; any other tag on a declaration may be a framework's marker of use. */
  private static final Set<String> STANDARD_TAGS = Set.of(
    "@param", "@return", "@var", "@throws", "@see", "@link", "@since", "@deprecated", "@author", "@version", "@todo",
    "@internal", "@inheritdoc", "@method", "@property", "@property-read", "@property-write", "@template", "@package",
    "@license", "@copyright", "@example", "@uses", "@used-by", "@global", "@static", "@final", "@abstract", "@noinspection");

  private PhpUnusedDeclarationPresentation() {
  }

  /** The declaration's PHPDoc tags that are not standard ones, in their order ("@Route", "@api" ...). */
  public static @NotNull Collection<String> getCustomDocTags(@NotNull PhpNamedElement element) {
    Set<String> tags = new LinkedHashSet<>();
    PhpDocComment comment = element.getDocComment();
    if (comment != null) {
      for (PhpDocTag tag : PsiTreeUtil.findChildrenOfType(comment, PhpDocTag.class)) {
        String name = tag.getName();
        if (name.length() > 1 && !STANDARD_TAGS.contains(name.toLowerCase())) tags.add(name);
      }
    }
    return tags;
  }

  /** Whether the options report declarations of the element's visibility (anything that is not a class member is public). */
  public static boolean compareVisibilities(@NotNull PsiElement element, @NotNull PhpMembersToReportOptionsPanel panel) {
    if (!(element instanceof PhpClassMember) || !(element instanceof PhpElementWithModifier member)) {
      return panel.isToReport("public");
    }
    PhpModifier modifier = member.getModifier();
    return panel.isToReport(modifier.isPrivate() ? "private" : modifier.isProtected() ? "protected" : "public");
  }

  /** Whether the project's code patterns or the tool's entry point extensions count the element as used. */
  public static boolean acceptedByPatterns(@NotNull PsiElement element, @NotNull PhpUnusedDeclarationInspection tool) {
    return tool.isSuitedForEntryPoint(element);
  }
}
