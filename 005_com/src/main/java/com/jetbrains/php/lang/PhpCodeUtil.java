/*
 * Builds PHP source text for a method that overrides or implements another method, and provides
 * related helpers for parameter type hints, @var-style doc comment text, code templates and
 * opening a file at an element. For a method, createOverridingMethodText first tries the
 * constructor generator. Otherwise it joins four pieces in order: the doc comment chosen by
 * getCommentText, the attributes from getAttributeTextForOverride, the signature from
 * appendMethodSignature, and the body from appendMethodBody. Parameters are rebuilt one at a time
 * by paramToString and createParameterText. Bodies come from the two named code templates,
 * rendered with the properties built by getOverridingMethodAttributes. Every member is static and
 * no mutable state is shared.
 */
package com.jetbrains.php.lang;

import com.intellij.codeInsight.intention.preview.IntentionPreviewUtils;
import com.intellij.ide.actions.OpenFileAction;
import com.intellij.ide.fileTemplates.FileTemplate;
import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.ScrollType;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.actions.generation.PhpDocCreationOption;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.formatter.PhpFormatterUtil;
import com.jetbrains.php.lang.inspections.classes.PhpHierarchyChecksInspection;
import com.jetbrains.php.lang.inspections.phpdoc.PhpDocCommentGenerator;
import com.jetbrains.php.lang.intentions.generators.PhpConstructorGenerator;
import com.jetbrains.php.lang.intentions.generators.PhpInvalidTemplateException;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpAttributesList;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpModifierList;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReturnType;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclaration;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;
import com.jetbrains.php.refactoring.PhpFunctionCodeGenerator;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Static-only helper class; the private constructor prevents instances.
 */
public final class PhpCodeUtil {

  /**
   * Names of code templates looked up by getOverridingMethodBody; appendMethodBody decides between
   * the overridden and the implemented body.
   */
  public static final String PHP_OVERRIDDEN_METHOD_BODY = "PHP Overridden Method Body";
  public static final String PHP_IMPLEMENTED_METHOD_BODY = "PHP Implemented Method Body";

  public static final String FUNCTION_KEYWORD = "function";

  public static final String DEFAULT_GETTER_PREFIX = "get";
  public static final String DEFAULT_SETTER_PREFIX = "set";

  public static final String CALL_METHOD_NAME = "__call";

  public static final String NULL_CONST_NAME = "null";

  public static final String TRUE_CONST_NAME = "true";

  public static final String FALSE_CONST_NAME = "false";

  private static final Logger LOG = Logger.getInstance(PhpCodeUtil.class);

  private PhpCodeUtil() {
  }

  /**
   * Passes a null body, so the body text comes from a code template.
   */
  public static String createOverridingMethodText(PhpClass targetClass, Method method, PhpDocCreationOption docCreationOption) {
    return createOverridingMethodText(targetClass, method, null, docCreationOption);
  }

  public static @NotNull String createOverridingMethodText(PhpClass targetClass, Method method, @Nullable String defaultBody,
                                                          PhpDocCreationOption docCreationOption) {
    return createOverridingMethodText(targetClass, method, defaultBody, docCreationOption, null);
  }

  /**
   * Creates text of implementation/overriding method from {@code method} without type declarations.
   */
  public static String createOverridingMethodTextWithoutTypeDeclarations(Method method,
                                                                         @Nullable String defaultBody,
                                                                         PhpDocCreationOption docCreationOption) {
    // Unlike createOverridingMethodText, this never takes the constructor generator path and never
    // writes a return type. Parameters keep only their names, so types, defaults and by-reference
    // markers are dropped.
    StringBuilder sb = new StringBuilder();
    sb.append(StringUtil.notNullize(getCommentText(method, docCreationOption)));
    sb.append(getAttributeTextForOverride(method));
    appendModifiersExceptAbstract(method, sb);
    sb.append("function ");
    sb.append(method.getName());
    sb.append("(").append(getParametersTextWithoutTypeDeclarations(method)).append(")");
    appendMethodBody(method, defaultBody, sb);
    return sb.toString();
  }

