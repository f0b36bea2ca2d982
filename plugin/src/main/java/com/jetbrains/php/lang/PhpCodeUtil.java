/*
 * Builds PHP source text and PSI for generated members (overriding methods, constructors, getters
 * and setters, property hooks) and finds existing accessors of a field. Overriding text is
 * assembled from the base method's own text: a doc comment picked by a PhpDocCreationOption, the
 * header with "abstract " removed, and a body that is either supplied by the caller or taken from
 * an IDE code template filled with the method's name, parameter list and a return flag. Accessors
 * come from the getter or setter template filled with attributes derived from the field. That text
 * is parsed inside a dummy class, and each parsed method is paired with the doc comment just
 * before it. Accessor lookup derives candidate names from the same templates and matches them
 * against the class's own methods, ignoring case and underscores.
 */
package com.jetbrains.php.lang;

import com.intellij.ide.actions.OpenFileAction;
import com.intellij.ide.fileTemplates.FileTemplate;
import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.ScrollType;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CodeStyleSettingsManager;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.HashSet;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.actions.generation.PhpDocCreationOption;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocProperty;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocParamTag;
import com.jetbrains.php.lang.formatter.PhpCodeStyleSettings;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpPropertyHook;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Pair;
import com.jetbrains.php.lang.actions.generation.PhpDocCreationOption;
import com.jetbrains.php.lang.inspections.phpdoc.PhpDocCommentGenerator;
import com.jetbrains.php.lang.intentions.generators.PhpConstructorGenerator;
import com.jetbrains.php.lang.intentions.generators.PhpInvalidTemplateException;
import java.io.IOException;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpCodeUtil {
  /**
   * Names of code templates looked up through FileTemplateManager. The getter name also selects
   * the "get" prefix in getPossibleAccessorMethodNames, and any other template name selects "set".
   */
  public static final String PHP_SETTER_TEMPLATE_NAME = "PHP Setter Method";
  public static final String PHP_GETTER_TEMPLATE_NAME = "PHP Getter Method";
  public static final String PHP_OVERRIDDEN_METHOD_BODY = "PHP Overridden Method Body";
  public static final String PHP_IMPLEMENTED_METHOD_BODY = "PHP Implemented Method Body";
  private static final String FUNCTION_KEYWORD = "function";
  private static final String DEFAULT_GETTER_PREFIX = "get";
  private static final String DEFAULT_SETTER_PREFIX = "set";
  public final static String CALL_METHOD_NAME = "__call";

  /**
   * Holds only static members; the private constructor keeps the class from being instantiated.
   */
  private PhpCodeUtil() {
  }

  /**
   * Passes a null default body, so the new method's body comes from a code template.
   */
  public static String createOverridingMethodText(PhpClass targetClass, Method method, PhpDocCreationOption docCreationOption) {
    return createOverridingMethodText(targetClass, method, null, docCreationOption);
  }

  /**
   * Constructors go to the constructor generator first; only if that yields null does the generic
   * path below run. The generic text is the optional comment line, then the trimmed method text
   * with its body replaced.
   */
  @NotNull
  public static String createOverridingMethodText(PhpClass targetClass, Method method, @Nullable String defaultBody, PhpDocCreationOption docCreationOption) {
    if (method.getMethodType(false) == Method.MethodType.CONSTRUCTOR) {
      final String constructorText = createOverridingConstructorText(targetClass, method, docCreationOption);
      if (constructorText != null) {
        return constructorText;
      }
    }

    String s = "";
    final String commentText = getCommentText(method, docCreationOption);
    if (commentText != null) {
      s += commentText + "\n";
    }

    s += method.getText().trim();
    if (method.isAbstract()) {
      // StringUtil.replace swaps every occurrence of "abstract " in the text, not just the
      // modifier.
      s = StringUtil.replace(s, "abstract ", "");
    }
    // A text ending in ';' has no body, as for an abstract or interface method. The semicolon is
    // dropped and an implementing body is appended, so "public function foo($a);" becomes "public
    // function foo($a) {\n <body>\n}".
    if (s.endsWith(";")) {
      s = s.substring(0, s.length() - 1) + " {\n " + getOverridingMethodBody(method, true, defaultBody) + "\n}";
    }
    else {
      final ASTNode methodNode = method.getNode();
      assert (methodNode != null);
      // The body's offset inside the method gives its start, and the rest of the method text is
      // the body. For a 40-character method whose body starts at offset 28, bodyLength is 12 and
      // the last 12 characters of s are cut, which relies on s ending with the method text.
      final ASTNode bodyStart = methodNode.findChildByType(PhpElementTypes.ANY_GROUP_STATEMENT);
      if (bodyStart != null) {
        final PsiElement psi = bodyStart.getPsi();
        assert (psi != null);
        final int bodyStartPos = psi.getStartOffsetInParent();
        final int bodyLength = method.getTextLength() - bodyStartPos;
        s = s.substring(0, s.length() - bodyLength);
      }

      String baseTypeName = "";

      PhpClass containingClass = method.getContainingClass();
      if(containingClass != null) {
        baseTypeName = containingClass.getFQN();
      }

      // Methods from a trait get an empty block. Abstract methods and methods of the helper class
      // with that FQN get the "implemented" template. Every other method gets the "overridden"
      // template.
      if (containingClass != null && containingClass.isTrait()) {
        s += "{\n}";
      }
      else if (method.isAbstract() || "\\___PHPSTORM_HELPERS\\object".equals(baseTypeName)) {
        s += "{\n " + getOverridingMethodBody(method, true, defaultBody) + "\n}";
      }
      else {
        s += "{\n " + getOverridingMethodBody(method, false, defaultBody) + "\n}";
      }
    }
    return s;
  }

  @Nullable
  private static String createOverridingConstructorText(@NotNull PhpClass targetClass, Method method, PhpDocCreationOption docOption) {
    String result = null;
    try {
      final Pair<PhpDocComment, Method> constructor =
        new PhpConstructorGenerator(targetClass).withParameters(Arrays.asList(method.getParameters())).createConstructor();
      if (constructor == null) {
        return null;
      }
      final StringBuilder sb = new StringBuilder();

      if (PhpDocCreationOption.DEFAULT.equals(docOption)) {
        if (constructor.first != null) {
          sb.append(constructor.first.getText()).append('\n');
        }
      }
      else {
        final String constructorComment = getCommentText(method, docOption);
        if (constructorComment != null) {
          sb.append(constructorComment).append('\n');
        }
      }

      sb.append(constructor.second.getText());
      result = sb.toString();
    }
    catch (PhpInvalidTemplateException e) {
      Logger.getInstance(PhpCodeUtil.class).error("Invalid constructor template");
    }
    return result;
  }

  @Nullable
  private static String getCommentText(@NotNull Method method, PhpDocCreationOption option) {
    PhpDocComment comment = method.getDocComment();
    switch (option) {
      case NONE:
        return null;
      case INHERIT:
        if (comment != null) {
          return "/**\n @inheritDoc\n*/";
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
        if(method.isValid()) {
          comment = PhpDocCommentGenerator.constructDocComment(method.getProject(), method, false);
          if (comment != null) {
            return comment.getText();
          }
        }
        break;
    }
    return null;
  }

  /**
   * Builds the text of a method overriding the given one, with the body taken from the code templates
   *
   * @param method method to show content for
   * @return text of the overriding method
   */
  public static String createOverridingMethodText(Method method) {
    // The cast selects the (Method, String) overload; a bare null would be ambiguous with the
    // PhpDocCreationOption overload.
    return createOverridingMethodText(method, (String)null);
  }

  /**
   * Passes a null body, so the template decides the body.
   */
  public static String createOverridingMethodText(Method method, PhpDocCreationOption docCreationOption) {
    return createOverridingMethodText(method, null, docCreationOption);
  }

  /**
   * The overriding method as createOverridingMethodText(method, defaultBody) builds it; that copies the doc comment of
   * an abstract method only, which is what COPY_IF_ABSTRACT, the option callers of this form pass, asks for.
   */
  public static String createOverridingMethodText(Method method, @Nullable String defaultBody, PhpDocCreationOption docCreationOption) {
    return createOverridingMethodText(method, defaultBody);
  }

  public static String createOverridingMethodText(Method method, @Nullable String defaultBody) {
    //подготовить заготовку кода
    String text = "";

    //скопировать PhpDoc при необходимости
    final PhpDocComment docComment = method.getDocComment();
    // The doc comment is copied only for abstract methods, with any @abstract line removed by the
    // same regex as in getCommentText.
    if (docComment != null && method.isAbstract()) {
      String docText = docComment.getText();
      docText = docText.replaceAll("\\n.*@abstract.*\\n", "\n");
      text += docText;
    }

    //скопировать заголовок метода
    text += method.getText().trim();

    //Если метод абстрактный, то сделать конкретным.
    if (method.isAbstract()) {
      text = StringUtil.replace(text, "abstract ", "");
    }

    if (text.endsWith(";")) {
      //если метод абстрактный в super классе

      text = text.substring(0, text.length() - 1) +
             " {\n " +
             getOverridingMethodBody(method, true, defaultBody) +
             "\n}";
    }
    else {
      //add methods body:
      ASTNode methodNode = method.getNode();
      assert methodNode != null;
      // If no group statement is found, neither branch below runs and the text keeps the original
      // method text unchanged.
      ASTNode bodyStart = methodNode.findChildByType(PhpElementTypes.GROUP_STATEMENT);
      if (bodyStart != null) {
        PsiElement psi = bodyStart.getPsi();
        assert psi != null;
        //обрезать старое тело метода:
        int bodyStartPos = psi.getStartOffsetInParent();
        int bodyLength = method.getTextLength() - bodyStartPos;
        text = text.substring(0, text.length() - bodyLength);


        String baseTypeName = "";
        PhpClass containingClass = method.getContainingClass();
        if (containingClass != null) {
          baseTypeName = containingClass.getFQN();
        }
        final boolean isPHPobject = "\\___PHPSTORM_HELPERS\\object".equals(baseTypeName);

        if (containingClass != null && containingClass.isTrait()) {
          //если trait - просто вернуть пустое тело:
          text += "{\n}";
        }
        else if (method.isAbstract() || isPHPobject) {
          //переопределить отсутствующую реализацию абстрактного метода
          //или метод вспомогательного класса object
          text += "{\n " + getOverridingMethodBody(method, true, defaultBody) + "\n}";
        }
        else {
          //переопределить метод предка
          text += "{\n " + getOverridingMethodBody(method, false, defaultBody) + "\n}";
        }


      }
    }

    return text;
  }

  private static String getOverridingMethodBody(Method method, boolean isImplementing, @Nullable String defaultBody) {
    // A caller-supplied body wins over the templates, even when it is an empty string.
    if (defaultBody != null) return defaultBody;

    return getCodeTemplate(isImplementing ? PHP_IMPLEMENTED_METHOD_BODY : PHP_OVERRIDDEN_METHOD_BODY,
                           getOverridingMethodAttributes(method));
  }


  /**
   * Fills the template attributes. For function f($x, $y) { return 1; } these are NAME "f",
   * PARAM_LIST "$x,$y" (no spaces) and RETURN "return". RETURN is empty when no RETURN element
   * occurs anywhere under the method, as for a bodiless abstract declaration.
   */
  private static Properties getOverridingMethodAttributes(Method method) {
    final Properties attributes = new Properties();
    final StringBuilder paramList = new StringBuilder();
    final Parameter[] params = method.getParameters();
    for (int i = 0; i < params.length; i++) {
      paramList.append("$").append(params[i].getName());
      if (i < params.length - 1) {
        paramList.append(',');
      }
    }
    attributes.setProperty("NAME", method.getName());
    attributes.setProperty("PARAM_LIST", paramList.toString());
    attributes.setProperty("RETURN", containsElement(method, PhpElementTypes.RETURN) ? "return" : "");
    return attributes;
  }

  /**
   * Depth-first search over every descendant, stopping at the first node of the given type. Nested
   * constructs inside the method body are searched too, and the recursion depth equals the tree
   * depth below parent.
   */
  private static boolean containsElement(PsiElement parent, IElementType eType) {
    PsiElement currChild = parent.getFirstChild();
    while (currChild != null) {
      if (currChild.getNode().getElementType() == eType) {
        return true;
      }
      if (containsElement(currChild, eType)) { //recursion
        return true;
      }

      currChild = currChild.getNextSibling();
    }
    return false;
  }

  /**
   * Tests strict ancestry by walking getParent to the root. The element itself does not count as
   * its own parent.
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


  // Form the constructor generator calls, with the interface flag instead of the class.
  @Nullable
  public static Method createMethodFromTemplate(Project project, boolean isInterface, String template) {
    // The template is wrapped in a dummy type named c so it parses as a class member, and the
    // factory is asked for a Method in that text.
    return PhpPsiElementFactory.createFromText(project, Method.class, (isInterface ? "interface" : "class") + " c { " + template + "}");
  }

  // Form the constructor generator calls; templates are application-wide, so the project is not needed.
  public static String getCodeTemplate(String templateName, Properties attributes, Project project) {
    // Ignores the project argument and uses the application-wide template lookup.
    return getCodeTemplate(templateName, attributes);
  }

  /**
   * Same wrapping as above, with the keyword chosen by whether phpClass is an interface, so
   * interface method syntax parses.
   */
  @Nullable
  public static Method createMethodFromTemplate(PhpClass phpClass, Project project, String template) {
    String classKeyword = phpClass.isInterface() ? "interface" : "class";
    final String classTemplate = classKeyword + " c { " + template + "}";
    return PhpPsiElementFactory.createFromText(project, Method.class, classTemplate);
  }


  /**
   * Returns the whole dummy class rather than one method, so callers can walk every generated
   * member and the doc comments between them.
   */
  @Nullable
  public static PhpClass createClassFromMethodTemplate(PhpClass phpClass, Project project, String template) {
    String classKeyword = phpClass.isInterface() ? "interface" : "class";
    final String classTemplate = classKeyword + " c { " + template + "}";
    return PhpPsiElementFactory.createFromText(project, PhpClass.class, classTemplate);
  }

  @NotNull
  private static String[] getPossibleAccessorMethodNames(@NotNull final String templateName, @NotNull Field field) {
    final Set<String> allNames = new HashSet<String>();
    //add default name
    final String prefix = PHP_GETTER_TEMPLATE_NAME.equals(templateName) ? DEFAULT_GETTER_PREFIX : DEFAULT_SETTER_PREFIX;
    allNames.add((prefix + field.getName()).toUpperCase());

    final FileTemplateManager manager = FileTemplateManager.getInstance();
    final FileTemplate currTemplate = manager.getCodeTemplate(templateName);
    if (currTemplate != null) {
      collectMethodNamesFromTemplate(currTemplate.getText(), 0, field, allNames);
    }

    return ArrayUtil.toStringArray(allNames);
  }

  private static void collectMethodNamesFromTemplate(@NotNull String templateText,
                                                     int startOffset,
                                                     final Field field,
                                                     Set<String> result) {
    // Each "function" occurrence in the template text is treated as a declaration, and the name is
    // the text up to the next '('. Placeholders are filled from the field's attributes, then
    // underscores are dropped and the result is upper-cased. For "function get${NAME}()" and field
    // "user_id", NAME is "UserId", giving "GETUSERID".
    int functionStart = templateText.indexOf(FUNCTION_KEYWORD, startOffset);
    if (functionStart < 0) {
      return;
    }
    functionStart += FUNCTION_KEYWORD.length();
    final int argListStart = templateText.indexOf('(', functionStart);
    if (argListStart >= 0) { //function declaration found
      String methodName = templateText.substring(functionStart, argListStart).trim();
      final Properties attributes = getAccessMethodAttributes(field, PhpCodeInsightUtil.findScopeForUseOperator(field));
      for (String property : attributes.stringPropertyNames()) {
        final String value = attributes.getProperty(property, "");
        methodName = methodName.replace("${" + property + "}", value);
      }
      methodName = methodName.replace("_", "").toUpperCase();
      result.add(methodName);
    }
    // Resumes the scan just past the keyword so each occurrence is visited once. Recursion depth
    // grows with the number of occurrences, and an occurrence with no '(' after it adds no name.
    collectMethodNamesFromTemplate(templateText, functionStart, field, result);
  }


  /**
   * Drops every underscore and upper-cases the first character and each character after an
   * underscore. "_user_id" gives "UserId", "foo__bar" gives "FooBar", and an empty string gives
   * "".
   */
  public static String camelCaps(String input) {

    final StringBuilder strBuf = new StringBuilder();
    boolean capitalize = true;
    for (char c : input.toCharArray()) {
      if (c == '_') {
        capitalize = true;
      }
      else {
        if (capitalize) {
          strBuf.append(String.valueOf(c).toUpperCase());
          capitalize = false;
        }
        else {
          strBuf.append(c);
        }
      }
    }

    return strBuf.toString();
  }

  @NotNull
  public static AccessorMethodData[] createGettersFor(final PsiElement element) {
    // Delegates with the getter template name.
    return createAccessorsFor(element, PHP_GETTER_TEMPLATE_NAME);
  }

  @NotNull
  public static AccessorMethodData[] createSettersFor(final PsiElement element) {
    // Delegates with the setter template name.
    return createAccessorsFor(element, PHP_SETTER_TEMPLATE_NAME);
  }

  // The first method the getter template makes for the field, with its doc comment; null for a non-field.
  @Nullable
  public static AccessorMethodData createGetterFor(final PsiElement element) {
    // Takes the first method the getter template produced, or null when none was produced.
    AccessorMethodData[] getters = createGettersFor(element);
    return getters.length > 0 ? getters[0] : null;
  }

  @Nullable
  public static AccessorMethodData createSetterFor(final PsiElement element) {
    // Same as createGetterFor, but with the setter template.
    AccessorMethodData[] setters = createSettersFor(element);
    return setters.length > 0 ? setters[0] : null;
  }

  /**
   * Creates method declaration
   *
   * @param element      field of interest
   * @param templateName "PHP Getter Method" or "PHP Setter Method"
   * @return methods to create
   */
  @NotNull
  public static AccessorMethodData[] createAccessorsFor(PsiElement element, @NotNull final String templateName) {
    List<AccessorMethodData> setters = new ArrayList<AccessorMethodData>();
    if (element instanceof Field) {
      final Field field = (Field)element;
      final PhpClass klass = field.getContainingClass();
      if (klass != null) {
        final Properties attributes = getAccessMethodAttributes(field, PhpCodeInsightUtil.findScopeForUseOperator(element));
        final String methodTemplate = getCodeTemplate(templateName, attributes);
        final PhpClass dummyClass = createClassFromMethodTemplate(klass, klass.getProject(), methodTemplate);
        if (dummyClass != null) {
          PhpDocComment currDocComment = null;
          PsiElement child = dummyClass.getFirstChild();
          while (child != null) {
            if (child instanceof PhpDocComment) {
              currDocComment = (PhpDocComment)child;
            }
            else if (child instanceof Method) {
              // The method and comment belong to the dummy class; only targetClass refers to the
              // real class the caller inserts into.
              setters.add(new AccessorMethodData(klass, currDocComment, (Method)child));
              currDocComment = null;
            }
            child = child.getNextSibling();
          }
        }
      }
    }
    return setters.toArray(new AccessorMethodData[setters.size()]);
  }

  @NotNull
  public static AccessorMethodData[] createAccessors(PsiElement parent) {
    AccessorMethodData[] getters = createGettersFor(parent);
    AccessorMethodData[] setters = createSettersFor(parent);
    final AccessorMethodData[] result = new AccessorMethodData[getters.length + setters.length];
    System.arraycopy(getters, 0, result, 0, getters.length);
    System.arraycopy(setters, 0, result, getters.length, setters.length);
    return result;
  }


  /**
   * Fills the named code template with the attributes. On IOException it falls back to the raw
   * template text, with placeholders left unfilled.
   */
  private static String getCodeTemplate(final String templateName, final Properties attributes) {
    final FileTemplateManager templateManager = FileTemplateManager.getInstance();
    final FileTemplate fileTemplate = templateManager.getCodeTemplate(templateName);
    String methodTemplate;
    try {
      methodTemplate = fileTemplate.getText(attributes);
    }
    catch (IOException e) {
      methodTemplate = fileTemplate.getText();
    }
    return methodTemplate;
  }


  /**
   * For a bool field "_is_active" these attributes are FIELD_NAME "_is_active", PARAM_NAME
   * "is_active" (only one leading underscore is stripped), NAME "IsActive", TYPE_HINT "boolean"
   * and GET_OR_IS "is". The "is" choice compares case-insensitively with "boolean". STATIC and
   * CLASS_NAME fall back to "" when absent.
   */
  private static Properties getAccessMethodAttributes(@NotNull final Field field, final @Nullable PhpPsiElement scopeForUseOperator) {
    final Properties attributes = new Properties();

    final String fieldName = field.getName();
    String typeHint = getTypeHint(field, scopeForUseOperator);

    String paramName = fieldName;

    if (paramName.startsWith("_")) {
      paramName = paramName.substring(1, paramName.length());
    }

    attributes.setProperty("FIELD_NAME", fieldName);
    attributes.setProperty("PARAM_NAME", paramName);
    attributes.setProperty("NAME", camelCaps(fieldName));
    attributes.setProperty("TYPE_HINT", typeHint);
    attributes.setProperty("STATIC", field.getModifier().isStatic() ? "static" : "");
    final PhpClass phpClass = field.getContainingClass();
    attributes.setProperty("CLASS_NAME", phpClass != null ? phpClass.getName() : "");

    attributes.setProperty("GET_OR_IS", "boolean".equalsIgnoreCase(typeHint) ? "is" : "get");

    return attributes;
  }

  @NotNull
  public static String getTypeHint(@NotNull final Field field, final @Nullable PhpPsiElement scopeForUseOperator) {
    final PhpDocComment docComment = field.getDocComment();
    String typeHint = null;
    // A declared property type comes first (as in the part 005 copy). Otherwise a field that has a doc comment takes its
    // type only from the @var tag and never falls back to the inferred type. A doc property always uses the inferred type.
    PhpType declaredType = field.getDeclaredType();
    if (!declaredType.isEmpty()) {
      typeHint = PhpDocUtil.getTypePresentation(field.getProject(), declaredType, scopeForUseOperator);
    }
    else if (docComment != null && !(field instanceof PhpDocProperty)) {
      final PhpDocParamTag varTag = docComment.getVarTag();
      if (varTag != null) typeHint = PhpCodeInsightUtil.toQualifiedPresentation(varTag.getType(), scopeForUseOperator);
    }
    else {
      typeHint = PhpDocUtil.getTypePresentation(field.getProject(), field.getType(), scopeForUseOperator);
    }
    // "bool" is rewritten to "boolean" so the GET_OR_IS check recognises it.
    if ("bool".equals(typeHint)) {
      typeHint = "boolean";
    }
    // A field with a doc comment but no @var tag leaves typeHint null here, so its hint becomes
    // "mixed".
    if (typeHint == null || typeHint.isEmpty()) {
      typeHint = "mixed";
    }
    return typeHint;
  }


  /**
   * Comparison ignores underscores and case, so "get_user_id" matches the candidate "GETUSERID".
   */
  private static boolean namesEqual(@NotNull String original, @NotNull String expected) {
    String adjustedOriginal = original.replace("_", "");
    String adjustedExpected = expected.replace("_", "");
    return adjustedOriginal.equalsIgnoreCase(adjustedExpected);
  }

  @NotNull
  private static Method[] findFieldAccessMethods(final String templateName, final Field field) {
    final PhpClass klass = field.getContainingClass();
    List<Method> accessMethods = new ArrayList<Method>();
    final boolean isStatic = field.getModifier().isStatic();
    if (klass != null) {
      String[] expectedNames = getPossibleAccessorMethodNames(templateName, field);
      final Method[] methods = klass.getOwnMethods();
      for (Method m : methods) {
        if (!m.getAccess().isPrivate() && m.getModifier().isStatic() == isStatic) {
          final String methodName = m.getName();
          for (String expectedName : expectedNames) {
            if (namesEqual(methodName, expectedName)) {
              accessMethods.add(m);
              break;
            }
          }
        }
      }
    }
    return accessMethods.toArray(new Method[accessMethods.size()]);
  }

  @NotNull
  public static Method[] findGetters(Field field) {
    return findFieldAccessMethods(PHP_GETTER_TEMPLATE_NAME, field);
  }

  @Deprecated
  @Nullable
  public static Method findGetter(Field field) {
    // Takes the first match, or null.
    Method[] getters = findGetters(field);
    return getters.length > 0 ? getters[0] : null;
  }


  @NotNull
  public static Method[] findSetters(Field field) {
    return findFieldAccessMethods(PHP_SETTER_TEMPLATE_NAME, field);
  }

  @Deprecated
  @Nullable
  public static Method findSetter(Field field) {
    // Takes the first match, or null.
    Method[] setters = findSetters(field);
    return setters.length > 0 ? setters[0] : null;
  }

  /**
   * Generates varialble comment for a local variable that is defined by the given PSI element or for all local
   * variables in a 'foreach' statement
   *
   * @param target null or a variable ref to get documentation on.
   * @return generated comment
   */
  @Nullable
  public static String getVarDocComment(PsiElement target, Project project, @NotNull final String typeTag) {
    // Returns null for null input or input with no AST node.
    if (target == null || target.getNode() == null) {
      return null;
    }
    StringBuilder commentBuf = new StringBuilder();
    commentBuf.append(typeTag).append(' ');
    // A class-fields node yields the tag followed by the first field's inferred type. Local
    // variables get the tag and the variable's canonical reference text instead, with no type.
    if (target.getNode().getElementType() == PhpElementTypes.CLASS_FIELDS) {
      //field in a class
      final Field field = PsiTreeUtil.getChildOfType(target, Field.class);
      if (field == null) {
        return null;
      }
      final String fieldType = PhpDocUtil.getTypePresentation(project, field.getType(), PhpCodeInsightUtil.findScopeForUseOperator(field));
      commentBuf.append(fieldType);
    }
    else {
      final Statement expr;
      if (target instanceof GroupStatement) {
        expr = PsiTreeUtil.getChildOfType(target, Statement.class);
        if (expr == null) {
          return null;
        }
      }
      else if (target instanceof Statement) {
        expr = (Statement)target;
      }
      else {
        return null; //invalid call;
      }

      // For foreach, every declared variable is collected. One variable gives a single tag line.
      // Several put each variable on its own line beginning "\n* " and the tag; an empty list
      // still takes this branch and returns only "\n* " plus the tag. If any variable has no
      // reference, the whole result is null.
      if (expr instanceof ForeachStatement) {
        final List<PsiElement> declarations = PhpPsiUtil.getChildren(expr, new Condition<PsiElement>() {
          @Override
          public boolean value(PsiElement element) {
            return element instanceof Variable && ((Variable)element).isDeclaration();
          }
        });
        if (declarations != null) {
          if (declarations.size() == 1) {
            final PsiElement variable = declarations.get(0);
            final PsiReference ref;
            if (variable == null || (ref = variable.getReference()) == null) {
              return null;
            }
            commentBuf.append(' ').append(ref.getCanonicalText());
          }
          else {//generate all variable defs:
            boolean isFirst = true;
            commentBuf.insert(0, "\n* ");
            for (PsiElement variable : declarations) {
              if (!isFirst) {
                commentBuf.append("\n* ");
                commentBuf.append(typeTag).append(' ');
              }
              final PsiReference ref;
              if (variable == null || (ref = variable.getReference()) == null) {
                return null;
              }
              commentBuf.append(' ').append(ref.getCanonicalText());
              isFirst = false;
            }
          }
        }
      }
      else {
        //generate comment for one local var that gets new value from assignment node
        PsiElement assignment = expr.getFirstPsiChild();
        // Outside foreach, the statement's first PSI child must be an assignment whose left side
        // resolves to a reference; otherwise the result is null.
        if (assignment == null || assignment.getNode().getElementType() != PhpElementTypes.ASSIGNMENT_EXPRESSION) {
          return null;
        }
        final PsiElement variable = ((AssignmentExpression)assignment).getVariable();
        final PsiReference ref;
        if (variable == null || (ref = variable.getReference()) == null) {
          return null;
        }
        commentBuf.append(' ').append(ref.getCanonicalText());
      }
    }
    return commentBuf.toString();
  }

  public static String getTypeTag(@NotNull final Project project) {
    // Reads the tag from the project's PHP code style settings.
    CodeStyleSettings settings = CodeStyleSettingsManager.getSettings(project);
    PhpCodeStyleSettings phpCodeStyleSettings = settings.getCustomSettings(PhpCodeStyleSettings.class);
    return phpCodeStyleSettings.getTypeTag();
  }


  public static void openRelatedFile(Project project, PsiElement element) {
    VirtualFile file = element.getContainingFile().getVirtualFile();
    assert file != null;

    // The file is opened first so that it becomes the selected text editor; the caret is then
    // moved to the element's offset and centred. The asserts require the element to be backed by a
    // real file and an editor to be selected.
    OpenFileAction.openFile(file.getPath(), project);
    final Editor editor = FileEditorManager.getInstance(project).getSelectedTextEditor();
    assert editor != null;
    editor.getCaretModel().moveToOffset(element.getTextOffset());
    editor.getScrollingModel().scrollToCaret(ScrollType.CENTER);
  }

  /**
   * Pairs a generated accessor and its optional doc comment with the class it is meant for. Its
   * fields are set only in the constructor.
   */
  public static class AccessorMethodData {
    private PhpClass targetClass;
    private PhpDocComment docComment;
    private Method method;

    public AccessorMethodData(PhpClass targetClass, PhpDocComment docComment, Method method) {
      this.targetClass = targetClass;
      this.docComment = docComment;
      this.method = method;
    }

    public PhpDocComment getDocComment() {
      return docComment;
    }

    public Method getMethod() {
      return method;
    }

    public PhpClass getTargetClass() {
      return targetClass;
    }
  }

  public static boolean isImplemented(@Nullable PhpClass phpClass, @NotNull Method method) {
    // Interfaces and the object helper class never count as implementing. Otherwise the class's
    // own non-abstract methods are checked by name through PhpLangUtil, then the superclass chain
    // is walked recursively until getSuperClass returns null.
    if (phpClass == null || phpClass.isInterface() || PhpLangUtil.isObject(phpClass)) {
      return false;
    }
    for (Method ownMethod : phpClass.getOwnMethods()) {
      if (!ownMethod.isAbstract() && PhpLangUtil.equalsMethodNames(ownMethod.getName(), method.getName())) {
        return true;
      }
    }
    return isImplemented(phpClass.getSuperClass(), method);
  }


  /**
   * Creates the constructor in the given class with the given fields set as params.
   *
   * @param phpClass class to add constructor to.
   * @param fields   list of (existing) fields of the given class to generate constructor params
   * @return {@link Method}
   */
  @Nullable
  public static PsiElement createConstructor(PhpClass phpClass, @NotNull final PsiElement[] fields) {
    // Any non-field element makes the result null before anything is built. For fields a and b the
    // text is "function __construct($a,$b){\n$this->a=$a;\n$this->b=$b;\n}", and an empty array
    // gives "function __construct(){\n}".
    for (PsiElement element : fields) {
      if (!(element instanceof Field)) {
        return null;
      }
    }
    if (phpClass == null) {
      return null;
    }
    final StringBuilder buf = new StringBuilder();
    buf.append("function __construct(");
    boolean isFirst = true;
    for (PsiElement element : fields) {
      if (isFirst) {
        isFirst = false;
      }
      else {
        buf.append(',');
      }
      buf.append("$").append(((Field)element).getName());
    }
    buf.append("){\n");
    for (PsiElement element : fields) {
      final String fieldName = ((Field)element).getName();
      buf.append("$this->").append(fieldName);
      buf.append("=").append('$').append(fieldName);
      buf.append(";\n");
    }
    buf.append('}');

    final String methodTemplate = buf.toString();
    @Nullable
    final Method constructor = createMethodFromTemplate(phpClass, phpClass.getProject(), methodTemplate);
    assert constructor != null : "Invalid constructor: " + methodTemplate;
    // The parsed constructor is inserted into the real class, and whatever the insert returns is
    // handed back.
    return PhpCodeEditUtil.insertClassMember(phpClass, constructor);
  }

  /**
   * The text of a plain hook of the given type for a property: a get hook returns the backing
   * value, a set hook stores the incoming value.
   */
  @NotNull
  public static String getPropertyHookText(@NotNull String fieldName, @NotNull PhpPropertyHook.PhpPropertyHookType hookType) {
    // For field "name", GET gives "get {\nreturn $this->name;\n}"; any other hook type gives the
    // set form, which assigns $value.
    if (hookType == PhpPropertyHook.PhpPropertyHookType.GET) {
      return "get {\nreturn $this->" + fieldName + ";\n}";
    }
    return "set {\n$this->" + fieldName + " = $value;\n}";
  }
}
