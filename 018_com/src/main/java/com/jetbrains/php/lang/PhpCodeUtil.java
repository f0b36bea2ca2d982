/*
 * Generates and locates PHP code for IDE actions: overriding or implementing method text, getters,
 * setters, constructors and "@var" doc text. Code text is produced by filling named code templates
 * from FileTemplateManager with Properties attributes, then parsed into PSI by wrapping it in a
 * throwaway "class c" or "interface c". Getter and setter lookup reuses the same template text to
 * predict the accessor's name, so generation and lookup agree as long as the template is
 * unchanged. All members are static and keep no state between calls.
 */
package com.jetbrains.php.lang;

import com.intellij.ide.actions.OpenFileAction;
import com.intellij.ide.fileTemplates.FileTemplate;
import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocParamTag;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.Statement;

import java.io.IOException;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpCodeUtil {

  /**
   * Template names looked up in FileTemplateManager; the getter and setter names serve both to
   * generate accessors and to predict their names in findGetter and findSetter.
   */
  private static final String PHP_SETTER_TEMPLATE_NAME = "PHP Setter Method";
  private static final String PHP_GETTER_TEMPLATE_NAME = "PHP Getter Method";
  private static final String PHP_OVERRIDDEN_METHOD_BODY = "PHP Overridden Method Body";
  private static final String PHP_IMPLEMENTED_METHOD_BODY = "PHP Implemented Method Body";

  private PhpCodeUtil() {
  }

  public static String createOverridingMethodText(final Method method) {

    String s = "";

    PhpDocComment docComment = method.getDocComment();
    if (docComment != null && method.isAbstract()) {
      String docText = docComment.getText();
      // Because "." does not match a newline, this removes exactly the line holding "@abstract",
      // collapsing its two surrounding newlines into one.
      docText = docText.replaceAll("\\n.*@abstract.*\\n", "\n");
      s += docText;
    }

    s += method.getText().trim();
    if (method.isAbstract()) {
      // StringUtil.replace substitutes every occurrence of the substring in the accumulated text,
      // not only the modifier.
      s = StringUtil.replace(s, "abstract ", "");
    }

    // A trailing semicolon means a declaration without a body, so the semicolon is dropped and the
    // implementing body is always used.
    if (s.endsWith(";")) {
      s = s.substring(0, s.length() - 1) + " {\n " + getOverridingMethodBody(method, true) + "\n}";
    } else {
      ASTNode methodNode = method.getNode();
      assert methodNode != null;
      ASTNode bodyStart = methodNode.findChildByType(PhpElementTypes.GROUP_STATEMENT);
      if (bodyStart != null) {
        PsiElement psi = bodyStart.getPsi();
        assert psi != null;
        // The body is the last child of the method, so its length is measured from its offset to
        // the end of the method text and cut from the end of s; e.g. a 40-character method whose
        // body starts at offset 25 loses its last 15 characters. Cutting from the end stays
        // correct even though a doc comment was prepended.
        int bodyStartPos = psi.getStartOffsetInParent();
        int bodyLength = method.getTextLength() - bodyStartPos;
        s = s.substring(0, s.length() - bodyLength);
        String baseTypeName = "";
        PhpClass containingClass = method.getContainingClass();
        if (containingClass != null) {
          baseTypeName = containingClass.getFQN();
        }
        // methods of the helper stub object class are treated as implementations rather than overrides
        if (method.isAbstract() || "\\___PHPSTORM_HELPERS\\object".equals(baseTypeName)) {
          s += "{\n " + getOverridingMethodBody(method, true) + "\n}";
        } else {
          s += "{\n " + getOverridingMethodBody(method, false) + "\n}";
        }
      }
    }
    return s;
  }

  /**
   * Picks the "implemented" body template for abstract or stub methods and the "overridden" one
   * otherwise, filling it with the method's name, parameters and return flag.
   */
  private static String getOverridingMethodBody(Method method, boolean isImplementing) {
    return PhpCodeUtil.getCodeTemplate(isImplementing ? PHP_IMPLEMENTED_METHOD_BODY : PHP_OVERRIDDEN_METHOD_BODY, getOverridingMethodAttributes(method));
  }

  /**
   * Sets NAME, PARAM_LIST and RETURN; e.g. parameters a and b give PARAM_LIST "$a,$b" with no
   * spaces. RETURN is "return" if a return statement occurs anywhere inside the method, otherwise
   * empty.
   */
  private static Properties getOverridingMethodAttributes(Method method) {
    Properties attributes = new Properties();
    StringBuilder paramList = new StringBuilder();
    Parameter[] params = method.getParameters();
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
   * Depth-first search over all descendants of parent, not parent itself, stopping at the first
   * node of the given type.
   */
  private static boolean containsElement(PsiElement parent, IElementType eType) {
    for (PsiElement currChild = parent.getFirstChild(); currChild != null; currChild = currChild.getNextSibling()) {
      if (currChild.getNode().getElementType() == eType || containsElement(currChild, eType)) {
        return true;
      }
    }

    return false;
  }

  /**
   * True only if parent is a proper ancestor; the walk starts from element's parent, so passing
   * the same element twice yields false.
   */
  public static boolean belongsTo(final PsiElement element, final PsiElement parent) {
    PsiElement currParent = element;
    while ((currParent = currParent.getParent()) != null) {
      if (currParent == parent) {
        return true;
      }
    }

    return false;
  }

  /**
   * The template is wrapped in a class or interface named "c" matching the target's kind, so the
   * method text parses as a member of the same kind of container; returns null if no Method can be
   * built from the text.
   */
  @Nullable
  public static Method createMethodFromTemplate(final PhpClass phpClass, final Project project, final String template) {
    String classTemplate;
    String classKeyword = phpClass.isInterface() ? "interface" : "class";
    classTemplate = classKeyword + " c { " + template + "}";
    return PhpPsiElementFactory.createFromText(project, Method.class, classTemplate);
  }

  /**
   * Same wrapping as createMethodFromTemplate but returns the whole parsed class, giving callers
   * every member the template produced.
   */
  @Nullable
  public static PhpClass createClassFromMethodTemplate(final PhpClass phpClass, final Project project, final String template) {
    String classTemplate;
    String classKeyword = phpClass.isInterface() ? "interface" : "class";
    classTemplate = classKeyword + " c { " + template + "}";
    return PhpPsiElementFactory.createFromText(project, PhpClass.class, classTemplate);
  }

  /**
   * Predicts a method name from template text: the word just before the first "(", found after the
   * last space, else tab, else newline. E.g. "public function get${NAME}()" gives "get${NAME}",
   * and for field "_foo_bar" becomes "getFooBar". Returns null when there is no "(" or no
   * separator before it.
   */
  @Nullable
  public static String getMethodName(String template, Field field) {
    int endPos = template.indexOf('(');
    if (endPos < 0) return null;

    String methodName = template.substring(0, endPos).trim();
    int startPos = methodName.lastIndexOf(' ');
    if (startPos < 0) startPos = methodName.lastIndexOf('\t');
    if (startPos < 0) startPos = methodName.lastIndexOf('\n');
    if (startPos < 0) return null;
    methodName = methodName.substring(startPos, methodName.length()).trim();

    Properties attributes = PhpCodeUtil.getAccessMethodAttributes(field);
    // Only literal ${PROPERTY} placeholders are replaced; any other template syntax stays in the
    // name.
    for (String property : attributes.stringPropertyNames()) {
      String value = attributes.getProperty(property, "");
      methodName = methodName.replace("${" + property + "}", value);
    }
    return methodName;
  }

  /**
   * Drops underscores and uppercases the first character and each character after an underscore;
   * e.g. "my_var" gives "MyVar", "__x" gives "X", and an empty string stays empty.
   */
  public static String camelCaps(String str) {
    StringBuilder strBuf = new StringBuilder();
    boolean capitalize = true;

    for (char c : str.toCharArray()) {
      if (c == '_') {
        capitalize = true;
      } else if (capitalize) {
        strBuf.append(String.valueOf(c).toUpperCase());
        capitalize = false;
      } else {
        strBuf.append(c);
      }
    }
    return strBuf.toString();
  }

  /**
   * Returns null when the element is not a Field, has no containing class, or the rendered
   * template does not parse as a method.
   */
  @Nullable
  public static AccessorMethodData createGetterFor(final PsiElement element) {
    if (!(element instanceof Field)) return null;
    Field field = (Field)element;

    PhpClass klass = field.getContainingClass();
    if (klass == null) return null;
    String methodTemplate = getCodeTemplate(PHP_GETTER_TEMPLATE_NAME, getAccessMethodAttributes(field));

    // The doc comment is parsed from the same rendered text as the method, so a doc block in the
    // template becomes a separate PhpDocComment beside the method.
    PhpDocComment docComment = getTypeHint(field) != null ? PhpPsiElementFactory.createFromText(klass.getProject(), PhpDocComment.class, methodTemplate) : null;
    Method getter = PhpCodeUtil.createMethodFromTemplate(klass, klass.getProject(), methodTemplate);
    if (getter == null) return null;

    return new AccessorMethodData(klass, docComment, getter);
  }

  /**
   * Mirrors createGetterFor with the setter template.
   */
  @Nullable
  public static AccessorMethodData createSetterFor(final PsiElement element) {
    if (!(element instanceof Field)) return null;
    Field field = (Field)element;

    PhpClass klass = field.getContainingClass();
    if (klass == null) return null;
    String methodTemplate = getCodeTemplate(PHP_SETTER_TEMPLATE_NAME, getAccessMethodAttributes(field));

    PhpDocComment docComment = getTypeHint(field) != null ? PhpPsiElementFactory.createFromText(klass.getProject(), PhpDocComment.class, methodTemplate) : null;
    Method setter = PhpCodeUtil.createMethodFromTemplate(klass, klass.getProject(), methodTemplate);
    if (setter == null) return null;

    return new AccessorMethodData(klass, docComment, setter);
  }

  /**
   * Renders a named code template with the given attributes; if rendering throws IOException, the
   * raw text is returned with its placeholders unreplaced.
   */
  private static String getCodeTemplate(String templateName, Properties attributes) {
    FileTemplate fileTemplate = FileTemplateManager.getInstance().getCodeTemplate(templateName);
    String methodTemplate;
    try {
      methodTemplate = fileTemplate.getText(attributes);
    }
    catch (IOException e1) {
      methodTemplate = fileTemplate.getText();
    }
    return methodTemplate;
  }

  /**
   * Attributes shared by getter and setter templates. PARAM_NAME drops one leading underscore
   * ("_count" gives "count", "__x" gives "_x"), while NAME is camelCaps of the full field name.
   * STATIC and CLASS_NAME become empty strings when the field is not static or has no class.
   */
  private static Properties getAccessMethodAttributes(Field field) {
    Properties attributes = new Properties();
    String fieldName = field.getName();
    String typeHint = getTypeHint(field);

    String paramName = fieldName;
    if (paramName.startsWith("_")) {
      paramName = paramName.substring(1, paramName.length());
    }

    attributes.setProperty("FIELD_NAME", fieldName);
    attributes.setProperty("PARAM_NAME", paramName);
    attributes.setProperty("NAME", PhpCodeUtil.camelCaps(fieldName));
    attributes.setProperty("TYPE_HINT", typeHint);
    attributes.setProperty("STATIC", field.getModifier().isStatic() ? "static" : "");

    PhpClass phpClass = field.getContainingClass();
    attributes.setProperty("CLASS_NAME", phpClass != null ? phpClass.getName() : "");
    return attributes;
  }

  @NotNull
  private static String getTypeHint(Field field) {
    PhpDocComment docComment = field.getDocComment();
    String typeHint = null;
    if (docComment != null) {
      PhpDocParamTag varTag = docComment.getVarTag();
      if (varTag != null) {
        typeHint = varTag.getType().toStringResolved();
      }
    }
    if (typeHint == null) {
      typeHint = field.getType().global(field.getProject()).toStringResolved();
    }
    if ("bool".equals(typeHint)) {
      typeHint = "boolean";
    }
    if (typeHint == null || typeHint.isEmpty()) {
      typeHint = "mixed";
    }
    return typeHint;
  }

  /**
   * Searches only methods declared in the field's own class, skipping private ones; the first
   * exact, case-sensitive name match wins. Returns null when the class is missing or no name can
   * be predicted.
   */
  @Nullable
  private static Method findFieldAccessMethod(String template, Field field) {
    PhpClass klass = field.getContainingClass();
    if (klass != null) {
      String expectedName = getMethodName(template, field);
      if (expectedName == null) return null;

      Method[] methods = klass.getOwnMethods();
      for (Method m : methods) {
        if (expectedName.equals(m.getName()) && !m.getAccess().isPrivate()) return m;
      }
    }

    return null;
  }

  @Nullable
  public static Method findGetter(Field field) {
    // The unrendered template text is passed on because getMethodName performs its own placeholder
    // substitution for the name.
    FileTemplate template = FileTemplateManager.getInstance().getCodeTemplate(PHP_GETTER_TEMPLATE_NAME);
    return findFieldAccessMethod(template.getText(), field);
  }

  @Nullable
  public static Method findSetter(Field field) {
    FileTemplate template = FileTemplateManager.getInstance().getCodeTemplate(PHP_SETTER_TEMPLATE_NAME);
    return findFieldAccessMethod(template.getText(), field);
  }

  @Nullable
  public static String getVarDocComment(PsiElement target, Project project) {
    if (target == null || target.getNode() == null) return null;

    PsiElement variable;

    StringBuilder commentBuf = new StringBuilder();
    commentBuf.append("@var ");

    if (target.getNode().getElementType() == PhpElementTypes.CLASS_FIELDS) {
      Field field = (Field)PsiTreeUtil.getChildOfType(target, Field.class);
      if (field == null) return null;
      String fieldType = field.getType().global(project).toString();
      commentBuf.append(fieldType);
    } else {
      Statement expr;
      if (target instanceof GroupStatement) {
        expr = (Statement)PsiTreeUtil.getChildOfType(target, Statement.class);
        if (expr == null) return null;
      } else if (target instanceof Statement) {
        expr = (Statement)target;
      } else {
        return null;
      }

      PsiElement assignment = expr.getFirstPsiChild();
      if (assignment == null || assignment.getNode().getElementType() != PhpElementTypes.ASSIGNMENT_EXPRESSION) return null;

      variable = ((AssignmentExpression)assignment).getVariable();
      PsiReference ref;
      if (variable == null || (ref = variable.getReference()) == null) return null;
      commentBuf.append(' ').append(ref.getCanonicalText());
    }

    return commentBuf.toString();
  }

  /**
   * Opens the element's file by path, then moves the caret of the currently selected editor to the
   * element's offset; this relies on the open making that file the selected editor.
   */
  public static void openRelatedFile(final Project project, final PsiElement element) {
    PsiFile psiFile = element.getContainingFile();

    VirtualFile file = psiFile.getVirtualFile();
    assert (file != null);
    OpenFileAction.openFile(file.getPath(), project);

    Editor editor = FileEditorManager.getInstance(project).getSelectedTextEditor();
    assert (editor != null);
    editor.getCaretModel().moveToOffset(element.getTextOffset());
  }

  /**
   * Walks up the superclass chain until a class has a non-abstract own method whose name matches
   * per PhpLangUtil.equalsMethodNames. It returns false on reaching null, an interface, or the
   * class PhpLangUtil.isObject recognizes; recursion ends when getSuperClass returns null.
   */
  public static boolean isImplemented(@Nullable PhpClass phpClass, @NotNull Method method) {
    if (phpClass == null || phpClass.isInterface() || PhpLangUtil.isObject(phpClass)) {
      return false;
    }
    Method[] methods = phpClass.getOwnMethods();
    for (Method ownMethod : methods) {
      if (!ownMethod.isAbstract() && PhpLangUtil.equalsMethodNames(ownMethod.getName(), method.getName())) {
        return true;
      }
    }
    return isImplemented(phpClass.getSuperClass(), method);
  }

  /**
   * Every element is checked to be a Field before the class is checked. For fields a and b the
   * text is "function __construct($a,$b){\n$this->a=$a;\n$this->b=$b;\n}"; an empty array gives a
   * constructor with no parameters and an empty body. The method is parsed through the class
   * wrapper, then inserted, and the inserted element is returned.
   */
  @Nullable
  public static PsiElement createConstructor(PhpClass phpClass, @NotNull PsiElement[] fields) {
    for (PsiElement element : fields) {
      if (!(element instanceof Field)) return null;
    }
    if (phpClass == null) return null;

    StringBuilder buf = new StringBuilder();
    buf.append("function __construct(");
    boolean isFirst = true;
    for (PsiElement element : fields) {
      if (isFirst) {
        isFirst = false;
      } else {
        buf.append(',');
      }
      buf.append("$").append(((Field) element).getName());
    }

    buf.append("){\n");
    for (PsiElement element : fields) {
      String fieldName = ((Field)element).getName();
      buf.append("$this->").append(fieldName);
      buf.append("=").append('$').append(fieldName);
      buf.append(";\n");
    }
    buf.append('}');

    String methodTemplate = buf.toString();
    Method constructor = PhpCodeUtil.createMethodFromTemplate(phpClass, phpClass.getProject(), methodTemplate);
    assert constructor != null : "Invalid constructor: " + methodTemplate;

    return PhpCodeEditUtil.insertClassMember(phpClass, constructor);
  }

  /**
   * Holds a generated accessor, its optional doc comment and the class it is meant for, so callers
   * can insert them later; the values are set only in the constructor.
   */
  public static class AccessorMethodData {

    private PhpDocComment docComment;
    private Method method;
    private PhpClass targetClass;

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
}