  /**
   * @param docComment if not null, parameters are copied as written from {@code method} and no return type declaration is added
   */
  public static @NotNull String createOverridingMethodText(PhpClass targetClass, Method method,
                                                          @Nullable String defaultBody,
                                                          PhpDocCreationOption creationOption,
                                                          @Nullable PhpDocComment docComment) {
    // For a constructor the generator is tried first. A null result (no template, or a template
    // error) falls through to the generic text below.
    if (method.getMethodType(false) == Method.MethodType.CONSTRUCTOR) {
      String res = createOverridingConstructorText(targetClass, method, creationOption);
      if (res != null) {
        return res;
      }
    }

    StringBuilder sb = new StringBuilder();
    sb.append(StringUtil.notNullize(getCommentText(method, creationOption)));
    sb.append(getAttributeTextForOverride(method));
    appendMethodSignature(method, targetClass, docComment, sb);
    appendMethodBody(method, defaultBody, sb);
    return sb.toString();
  }

  private static void appendMethodSignature(Method method,
                                            PhpClass targetClass,
                                            @Nullable PhpDocComment docComment,
                                            StringBuilder sb) {
    appendModifiersExceptAbstract(method, sb);
    sb.append("function ");
    sb.append(method.getName());
    sb.append("(").append(getParametersText(method, docComment)).append(")");

    // The nearest scope holder enclosing the target class is used to shorten fully qualified names
    // in return types derived from PhpDoc.
    PhpScopeHolder containingFunction = PhpPsiUtil.getParentOfClass(targetClass, false, PhpScopeHolder.class);
    String returnType = getReturnTypeText(method, containingFunction);
    // When a doc comment is supplied, the parameters were copied verbatim and no return type is
    // written.
    if (docComment == null) {
      //do not add return type for tentative return types before PHP 8.1
      if (PhpHierarchyChecksInspection.hasTentativeReturnTypeAttribute(method) &&
          !PhpLanguageLevel.current(method.getProject()).isAtLeast(PhpLanguageLevel.PHP810)) {
        // This returns after the parameter list has been closed, so the signature simply ends
        // without a return type.
        return;
      }

      if (!StringUtil.isEmpty(returnType)) {
        sb.append(" : ");
        // "self" and "parent" are rewritten because in the new class they would refer to a
        // different class than in the source method.
        sb.append(getOverriddenReturnTypeText(returnType, method.getContainingClass(), targetClass));
      }
    }
  }

  private static @Nullable String getReturnTypeText(Method method, PhpScopeHolder resolveFrom) {
    // A method declared through PhpDoc has no declaration node, so its inferred PhpType is used
    // instead. "mixed" is removed when the project's language level cannot express it.
    if (method instanceof PhpDocMethod) {
      PhpType docReturnType = method.getType();
      if (!PhpLanguageFeature.MIXED_TYPE_HINT.isSupported(method.getProject())) {
        docReturnType = docReturnType.filterMixed();
      }
      return getRelativizedType(resolveFrom, docReturnType.toString());
    }
    else {
      PhpReturnType returnType = method.getTypeDeclaration();
      // Declared return types are copied as written, including self or parent, which
      // getOverriddenReturnTypeText later resolves.
      return returnType != null ? returnType.getText() : null;
    }
  }

  private static String getParametersText(@Nullable Function targetMethod, @Nullable PhpDocComment docComment) {
    ParameterList parameterList = PhpPsiUtil.getChildByCondition(targetMethod, ParameterList.INSTANCEOF);
    if (parameterList == null) {
      return "";
    }

    // With a doc comment, the whole list is copied as text, including types, defaults and any
    // trailing comma.
    if (docComment != null) {
      return parameterList.getText();
    }

    // Each parameter is rebuilt and the results are joined with ",". A trailing comma is added
    // only when the generator reports that the source list uses one.
    String newParamList = StreamEx.of(targetMethod.getParameters()).map(PhpCodeUtil::paramToString).joining(",");
    return PhpFunctionCodeGenerator.useTrailingCommaInParametersList(targetMethod) ? newParamList + "," : newParamList;
  }

