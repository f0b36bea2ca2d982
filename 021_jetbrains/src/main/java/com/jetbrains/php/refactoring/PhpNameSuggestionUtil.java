/*
 * Suggests names for PHP refactorings: variable names from a reference's name, an expression's
 * inferred type, an assigned value or an argument's position in a call, file names from the first
 * class in a file, and upper-case constant names from plain string literals. Nearly every path
 * splits a source string into parts with PhpNameUtil.splitName and turns the parts into candidates
 * with PhpNameUtil.generateNames under a GENERATE_MODE. nameByPlace sends call arguments to
 * getParameterNames and assignment values to nameByValue, which first strips wrappers through
 * extractValue. Methods keep no state and return an empty list when nothing applies.
 */
package com.jetbrains.php.refactoring;

import com.google.common.collect.Lists;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.FunctionUtil;
import com.intellij.util.NotNullFunction;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.ArrayIndex;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.impl.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holder of static helpers only; the private constructor prevents instances.
 */
public final class PhpNameSuggestionUtil {

  private PhpNameSuggestionUtil() {
  }

  @NotNull
  public static List<String> nameByReference(PhpReference reference, @NotNull PhpNameUtil.GENERATE_MODE mode) {
    // A reference with no name yields no suggestions.
    final String name = reference.getName();
    if (name == null) {
      return Collections.emptyList();
    }

    final List<String> parts = PhpNameUtil.splitName(name);

    // Prefix filtering runs only when PhpRefactoringUtil reports prefixes for this reference;
    // parts that do not start with a letter are dropped first, then the parts are filtered against
    // those prefixes.
    final String[] prefixes = PhpRefactoringUtil.getPrefixesByReference(reference);
    if (prefixes.length > 0) {
      PhpNameUtil.filterNonLetterStartedPrefixes(parts);
      PhpNameUtil.filterPrefix(parts, prefixes, true);
    }
    return PhpNameUtil.generateNames(parts, mode, false);
  }


  /**
   * Builds candidates from each member of the completed type, so a union type can yield names from
   * several members, and the result is not de-duplicated.
   */
  @NotNull
  public static List<String> variableNameByType(@NotNull PhpTypedElement expression,
                                                @NotNull Project project,
                                                boolean allowPrimitiveTypes) {
    final PhpType phpType = PhpRefactoringUtil.getCompletedType(expression, project);
    // With no inferred type there is nothing to name from.
    if (phpType.isUndefined()) {
      return Collections.emptyList();
    }

    final Set<String> expressionTypes = phpType.getTypes();
    final List<String> names = new ArrayList<String>();
    for (String type : expressionTypes) {
      if (PhpType.isPrimitiveType(type)) {
        // Primitive types contribute only when the caller allows them.
        if (allowPrimitiveTypes) {
          if (PhpType.isArray(type)) {
            names.add("arr");
          }
          else if (PhpType.isString(type)) {
            names.add("str");
          }
          else if (PhpType.isObject(type)) {
            names.add("obj");
          }
          else {
            // Other primitives are named by one letter; a primitive whose presentable name is
            // "int" gives "i".
            names.add(Character.toString(PhpLangUtil.toPresentableFQN(type).charAt(0)));
          }
        }
      }
      else if (PhpType.isPluralPrimitiveType(type)) {
        // do nothing for "int[]", "string[]" etc.
      }
      else if (PhpType.isPluralType(type)) {
        // Plural types end in "[]", which is cut off, so "\Foo[]" becomes "\Foo"; unlike the plain
        // class case, generateNames gets true as its last argument here.
        String extractedType = type.substring(0, type.length() - 2);
        names.addAll(PhpNameUtil.generateNames(PhpNameUtil.splitName(extractedType), PhpNameUtil.GENERATE_MODE.DECAPITALIZE, true));
      }
      else if (PhpType.isMixedType(type) || PhpType.isUnresolved(type) || PhpType.isNull(type)) {
        // do nothing too
      }
      else {
        names.addAll(PhpNameUtil.generateNames(PhpNameUtil.splitName(type), PhpNameUtil.GENERATE_MODE.DECAPITALIZE, false));
      }
    }
    return names;
  }

