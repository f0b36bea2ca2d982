/*
 * Builds a PHPDoc comment PSI element for a PHP element by filling an IDE file template and
 * parsing the resulting text. constructDocComment uses getInstance to pick a generator subclass
 * from the element's node type or PSI class. The generator appends comment text to a builder that
 * starts with a PHP open tag, and PhpPsiElementFactory parses that text. Each subclass names its
 * template through getTemplateName and adds its own attributes in setTemplateAttributes, which
 * getTemplateAttributes calls after setting CARET and NAMESPACE. The caret value must be set
 * before generateContent runs, because both isEmptyDoc and the template attributes read it.
 */
package com.jetbrains.php.lang.inspections.phpdoc;

import com.intellij.ide.fileTemplates.FileTemplate;
import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationType;
import com.intellij.notification.Notifications;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.io.IOException;
import java.util.List;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpDocCommentGenerator {
  protected final Project myProject;
  /**
   * Null when the source element is not a PhpNamedElement; getTemplateAttributes then leaves
   * NAMESPACE unset.
   */
  protected final String  myNamespace;

  private static final String TYPE_HINT_ATTR  = "TYPE_HINT";
  private static final String NAME_ATTR       = "NAME";
  private static final String STATIC_ATTR     = "STATIC";
  private static final String CLASS_NAME_ATTR = "CLASS_NAME";
  private static final String NAMESPACE_ATTR  = "NAMESPACE";
  private static final String PARAM_DOC_ATTR  = "PARAM_DOC";
  private static final String THROWS_DOC_ATTR = "THROWS_DOC";
  private static final String CARET_ATTR      = "CARET";
  /**
   * Defaults to the empty string. It is passed to templates as CARET and is stripped out before
   * deciding whether the template produced an empty comment.
   */
  private String myCaretAttrValue = "";

  /**
   * Static and shared by every generator; setTemplateManager replaces it for all later calls.
   */
  private static FileTemplateManager ourTemplateManager = FileTemplateManager.getInstance();

  public static final String CLASS_TEMPLATE_NAME    = "PHP Class Doc Comment";
  public static final String FUNCTION_TEMPLATE_NAME = "PHP Function Doc Comment";
  public static final String FIELD_TEMPLATE_NAME    = "PHP Field Doc Comment";


  protected void generateContent(final StringBuilder builder) {
    if (hasTemplate()) {
      String docText = getTemplate();
      if (docText == null || isEmptyDoc(docText)) {
        docText = "/**\n *\n */";
      } else {
        docText = docText.replaceAll("(\\s*\\n)+", "\n");
      }
      builder.append(docText);
    } else {
      builder.append("/**\n *\n */");
    }
  }

  private boolean isEmptyDoc(@NotNull final String docText) {
    String textToCheck = docText.trim();
    if (myCaretAttrValue != null && !myCaretAttrValue.isEmpty()) {
      textToCheck = textToCheck.replace(myCaretAttrValue, "");
    }
    return textToCheck.isEmpty() || textToCheck.matches("/\\*[\\*\\s]*/");
  }

  /**
   * Private, so only the nested generators below can extend this class.
   */
  private PhpDocCommentGenerator(final PsiElement element) {
    this.myProject = element.getProject();
    this.myNamespace = element instanceof PhpNamedElement ? ((PhpNamedElement)element).getNamespaceName() : null;
  }

  /**
   * Leaves the caret attribute at its default empty string.
   */
  @Nullable
  public static PhpDocComment constructDocComment(@NotNull final Project project, @Nullable final PsiElement element) {
    return constructDocComment(project, element, null);
  }

  @Nullable
  public static PhpDocComment constructDocComment(@NotNull final Project project,
                                                  @Nullable final PsiElement element,
                                                  @Nullable final String caretAttrValue) {
    // A null element yields null and builds nothing.
    if (element == null) {
      return null;
    }
    final StringBuilder builder = new StringBuilder();
    // The open tag makes the text parse as PHP code, so the doc comment can be found inside it.
    builder.append("<?php").append("\n");
    final PhpDocCommentGenerator generator = getInstance(element);
    // A null caret value keeps the default empty string rather than storing null.
    if (caretAttrValue != null) {
      generator.setCaretAttr(caretAttrValue);
    }
    generator.generateContent(builder);

    // Null here means the generated text did not parse into a doc comment.
    PhpDocComment docComment = PhpPsiElementFactory.createFromText(project, PhpDocComment.class, builder.toString());
    if (docComment == null) {
      // Outside unit tests the user sees the evaluated text in an error notification. In test mode
      // the assert fails only when assertions are enabled; both paths then fall back to the bare
      // comment.
      if (!ApplicationManager.getApplication().isUnitTestMode()) {
        Notifications.Bus.notify(new Notification("PHP Doc Commenter", "Invalid PHP Doc Comment Template",
                                                  "Can not build a PHP Doc Comment from the template which evaluates to: \n" +
                                                  builder.toString(),
                                                  NotificationType.ERROR));
      } else {
        assert false : "Invalid PHP Doc Comment Template.";
      }

      docComment = PhpPsiElementFactory.createFromText(project, PhpDocComment.class, "/**\n *\n */");
    }
    return docComment;
  }

  public void setCaretAttr(final String value) {
    myCaretAttrValue = value;
  }

  /**
   * Order matters. Class constants are checked first, whether the element is the constants group
   * or sits inside one, and they get the template-less default. Method is tested before Function
   * because a Method is also passed where a Function is expected (MethodDocCommentGenerator hands
   * it to FunctionDocCommentGenerator's constructor). Without that order, methods would lose their
   * constructor handling and STATIC attribute.
   */
  @NotNull
  private static PhpDocCommentGenerator getInstance(@NotNull final PsiElement element) {
    PsiElement parent = element.getParent();
    if (element.getNode().getElementType() == PhpElementTypes.CLASS_CONSTANTS ||
        parent != null && parent.getNode().getElementType() == PhpElementTypes.CLASS_CONSTANTS) {
      final DefaultDocCommentGenerator defaultFunctionDocCommentGenerator = new DefaultDocCommentGenerator(element);
      if (defaultFunctionDocCommentGenerator != null) {
        return defaultFunctionDocCommentGenerator;
      }
    }

    if (element instanceof PhpClass) {
      final ClassDocCommentGenerator classDocCommentGenerator = new ClassDocCommentGenerator((PhpClass)element);
      if (classDocCommentGenerator != null) {
        return classDocCommentGenerator;
      }
    }

    if (element instanceof Method) {
      final MethodDocCommentGenerator methodDocCommentGenerator = new MethodDocCommentGenerator((Method)element);
      if (methodDocCommentGenerator != null) {
        return methodDocCommentGenerator;
      }
    }

    if (element instanceof Function) {
      final FunctionDocCommentGenerator functionDocCommentGenerator = new FunctionDocCommentGenerator((Function)element);
      if (functionDocCommentGenerator != null) {
        return functionDocCommentGenerator;
      }
    }

    if (element instanceof Field) {
      final FieldDocCommentGenerator fieldDocCommentGenerator = new FieldDocCommentGenerator((Field)element);
      if (fieldDocCommentGenerator != null) {
        return fieldDocCommentGenerator;
      }
    }

    List<Field> fields = null;
    // A CLASS_FIELDS group declaring several fields is documented from the first Field child
    // found.
    if (element.getNode().getElementType() == PhpElementTypes.CLASS_FIELDS) {
      fields = PhpPsiUtil.getChildren(element, Field.INSTANCEOF);
    }

    if (fields != null) {
      final FieldDocCommentGenerator defaultFieldDocCommentGenerator = new FieldDocCommentGenerator(fields.get(0));
      if (defaultFieldDocCommentGenerator != null) {
        return defaultFieldDocCommentGenerator;
      }
    }

    // Any other element gets the default generator, which has no template name and so emits the
    // bare comment.
    final DefaultDocCommentGenerator defaultFunctionDocCommentGenerator = new DefaultDocCommentGenerator(element);
    if (defaultFunctionDocCommentGenerator != null) {
      return defaultFunctionDocCommentGenerator;
    }

    // Should not be reachable.
    throw new IllegalStateException();
  }

  /**
   * Returns null when the generator names no template or the manager has no pattern with that
   * name.
   */
  @Nullable
  final String getTemplate() {
    final String templateName = getTemplateName();
    if (templateName == null) {
      return null;
    }
    final FileTemplate fileTemplate = ourTemplateManager.getPattern(templateName);
    if (fileTemplate == null) {
      return null;
    }
    String template;
    try {
      template = fileTemplate.getText(getTemplateAttributes());
    }
    catch (IOException e) {
      // If evaluating with attributes throws IOException, the raw template text is used, so its
      // placeholders stay unsubstituted.
      template = fileTemplate.getText();
    }
    return template;
  }

  /**
   * CARET is always set, and NAMESPACE is set only for a non-empty, non-global namespace. Subclass
   * attributes are added last, so they can override both.
   */
  private Properties getTemplateAttributes() {
    Properties attributes = new Properties();
    attributes.setProperty(CARET_ATTR, myCaretAttrValue);
    if (myNamespace != null && !myNamespace.isEmpty() && !"\\".equals(myNamespace)) {
      String packageName = myNamespace;
      // Strips one leading and one trailing backslash; for example "\\Foo\\Bar\\" becomes
      // "Foo\\Bar".
      if (packageName.startsWith("\\")) {
        packageName = packageName.substring(1, packageName.length());
      }
      if (packageName.endsWith("\\")) {
        packageName = packageName.substring(0, packageName.length() - 1);
      }
      attributes.setProperty(NAMESPACE_ATTR, packageName);
    }
    setTemplateAttributes(attributes);
    return attributes;
  }

  /**
   * Hook for subclasses to add template attributes; the base adds none.
   */
  protected void setTemplateAttributes(final Properties attributes) {
  }

  /**
   * Null means no template applies, which makes hasTemplate false and generateContent emit the
   * bare comment.
   */
  @Nullable
  protected String getTemplateName() {
    return null;
  }

  public final boolean hasTemplate() {
    return getTemplateName() != null;
  }

  public static void setTemplateManager(@Nullable final FileTemplateManager templateManager) {
    // Passing null restores the default application-wide manager.
    ourTemplateManager = templateManager != null ? templateManager : FileTemplateManager.getInstance();
  }

  private static class ClassDocCommentGenerator extends PhpDocCommentGenerator {

    private PhpClass myClass;

    ClassDocCommentGenerator(final PhpClass phpClass) {
      super(phpClass);
      myClass = phpClass;
    }

    @Nullable
    @Override
    protected String getTemplateName() {
      return CLASS_TEMPLATE_NAME;
    }

    @Override
    protected void setTemplateAttributes(final Properties attributes) {
      // Supplies the class name as NAME.
      attributes.setProperty(NAME_ATTR, myClass.getName());
    }
  }

  private static class FieldDocCommentGenerator extends PhpDocCommentGenerator {

    private Field myClassField;

    FieldDocCommentGenerator(final Field classField) {
      super(classField);
      myClassField = classField;
    }

    @Override
    @Nullable
    protected String getTemplateName() {
      return FIELD_TEMPLATE_NAME;
    }

    @Override
    protected void setTemplateAttributes(final Properties attributes) {
      // The field's type is made global and then written relative to the element's namespace.
      attributes.setProperty(TYPE_HINT_ATTR, myClassField.getType().global(myProject).toStringRelativized(myNamespace));
      // STATIC is the word "static" or empty, so a template can insert it unconditionally.
      attributes.setProperty(STATIC_ATTR, myClassField.getModifier().isStatic() ? "static" : "");
      attributes.setProperty(NAME_ATTR, myClassField.getName());
      final PhpClass phpClass = myClassField.getContainingClass();
      // CLASS_NAME is left unset when no containing class is found.
      if (phpClass != null) {
        attributes.setProperty(CLASS_NAME_ATTR, phpClass.getName());
      }
    }
  }

  /**
   * Inherits NAME, TYPE_HINT, PARAM_DOC and THROWS_DOC from the function generator and adds
   * STATIC.
   */
  private static class MethodDocCommentGenerator extends FunctionDocCommentGenerator {

    private Method myMethod;

    MethodDocCommentGenerator(final Method method) {
      super(method);
      myMethod = method;
    }

    @Override
    protected void generateContent(final StringBuilder builder) {
      // Don't add @return in constructor, destructor.
      if ("__construct".equalsIgnoreCase(myMethod.getName()) || "__destruct".equalsIgnoreCase(myMethod.getName())) {
        builder.append("/**").append("\n");
        final int initialLength = builder.length();
        addParameters(builder);
        // With no parameters nothing was appended, so a "* " line keeps the comment from having an
        // empty body.
        if (builder.length() == initialLength) {
          builder.append("* ").append("\n");
        }
        builder.append(" */");
        return;
      }
      // Every other method goes through the function template.
      super.generateContent(builder);
    }

    @Override
    protected void setTemplateAttributes(final Properties attributes) {
      super.setTemplateAttributes(attributes);
      attributes.setProperty(STATIC_ATTR, myMethod.isStatic() ? "static" : "");
    }
  }

  private static class FunctionDocCommentGenerator extends PhpDocCommentGenerator {

    private Function myFunction;

    FunctionDocCommentGenerator(final Function function) {
      super(function);
      myFunction = function;
    }

    protected void addParameters(final StringBuilder builder) {
      final Project project = myFunction.getProject();
      PhpPsiElement scopeForUseOperator = PhpCodeInsightUtil.findScopeForUseOperator(myFunction);
      for (Parameter parameter : myFunction.getParameters()) {
        builder.append("* @param ");
        String typeStr = PhpCodeInsightUtil.toQualifiedPresentation(parameter.getType().global(project), scopeForUseOperator);
        if (!typeStr.isEmpty()) {
          builder.append(typeStr).append(' ');
        }
        builder.append('$').append(parameter.getName()).append('\n');
      }
    }

    /**
     * Gives the function's return type as qualified text, or "mixed" when that text is empty.
     */
    private String getTypeHint() {
      final PhpType phpType = myFunction.getType().global(myProject);
      String retType = PhpCodeInsightUtil.toQualifiedPresentation(phpType, PhpCodeInsightUtil.findScopeForUseOperator(myFunction));
      if (retType.isEmpty()) {
        retType = "mixed";
      }
      return retType;
    }

    private String getParameterDoc() {
      StringBuilder builder = new StringBuilder();
      addParameters(builder);
      return builder.toString();
    }

    private String getThrowsDoc() {
      final StringBuilder builder = new StringBuilder();
      final PhpType[] exceptionClasses = myFunction.getExceptionClasses();
      for (final PhpType exceptionClass : exceptionClasses) {
        builder.append("* @throws ")
          .append(exceptionClass.global(myProject).toStringRelativized(myNamespace))
          .append('\n');
      }
      return builder.toString();
    }

    @Override
    protected void setTemplateAttributes(final Properties functionAttrs) {
      functionAttrs.setProperty(NAME_ATTR, myFunction.getName());
      functionAttrs.setProperty(TYPE_HINT_ATTR, getTypeHint());
      functionAttrs.setProperty(PARAM_DOC_ATTR, getParameterDoc());
      functionAttrs.setProperty(THROWS_DOC_ATTR, getThrowsDoc());
    }

    @Nullable
    @Override
    protected String getTemplateName() {
      return FUNCTION_TEMPLATE_NAME;
    }
  }

  private static class DefaultDocCommentGenerator extends PhpDocCommentGenerator {

    private DefaultDocCommentGenerator(final PsiElement element) {
      super(element);
    }
  }

  /**
   * Writes the parameter's global type relative to the given namespace.
   */
  public static String getParameterNamespace(final Parameter parameter, final String namespace) {
    return parameter.getType().global(parameter.getProject()).toStringRelativized(namespace);
  }
}