  private static @NotNull String getParametersTextWithoutTypeDeclarations(@Nullable Function targetMethod) {
    ParameterList parameterList = PhpPsiUtil.getChildByCondition(targetMethod, ParameterList.INSTANCEOF);
    if (parameterList == null) {
      return "";
    }

    StringJoiner newParamList = new StringJoiner(",");
    // The list can hold error elements as well as Parameters; these are copied as text so the
    // parameter count and order are kept.
    for (PsiElement parameter : parameterList.getParameters()) {
      if (parameter instanceof Parameter) {
        newParamList.add("$" + ((Parameter)parameter).getName());
      }
      else { // can be error element
        newParamList.add(parameter.getText());
      }
    }
    String text = PhpFunctionCodeGenerator.useTrailingCommaInParametersList(targetMethod) ? newParamList.toString() + ","
                                                                                          : newParamList.toString();
    return text;
  }

  /**
   * Only Parameter instances are accepted; any other element raises IllegalArgumentException.
   */
  public static String paramToString(final @NotNull PsiElement parameter) {
    if (parameter instanceof Parameter) {
      return paramToString((Parameter) parameter);
    }

    throw new IllegalArgumentException("Please use #paramToString for Parameter type version");
  }

  public static @NotNull String paramToString(final @NotNull Parameter parameter) {
    // The declared type is made global, so class names are fully qualified before they are
    // shortened against the use scope further down.
    PhpType type = parameter.getDeclaredType().global(parameter.getProject());
    final boolean variadic = parameter.isVariadic();

    if (!type.isEmpty()) {
      // This is computed before null is filtered out, so the nullability of the original type
      // survives the filtering that follows.
      boolean nullableArray = type.unpluralize().getTypes().stream().
        anyMatch(PhpType::isNull);
      type = type.filterNull().filterUnknown();

      if (!PhpLanguageFeature.MIXED_TYPE_HINT.isSupported(parameter.getProject())) {
        type = type.filterMixed();
      }

      final PhpPsiElement scope = PhpCodeInsightUtil.findScopeForUseOperator(parameter);
      // mapNotNull drops every entry the converter maps to null, such as non-plural types of a
      // variadic parameter.
      List<String> types = ContainerUtil.mapNotNull(type.getTypes(), (typeStr) ->
        convertPluralTypesToParameterTypeHints(typeStr, variadic));

      types = ContainerUtil.map(types, (typeStr) -> getRelativizedType(scope, typeStr));

      // allowMultipleTypes is true, so several types can become a union. A null result, for
      // example an intersection below PHP 8.1, writes the parameter without any type.
      return createParameterText(parameter, getTypeHintString(parameter.getProject(), true, types), variadic, nullableArray);
    }
    return createParameterText(parameter, null, variadic, false);
  }

  /**
   * A string is rewritten only when there is a scope and the string is fully qualified; types like
   * "int" pass through unchanged.
   */
  private static @NotNull String getRelativizedType(@Nullable PhpPsiElement scope, @NotNull String typeStr) {
    String res = scope != null && PhpLangUtil.isFqn(typeStr) ? PhpCodeInsightUtil.createQualifiedName(scope, typeStr) : typeStr;
    return res;
  }

  /**
   * Parts are written in this order: attributes, nullability, type, "|null", by-reference marker,
   * "...", name, default. A nullable int passed by reference with a null default becomes "?int &$x
   * = null".
   */
  private static @NotNull String createParameterText(@NotNull Parameter parameter, @Nullable String typeHint, boolean variadic,
                                                     boolean nullableArray) {
    StringBuilder result = new StringBuilder();
    result.append(getAttributeTextForOverride(parameter));
    // "?" cannot prefix a union type, so for unions nullability is written as a trailing "|null"
    // instead.
    boolean isUnionType = typeHint != null && typeHint.contains("|") && PhpLanguageFeature.UNION_TYPES.isSupported(parameter.getProject());
    if (nullableArray && !isUnionType && PhpLanguageFeature.NULLABLES.isSupported(parameter.getProject())) {
      // When there is no hint, the literal null is written in place of the "?" prefix.
      if (StringUtil.isEmpty(typeHint)) {
        result.append("null");
      }
      else {
        result.append("?");
      }
    }
    final boolean isVariadicAllowed = PhpLanguageFeature.VARIADIC_FUNCTIONS.isSupported(parameter.getProject());
    // Without variadic support the type becomes array and "..." is omitted below, so the values
    // arrive as one array parameter.
    typeHint = variadic && !isVariadicAllowed ? PhpType.ARRAY.toString() : typeHint;
    if (typeHint != null) {
      result.append(typeHint);
      if (isUnionType && nullableArray) {
        result.append("|null");
      }
      result.append(" ");
    }

    if (parameter.isPassByRef()) {
      result.append("&");
    }

    if (variadic && isVariadicAllowed) {
      result.append("...");
    }

    result.append("$").append(parameter.getName());

    PsiElement defaultValue = parameter.getDefaultValue();
    if (defaultValue != null) {
      result.append(" = ");
      result.append(defaultValue.getText());
    }
    return result.toString();
  }

