/*
 * Checks a PHP function's or method's PHPDoc against its signature, reporting tags that disagree
 * with the code. Named @param tags are mapped to parameters, with a nameless tag matched to the
 * parameter at its position among the non-@global tags. Parameters without tags, tags without
 * parameters, duplicate tags, mismatched parameter types and a mismatched @return type are each
 * registered with the shared update quick fix. The typesMatch and returnTypesMatch helpers are
 * package-visible and also used by other code in this package.
 */
package com.jetbrains.php.lang.inspections.phpdoc;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.containers.hash.LinkedHashMap;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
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

  /**
   * Shared with PhpDocMissingThrowsInspection, which offers the same fix for its own problems.
   */
  static final UpdatePhpDocQuickFix UPDATE_PHP_DOC_QUICK_FIX = new UpdatePhpDocQuickFix();
  private static final LocalQuickFix[] FIXES = {UPDATE_PHP_DOC_QUICK_FIX};
  /**
   * Lets a doc type of true or false match a bool parameter and the reverse in typesMatch.
   */
  private static final PhpType TRUE_FALSE = PhpType.builder().add("true").add("false").build();

  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    PhpElementVisitor visitor = new PhpElementVisitor() {

      @Override
      public void visitPhpFunction(Function function) {
        PhpDocComment comment = function.getDocComment();
        if (comment == null) {
          return;
        }

        // Doc comments that inherit their documentation are not checked against the signature.
        if (comment.hasInheritDocTag()) {
          return;
        }

        checkSignature(comment, function, holder);
      }

      @Override
      public void visitPhpMethod(Method method) {
        visitPhpFunction(method);
      }
    };

    return visitor;
  }

  @Nls
  @NotNull
  @Override
  public String getDisplayName() {
    String message = PhpBundle.message("inspection.doc.signature");
    return message;
  }

  private static void checkSignature(@NotNull PhpDocComment comment, @NotNull Function function, ProblemsHolder holder) {
    Parameter[] parameters = function.getParameters();

    LinkedHashMap<String, PhpDocParamTag> nonGlobalTag = getNonGlobalTags(comment, function, holder);

    Map<String, Parameter> functionParameters = new LinkedHashMap<>();

    // process function parameters
    for (Parameter parameter : parameters) {
      String name = parameter.getName();
      // Parameters with an empty name are neither recorded nor reported.
      if (StringUtil.isEmpty(name)) {
        continue;
      }
      functionParameters.put(name, parameter);
      // A duplicate tag replaced the earlier one in the map, so the type check here uses the last
      // tag for that name.
      if (nonGlobalTag.containsKey(name)) {
        // check signature match
        PhpType docType = PhpDocUtil.getParamType(nonGlobalTag.get(name), function);
        PhpType paramType = parameter.getType().global(parameter.getProject());
        boolean typesMatch = typesMatch(docType, paramType);
        if (!typesMatch) {
          holder.registerProblem(nonGlobalTag.get(name), "Argument type does not match", FIXES);
        }
      } else {
        holder.registerProblem(parameter, "Argument PHPDoc missing", FIXES);
      }
    }

    // process non-existing phpDoc args
    for (String argName : nonGlobalTag.keySet()) {
      if (!functionParameters.containsKey(argName)) {
        holder.registerProblem(nonGlobalTag.get(argName), "PHPDoc for non-existing argument", FIXES);
      }
    }

    // check return type
    PhpDocReturnTag tag = comment.getReturnTag();
    // Without a @return tag the return type is not checked.
    if (tag == null) {
      return;
    }

    if (!returnTypesMatch(tag, function)) {
      holder.registerProblem(tag, "Return type does not match", FIXES);
    }
  }

  private static LinkedHashMap<String, PhpDocParamTag> getNonGlobalTags(PhpDocComment comment, Function function, ProblemsHolder holder) {
    LinkedHashMap<String, PhpDocParamTag> nonGlobalTag = new LinkedHashMap<>();
    int i = 0; // nth non-global tag, used when the tag has no resolvable name
    Parameter[] funcParameters = function.getParameters();
    // process phpdoc params
    for (PhpDocParamTag paramTag : comment.getParamTags()) {
      if (paramTag.getName().equals("@global")) {
        continue;
      }
      // A tag with no name falls back to the parameter at the same index, counting only
      // non-@global tags; for example, a nameless second tag pairs with the second parameter.
      String argName = PhpDocUtil.getParamName(paramTag, function);
      if (argName == null) {
        // no name in the tag: match it to the parameter at the same position
        argName = i < funcParameters.length ? funcParameters[i].getName() : null;
      }
      // tags without a name are skipped
      if (argName == null || nonGlobalTag.put(argName, paramTag) == null) {
        // no duplicates found
      } else {
        // flag duplicate phpdoc arg
        holder.registerProblem(paramTag, "Duplicate argument PHPDoc", FIXES);
      }
      ++i;
    }
    return nonGlobalTag;
  }

  /**
   * Strict form: a doc type that is merely a subtype of the parameter type does not match.
   */
  static boolean typesMatch(PhpType docType, PhpType paramType) {
    return typesMatch(docType, paramType, true);
  }

  private static boolean typesMatch(PhpType docType, PhpType paramType, boolean checkDocSubType) {
    // Null and unknown parts are removed first, so a parameter typed only as null or unknown has
    // an empty type and matches any doc type.
    paramType = paramType.filterNull();
    paramType = paramType.filterUnknown();

    return paramType.isEmpty() ||
           PhpType.intersects(PhpType.MIXED, paramType) ||
           PhpType.intersects(PhpType.MIXED, docType) ||
           docType.equals(paramType) ||
           PhpType.isSubType(paramType, docType) ||
           // when checkDocSubType=false, also allow the doc type to be a subtype of the param type
           (!checkDocSubType && PhpType.isSubType(docType, paramType)) ||
           // also allow eg doc @param int[] when the actual param is array
           (docType.getTypes().stream().anyMatch(PhpType::isPluralType) && paramType.getTypes().stream().anyMatch(PhpType::isArray)) ||
           // also allow false/true for booleans and vice versa
           (PhpType.intersects(TRUE_FALSE, docType) && PhpType.intersects(PhpType.BOOLEAN, paramType)) ||
           (PhpType.intersects(PhpType.BOOLEAN, docType) && PhpType.intersects(TRUE_FALSE, paramType));
  }

  static boolean returnTypesMatch(@NotNull PhpDocReturnTag tag, @NotNull Function function) {
    PhpType tagType = tag.getType().globalLocationAware(function);
    if (tagType.isEmpty()) {
      return false;
    }

    PhpType functionDeclaration = function.getDeclaredType().globalLocationAware(function);
    if (!functionDeclaration.isEmpty()) {
      // Non-extendable primitive tag types are checked with the loose typesMatch, so for example a
      // tag of false against a declared bool passes through the boolean rule.
      if (tagType.isNotExtendablePrimitiveType()) {
        // non-extendable primitive types are compared loosely, allowing subtypes in either direction
        return typesMatch(tagType, functionDeclaration, false);
      } else {
        // For other tag types the declared type must be convertible from the tag type using the
        // project index.
        return functionDeclaration.isConvertibleFrom(tagType, PhpIndex.getInstance(function.getProject()));
      }
    } else {
      PhpType inferredType = function.getInferredType().globalLocationAware(function);
      PhpIndex index = PhpIndex.getInstance(function.getProject());
      // With no declaration, convertibility in either direction between the tag type and the
      // inferred type is enough.
      return tagType.isConvertibleFrom(inferredType, index) || inferredType.isConvertibleFrom(tagType, index);
    }
  }
}
