/*
 * Builds a PHPDoc comment PSI element for a PHP element by rendering an IDE file template chosen
 * for that element's kind. constructDocComment asks getInstance for the matching generator
 * subclass. The subclass names the template and fills its attributes; generateContent renders the
 * template or falls back to an empty doc block. The text, prefixed with "<?php\n", is then parsed
 * into a PhpDocComment, and a minimal block is substituted if parsing fails. A static template
 * manager, when set, is used for every generator instead of the project's own manager.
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
import com.intellij.psi.codeStyle.CodeStyleSettingsManager;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpCodeUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.formatter.PhpCodeStyleSettings;
import com.jetbrains.php.lang.inspections.PhpThrownExceptionsAnalyzer;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The constructor is private, so only the nested generators below can extend this class, and
 * getInstance is the only place they are created.
 */
public abstract class PhpDocCommentGenerator {
  protected final @NotNull Project myProject;
  /**
   * Null when the element is not a PhpNamedElement; getTemplateAttributes then sets no NAMESPACE
   * attribute.
   */
  protected final @Nullable String myNamespace;

  public static final String TYPE_HINT_ATTR = "TYPE_HINT"; // php doc for field, return value
  public static final String NAME_ATTR = "NAME"; // class name, method name
  public static final String STATIC_ATTR = "STATIC"; // added to class methods and class fields
  public static final String CLASS_NAME_ATTR = "CLASS_NAME"; // name of a class a field is declared in
  public static final String NAMESPACE_ATTR = "NAMESPACE"; // namespace if there is one
  public static final String PARAM_DOC_ATTR = "PARAM_DOC"; // @param lines for the function parameters
  public static final String THROWS_DOC_ATTR = "THROWS_DOC"; // @throws lines for the thrown exceptions
  public static final String CARET_ATTR = "CARET";
  public static final String TYPE_TAG = "TYPE_TAG";

  /**
   * Defaults to an empty string so the CARET attribute can always be put into a Properties object,
   * which does not accept null values; constructDocComment only replaces it with a non-null value.
   */
  private String myCaretAttrValue = "";

  public static final String CLASS_TEMPLATE_NAME = "PHP Class Doc Comment";
  public static final String INTERFACE_TEMPLATE_NAME = "PHP Interface Doc Comment";
  public static final String FUNCTION_TEMPLATE_NAME = "PHP Function Doc Comment";
  public static final String FIELD_TEMPLATE_NAME = "PHP Field Doc Comment";


  private PhpDocCommentGenerator(PsiElement element) {
    myProject = element.getProject();
    myNamespace = (element instanceof PhpNamedElement) ? ((PhpNamedElement)element).getNamespaceName() : null;
  }

  protected void generateContent(StringBuilder builder) {
    if (hasTemplate()) {
      String docText = getTemplate();
      if (docText != null && !isEmptyDoc(docText)) {
        docText = docText.replaceAll("(\\s*\\n)+", "\n");
        builder.append(docText);
        return;
      }
    }
    builder.append("/**\n *\n */");
  }

  private boolean isEmptyDoc(@NotNull String docText) {
    String textToCheck = docText.trim();
    if (myCaretAttrValue != null && !myCaretAttrValue.isEmpty()) {
      textToCheck = textToCheck.replace(myCaretAttrValue, "");
    }

    return textToCheck.isEmpty() || textToCheck.matches("/\\*[\\*\\s]*/");
  }

  @Nullable
  public static PhpDocComment constructDocComment(@NotNull Project project, @Nullable PsiElement element) {
    return constructDocComment(project, element, null);
  }

  public static class AnchorInfo {
    public final String tagName;
    /**
     * Index of the attribute placeholder in the raw template text, or -1 when the template lacks
     * it.
     */
    public final int templateOffset;

    public AnchorInfo(String tagName, int templateOffset) {
      this.tagName = tagName;
      this.templateOffset = templateOffset;
    }
  }