  /**
   * Each attribute list is copied with internal attributes removed, and lists are joined with a
   * space. Nothing is written when the language level lacks attributes.
   */
  private static @NotNull String getAttributeTextForOverride(@NotNull PsiElement element) {
    if (!PhpLanguageFeature.ATTRIBUTES.isSupported(element.getProject())) return "";
    return PhpPsiUtil.getChildren(element, PhpAttributesList.class::isInstance).stream()
      .map(PhpCodeUtil::getTextWithoutInternalAttributes).collect(Collectors.joining(" "));
  }

  private static @NotNull String getAttributeTextForOverride(@NotNull Method element) {
    String text = getAttributeTextForOverride((PsiElement) element);
    // An \Override attribute is added when supported, except on magic methods and on methods from
    // traits. If the method has no own attributes, the joined text starts with a space.
    if (PhpLanguageFeature.ATTRIBUTE_OVERRIDE.isSupported(element.getProject()) && !PhpLangUtil.isMagicMethod(element.getName()) &&
        (element.getContainingClass() == null || !element.getContainingClass().isTrait())) {
      PhpAttributesList attributesList = PhpPsiElementFactory.createAttributesList(element.getProject(), "\\Override");
      text = String.join(" ", text, getTextWithoutInternalAttributes(attributesList));
    }

    return text;
  }

  /**
   * A list with no internal attributes is copied verbatim. If every attribute is internal, the
   * result is empty; otherwise the list is rebuilt as "#[a, b]" from the remaining attributes.
   */
  private static String getTextWithoutInternalAttributes(PhpAttributesList list) {
    Collection<PhpAttribute> attributes = list.getAttributes();
    if (!ContainerUtil.exists(attributes, PhpDocUtil::isInternalAtribute)) return list.getText();
    List<PhpAttribute> filtered = ContainerUtil.filter(attributes, attr -> !PhpDocUtil.isInternalAtribute(attr));
    return filtered.isEmpty() ? "" : "#[" + StringUtil.join(filtered, PsiElement::getText, ", ") + "]";
  }

  /**
   * Plural types stand for arrays. For a variadic parameter, "\Foo[]" becomes "\Foo" because "..."
   * already collects an array, and "\null[]" is dropped. For other parameters, "\Foo[]" becomes
   * "array". Non-plural types are kept only for non-variadic parameters.
   */
  private static @Nullable String convertPluralTypesToParameterTypeHints(@NotNull String typeStr, final boolean variadic) {
    if (PhpType.isPluralType(typeStr)) {
      if (variadic) {
        String trimmed = StringUtil.trimEnd(typeStr, "[]");
        return trimmed.equals("\\null") ? null : trimmed;
      }
      return PhpType.ARRAY.toString();
    }

    return !variadic ? typeStr : null;
  }

  private static @NotNull String getOverriddenReturnTypeText(@NotNull String type, @Nullable PhpClass containingClass,
                                                             @NotNull PhpClass targetClass) {
    // Rewriting needs both the class that declares the original method and a use scope in the
    // target class; without either, the type is returned unchanged.
    if (containingClass != null) {
      PhpPsiElement scope = PhpCodeInsightUtil.findScopeForUseOperator(targetClass);
      if (scope != null) {
        if ("self".equals(type)) {
          String res = PhpCodeInsightUtil.createQualifiedName(scope, containingClass.getFQN());
          return res;
        }

        if ("parent".equals(type)) {
          String superClassFQN = containingClass.getSuperFQN();

          // "parent" is resolved only when the declaring class has a superclass name and
          // resolvable superclasses; otherwise it stays "parent".
          if (superClassFQN != null && !containingClass.getSuperClasses().isEmpty()) {
            String res = PhpCodeInsightUtil.createQualifiedName(scope, superClassFQN);
            return res;
          }
        }
      }
    }
    return type;
  }

