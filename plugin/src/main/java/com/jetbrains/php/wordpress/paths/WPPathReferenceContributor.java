/*
 * Registers three reference providers that turn parts of PHP code into file references for
 * WordPress template paths. A concatenation whose first child is a function call gets references
 * from WPFileReferenceSet. A string literal inside get_header, get_footer or get_sidebar gets
 * references whose file name carries that function's prefix. A string literal inside
 * get_template_part gets references only when it is the first or second argument. The patterns
 * only narrow by the enclosing element's name, so each string provider re-checks the resolved
 * call's fully qualified name before building references.
 */
package com.jetbrains.php.wordpress.paths;

import com.intellij.patterns.PlatformPatterns;
import com.intellij.patterns.StandardPatterns;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceContributor;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.PsiReferenceRegistrar;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReference;
import com.intellij.util.ObjectUtils;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.patterns.PhpPatterns;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.wordpress.hooks.WPHookUtils;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class WPPathReferenceContributor extends PsiReferenceContributor {

  /**
   * Fully qualified form with a leading backslash, as compared against FunctionReference.getFQN;
   * it is converted with toPresentableFQN for the registration pattern.
   */
  public static final String GET_TEMPLATE_PART_FUNCTION_NAME = "\\get_template_part";

  /**
   * Keys are fully qualified function names and values are file prefixes. For example,
   * get_header('shop') looks up "header" and becomes "header-shop".
   * WPSimpleTemplateFunctionFileReferenceSet also reads this map.
   */
  static final Map<String, String> SUPPORTED_FUNCTIONS_TO_FILE_PREFIXES_MAP = Map.of(
    "\\get_footer", "footer",
    "\\get_header", "header",
    "\\get_sidebar", "sidebar"
  );

  @Override
  public void registerReferenceProviders(@NotNull PsiReferenceRegistrar registrar) {
    // Matches a concatenation that begins with a call, such as a call joined with a relative file
    // path by the dot operator.
    registrar.registerReferenceProvider(PlatformPatterns.psiElement()
                                          .withElementType(PhpElementTypes.CONCATENATION_EXPRESSION)
                                          .withFirstChild(PlatformPatterns.psiElement(FunctionReference.class)),
                                        new WPPathReferenceProvider());
    // The map keys go through toPresentableFQN so the name pattern compares in the form it
    // expects, while the provider still compares the backslash-prefixed keys.
    registrar.registerReferenceProvider(PlatformPatterns.psiElement(StringLiteralExpression.class)
                                          .inside(PhpPatterns
                                                    .phpWithName(StandardPatterns.string().oneOf(ContainerUtil.map(SUPPORTED_FUNCTIONS_TO_FILE_PREFIXES_MAP.keySet(), PhpLangUtil::toPresentableFQN)))),
                                        new WPSimpleTemplateFunctionReferenceProvider());
    registrar.registerReferenceProvider(PlatformPatterns.psiElement(StringLiteralExpression.class)
                                          .inside(PhpPatterns
                                                    .phpWithName(StandardPatterns.string().oneOf(PhpLangUtil.toPresentableFQN(GET_TEMPLATE_PART_FUNCTION_NAME)))),
                                        new WPGetTemplateFunctionReferenceProvider());
  }

  private static class WPPathReferenceProvider extends PsiReferenceProvider {
    @Override
    public PsiReference @NotNull [] getReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context) {
      // WPFileReferenceSet needs a PhpPsiElement, so any other element yields no references.
      if (!(element instanceof PhpPsiElement)) {
        return PsiReference.EMPTY_ARRAY;
      }
      FileReference[] allReferences = new WPFileReferenceSet(element, (PhpPsiElement)element, null).getAllReferences();
      return allReferences;
    }
  }

  private static class WPSimpleTemplateFunctionReferenceProvider extends PsiReferenceProvider {
    @Override
    public PsiReference @NotNull [] getReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context) {
      if (!(element instanceof StringLiteralExpression)) {
        return PsiReference.EMPTY_ARRAY;
      }
      // tryCast gives null when the helper finds no call or finds something that is not a
      // FunctionReference; both cases end below with no references.
      FunctionReference reference =
        ObjectUtils.tryCast(WPHookUtils.functionReferenceFromStringLiteral((StringLiteralExpression)element), FunctionReference.class);
      if (reference == null) {
        return PsiReference.EMPTY_ARRAY;
      }

      // getFQN keeps the leading backslash, matching the map keys. A literal under a call that
      // only passed the pattern by an enclosing name gets nothing here.
      if (SUPPORTED_FUNCTIONS_TO_FILE_PREFIXES_MAP.containsKey(reference.getFQN())) {
        FileReference[] allReferences = new WPSimpleTemplateFunctionFileReferenceSet(reference, (PhpPsiElement)element).getAllReferences();
        return allReferences;
      }
      return PsiReference.EMPTY_ARRAY;
    }
  }

  private static class WPGetTemplateFunctionReferenceProvider extends PsiReferenceProvider {

    @Override
    public PsiReference @NotNull [] getReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context) {
      // The cast relies on the registration pattern, which only matches StringLiteralExpression
      // elements.
      FunctionReference reference =
        ObjectUtils.tryCast(WPHookUtils.functionReferenceFromStringLiteral((StringLiteralExpression)element), FunctionReference.class);
      if (reference == null || !GET_TEMPLATE_PART_FUNCTION_NAME.equals(reference.getFQN())) {
        return PsiReference.EMPTY_ARRAY;
      }

      // A missing argument or one that is not a plain string literal leaves the parameter null.
      StringLiteralExpression parameter1 = ObjectUtils.tryCast(reference.getParameter(0), StringLiteralExpression.class);
      StringLiteralExpression parameter2 = ObjectUtils.tryCast(reference.getParameter(1), StringLiteralExpression.class);

      // Only the slug and name arguments are treated as template paths
      if (!PhpPsiUtil.areElementsEquivalent(element, parameter1) && !PhpPsiUtil.areElementsEquivalent(element, parameter2)) {
        return PsiReference.EMPTY_ARRAY;
      }

      // For get_template_part('parts/content', 'page'), both literals reach this point and each
      // gets its own reference set.
      FileReference[] allReferences = new WPGetTemplateFunctionFileReferenceSet(reference, (PhpPsiElement)element).getAllReferences();

      return allReferences;
    }
  }
}