  /**
   * Names come from the unwrapped value: a reference is named like nameByReference, an array
   * access by its index, and any other value gives an empty list.
   */
  @NotNull
  public static List<String> nameByValue(@NotNull PsiElement originalValue, @NotNull PhpNameUtil.GENERATE_MODE mode) {
    List<String> result = new ArrayList<String>();

    PsiElement value = extractValue(originalValue);
    if (value instanceof PhpReference) {
      // variable name by reference name
      result.addAll(nameByReference((PhpReference)value, mode));
    }
    else if (value instanceof ArrayAccessExpression) {
      // variable name by array index
      final ArrayIndex arrayIndex = ((ArrayAccessExpression)value).getIndex();
      if (arrayIndex != null) {
        PhpPsiElement index = arrayIndex.getFirstPsiChild();
        if (index != null) {
          // The index's first child is rendered to text by PhpCodeInsightUtil.toString; a null
          // result means no name is taken from the index.
          final String name = PhpCodeInsightUtil.toString(index, false);
          if (name != null) {
            result.addAll(PhpNameUtil.generateNames(PhpNameUtil.splitName(name), mode, false));
          }
        }
      }
    }

    return result;
  }

  @NotNull
  public static List<String> variableNameByValue(@NotNull PsiElement value) {
    return nameByValue(value, PhpNameUtil.GENERATE_MODE.DECAPITALIZE);
  }

  /**
   * Strips parentheses and unary operators recursively, so nested mixes such as -($x) or (!(-$x))
   * reach $x; returns null when a wrapper has no inner value.
   */
  @Nullable
  public static PsiElement extractValue(@NotNull PsiElement value) {
    if (value instanceof ParenthesizedExpression) {
      PhpPsiElement extractedValue = ParenthesizedExpression.extract((ParenthesizedExpression)value);
      return extractedValue != null ? extractValue(extractedValue) : null;
    }

    if (value instanceof UnaryExpression) {
      PsiElement curValue = value;
      // A chain of unary operators is walked in one loop, and the result is extracted again in
      // case parentheses sit beneath it.
      while (curValue instanceof UnaryExpression) {
        curValue = ((UnaryExpression)curValue).getValue();
      }
      return curValue != null ? extractValue(curValue) : null;
    }

    return value;
  }

  @NotNull
  public static List<String> variableNameByPlace(@NotNull PsiElement element) {
    return nameByPlace(element, PhpNameUtil.GENERATE_MODE.DECAPITALIZE);
  }

  /**
   * Names the element from its surroundings: as a call argument it takes the callee's parameter
   * names, and in an assignment it takes a name from the assigned value.
   */
  @NotNull
  public static List<String> nameByPlace(@NotNull PsiElement element, @NotNull PhpNameUtil.GENERATE_MODE mode) {
    final PsiElement parent = element.getParent();

    if (parent instanceof ParameterList) {
      final List<String> parameterNames = getParameterNames((ParameterList)parent, element);

      final List<String> names = Lists.newArrayList();
      for (String parameterName : parameterNames) {
        names.addAll(PhpNameUtil.generateNames(PhpNameUtil.splitName(parameterName), mode, false));
      }

      return names;
    }
    else if (parent instanceof AssignmentExpression) {
      final PsiElement value = ((AssignmentExpression)parent).getValue();
      // When the element is the assigned value itself, it is not named from itself and the method
      // falls through to the empty result.
      if (value != null && value != element) {
        return nameByValue(value, mode);
      }
    }

    return Collections.emptyList();
  }

  /**
   * Only the first class found in the file is used, and the suggestion needs both a virtual file
   * and a class FQN.
   */
  @NotNull
  public static List<String> fileNameByContent(@NotNull PhpFile phpFile) {
    final PhpClass phpClass = PsiTreeUtil.findChildOfAnyType(phpFile, false, PhpClass.class);
    final VirtualFile virtualFile;
    final String classFqn;
    if (phpClass != null && (virtualFile = phpFile.getVirtualFile()) != null && (classFqn = phpClass.getFQN()) != null) {
      // A missing extension becomes an empty string, which the appender treats as "no extension".
      return fileNameByClassFQN(classFqn, StringUtil.notNullize(virtualFile.getExtension()));
    }

    return Collections.emptyList();
  }