  private static void appendModifiersExceptAbstract(Method method, StringBuilder sb) {
    // Each token of the modifier list is visited in order, skipping whitespace. Every modifier
    // except abstract is copied with a trailing space, so "abstract public" becomes "public ".
    PsiElement modifierList = PhpPsiUtil.getChildByCondition(method, PhpModifierList.INSTANCEOF);
    PsiElement node = modifierList != null ? modifierList.getFirstChild() : null;
    while (node != null) {
      IElementType etype = node.getNode().getElementType();
      if (PhpFormatterUtil.isModifier(etype) && etype != PhpTokenTypes.kwABSTRACT) {
        sb.append(node.getText());
        sb.append(" ");
      }
      node = PhpPsiUtil.getNextSiblingIgnoreWhitespace(node, true);
    }
  }

  private static void appendMethodBody(Method method, @Nullable String defaultBody, StringBuilder sb) {
    sb.append("{");

    PhpClass containingClass = method.getContainingClass();

    // A method with a body, or one declared in PhpDoc, receives the overridden-body template. The
    // exceptions are abstract methods and methods of the helper object class, which get the
    // implemented-body template, and methods from traits, which get only braces. A method without
    // a body always gets the implemented-body template.
    if ((method instanceof PhpDocMethod) || PhpPsiUtil.getChildOfType(method, PhpElementTypes.ANY_GROUP_STATEMENT) != null) {
      if (containingClass != null && containingClass.isTrait()) {
        // it's an abstract method of a trait implemented in its class
      }
      else if (!(method.isAbstract()) && !(containingClass != null && Objects.equals("\\___PHPSTORM_HELPERS\\object", containingClass.getFQN()))) {
        sb.append("\n ").append(getOverridingMethodBody(method, false, defaultBody));
      }
      else {
        sb.append("\n ").append(getOverridingMethodBody(method, true, defaultBody));
      }
    }
    else {
      sb.append("\n ").append(getOverridingMethodBody(method, true, defaultBody));
    }
    sb.append("\n}");
  }

  private static @Nullable String createOverridingConstructorText(@NotNull PhpClass targetClass, Method method,
                                                                 PhpDocCreationOption phpDocOption) {
    try {
      // The generator receives the parent constructor's parameters and returns a doc comment and a
      // constructor; the constructor part is used as the method text.
      Pair<PhpDocComment, Method> template =
        new PhpConstructorGenerator(targetClass)
          .withParameters(Arrays.asList(method.getParameters()))
          .createConstructor();
      if (template != null) {
        StringBuilder sb = new StringBuilder();
        // With the DEFAULT option, the doc comment comes from the generator; any other option goes
        // through getCommentText on the source constructor.
        if (PhpDocCreationOption.DEFAULT.equals(phpDocOption)) {
          if (template.first != null) {
            sb.append(template.first.getText()).append('\n');
          }
        } else {
          final String constructorComment = getCommentText(method, phpDocOption);
          if (constructorComment != null) {
            sb.append(constructorComment).append('\n');
          }
        }
        sb.append(getAttributeTextForOverride(method));
        sb.append(template.second.getText());
        return sb.toString();
      }
    }
    catch (PhpInvalidTemplateException e) {
      // The error is logged and null is returned, so the caller builds the constructor like any
      // other method.
      LOG.error("Invalid constructor template");
    }
    return null;
  }

