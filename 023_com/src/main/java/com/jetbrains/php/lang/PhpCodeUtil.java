/*
 * Static helpers for generating PHP code in the IDE. They build the text of a method that
 * overrides or implements another, parse template snippets into throwaway methods or classes,
 * derive type hints and @var-style doc lines, and open an element's file in an editor. The
 * override path starts in createOverridingMethodText. It uses getCommentText for the doc block,
 * then keeps the source method's signature text and appends a body. That body comes from
 * getOverridingMethodBody, which fills a code template with values from
 * getOverridingMethodAttributes. Constructors are first routed through
 * createOverridingConstructorText. Apart from the string constants, the only static field is the
 * logger.
 */
package com.jetbrains.php.lang;

import com.intellij.ide.actions.OpenFileAction;
import com.intellij.ide.fileTemplates.FileTemplate;
import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.lang.ASTNode;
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
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.actions.generation.PhpDocCreationOption;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocProperty;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocParamTag;
import com.jetbrains.php.lang.inspections.phpdoc.PhpDocCommentGenerator;
import com.jetbrains.php.lang.intentions.generators.PhpConstructorGenerator;
import com.jetbrains.php.lang.intentions.generators.PhpInvalidTemplateException;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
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

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpCodeUtil {
  /**
   * Code template names passed to getCodeTemplate: the "Implemented" one is chosen when the
   * generated body is for an abstract or bodiless method, the "Overridden" one otherwise.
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


  private PhpCodeUtil() {
  }

  /**
   * Passes a null default body, so the body always comes from a code template.
   */
  public static String createOverridingMethodText(PhpClass targetClass, Method method, PhpDocCreationOption docCreationOption) {
    return createOverridingMethodText(targetClass, method, null, docCreationOption);
  }

  @NotNull
  public static String createOverridingMethodText(PhpClass targetClass, Method method, @Nullable String defaultBody, PhpDocCreationOption docCreationOption) {
    // The constructor generator is tried first; if it yields nothing, the general
    // signature-copying path below still runs.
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

    // The doc text is already in s, so the following replace and trims act on the whole string,
    // comment included.
    s += method.getText().trim();
    if (method.isAbstract()) {
      // Removes every "abstract " occurrence so the generated declaration is concrete.
      s = StringUtil.replace(s, "abstract ", "");
    }
    // A declaration ending in ";" has no body (abstract or interface method), so the semicolon is
    // swapped for a braced body from the implemented-method template.
    if (s.endsWith(";")) {
      s = s.substring(0, s.length() - 1) + " {\n " + getOverridingMethodBody(method, true, defaultBody) + "\n}";
    }
    else {
      final ASTNode methodNode = method.getNode();
      assert (methodNode != null);
      // Cuts the existing body off the end of the text. Example: method text 40 chars with the
      // group statement at offset 28 gives bodyLength 12, so the last 12 chars are dropped. This
      // relies on the trimmed text ending exactly where the method text ends.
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

      // Trait methods get an empty body rather than a template-generated one.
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

  /**
   * Returns null when the generator produces no constructor, or when its template is invalid
   * (after logging an error). The caller then falls back to the generic path.
   */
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

      // DEFAULT keeps the doc comment the constructor generator built; other options derive it
      // from the source method as for ordinary methods.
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
      LOG.error("Invalid constructor template");
    }
    return result;
  }

  @Nullable
  private static String getCommentText(@NotNull Method method, PhpDocCreationOption option) {
    PhpDocComment comment = method.getDocComment();
    switch (option) {
      case NONE:
        return null;
      // INHERIT emits a fixed inheritDoc block, but only when the source method is documented.
      case INHERIT:
        if (comment != null) {
          return "/**\n @inheritDoc\n*/";
        }
        break;
      case COPY_IF_ABSTRACT:
        // A non-abstract method breaks out here; an abstract one falls through into COPY_ALWAYS on
        // purpose, since there is no break.
        if (!method.isAbstract()) {
          break;
        }
      case COPY_ALWAYS:
        if (comment != null) {
          // Drops one line containing @abstract together with its surrounding newlines, leaving a
          // single newline. Since "." does not match a newline, only that line is removed.
          return comment.getText().replaceAll("\\n.*@abstract.*\\n", "\n");
        }
        break;
      case DEFAULT:
        // A fresh comment is generated only for valid PSI; otherwise nothing is emitted.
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

  private static String getOverridingMethodBody(Method method, boolean isAbstract, @Nullable String defaultBody){
    // A caller-supplied body wins over any template.
    if (defaultBody != null) {
      return defaultBody;
    }

    return getCodeTemplate(isAbstract ? PHP_IMPLEMENTED_METHOD_BODY : PHP_OVERRIDDEN_METHOD_BODY, getOverridingMethodAttributes(method),
                           method.getProject());
  }


  /**
   * Fills NAME, PARAM_LIST and RETURN for the method-body templates. Example: parameters a and b
   * give PARAM_LIST "$a,$b" with no spaces; RETURN is "return" only if a return element appears
   * anywhere inside the method.
   */
  private static Properties getOverridingMethodAttributes(Method method) {
    final Properties attributes = new Properties();

    final StringBuilder paramList = new StringBuilder();
    final Parameter[] params = method.getParameters();

    for(int i = 0; i < params.length; i++) {
      paramList.append("$").append(params[i].getName());
      if(i < (params.length - 1)) paramList.append(',');
    }
    attributes.setProperty("NAME", method.getName());
    attributes.setProperty("PARAM_LIST", paramList.toString());
    attributes.setProperty("RETURN", containsElement(method, PhpElementTypes.RETURN) ? "return" : "");

    return attributes;
  }

  /**
   * Depth-first search: each child is tested by type, then its own subtree is searched before
   * moving to the next sibling.
   */
  private static boolean containsElement(PsiElement parent, IElementType eType) {
    PsiElement currChild = parent.getFirstChild();

    while (currChild != null) {
      if (PhpPsiUtil.isOfType(currChild, eType) || containsElement (currChild, eType)) return true;
      currChild = currChild.getNextSibling();
    }

    return false;
  }

  /**
   * True only for a strict ancestor matched by identity. The element itself does not count, and
   * the element must not be null.
   */
  public static boolean belongsTo(PsiElement element, PsiElement parent) {
    PsiElement currParent = element;
    while ((currParent = currParent.getParent()) != null) {
      if (currParent == parent) return true;
    }
    return false;
  }

  @Nullable
  public static Method createMethodFromTemplate(PhpClass phpClass, Project p, String template) {
    return createMethodFromTemplate(p, phpClass.isInterface(), template);
  }

  @Nullable
  public static Method createMethodFromTemplate(Project p, boolean isInterface, String template) {
    String classKeyword = isInterface? "interface": "class";
    String classTemplate = classKeyword + " c { " + template + "}";

    return PhpPsiElementFactory.createFromText(p, Method.class, classTemplate);
  }

  @Nullable
  public static PhpClass createClassFromMethodTemplate(PhpClass phpClass, Project p, String template) {
    String classKeyword = phpClass.isInterface()? "interface": "class";
    String classTemplate = classKeyword + " c { " + template + "}";

    return PhpPsiElementFactory.createFromText(p, PhpClass.class, classTemplate);
  }

  /**
   * Drops underscores and uppercases the character after each one, plus the first. Example:
   * "get_user_name" becomes "GetUserName"; repeated or trailing underscores vanish, and an empty
   * string stays empty.
   */
  public static String camelCaps(String str) {
    final StringBuilder strBuf = new StringBuilder();
    boolean capitalize = true;
    for (char c : str.toCharArray()) {
       if (c == '_') capitalize = true;
       else {
         if (capitalize) {
           strBuf.append(String.valueOf(c).toUpperCase());
           capitalize = false;
         }
         else strBuf.append(c);
       }
     }
    return strBuf.toString();
  }

  public static String getCodeTemplate(final String templateName, final Properties attributes, Project project) {
    final FileTemplate fileTemplate = FileTemplateManager.getInstance(project).getCodeTemplate(templateName);

    String methodTemplate;
    try {
      // If substituting attributes fails with an IOException, the raw template text is returned
      // with its placeholders unfilled.
      methodTemplate = fileTemplate.getText(attributes);
    }
    catch (IOException e) {
      methodTemplate = fileTemplate.getText();
    }
    return methodTemplate;
  }


  public static final String MIXED_TYPE_HINT = "mixed";
  public static final String BOOL_TYPE_HINT = "bool";

  @NotNull
  public static String getTypeHint(@NotNull Field field, @Nullable PhpPsiElement scopeForUseOperator) {
    String typeHint = null;
    PhpDocComment docComment = field.getDocComment();

    // For a documented field that is not a doc property, only the @var tag is consulted. A doc
    // comment without @var leaves the hint null, which becomes "mixed" below, even if a type could
    // be inferred.
    if (docComment != null && !(field instanceof PhpDocProperty)) {
      final PhpDocParamTag varTag = docComment.getVarTag();
      if (varTag != null) {
        typeHint = PhpDocUtil.getTypePresentation(varTag.getProject(), varTag.getType(), scopeForUseOperator);
      }
    }
    else {
      typeHint = PhpDocUtil.getTypePresentation(field.getProject(), field.getType(), scopeForUseOperator);
    }

    // Null or empty presentations both fall back to "mixed".
    if (typeHint == null || typeHint.isEmpty())  typeHint = MIXED_TYPE_HINT;

    return typeHint;
  }

  @Nullable
  public static String getVarDocComment(PsiElement target, Project project, @NotNull String typeTag) {
    if (target == null || target.getNode() == null) return null;

    StringBuilder commentBuf = new StringBuilder();
    commentBuf.append(typeTag);

    if (PhpPsiUtil.isOfType(target, PhpElementTypes.CLASS_FIELDS, PhpElementTypes.CLASS_CONSTANTS)) {
      final Field field = PsiTreeUtil.getChildOfType(target, Field.class);

      if (field == null) return null;

      final String fieldType = PhpDocUtil.getTypePresentation(project, field.getType(), PhpCodeInsightUtil.findScopeForUseOperator(field));

      // An empty type leaves just the tag, with no trailing space.
      if (!fieldType.isEmpty()) commentBuf.append(' ').append(fieldType);
    }
    else {
      Statement expr;
      if (target instanceof GroupStatement) {
        expr = PsiTreeUtil.getChildOfType(target, Statement.class);
        if (expr == null) return null;
      }
      else if (target instanceof Statement) {
        expr = (Statement)target;
      }
      else {
        return null;
      }

      if (expr instanceof ForeachStatement) {
        final List<PsiElement> declarations = PhpPsiUtil.getChildren(expr,
          element -> element instanceof Variable && ((Variable)element).isDeclaration());

        // A foreach without declared variables yields just the tag.
        if (!declarations.isEmpty()) {
          if (declarations.size() == 1) {
            final PsiElement variable = declarations.get(0);
            final PsiReference ref;
            if (variable == null || (ref = variable.getReference()) == null) return null;

            commentBuf.append("  ").append(ref.getCanonicalText());
          }
          else {
            // Several foreach variables get one line each. Example: tag "@var" with $k and $v
            // gives "\n* @var  $k\n* @var  $v", with two spaces before each name.
            boolean isFirst = true;
            commentBuf.insert(0, "\n* ");

            for (PsiElement variable : declarations) {
              if (!isFirst) {
                commentBuf.append("\n* ");
                commentBuf.append(typeTag);
              }
              final PsiReference ref;

              if (variable == null || (ref = variable.getReference()) == null) return null;
              commentBuf.append("  ").append(ref.getCanonicalText());
              isFirst = false;
            }
          }
        }
      }
      else {
        // Only a statement whose first PSI child is an assignment is supported; its assigned
        // variable supplies the name.
        final PsiElement assignment = expr.getFirstPsiChild();
        if (assignment == null || !PhpPsiUtil.isOfType(assignment, PhpElementTypes.ASSIGNMENT_EXPRESSION)) return null;
        final PsiElement variable = ((AssignmentExpression)assignment).getVariable();
        final PsiReference ref;

        if (variable == null || (ref = variable.getReference()) == null) return null;
        commentBuf.append("  ").append(ref.getCanonicalText());
      }
    }
    return commentBuf.toString();
  }

  public static void openRelatedFile(Project project, PsiElement element) {
    VirtualFile file = element.getContainingFile().getVirtualFile();
    assert(file != null);
    OpenFileAction.openFile(file.getPath(), project);
    // The caret is moved in whichever text editor is selected after the open, assumed to be the
    // file just opened.
    Editor editor = FileEditorManager.getInstance(project).getSelectedTextEditor();
    // A missing editor is tolerated only in unit-test mode; elsewhere the assertion (when enabled)
    // fails, and otherwise the method simply returns.
    assert ApplicationManager.getApplication().isUnitTestMode() || editor != null;

    if ( editor == null ) return;
    editor.getCaretModel().moveToOffset(element.getTextOffset());
    // Centers the viewport on the element's text offset.
    editor.getScrollingModel().scrollToCaret(ScrollType.CENTER);
  }

  public static boolean isImplemented(@Nullable PhpClass phpClass, @NotNull Method target) {
    // Interfaces and the object class never count as implementing anything.
    if(phpClass == null || phpClass.isInterface() || PhpLangUtil.isObject(phpClass)) return false;

    // The lookup is by name only, so any non-abstract method with the target's name counts as
    // implemented.
    Method method = phpClass.findMethodByName(target.getName());
    return method != null && !method.isAbstract();
  }

  /**
   * Used only by the constructor path to report an invalid template.
   */
  private static final Logger LOG = Logger.getInstance(PhpCodeUtil.class);
}
