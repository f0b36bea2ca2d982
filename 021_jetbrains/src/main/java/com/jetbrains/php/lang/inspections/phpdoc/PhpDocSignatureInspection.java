/*
 * Flags function and method doc comments whose @param tags or @return type disagree with the
 * signature. signatureMatch builds a name-keyed map of the non-@global param tags and requires
 * exactly one tag per parameter with a matching type. It checks the return type only when a
 * @return tag exists. getReturnType and typesMatch are package-level helpers that the
 * missing-return-tag and missing-throws inspections also call, and the update quick fix is shared
 * with the missing-throws inspection.
 */
package com.jetbrains.php.lang.inspections.phpdoc;

import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.containers.HashMap;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocParamTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocReturnTag;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Map;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class PhpDocSignatureInspection extends PhpInspection {
  @NotNull
  public HighlightDisplayLevel getDefaultLevel() {
    return HighlightDisplayLevel.WEAK_WARNING;
  }

  /**
   * Package-private so PhpDocMissingThrowsInspection can offer the same fix instance.
   */
  static final UpdatePhpDocQuickFix UPDATE_PHP_DOC_QUICK_FIX = new UpdatePhpDocQuickFix();

  private static final LocalQuickFix FIXES[] = new LocalQuickFix[]{UPDATE_PHP_DOC_QUICK_FIX};
  private static final String DISPLAY_NAME = PhpBundle.message("inspection.doc.signature");

  private static final String MESSAGE = PhpBundle.message("inspection.doc.signature.problem");

  @Nls
  @NotNull
  @Override
  public String getDisplayName() {
    return DISPLAY_NAME;
  }

  @NotNull
  @Override
  public String[] getGroupPath() {
    return GROUP_PATH_PHPDOC;
  }

  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpFunction(Function function) {
        if (!PhpDocUtil.hasDocCommentWithPHPDocTags(function)) {
          return;
        }

        final PhpDocComment docComment = function.getDocComment();
        if (!signatureMatch(docComment, function)) {
          reportSignatureMismatch(holder, docComment);
        }
      }

      @Override
      public void visitPhpMethod(Method method) {
        if (!PhpDocUtil.hasDocCommentWithPHPDocTags(method)) {
          return;
        }

        final PhpDocComment docComment = method.getDocComment();
        // Methods using @inheritDoc take their documentation from elsewhere, so they are skipped;
        // functions have no such exemption.
        if (docComment.hasInheritDocTag()) {
          return;
        }
        if (!signatureMatch(docComment, method)) {
          reportSignatureMismatch(holder, docComment);
        }
      }
    };
  }

  private static void reportSignatureMismatch(@NotNull ProblemsHolder holder, PhpDocComment docComment) {
    holder.registerProblem(docComment, MESSAGE, FIXES);
  }

  private static boolean signatureMatch(@NotNull PhpDocComment comment, @NotNull Function function) {
    Parameter[] parameters = function.getParameters();
    Map<String, PhpDocParamTag> paramTags = getNonGlobalTags(comment, function);
    // Compared first, so two parameters with three distinct non-global tags fail even when the
    // names agree. Tags that resolve to the same name collapse into one map entry.
    if (parameters.length != paramTags.size()) {
      return false;
    }
    for (Parameter parameter : parameters) {
      boolean foundInDoc = false;
      String paramName = parameter.getName();
      if (paramTags.containsKey(paramName)) {
        PhpType docType = PhpDocUtil.getParamType(paramTags.get(paramName), function);
        if (!typesMatch(docType, parameter.getType().global(parameter.getProject()))) {
          return false;
        }
        foundInDoc = true;
      }
      if (!foundInDoc) {
        return false;
      }
    }
    final PhpDocReturnTag returnTag = comment.getReturnTag();
    // A missing @return is not a mismatch here; PhpDocMissingReturnTagInspection reports that
    // case.
    if (returnTag == null) {
      return true;
    }
    if (!typesMatch(returnTag.getType(), getReturnType(function))) {
      return false;
    }
    return true;
  }

  // Get param tags for parameters, excluding 'global' tags
  private static Map<String, PhpDocParamTag> getNonGlobalTags(PhpDocComment comment, Function function) {
    Map<String, PhpDocParamTag> nonGlobalTags = new HashMap<String, PhpDocParamTag>();

    int paramIndex = 0;
    // get the parameters in doc and signature
    final Parameter[] funcParameters = function.getParameters();
    for (PhpDocParamTag paramTag : comment.getParamTags()) {
      // we do not care about global
      if (paramTag.getText().startsWith("@global")) {
        continue;
      }
      String paramName = PhpDocUtil.getParamName(paramTag, function);
      if (paramName == null) {
        // this means broken tag, so try to guess by order
        paramName = paramIndex < funcParameters.length ? funcParameters[paramIndex].getName() : null;
      }
      if (paramName != null) {
        nonGlobalTags.put(paramName, paramTag);
      }
      paramIndex++;
    }

    return nonGlobalTags;
  }

  static PhpType getReturnType(Function function) {
    return function.getType().global(function.getProject());
  }

  static String getReturnTypeString(Function function) {
    PhpType funcType = getReturnType(function);
    String typeStr = funcType.toStringResolved();
    // An unresolved return type is shown as "mixed" rather than as an empty string.
    if (typeStr.isEmpty()) {
      typeStr = "mixed";
    }
    return typeStr;
  }

  /**
   * The check is one-sided. Every signature subtype must be nullable "?T", NULL, present verbatim
   * in the doc types, or "array" when the doc has a typed array such as "\Foo[]". Extra doc types
   * are allowed, so doc "int|string" against "int" passes, while doc "int" against "int|string"
   * fails. A doc type containing "mixed" accepts anything.
   */
  static boolean typesMatch(PhpType docType, PhpType paramType) {
    if (docType.equals(paramType)) {
      return true;
    }
    // check if [class/"array"] - [class/"array"] or "mixed" is a subset of docTypes
    boolean docContainsArray = false;
    for (String subtype : docType.getTypes()) {
      if ("mixed".equalsIgnoreCase(PhpLangUtil.toPresentableFQN(subtype))) {
        return true;
      }
      // A '[' after the first character marks a typed array like "\Foo[]", which may document a
      // plain "array" parameter.
      if (subtype.indexOf('[') > 0) {
        docContainsArray = true;
      }
    }
    for (String subtype : paramType.getTypes()) {
      if (StringUtil.startsWithChar(subtype, '?') ||  // allow param with ?type signature and null in docblock
          "NULL".equalsIgnoreCase(PhpLangUtil.toPresentableFQN(subtype)) || // and vise versa
          docType.getTypes().contains(subtype) ||
          ("array".equals(PhpLangUtil.toPresentableFQN(subtype)) && docContainsArray)) {
        continue;
      }
      return false;
    }
    return true;
  }
}