  /**
   * Returns the tag anchors of the element's template ordered by their position in the template text.
   */
  public static Collection<AnchorInfo> getAnchorInfoList(@NotNull PsiElement element) {
    // Null for elements whose generator names no template; the list is then empty.
    String templateText = getTemplateText(element);
    List<AnchorInfo> anchorInfoList = new ArrayList<AnchorInfo>();
    if (templateText != null) {
      anchorInfoList.add(new AnchorInfo("@param", templateText.indexOf(PARAM_DOC_ATTR)));
      anchorInfoList.add(new AnchorInfo("@return", templateText.indexOf(TYPE_HINT_ATTR)));
      anchorInfoList.add(new AnchorInfo("@throws", templateText.indexOf(THROWS_DOC_ATTR)));
    }
    //sort anchors, the ones missing in the template go last
    Collections.sort(anchorInfoList, new Comparator<AnchorInfo>() {
      @Override
      public int compare(AnchorInfo o1, AnchorInfo o2) {
        if (o1.templateOffset < 0) {
          return 1;
        }
        if (o2.templateOffset < 0) {
          return -1;
        }
        // Both offsets are non-negative here, so the subtraction cannot overflow; e.g. PARAM_DOC
        // at 40, THROWS_DOC at 80 and no TYPE_HINT give @param, @throws, @return.
        return o1.templateOffset - o2.templateOffset;
      }
    });

    return anchorInfoList;
  }

  @Nullable
  public static String getTemplateText(@NotNull PsiElement element) {
    // The generator is used only to locate the template, so the returned text still holds the
    // unreplaced attribute placeholders.
    PhpDocCommentGenerator generator = getInstance(element);
    FileTemplate template = generator.geFileTemplate();
    if (template != null) {
      return template.getText();
    }
    return null;
  }

  @Nullable
  public static PhpDocComment constructDocComment(@NotNull Project project, @Nullable PsiElement element, @Nullable String caretAttrValue) {
    if (element == null) return null;
    StringBuilder builder = new StringBuilder();
    // The PHP opening tag makes the generated doc text parse as PHP code, so the factory can find
    // the PhpDocComment inside it.
    builder.append("<?php\n");
    PhpDocCommentGenerator generator = getInstance(element);
    if (caretAttrValue != null) {
      generator.setCaretAttr(caretAttrValue);
    }
    generator.generateContent(builder);
    PhpDocComment docComment = PhpPsiElementFactory.createFromText(project, PhpDocComment.class, builder.toString());
    // A null result means the rendered template did not parse as a doc comment. Users get an error
    // notification showing the evaluated text, while unit tests fail the assertion when assertions
    // are enabled.
    if (docComment == null) {
      if (!ApplicationManager.getApplication().isUnitTestMode()) {
        Notifications.Bus.notify(new Notification("PHP Doc Commenter",
                                                  "Invalid PHP Doc Comment Template",
                                                  "Can not build a PHP Doc Comment from the template which evaluates to: \n" +
                                                  builder.toString(),
                                                  NotificationType.ERROR));
      }
      else {
        assert false : "Invalid PHP Doc Comment Template.";
      }
      // Same minimal block that generateContent emits when no usable template exists.
      docComment = PhpPsiElementFactory.createFromText(project, PhpDocComment.class, "/**\n *\n */");
    }
    return docComment;
  }

  public void setCaretAttr(String value) {
    myCaretAttrValue = value;
  }

  @NotNull
  private static PhpDocCommentGenerator getInstance(@NotNull PsiElement element) {
    // Class constants are tested first, both the constant list itself and any direct child of it,
    // so they get the default generator whatever their PSI type.
    PsiElement parent = element.getParent();
    if (element.getNode().getElementType() == PhpElementTypes.CLASS_CONSTANTS ||
        parent != null && parent.getNode().getElementType() == PhpElementTypes.CLASS_CONSTANTS) {
      return new DefaultDocCommentGenerator(element);
    }
    if (element instanceof PhpClass) {
      return new ClassDocCommentGenerator((PhpClass)element);
    }
    // Method is tested before Function because a Method is also a Function and would otherwise get
    // the plain function generator.
    if (element instanceof Method) {
      return new MethodDocCommentGenerator((Method)element);
    }
    if (element instanceof Function) {
      return new FunctionDocCommentGenerator((Function)element);
    }
    if (element instanceof Field) {
      return new FieldDocCommentGenerator((Field)element);
    }
    if (element.getNode().getElementType() == PhpElementTypes.CLASS_FIELDS) {
      // a field list is documented by its first field
      List<Field> fields = PhpPsiUtil.getChildren(element, Field.INSTANCEOF);
      if (fields != null) {
        return new FieldDocCommentGenerator(fields.get(0));
      }
    }
    return new DefaultDocCommentGenerator(element);
  }

  private static class DefaultDocCommentGenerator extends PhpDocCommentGenerator {

    private DefaultDocCommentGenerator(PsiElement element) {
      super(element);
    }
  }

