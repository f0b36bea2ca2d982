/*
 * Flags `@covers` tags on PHPUnit test methods whose target is a bare name and offers a quick fix
 * that prepends '::'. A bare name here is one that is not a namespace reference, has no '::'
 * token, and is not a class in the test class's namespace. The visitor checks each own method of a
 * test class. Whether the class doc has `@coversDefaultClass` decides if the message says "method"
 * or "function". The fix locates the enclosing covers tag from the flagged element, rebuilds the
 * whole tag from text and swaps it in.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocCoversTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.inspections.quickfix.PhpQuickFixBase;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.phpunit.PhpUnitUtil;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class PhpUnitCoversFunctionWithoutScopeResolutionOperatorInspection extends PhpInspection {

  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    final PhpElementVisitor visitor = new PhpElementVisitor() {
      @Override
      public void visitPhpClass(PhpClass clazz) {
        if (PhpUnitUtil.isTestClass(clazz)) {
          final PhpIndex index = PhpIndex.getInstance(clazz.getProject());
          // Computed once per class because every method check shares it; it only changes the
          // message wording, never whether a problem is reported.
          final boolean coveredClassTagExists = coveredClassTagExists(clazz);
          for (Method method : clazz.getOwnMethods()) {
            checkMethodCoversDocStaticUsage(method, clazz, index, coveredClassTagExists);
          }
        }
      }

      private void checkMethodCoversDocStaticUsage(@NotNull Method method, @NotNull PhpClass testClass,
                                                   @NotNull PhpIndex index, boolean coveredClassTagExists) {
        final PhpDocComment docComment = method.getDocComment();
        // A method without a doc comment gets an empty array, so the test-method check and the tag
        // loop are both skipped.
        PhpDocTag[] tags = docComment != null ? docComment.getTagElementsByName("@covers") : PhpDocTag.EMPTY_ARRAY;

        if (tags.length > 0 && PhpUnitUtil.isTestMethod(testClass, method)) {
          final String testClassNamespaceName = testClass.getNamespaceName();

          for (PhpDocTag tag : tags) {
            PhpPsiElement firstChild = tag.getFirstPsiChild();
            // For a tag like "@covers foo" the identifier is the leading node of the reference,
            // whose text is "foo".
            PsiElement identifier = firstChild != null ? firstChild.getFirstChild() : null;
            // The tag is reported only if all three checks fail. With namespace "App\Tests" and
            // "@covers Foo", the lookup uses the concatenation of those two names, and a matching
            // class suppresses the problem.
            if (identifier != null &&
                !PhpPsiUtil.isOfType(identifier, PhpElementTypes.NS_REFERENCE) &&
                PhpPsiUtil.getChildOfType(firstChild, PhpDocTokenTypes.DOC_STATIC) == null &&
                index.getClassesByFQN(PhpLangUtil.concat(testClassNamespaceName, identifier.getText())).isEmpty()) {

              // The problem is anchored on the reference element; the fix walks up from it to
              // reach the enclosing covers tag.
              holder.registerProblem(firstChild,
                                     PhpBundle.message("inspection.phpunit.covers.function.without.scope.resolution.operator",
                                                       coveredClassTagExists ? "method" : "function"),
                                     PhpAppendDocStaticFix.INSTANCE);
            }
          }
        }
      }
    };
    return visitor;
  }

  private static boolean coveredClassTagExists(@NotNull PhpClass clazz) {
    final PhpDocComment docComment = clazz.getDocComment();
    return docComment != null && docComment.getTagElementsByName("@coversDefaultClass").length != 0;
  }

  private static class PhpAppendDocStaticFix extends PhpQuickFixBase {

    private static final PhpAppendDocStaticFix INSTANCE = new PhpAppendDocStaticFix();

    @Nls
    @NotNull
    @Override
    public String getFamilyName() {
      return "Prepend function reference with '::'";
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      final PhpDocCoversTag coversTag =
        (PhpDocCoversTag)PhpPsiUtil.getParentByCondition(descriptor.getStartElement(), false, PhpDocCoversTag.class::isInstance);
      if (coversTag != null) {
        final PsiElement firstChild = coversTag.getFirstPsiChild();
        // The replacement is built only when the tag has a reference child; if the factory returns
        // null, nothing is replaced.
        final PhpDocCoversTag newTag =
          firstChild != null
          ? PhpPsiElementFactory.createFromText(project, PhpDocCoversTag.class, createDocCoversTagWithStaticText(firstChild))
          : null;
        if (newTag != null) {
          coversTag.replace(newTag);
        }
      }
    }

    @NotNull
    private static String createDocCoversTagWithStaticText(@NotNull PsiElement elementForStaticPrepend) {
      final StringBuilder reference = new StringBuilder();
      reference.append("/** @covers ");
      reference.append(prependWithDocStatic(elementForStaticPrepend.getText()));
      PsiElement element = elementForStaticPrepend.getNextSibling();

      while (element != null) {
        reference.append(element.getText());
        element = element.getNextSibling();
      }
      reference.append("  */\n");
      return reference.toString();
    }

    @NotNull
    private static String prependWithDocStatic(@NotNull String textForPrepend) {
      String result;
      if (StringUtil.startsWith(textForPrepend, "::")) {
        result = textForPrepend;
        return result;
      }
      // a single leading ':' only needs one more to form '::'
      if (StringUtil.startsWith(textForPrepend, ":")) {
        result = ":" + textForPrepend;
        return result;
      }
      result = "::" + textForPrepend;
      return result;
    }
  }
}
