/*
 * Generates and locates PHP class members as PSI. It builds overriding method text, expands the
 * "PHP Getter Method" and "PHP Setter Method" code templates with a field's attributes, parses the
 * result inside a dummy class, and inserts the new method after the class's last own method.
 * Lookup uses the same template and attribute set: getMethodName expands only the name part of the
 * template, so findGetter and findSetter can match an existing method by name. Other helpers build
 * "@var" doc text, walk PSI trees, open an element's file and test whether a method is implemented
 * along the superclass chain.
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
import com.intellij.psi.PsiReference;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocParamTag;
import com.jetbrains.php.lang.parser.PhpElementTypes;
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
     * Generation and lookup both fetch the code templates by these names, so changing one changes
     * what is generated and what is found.
     */
    private static final String PHP_SETTER_TEMPLATE_NAME = "PHP Setter Method";
    private static final String PHP_GETTER_TEMPLATE_NAME = "PHP Getter Method";

    private PhpCodeUtil() {
    }

    public static String createOverridingMethodText(Method method) {
      String result = "";
      final PhpDocComment docComment = method.getDocComment();
      if (docComment != null && method.isAbstract()) {
        String docText = docComment.getText();
        // Only abstract methods get their doc comment copied, and each line holding an @abstract
        // tag is dropped from it because the generated method is concrete.
        docText = docText.replaceAll("\\n.*@abstract.*\\n", "\n");
        result += docText;
      }
      result += method.getText().trim();      

      // The replacement runs over the whole result, so it also strips "abstract " from the copied
      // doc text.
      if (method.isAbstract()) {
        result = StringUtil.replace(result, "abstract ", "");
      }

      if (result.endsWith(";")) {
        
        result = result.substring(0, result.length() - 1) + 
                 " {\n // TODO: Implement " + method.getName() + "() method.\n}";
                 
      } else {
        StringBuilder paramList = new StringBuilder();
        final Parameter[] params = method.getParameters();
        for (int i = 0; i < params.length; i++) {
          paramList.append("$").append(params[i].getName());
          if (i < params.length - 1) {
            paramList.append(',');
          }
        }

        ASTNode methodNode = method.getNode();
        assert methodNode != null;
        ASTNode bodyStart = methodNode.findChildByType(PhpElementTypes.GROUP_STATEMENT);
        if (bodyStart != null) {
          PsiElement psi = bodyStart.getPsi();
          assert psi != null;
          int bodyStartPos = psi.getStartOffsetInParent();
          // The body runs from its offset to the end of the method, so cutting this many
          // characters from the end of result leaves only the signature, including the space
          // before "{".
          int bodyLength = method.getTextLength() - bodyStartPos;
          result = result.substring(0, result.length() - bodyLength);
          
          // Abstract methods and the helper object class have no parent implementation to call
          String baseTypeName = "";
          final PhpClass containingClass = method.getContainingClass();
          if (containingClass != null) {
            baseTypeName = containingClass.getFQN();
          }
          if (!method.isAbstract() && !"\\___PHPSTORM_HELPERS\\object".equals(baseTypeName)) {
            // A RETURN anywhere in the method's subtree, nested blocks included, makes the
            // delegating call a return.
            if (containsElement(method, PhpElementTypes.RETURN)) {
              result += "{ return parent::" + method.getName() + "(" + paramList + "); }";
            } else {
              result += "{parent::" + method.getName() + "(" + paramList + ");}";
            }
            
          } else {
            result += "{\n // TODO: Implement " + method.getName() + "() method.\n}";
          }
        }
      }      
      return result;
    }
    
    /**
     * Searches every descendant of parent depth-first, but not parent itself, and stops at the
     * first node of the given type.
     */
    private static boolean containsElement(PsiElement parent, IElementType eType) {
      PsiElement currChild = parent.getFirstChild();
      while (currChild != null) {

        if (currChild.getNode().getElementType() == eType) {
          return true;
        }
        if (containsElement(currChild, eType)) {
          return true;
        }
        currChild = currChild.getNextSibling();
      }
      return false;
    }

    /**
     * True only for a strict ancestor: the walk starts at element's parent, so passing the same
     * element twice gives false.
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

    /**
     * Creates Method element from file template
     * @param phpClass phpClass
     * @param project project
     * @param template setter or getter template
     * @return Method element
     */
    @Nullable
    public static Method createMethodFromTemplate(final PhpClass phpClass, final Project project, final String template) {
        // Wrapping the template in "class c { ... }" or "interface c { ... }", whichever matches
        // the target, lets the parser read it as a member so the factory can return the Method
        // inside.
        final String classKeyword = phpClass.isInterface() ? "interface" : "class";
        String classTemplate = classKeyword + " c { " + template + "}";
        return PhpPsiElementFactory.createFromText(project, Method.class, classTemplate);
    }

    @Nullable
    public static PhpClass createClassFromMethodTemplate(final PhpClass phpClass, final Project project, final String template) {
        final String classKeyword = phpClass.isInterface() ? "interface" : "class";
        // Uses the same wrapping as createMethodFromTemplate but returns the dummy class itself.
        String classTemplate = classKeyword + " c { " + template + "}";
        return PhpPsiElementFactory.createFromText(project, PhpClass.class, classTemplate);
    }



    @Nullable
    public static String getMethodName(final String template, Field field) {
        // Takes the last word before the first "(" and replaces ${...} variables with the field's
        // attributes. For "public function get${NAME}()" and field "_count" this gives
        // "get${NAME}" and then "getCount". It returns null when there is no "(" or no whitespace
        // before the name.
        int endPos = template.indexOf('(');
        if (endPos < 0) return null;

        String methodName = template.substring(0, endPos).trim();
        int startPos = methodName.lastIndexOf(' ');
        // Whichever of space, tab and newline comes last is used as the split point.
        startPos = Math.max(startPos, methodName.lastIndexOf('\t'));
        startPos = Math.max(startPos, methodName.lastIndexOf('\n'));
        if (startPos < 0) return null;

        // startPos points at the whitespace itself, so the substring starts with it and trim
        // removes it.
        methodName = methodName.substring(startPos, methodName.length()).trim();

        Properties attributes = getAccessMethodAttributes(field);

        // Variables with no attribute stay as literal ${...} text.
        for (final String property : attributes.stringPropertyNames()) {
            String value = attributes.getProperty(property, "");
            methodName = methodName.replace("${" + property + "}", value);
        }
        return methodName;
    }

    /**
     * Upper-cases the first character and each character after an underscore, and drops the
     * underscores: "_my_field" gives "MyField" and "count" gives "Count".
     */
    public static String camelCaps(String name) {
        StringBuilder strBuf = new StringBuilder();
        boolean capitalize = true;
        for (char c : name.toCharArray()) {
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
     * Generates getter method from field using the PHP Getter Method code template
     * @param element Field
     * @return new PsiElement
     */
    @Nullable
    public static PsiElement createGetterFor(PsiElement element) {
        // A doc comment is built only when the field has a usable @var type, and it is parsed from
        // the same expanded template text as the method.
        if (!(element instanceof Field)) return null;
        final Field field = (Field) element;
        final PhpClass klass = field.getContainingClass();
        if (klass == null) return null;
        
        String methodTemplate = getFieldAccessMethodTemplate(PHP_GETTER_TEMPLATE_NAME, field);
        PhpDocComment docComment = getTypeHint(field) != null
                ? PhpPsiElementFactory.createFromText(klass.getProject(), PhpDocComment.class, methodTemplate)
                : null;
        Method getter = createMethodFromTemplate(klass, klass.getProject(), methodTemplate);
        if (getter == null) return null;
        
        return addMethodToTheEnd(klass, docComment, getter);
    }

    /**
     * Generates setter method from field using the PHP Setter Method code template
     * @param element Field
     * @return new PsiElement
     */
    @Nullable
    public static PsiElement createSetterFor(PsiElement element) {
        if (!(element instanceof Field)) return null;
        final Field field = (Field) element;
        final PhpClass klass = field.getContainingClass();
        if (klass == null) return null;
        String methodTemplate = getFieldAccessMethodTemplate(PHP_SETTER_TEMPLATE_NAME, field);

        PhpDocComment docComment = getTypeHint(field) != null
                ? PhpPsiElementFactory.createFromText(klass.getProject(), PhpDocComment.class, methodTemplate)
                : null;
        Method setter = createMethodFromTemplate(klass, klass.getProject(), methodTemplate);
        if (setter == null) return null;
        
        return addMethodToTheEnd(klass, docComment, setter);
    }

    /**
     * A field without a name yields "". If expansion throws IOException, the unexpanded text is
     * returned and can still hold ${...} variables.
     */
    private static String getFieldAccessMethodTemplate(String templateName, Field field) {
        FileTemplate fileTemplate = FileTemplateManager.getInstance().getCodeTemplate(templateName);

        String fieldName = field.getName();
        if (fieldName == null) return "";

        String methodTemplate;
        try {
            methodTemplate = fileTemplate.getText(getAccessMethodAttributes(field));
        } catch (IOException e) {
            methodTemplate = fileTemplate.getText();
        }
        return methodTemplate;
    }

    private static Properties getAccessMethodAttributes(Field field) {
        Properties attributes = new Properties();
        String fieldName = field.getName();
        String typeHint = getTypeHint(field);

        if (fieldName == null) return attributes;

        String paramName = fieldName;
        // Only one leading underscore is removed, so "__x" becomes "_x".
        if (paramName.startsWith("_")) paramName = paramName.substring(1, paramName.length());

        attributes.setProperty("FIELD_NAME", fieldName);
        attributes.setProperty("PARAM_NAME", paramName);
        attributes.setProperty("NAME", camelCaps(fieldName));
        attributes.setProperty("TYPE_HINT", (typeHint != null) ? typeHint : "");
        attributes.setProperty("STATIC", field.getModifier().isStatic() ? "static" : "");

        PhpClass phpClass = field.getContainingClass();
        attributes.setProperty("CLASS_NAME", (phpClass != null) ? phpClass.getName() : "");

        return attributes;
    }

    @Nullable
    private static String getTypeHint(Field field) {
        final PhpDocComment docComment = field.getDocComment();
        if (docComment != null) {
            final PhpDocParamTag varTag =  docComment.getVarTag();
            if (varTag != null) {
                String typeHint = varTag.getType().toStringResolved();
                if ("bool".equals(typeHint)) typeHint = "boolean";
                return (typeHint != null && !typeHint.contains("[")) ? typeHint : null;
            }
        }
        return null;
    }

    /**
     * The backward scan finds the last own method whose direct parent is klass, then inserts
     * comment and method after it in that order. With no such method, both go before the class's
     * last child, and null is returned if that child is missing or not writable.
     */
    @Nullable
    public static PsiElement addMethodToTheEnd(PhpClass klass, @Nullable PhpDocComment comment, Method method) {
        final Method[] methods = klass.getOwnMethods();
        if (methods.length > 0) {
            for (int i = methods.length - 1; i >= 0; i--) {
                if (methods[i] != null && methods[i].getParent() == klass) {
                    PsiElement lastElement = methods[i];
                    if (comment != null) {
                        lastElement = klass.addAfter(comment, lastElement);
                    }
                    return klass.addAfter(method, lastElement);
                }
            }
        }
        PsiElement lastElement = klass.getLastChild();
        if (lastElement != null && lastElement.isWritable()) {
            PsiElement addedMethod = klass.addBefore(method, lastElement);
            if (comment != null) {
                klass.addBefore(comment, addedMethod);
            }
            return addedMethod;
        }
        return null;
    }

    /**
     * Matching uses the exact expanded name, and the first non-private own method with that name
     * wins.
     */
    @Nullable
    private static Method findFieldAccessMethod(final String template, Field field) {
        final PhpClass klass = field.getContainingClass();
        if (klass != null) {
            String expectedName = getMethodName(template, field);
            if (expectedName == null) return null;
            final Method[] methods = klass.getOwnMethods();
            for (Method m : methods) {
                if (expectedName.equals(m.getName())) {
                    // Looks like accessor; but is it really a good one?
                    if (!m.getModifier().isPrivate()) {
                        return m;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Tries to find getter of the current field
     * @param field Field
     * @return getter Method or null
     */
    @Nullable
    public static Method findGetter(Field field) {
        // The raw template text is passed on because getMethodName does the substitution itself.
        final FileTemplate template = FileTemplateManager.getInstance().getCodeTemplate(PHP_GETTER_TEMPLATE_NAME);
        return findFieldAccessMethod(template.getText(), field);
    }


    /**
     * Tries to find setter of the current field
     * @param field Field
     * @return Setter Method or null
     */
    @Nullable
    public static Method findSetter(Field field) {
        final FileTemplate template = FileTemplateManager.getInstance().getCodeTemplate(PHP_SETTER_TEMPLATE_NAME);
        return findFieldAccessMethod(template.getText(), field);
    }


    @Nullable
    public static String getVarDocComment(PsiElement target, Project project) {
        if (target == null || target.getNode() == null) return null;

        StringBuilder commentBuf = new StringBuilder();
        commentBuf.append("@var");

        if (target.getNode().getElementType() == PhpElementTypes.CLASS_FIELDS) {
            Field field = (Field) PsiTreeUtil.getChildOfType(target, Field.class);
            if (field == null) return null;
            String fieldType = field.getType().global(project).toString();
            commentBuf.append(' ').append(fieldType);
        } else {
            Statement expr;
            if (target instanceof GroupStatement) {
                expr = (Statement) PsiTreeUtil.getChildOfType(target, Statement.class);
                if (expr == null) return null;
            } else if (target instanceof Statement) {
                expr = (Statement) target;
            } else {
                return null;
            }

            PsiElement assignment = expr.getFirstPsiChild();
            if (assignment == null || assignment.getNode().getElementType() != PhpElementTypes.ASSIGNMENT_EXPRESSION) {
                return null;
            }

            final PsiElement variable = ((AssignmentExpression) assignment).getVariable();
            final PsiReference ref;
            if (variable == null || (ref = variable.getReference()) == null) {
                return null;
            }

            commentBuf.append(' ').append(ref.getCanonicalText()).append(' ');
        }

        return commentBuf.toString();
    }

    /**
     * The caret moves in whichever text editor is selected after the open call, and the asserts
     * expect a backing file and a selected editor.
     */
    public static void openRelatedFile(Project project, PsiElement element) {
        final VirtualFile file = element.getContainingFile().getVirtualFile();
        assert file != null;
        OpenFileAction.openFile(file.getPath(), project);
        final Editor editor = FileEditorManager.getInstance(project).getSelectedTextEditor();
        assert editor != null;
        editor.getCaretModel().moveToOffset(element.getTextOffset());
    }

    /**
     * Checks whether a non-abstract method with the same name exists in the class or its superclasses.
     * @param method Method to look for
     * @return Whether method is implemented in class
     */
    public static boolean isImplemented(@Nullable final PhpClass phpClass, @NotNull final Method method) {
        // Null, interfaces and the helper object class give false, which ends the recursion at the
        // top of the hierarchy. Otherwise a non-abstract own method matching by
        // PhpLangUtil.equalsMethodNames gives true, and failing that, the superclass is checked.
        if (phpClass == null || phpClass.isInterface() || "\\___PHPSTORM_HELPERS\\object".equals(phpClass.getFQN())) {
            return false;
        }
        
        final Method[] methods = phpClass.getOwnMethods();
        for (Method ownMethod : methods) {
            if (!ownMethod.isAbstract() && PhpLangUtil.equalsMethodNames(ownMethod.getName(), method.getName())) {
                return true;
            }
        }        
        return isImplemented(phpClass.getSuperClass(), method);
    }
}