  @Nullable
  final String getTemplate() {
    FileTemplate fileTemplate = geFileTemplate();
    if (fileTemplate == null) {
      return null;
    }
    String template;
    try {
      template = fileTemplate.getText(getTemplateAttributes());
    }
    catch (IOException e) {
      template = fileTemplate.getText();
    }
    return template;
  }

  @Nullable
  final FileTemplate geFileTemplate() {
    String templateName = getTemplateName();
    if (templateName == null) {
      return null;
    }
    return ourTemplateManager == null
           ? FileTemplateManager.getInstance(myProject).getPattern(templateName)
           : ourTemplateManager.getPattern(templateName);
  }

  private Properties getTemplateAttributes() {
    Properties attributes = new Properties();
    attributes.setProperty(CARET_ATTR, myCaretAttrValue);
    // Leading and trailing backslashes are stripped, e.g. "\\Foo\\Bar\\" becomes "Foo\\Bar". An
    // empty or root-only namespace ("\\") leaves NAMESPACE unset.
    if (myNamespace != null && !myNamespace.isEmpty() && !"\\".equals(myNamespace)) {
      String packageName = myNamespace;
      if (packageName.startsWith("\\")) {
        packageName = packageName.substring(1, packageName.length());
      }
      if (packageName.endsWith("\\")) {
        packageName = packageName.substring(0, packageName.length() - 1);
      }
      attributes.setProperty(NAMESPACE_ATTR, packageName);
    }
    // Subclass attributes are added last, so they are set after CARET and NAMESPACE.
    setTemplateAttributes(attributes);
    return attributes;
  }

  /**
   * Hook for subclasses to add element-specific attributes; the default adds nothing.
   */
  protected void setTemplateAttributes(Properties attributes) {
  }

  @Nullable
  protected String getTemplateName() {
    return null;
  }

  /**
   * False only for generators that keep the default null template name, such as
   * DefaultDocCommentGenerator.
   */
  public final boolean hasTemplate() {
    return getTemplateName() != null;
  }

  private static class ClassDocCommentGenerator extends PhpDocCommentGenerator {

    ClassDocCommentGenerator(PhpClass phpClass) {
      super(phpClass);
      myClass = phpClass;
    }

    private PhpClass myClass;

    @Nullable
    @Override
    protected String getTemplateName() {
      // Interfaces and classes use separate templates, so each can be customised independently.
      return myClass.isInterface() ? INTERFACE_TEMPLATE_NAME : CLASS_TEMPLATE_NAME;
    }

    @Override
    protected void setTemplateAttributes(Properties attributes) {
      attributes.setProperty(NAME_ATTR, myClass.getName());
    }

  }


  private static class FunctionDocCommentGenerator extends PhpDocCommentGenerator {

    private Function myFunction;


    FunctionDocCommentGenerator(Function function) {
      super(function);
      myFunction = function;
    }


    protected void addParameters(StringBuilder builder) {
      Project project = myFunction.getProject();
      PhpPsiElement scopeForUseOperator = PhpCodeInsightUtil.findScopeForUseOperator(myFunction);
      for (Parameter parameter : myFunction.getParameters()) {
        builder.append("* @param ");
        String typeStr = PhpDocUtil.getTypePresentation(project, parameter.getType(), scopeForUseOperator);
        if (!typeStr.isEmpty()) {
          builder.append(typeStr);
          String defaultValue = getDefault(parameter);
          // The suffix is skipped when it repeats the type, e.g. a type already presented as
          // "null" with default null.
          if (defaultValue != null && !typeStr.equalsIgnoreCase(defaultValue)) {
            builder.append('|').append(defaultValue);
          }
          builder.append(' ');
        }
        if (parameter.isVariadic()) {
          builder.append("...");
        }
        builder.append('$').append(parameter.getName()).append('\n');
      }
    }

    @Nullable
    private String getDefault(@NotNull Parameter parameter) {
      PhpCodeStyleSettings settings = (PhpCodeStyleSettings)CodeStyleSettingsManager.getSettings(myFunction.getProject())
        .getCustomSettings(PhpCodeStyleSettings.class);

      PsiElement lastChild = parameter.getLastChild();
      if (lastChild != null && lastChild.getNode().getElementType() == PhpElementTypes.PARAMETER_DEFAULT_VALUE) {
        lastChild = lastChild.getFirstChild();
        if (lastChild instanceof ConstantReference) {
          ConstantReference constantReference = (ConstantReference)lastChild;
          String constName = constantReference.getName();
          if (constName != null) {
            if (PhpLangUtil.isNull(constantReference)) {
              return adjustCase(settings.UPPER_CASE_NULL_CONST, settings.LOWER_CASE_NULL_CONST, constName);
            }
            else if (PhpLangUtil.isTrue(constantReference)) {
              return adjustCase(settings.UPPER_CASE_BOOLEAN_CONST, settings.LOWER_CASE_BOOLEAN_CONST, constName);
            }
            else if (PhpLangUtil.isFalse(constantReference)) {
              return adjustCase(settings.UPPER_CASE_BOOLEAN_CONST, settings.LOWER_CASE_BOOLEAN_CONST, constName);
            }
          }
        }
      }
      return null;
    }