  private static @Nullable String getCommentText(final @NotNull Method method, final PhpDocCreationOption option) {
    PhpDocComment comment = method.getDocComment();
    switch (option) {
      case NONE:
        return null;
      case INHERIT:
        if (comment != null) {
          return "/**\n* @inheritDoc\n*/";
        }
        break;
      case COPY_IF_ABSTRACT:
        if (!method.isAbstract()) {
          break;
        }
      case COPY_ALWAYS:
        if (comment != null) {
          return comment.getText().replaceAll("\\n.*@abstract.*\\n", "\n");
        }
        break;
      case DEFAULT:
        if (method.isValid()) {
          comment = PhpDocCommentGenerator.constructDocComment(method.getProject(), method, false);
          if (comment != null) {
            return comment.getText();
          }
        }
        break;
    }
    return null;
  }

  private static String getOverridingMethodBody(Method method, boolean implementMethod, @Nullable String defaultBody) {
    // A body supplied by the caller always takes precedence over both templates.
    if (defaultBody != null) {
      return defaultBody;
    }

    return getCodeTemplate(implementMethod ? PHP_IMPLEMENTED_METHOD_BODY : PHP_OVERRIDDEN_METHOD_BODY,
                           getOverridingMethodAttributes(method), method.getProject());
  }

  /**
   * Builds the template variables. For foo($a, $b) this gives NAME=foo, PARAM_LIST="$a,$b", and
   * RETURN="return" when any return statement occurs in the method, otherwise "".
   */
  private static Properties getOverridingMethodAttributes(Method method) {
    Properties attributes = new Properties();
    StringBuilder paramList = new StringBuilder();
    Parameter[] params = method.getParameters();
    for (int i = 0; i < params.length; i++) {
      paramList.append("$").append(params[i].getName());
      if (i < params.length - 1) paramList.append(',');
    }
    attributes.setProperty("NAME", method.getName());
    attributes.setProperty("PARAM_LIST", paramList.toString());
    // The search covers the whole subtree of the method, so a return inside a nested closure also
    // sets RETURN.
    attributes.setProperty("RETURN", containsElement(method, PhpElementTypes.RETURN) ? "return" : "");
    return attributes;
  }