  /**
   * Candidates from the FQN's parts are kept only if they are valid file names, then each is
   * capitalized and gets the extension appended.
   */
  @NotNull
  public static List<String> fileNameByClassFQN(@NotNull final String classFqn,
                                                @NotNull final String fileExtension) {
    final NotNullFunction<String, String> extensionAppender = new NotNullFunction<String, String>() {
      @NotNull
      @Override
      public String fun(String dom) {
        // With "php" the candidate "Foo" becomes "Foo.php"; with an empty extension it stays
        // "Foo", with no trailing dot.
        if (StringUtil.isEmpty(fileExtension)) {
          return dom;
        }
        else {
          return dom + "." + fileExtension;
        }
      }
    };

    return PhpNameUtil.generateNames(PhpNameUtil.splitName(classFqn),
                                     PhpNameUtil.DEFAULT_NAME_PREFIX_SKIP_CONDITION,
                                     new Condition<String>() {
                                       @Override
                                       public boolean value(String s) {
                                         return !PhpNameUtil.isValidFileName(s);
                                       }
                                     },
                                     FunctionUtil.composition(extensionAppender, PhpNameUtil.CAPITALAIZER));
  }

  @NotNull
  public static List<String> constantNameByString(StringLiteralExpression s) {
    // Only plain string literals with no child elements are used, so strings with embedded
    // expressions give no name.
    if (PhpElementTypes.STRING.equals(s.getNode().getElementType()) && s.getChildren().length == 0) {
      String text = PhpNameUtil.unquote(s.getText());
      final List<String> parts = PhpNameUtil.splitName(text);
      // Text with a newline, carriage return or tab gives no suggestion.
      if (StringUtil.containsAnyChar(text, "\n\r\t")) {
        return Collections.emptyList();
      }
      final StringBuilder sb = new StringBuilder();
      boolean first = true;
      for (String part : parts) {
        final char c = part.charAt(0);
        // Parts that start with neither a letter nor a digit are skipped, and the rest are joined
        // by underscores; if splitName gives "max", " ", "size", the space is dropped and
        // "max_size" results.
        if (Character.isLetterOrDigit(c)) {
          if (!first) {
            sb.append("_");
          }
          else {
            first = false;
          }
          sb.append(part);
        }
      }
      final String name = sb.toString();
      // A result that is not a PHP identifier, such as one starting with a digit or an empty one,
      // yields no suggestion; a valid one is returned upper-cased.
      if (PhpLangUtil.isPhpIdentifier(name)) {
        final List<String> res = new ArrayList<String>();
        res.add(name.toUpperCase());
        return res;
      }
    }
    return Collections.emptyList();
  }

  /**
   * Finds the argument's position in the call, resolves the call to its targets, and takes the
   * parameter name at that position from each resolved Function whose parameter count equals the
   * argument count.
   */
  @NotNull
  private static List<String> getParameterNames(@NotNull ParameterList parameterList,
                                                @NotNull PsiElement element) {
    final List<String> names = new ArrayList<String>();

    if (element.getParent() instanceof ParameterList) {
      // Position is found by identity; if the element is not among the arguments, paramIndex ends
      // equal to the argument count and the bounds check below rejects every target.
      int paramIndex = 0;
      final PsiElement[] refParameters = parameterList.getParameters();
      for (PsiElement refParameter : refParameters) {
        if (refParameter == element) {
          break;
        }
        paramIndex++;
      }

      ResolveResult[] resolveResults = ResolveResult.EMPTY_ARRAY;
      final PsiElement resolveElement = parameterList.getParent();
      // A function call resolves through its own reference, and a "new" expression through its
      // class reference; other parents leave the result list empty.
      if (resolveElement instanceof FunctionReference) {
        resolveResults = ((FunctionReference)resolveElement).multiResolve(true);
      }
      else if (resolveElement instanceof NewExpression) {
        final ClassReference classReference = ((NewExpression)resolveElement).getClassReference();
        if (classReference != null) {
          resolveResults = classReference.multiResolve(true);
        }
      }
      for (ResolveResult resolveResult : resolveResults) {
        final PsiElement function = resolveResult.getElement();
        if (function instanceof Function) {
          final Parameter[] parameters = ((Function)function).getParameters();
          // For foo($a, $b) and function foo($name, $age), $b gets "age"; a call that leaves out
          // optional parameters gets no name from that target.
          if (parameters.length == refParameters.length && parameters.length > paramIndex) {
            names.add(parameters[paramIndex].getName());
          }
        }
      }
    }

    return names;
  }
}