    /**
     * Uppercase wins when both flags are set, and with neither set the constant keeps its source
     * spelling.
     */
    private static String adjustCase(boolean toUpperCase, boolean toLowerCase, @NonNls @NotNull String constString) {
      return toUpperCase
             ? constString.toUpperCase()
             : toLowerCase ? constString.toLowerCase() : constString;
    }

    private String getTypeHint() {
      String retType = PhpDocUtil.getTypePresentation(myProject, myFunction.getLocalType(true), PhpCodeInsightUtil.findScopeForUseOperator(myFunction));
      // An unknown return type is documented as "mixed" rather than left blank.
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

    protected String getThrowsDoc() {
      StringBuilder builder = new StringBuilder();
      for (String typeName : PhpThrownExceptionsAnalyzer.getDistinctExceptionNames(myFunction, myProject)) {
        builder.append("* @throws ").append(typeName).append('\n');
      }
      return builder.toString();
    }

    @Override
    protected void setTemplateAttributes(Properties functionAttrs) {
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

  private static class MethodDocCommentGenerator extends FunctionDocCommentGenerator {


    private Method myMethod;

    MethodDocCommentGenerator(Method method) {
      super(method);
      myMethod = method;
    }

    protected void generateContent(StringBuilder builder) {
      if ("__construct".equalsIgnoreCase(myMethod.getName()) ||
          "__destruct".equalsIgnoreCase(myMethod.getName())) {
        builder.append("/**\n");
        int initialLength = builder.length();
        addParameters(builder);
        builder.append(getThrowsDoc());
        // An unchanged length means there are no parameters and no thrown exceptions, so a single
        // "* " line keeps the block from being empty.
        if (builder.length() == initialLength) {
          builder.append("* \n");
        }
        builder.append(" */");
      }
      else {
        super.generateContent(builder);
      }
    }

    @Override
    protected void setTemplateAttributes(Properties attributes) {
      super.setTemplateAttributes(attributes);
      // The STATIC attribute is the word "static" or an empty string, so a template can insert it
      // directly.
      attributes.setProperty(STATIC_ATTR, myMethod.isStatic() ? "static" : "");
    }

  }

  private static class FieldDocCommentGenerator extends PhpDocCommentGenerator {

    private Field myClassField;

    FieldDocCommentGenerator(Field classField) {
      super(classField);
      myClassField = classField;
    }

    @Nullable
    @Override
    protected String getTemplateName() {
      return FIELD_TEMPLATE_NAME;
    }

    @Override
    protected void setTemplateAttributes(Properties attributes) {
      // Unlike the function return type, an unknown field type is passed on as an empty string
      // with no "mixed" fallback.
      String typeHint = PhpDocUtil.getTypePresentation(
        myClassField.getProject(),
        myClassField.getType(),
        PhpCodeInsightUtil.findScopeForUseOperator(myClassField)
      );

      attributes.setProperty(TYPE_HINT_ATTR, typeHint);
      attributes.setProperty(STATIC_ATTR, myClassField.getModifier().isStatic() ? "static" : "");
      attributes.setProperty(NAME_ATTR, myClassField.getName());
      // The tag keyword for the type line comes from project-level settings rather than being
      // fixed in the template.
      attributes.setProperty(TYPE_TAG, PhpCodeUtil.getTypeTag(myProject));

      PhpClass phpClass = myClassField.getContainingClass();

      // CLASS_NAME is left unset when the field has no containing class.
      if (phpClass != null) {
        attributes.setProperty(CLASS_NAME_ATTR, phpClass.getName());
      }
    }
  }

  /**
   * Shared by every generator in the process; while null, each generator uses its project's
   * FileTemplateManager.
   */
  private static FileTemplateManager ourTemplateManager;

  /**
   * Passing null restores the per-project template manager lookup.
   */
  public static void setTemplateManager(@Nullable FileTemplateManager templateManager) {
    ourTemplateManager = templateManager;
  }
}