  private static boolean containsElement(final PsiElement parent, final IElementType eType) {
    // Depth-first search that tests each child and then its descendants; it stops at the first
    // match.
    for (PsiElement currChild = parent.getFirstChild(); currChild != null; currChild = currChild.getNextSibling()) {
      if (PhpPsiUtil.isOfType(currChild, eType) || containsElement(currChild, eType)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Only strict ancestors are checked by walking parent links up to the root; an element does not
   * belong to itself.
   */
  public static boolean belongsTo(PsiElement element, PsiElement parent) {
    PsiElement currParent = element;
    while ((currParent = currParent.getParent()) != null) {
      if (currParent == parent) {
        return true;
      }
    }
    return false;
  }

  public static @Nullable Method createMethodFromTemplate(final PhpClass phpClass, final Project p, final String template) {
    return createMethodFromTemplate(p, phpClass.isInterface(), template);
  }

  public static @Nullable Method createMethodFromTemplate(final Project p, final boolean isInterface, final String template) {
    final String classKeyword = isInterface ? "interface" : "class";
    // The method text is wrapped in a dummy class or interface named c so the factory can parse it
    // as a class member; the keyword matters because interface methods have no body.
    final String classTemplate = classKeyword + " c { " + template + "}";
    return PhpPsiElementFactory.createFromText(p, Method.class, classTemplate);
  }

  public static @Nullable PhpClass createClassFromMethodTemplate(final PhpClass phpClass, final Project p, final String template) {
    final String classKeyword = phpClass.isInterface() ? "interface" : "class";
    final String classTemplate = classKeyword + " c { " + template + "}";
    return PhpPsiElementFactory.createFromText(p, PhpClass.class, classTemplate);
  }

  /**
   * Drops each underscore and upper-cases the character after it, as well as the first character,
   * so "get_user_id" becomes "GetUserId". Repeated or trailing underscores leave no trace.
   */
  public static String camelCaps(String str) {
    StringBuilder strBuf = new StringBuilder();
    boolean capitalize = true;
    for (char c : str.toCharArray()) {
      if (c == '_') {
        capitalize = true;
      }
      else if (capitalize) {
        strBuf.append(StringUtil.toUpperCase(String.valueOf(c)));
        capitalize = false;
      }
      else {
        strBuf.append(c);
      }
    }
    return strBuf.toString();
  }

  public static String getCodeTemplate(final String templateName, final @Nullable Properties attributes, final Project project) {
    final FileTemplateManager manager = FileTemplateManager.getInstance(project);
    final FileTemplate fileTemplate = manager.getCodeTemplate(templateName);

    // Without attributes, the template text is returned unrendered, with any variables left in
    // place.
    if (attributes == null) {
      return fileTemplate.getText();
    }

    try {
      return fileTemplate.getText(attributes);
    }
    catch (IOException e) {
      // If rendering fails, the unrendered template text is returned instead of propagating the
      // error.
      return fileTemplate.getText();
    }
  }

  /**
   * Fallback used by getTypeHint when a type has no printable presentation.
   */
  public static final String MIXED_TYPE_HINT = "mixed";
  public static final String BOOL_TYPE_HINT = "bool";


  public static @NotNull String getTypeHint(final @NotNull Field field, final @Nullable PhpPsiElement scopeForUseOperator) {
    // The declared type is preferred, and the inferred type is used only when nothing is declared.
    PhpType toHint = field.getDeclaredType();
    if (toHint.isEmpty()) {
      toHint = field.getType();
    }
    // A polymorphic class signature is replaced by "self", so the hint names the class itself.
    if (PhpTypeSignatureKey.POLYMORPHIC_CLASS.isSigned(toHint.toString())) {
      toHint = new PhpType().add("self");
    }

    // an empty type presentation falls back to mixed
    String typeHint = PhpDocUtil.getTypePresentation(field.getProject(), toHint, scopeForUseOperator);
    if (typeHint.isEmpty()) {
      typeHint = MIXED_TYPE_HINT;
    }
    return typeHint;
  }

  /**
   * The result starts with typeTag. For class fields or constants it adds a space and the field
   * type, which may be empty. For statements it adds two spaces and the canonical reference text
   * of the assigned or loop variable, but no type. Null means the target has no variable to
   * describe.
   */
  public static @Nullable String getVarDocComment(PsiElement target, final Project project, final @NotNull String typeTag) {
    if (target == null || target.getNode() == null) {
      return null;
    }
    final StringBuilder commentBuf = new StringBuilder();
    commentBuf.append(typeTag);

    // CLASS_FIELDS and CLASS_CONSTANTS nodes wrap the Field elements; the first Field child
    // supplies the type.
    if (PhpPsiUtil.isOfType(target, PhpElementTypes.CLASS_FIELDS, PhpElementTypes.CLASS_CONSTANTS)) {
      final Field field = PsiTreeUtil.getChildOfType(target, Field.class);
      if (field == null) {
        return null;
      }
      final PhpType type = PhpDocCommentGenerator.globalPreserving$This(field.getType(), field);
      final PhpTypeDeclaration typeDeclaration = field.getTypeDeclaration();
      final String fieldType = PhpDocUtil.getTypePresentation(project, type, PhpCodeInsightUtil.findScopeForUseOperator(field), typeDeclaration);
      if (!fieldType.isEmpty()) {
        commentBuf.append(' ').append(fieldType);
      }
    }
    else {
      Statement expr;
      if (target instanceof GroupStatement) {
        // For a group statement, only its first statement is examined.
        expr = PsiTreeUtil.getChildOfType(target, Statement.class);
        if (expr == null) {
          return null;
        }
      }
      else if (target instanceof Statement) {
        expr = (Statement)target;
      }
      else {
        return null;
      }

      if (expr instanceof ForeachStatement) {
        final List<PsiElement> declarations = PhpPsiUtil.getChildren(expr, element -> element instanceof Variable &&
                                                                                                                    ((Variable)element).isDeclaration());
        // A foreach with no variable declarations yields just the tag.
        if (!declarations.isEmpty()) {
          if (declarations.size() == 1) {
            final PsiElement variable = declarations.get(0);
            PsiReference ref;
            if (variable == null || (ref = variable.getReference()) == null) {
              return null;
            }
            commentBuf.append("  ").append(ref.getCanonicalText());
          }
          else {
            boolean isFirst = true;
            // With several variables, a line prefix is inserted before the first tag so every
            // variable gets its own "* typeTag  name" line, for example "\n* @var  $k\n* @var
            // $v".
            commentBuf.insert(0, "\n* ");
            for (PsiElement variable : declarations) {
              if (!isFirst) {
                commentBuf.append("\n* ");
                commentBuf.append(typeTag);
              }
              PsiReference ref;
              if (variable != null && (ref = variable.getReference()) != null) {
                commentBuf.append("  ").append(ref.getCanonicalText());
                isFirst = false;
              }
              else {
                return null;
              }
            }
          }
        }
      }
      else {
        // Any other statement must begin with an assignment; the assigned variable supplies the
        // name.
        PsiElement assignment = expr.getFirstPsiChild();
        if (assignment == null || !PhpPsiUtil.isOfType(assignment, PhpElementTypes.ASSIGNMENT_EXPRESSION)) {
          return null;
        }
        final PsiElement variable = ((AssignmentExpression) assignment).getVariable();
        PsiReference ref;
        if (variable == null || (ref = variable.getReference()) == null) {
          return null;
        }
        commentBuf.append("  ").append(ref.getCanonicalText());
      }
    }
    return commentBuf.toString();
  }

  /**
   * Opens the file to which the given element belongs and shows inside this file.
   */
  public static void openRelatedFile(final Project project, final PsiElement element) {
    // Invalid elements and intention-preview copies are ignored, so nothing is opened for them.
    if (!element.isValid() || IntentionPreviewUtils.isPreviewElement(element)) {
      return;
    }
    final VirtualFile theFile = element.getContainingFile().getVirtualFile();
    assert theFile != null;
    OpenFileAction.openFile(theFile.getPath(), project);
    final Editor editor = FileEditorManager.getInstance(project).getSelectedTextEditor();
    // Outside unit tests, a selected editor is expected once the file is open. The caret moves to
    // the element's text offset and the view is centered on it.
    assert ApplicationManager.getApplication().isUnitTestMode() || editor != null;
    if (editor != null) {
      editor.getCaretModel().moveToOffset(element.getTextOffset());
      editor.getScrollingModel().scrollToCaret(ScrollType.CENTER);
    }
  }

  public static boolean isImplemented(final @Nullable PhpClass phpClass, final @NotNull Method target) {
    // Interfaces and the object base class never count as implementing; a null class does not
    // either.
    if (phpClass == null || phpClass.isInterface() || PhpLangUtil.isObject(phpClass)) {
      return false;
    }

    // The check is by name only: a method with the target's name that is not abstract counts as
    // implemented.
    final Method method = phpClass.findMethodByName(target.getName());
    return method != null && !method.isAbstract();
  }

  public static @Nullable String getTypeHintString(@NotNull Project project, boolean allowMultipleTypes, Collection<String> typeHints) {
    return getTypeHintString(PhpLanguageLevel.current(project), allowMultipleTypes, typeHints);
  }

  public static @Nullable String getTypeHintString(@NotNull PhpLanguageLevel languageLevel,
                                                   boolean allowMultipleTypes,
                                                   Collection<String> typeHints) {
    // If any hint is an intersection and the level cannot express intersections, no hint is
    // returned at all.
    if (!languageLevel.hasFeature(PhpLanguageFeature.INTERSECTION_TYPES) && ContainerUtil.exists(typeHints, PhpType::isIntersectionType)) {
      return null;
    }

    if (allowMultipleTypes) {
      // Several hints become a union when the level supports unions, with intersections
      // parenthesized, e.g. "\A&\B" and "null" give "(\A&\B)|null". Otherwise, only the first hint
      // is used.
      if (typeHints.size() > 1 && languageLevel.hasFeature(PhpLanguageFeature.UNION_TYPES)) {
        return typeHints.stream()
          .map(hint -> PhpType.isIntersectionType(hint) ? "(" + hint + ")" : hint)
          .collect(Collectors.joining("|"));
      }
      return ContainerUtil.getFirstItem(typeHints);
    }
    // When multiple types are not allowed, a hint is returned only if the collection holds exactly
    // one.
    return ContainerUtil.getOnlyItem(typeHints);
  }
}
