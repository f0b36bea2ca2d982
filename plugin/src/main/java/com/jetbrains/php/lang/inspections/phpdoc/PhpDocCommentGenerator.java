/*
 * Builds a PHPDoc comment PSI element for a PHP element by filling an IDE file template and
 * parsing the resulting text. constructDocComment picks a generator subclass for the element kind
 * in getInstance, sets the caret and extra attributes, then calls generateContent. generateContent
 * reads the template through geFileTemplate and getTemplateAttributes, and falls back to a bare
 * comment. The static helpers find "${CARET}" markers in an editor document, move the caret to the
 * first one and delete them all. The static template manager, when set, replaces the project's
 * manager for pattern lookup in every generator.
 */
package com.jetbrains.php.lang.inspections.phpdoc;

import com.intellij.ide.fileTemplates.FileTemplate;
import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationType;
import com.intellij.notification.Notifications;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.codeStyle.CodeStyleSettingsManager;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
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
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Abstract with only a private constructor, so the nested generators below are the only possible
 * subclasses; each one picks a template name and fills its attributes.
 */
public abstract class PhpDocCommentGenerator {

  /**
   * Template attribute CARET is set to this literal, so it appears in the generated comment text;
   * tryMoveCaretOnMarker later finds and deletes it in the editor.
   */
  private static final String CARET_MARKER = "${CARET}";
  protected final Project myProject;
  /**
   * namespace might be null
   */
  protected final String myNamespace;

  /**
   * Keys set in the Properties passed to the template; the template text refers to them by these
   * names, and getAnchorInfoList searches for them in the raw template text.
   */
  public static final String TYPE_HINT_ATTR = "TYPE_HINT";
  public static final String NAME_ATTR = "NAME";
  public static final String STATIC_ATTR = "STATIC";
  public static final String CLASS_NAME_ATTR = "CLASS_NAME";
  public static final String NAMESPACE_ATTR = "NAMESPACE";
  public static final String PARAM_DOC_ATTR = "PARAM_DOC";
  public static final String THROWS_DOC_ATTR = "THROWS_DOC";
  public static final String CARET_ATTR = "CARET";
  @Deprecated
  public static final String TYPE_TAG = "TYPE_TAG";

  public static final String DATE = "DATE";
  public static final String TIME = "TIME";

  // value substituted for the CARET template attribute
  private String myCaretAttrValue = "";
  /**
   * Merged last in getTemplateAttributes, so these entries override defaults and subclass
   * attributes with the same key.
   */
  private java.util.Map<String, String> myAdditionalAttributes = java.util.Map.of();
  /**
   * Static and shared by all generators; while null, the project's FileTemplateManager is used for
   * patterns.
   */
  private static FileTemplateManager ourTemplateManager;

  /**
   * Names of the template patterns looked up in geFileTemplate; the subclasses return one of these
   * from getTemplateName.
   */
  public static final String CLASS_TEMPLATE_NAME = "PHP Class Doc Comment";
  public static final String INTERFACE_TEMPLATE_NAME = "PHP Interface Doc Comment";
  public static final String TRAIT_TEMPLATE_NAME = "PHP Trait Doc Comment";
  public static final String FUNCTION_TEMPLATE_NAME = "PHP Function Doc Comment";
  public static final String FIELD_TEMPLATE_NAME = "PHP Field Doc Comment";

  /**
   * Uses the filled template when it yields a non-empty comment; otherwise, including for
   * generators without a template name, appends a bare three-line comment.
   */
  protected void generateContent(StringBuilder builder) {
    if (hasTemplate()) {
      String docText = getTemplate();
      if (docText != null && !isEmptyDoc(docText)) {
        // remove all empty lines
        docText = docText.replaceAll("(\\s*\\n)+", "\n");

        builder.append(docText);
        return;
      }
    }
    builder.append("/**\n *\n */");
  }

  private static boolean isEmptyDoc(@NotNull String docText) {
    final String textToCheck = docText.trim();
    return textToCheck.isEmpty() || textToCheck.matches("/\\*[\\*\\s]*/");
  }

  /**
   * Only named PHP elements supply a namespace; for anything else myNamespace stays null and no
   * NAMESPACE attribute is set.
   */
  private PhpDocCommentGenerator(PsiElement element) {
    myProject = element.getProject();
    myNamespace = element instanceof PhpNamedElement ? ((PhpNamedElement)element).getNamespaceName() : null;
  }

  /**
   * @param insertCaret if true, special ${CARET} marker would be inserted at appropriate position
   *
   * @see #getAnchorInfoList(PsiElement)
   * @see #tryMoveCaretOnMarker(Editor, TextRange)
   */
  @Nullable
  public static PhpDocComment constructDocComment(@NotNull final Project project, @Nullable final PsiElement element, boolean insertCaret) {
    return constructDocComment(project, element, insertCaret ? CARET_MARKER : null);
  }

  public static Collection<AnchorInfo> getAnchorInfoList(@NotNull PsiElement contextElement) {
    final String templateText = getTemplateText(contextElement);
    final List<AnchorInfo> anchorInfoList = new ArrayList<>();
    if (templateText != null) {
      anchorInfoList.add(new AnchorInfo("@param", templateText.indexOf(PARAM_DOC_ATTR)));
      anchorInfoList.add(new AnchorInfo("@return", templateText.indexOf(TYPE_HINT_ATTR)));
      anchorInfoList.add(new AnchorInfo("@throws", templateText.indexOf(THROWS_DOC_ATTR)));
    }
    Collections.sort(anchorInfoList, (o1, o2) -> {
      if (o1.templateOffset < 0) return 1;
      if (o2.templateOffset < 0) return -1;
      return o1.templateOffset - o2.templateOffset;
    });

    return anchorInfoList;
  }

  /**
   * @return whether interim positioning caret was set and deleted
   *
   * @see #collectCaretMarkers(Document, TextRange)
   */
  public static boolean tryMoveCaretOnMarker(@NotNull Editor editor, @NotNull TextRange docRange) {
    return tryMoveCaretOnMarker(editor, docRange, Collections.emptySet());
  }

  /**
   * @return whether interim positioning caret was set and deleted
   *
   * @see #collectCaretMarkers(Document, TextRange)
   */
  public static boolean tryMoveCaretOnMarker(@NotNull Editor editor,
                                             @NotNull TextRange docRange,
                                             @NotNull Collection<RangeMarker> ignored) {
    Document document = editor.getDocument();
    // Ignored markers are matched by start offset only, not by identity.
    Set<Integer> ignoredOffsets = StreamEx.of(ignored).map(RangeMarker::getStartOffset).toSet();
    List<RangeMarker> caretMarkers = ContainerUtil.filter(collectCaretMarkers(document, docRange),
                                                          it -> !ignoredOffsets.contains(it.getStartOffset()));

    if (caretMarkers.isEmpty()) {
      return false;
    }

    // Markers come back in ascending order, so the caret lands on the earliest one; range markers
    // track edits, so later offsets stay correct as earlier markers are deleted.
    editor.getCaretModel().moveToOffset(caretMarkers.get(0).getStartOffset());
    caretMarkers.forEach(it -> document.deleteString(it.getStartOffset(), it.getEndOffset()));

    Project project = editor.getProject();
    if (project != null) {
      // Commits the document so the PSI no longer contains the deleted marker text.
      PsiDocumentManager.getInstance(project).commitDocument(editor.getDocument());
    }
    return true;
  }

  /**
   * @param docRange where to look for markers
   *
   * @return list of caret markers, sorted by position (might be empty)
   *
   * @see #CARET_MARKER
   */
  @NotNull
  public static List<RangeMarker> collectCaretMarkers(@NotNull Document document, @NotNull TextRange docRange) {
    // Scans the range text one position at a time. Positions are relative to the range, then
    // shifted: with the range starting at 100 and a match at 5, the marker covers 105 to 113,
    // since the marker is 8 characters long.
    String content = document.getText(docRange);

    List<RangeMarker> result = ContainerUtil.newSmartList();
    for (int i = 0; i <= content.length() - CARET_MARKER.length(); i++) {
      if (StringUtil.startsWith(content, i, CARET_MARKER)) {
        result.add(document.createRangeMarker(new TextRange(i, i + CARET_MARKER.length()).shiftRight(docRange.getStartOffset())));
      }
    }

    return result;
  }

  @Nullable
  public static String getTemplateText(@NotNull PsiElement contextElement) {
    // Creates a generator only to choose the template; the returned text is unfilled, with
    // attribute references left in place.
    final PhpDocCommentGenerator generator = getInstance(contextElement);
    final FileTemplate fileTemplate = generator.geFileTemplate();
    return fileTemplate == null ? null : fileTemplate.getText();
  }

  /**
   * Whether the doc template for the element is missing or makes an empty comment.
   */
  public static boolean isTemplateNullOrEmpty(@Nullable PsiElement element) {
    // A null element counts as having no template.
    String text = element == null ? null : getTemplateText(element);
    return text == null || isEmptyDoc(text);
  }

  /**
   * Builds the comment with extra template attributes (e.g. TYPE_HINT) set over the element's own.
   */
  @Nullable
  public static PhpDocComment constructDocComment(@NotNull Project project, @Nullable PsiElement element,
                                                  @NotNull java.util.Map<String, String> additionalAttributes) {
    return constructDocComment(project, element, null, additionalAttributes);
  }

  @Nullable
  public static PhpDocComment constructDocComment(@NotNull final Project project,
                                                  @Nullable final PsiElement element,
                                                  @Nullable final String caretMarker) {
    return constructDocComment(project, element, caretMarker, java.util.Map.of());
  }

  @Nullable
  private static PhpDocComment constructDocComment(@NotNull final Project project,
                                                   @Nullable final PsiElement element,
                                                   @Nullable final String caretMarker,
                                                   @NotNull java.util.Map<String, String> additionalAttributes) {
    // Null or invalid elements produce null, without a fallback comment.
    if (element != null && element.isValid()) {
      StringBuilder builder = new StringBuilder();
      // The "<?php" prefix makes the factory parse the text as PHP code, so it can find the doc
      // comment in it.
      builder.append("<?php\n");
      final PhpDocCommentGenerator generator = getInstance(element);
      if (caretMarker != null) {
        generator.setCaretAttr(caretMarker);
      }
      // Set after construction, because the attributes are read only when generateContent fills
      // the template.
      generator.myAdditionalAttributes = additionalAttributes;
      generator.generateContent(builder);
      PhpDocComment docComment = PhpPsiElementFactory.createFromText(project, PhpDocComment.class, builder.toString());
      // If the filled template doesn't parse as a doc comment, an error notification shows the
      // evaluated text, or an assertion fails in unit tests; then the bare comment is parsed
      // instead.
      if (docComment == null) {
        if (!ApplicationManager.getApplication().isUnitTestMode()) {
          Notifications.Bus.notify(new Notification("PHP Doc Commenter", "Invalid PHP Doc Comment Template",
                                                    "Can not build a PHP Doc Comment from the " +
                                                    "template which evaluates to: \n" + builder.toString(),
                                                    NotificationType.ERROR));
        } else {
          assert false : "Invalid PHP Doc Comment Template.";
        }
        docComment = PhpPsiElementFactory.createFromText(project, PhpDocComment.class, "/**\n *\n */");
      }
      return docComment;
    }
    return null;
  }

  public void setCaretAttr(String value) {
    myCaretAttrValue = value;
  }

  @NotNull
  private static PhpDocCommentGenerator getInstance(@NotNull final PsiElement element) {
    // Checks run in order: class constants and their direct children come first, so they get no
    // template even though they might match later checks. Constructors are split from other
    // methods before the Function check.
    final PsiElement parent = element.getParent();
    if (PhpPsiUtil.isOfType(element, PhpElementTypes.CLASS_CONSTANTS) || PhpPsiUtil.isOfType(parent, PhpElementTypes.CLASS_CONSTANTS)) {
      return new DefaultDocCommentGenerator(element);
    }
    else if (element instanceof PhpClass) {
      return new ClassDocCommentGenerator((PhpClass)element);
    }
    else if (element instanceof Method) {
      return (((Method)element).getMethodType(false) == Method.MethodType.CONSTRUCTOR ?
              new ConstructorDocCommentGenerator((Method) element) :
              new MethodDocCommentGenerator((Method)element));
    }
    else if (element instanceof Function) {
      return new FunctionDocCommentGenerator((Function)element);
    }
    else if (element instanceof Field) {
      return new FieldDocCommentGenerator((Field)element);
    }
    else if (PhpPsiUtil.isOfType(element, PhpElementTypes.CLASS_FIELDS)) { // a class fields element is documented as its first field
      final List<Field> fields = PhpPsiUtil.getChildren(element, Field.INSTANCEOF);
      if (!fields.isEmpty()) {
        return new FieldDocCommentGenerator(fields.get(0));
      }
    }
    return new DefaultDocCommentGenerator(element);
  }

  @Nullable
  final String getTemplate() {
    final FileTemplate fileTemplate = geFileTemplate();
    if (fileTemplate == null) {
      return null;
    }

    final String template;
    try {
      template = fileTemplate.getText(getTemplateAttributes());
    }
    catch (IOException e) {
      return fileTemplate.getText();
    }
    return template;
  }

  @Nullable
  protected FileTemplate geFileTemplate() {
    final String templateName = getTemplateName();
    if (templateName == null) {
      return null;
    }
    // geFileTemplate can return null even when a name exists, if the pattern is missing.
    return ourTemplateManager == null ? FileTemplateManager.getInstance(myProject).getPattern(templateName) :
           ourTemplateManager.getPattern(templateName);
  }

  /**
   * Builds attributes in layers: project defaults, CARET, NAMESPACE, the subclass's own values,
   * and finally the extra attributes, each layer overriding the previous one.
   */
  private Properties getTemplateAttributes() {
    final Properties defaultProperties = FileTemplateManager.getInstance(myProject).getDefaultProperties();
    defaultProperties.setProperty(CARET_ATTR, myCaretAttrValue);

    // Skips empty and root namespaces and strips outer backslashes: "\Foo\Bar\" becomes "Foo\Bar".
    if (myNamespace != null && !myNamespace.isEmpty() && !"\\".equals(myNamespace)) {
      String packageName = myNamespace;
      packageName = StringUtil.trimStart(packageName, "\\");
      packageName = StringUtil.trimEnd(packageName, "\\");
      defaultProperties.setProperty(NAMESPACE_ATTR, packageName);
    }

    setTemplateAttributes(defaultProperties);
    defaultProperties.putAll(myAdditionalAttributes);
    return defaultProperties;
  }

  /**
   * Hook for subclasses; the default generator adds nothing.
   */
  protected void setTemplateAttributes(Properties properties) { }

  @Nullable
  protected String getTemplateName() {
    return null;
  }

  /**
   * Checks only the name, not whether a template exists. Constructors inherit the function name,
   * so they pass this check and then use their own code template in getTemplate.
   */
  public final boolean hasTemplate() {
    return getTemplateName() != null;
  }

  public static void setTemplateManager(@Nullable final FileTemplateManager templateManager) {
    ourTemplateManager = templateManager;
  }

  private static class DefaultDocCommentGenerator extends PhpDocCommentGenerator {
    private DefaultDocCommentGenerator(PsiElement element) {
      super(element);
    }
  }

  private static class ClassDocCommentGenerator extends PhpDocCommentGenerator {
    private final PhpClass myClass;

    ClassDocCommentGenerator(PhpClass phpClass) {
      super(phpClass);
      myClass = phpClass;
    }

    @Nullable
    @Override
    protected String getTemplateName() {
      // Interface is tested before trait; any other class uses the class template.
      if (myClass.isInterface()) {
        return INTERFACE_TEMPLATE_NAME;
      }
      if (myClass.isTrait()) {
        return TRAIT_TEMPLATE_NAME;
      }
      return CLASS_TEMPLATE_NAME;
    }

    protected void setTemplateAttributes(Properties properties) {
      properties.setProperty(NAME_ATTR, myClass.getName());
    }
  }

  private static class FieldDocCommentGenerator extends PhpDocCommentGenerator {
    private final Field myClassField;

    FieldDocCommentGenerator(Field classField) {
      super(classField);
      myClassField = classField;
    }

    @Nullable
    @Override
    protected String getTemplateName() {
      return FIELD_TEMPLATE_NAME;
    }

    protected void setTemplateAttributes(Properties properties) {
      // The type is rendered relative to the field's use scope; STATIC is "static" or an empty
      // string.
      properties.setProperty(TYPE_HINT_ATTR, PhpDocUtil.getTypePresentation(myClassField.getProject(), myClassField.getType(),
                                                                            PhpCodeInsightUtil.findScopeForUseOperator(myClassField)));
      properties.setProperty(STATIC_ATTR, myClassField.getModifier().isStatic() ? "static" : "");
      properties.setProperty(NAME_ATTR, myClassField.getName());
      properties.setProperty(TYPE_TAG, "@var");
      final PhpClass phpClass = myClassField.getContainingClass();
      if (phpClass != null) {
        properties.setProperty(CLASS_NAME_ATTR, phpClass.getName());
      }
    }
  }

  private static class FunctionDocCommentGenerator extends PhpDocCommentGenerator {
    private final Function myFunction;

    FunctionDocCommentGenerator(Function function) {
      super(function);
      myFunction = function;
    }

    protected void addParameters(StringBuilder builder) {
      final Project project = myFunction.getProject();
      final PhpPsiElement useScope = PhpCodeInsightUtil.findScopeForUseOperator(myFunction);
      for (Parameter parameter : myFunction.getParameters()) {
        builder.append("* @param ");
        final PhpType type = parameter.isVariadic() ? parameter.getType().unpluralize() : parameter.getType();
        String typeStr = PhpDocUtil.getTypePresentation(project, type, useScope);
        if (!typeStr.isEmpty()) {
          builder.append(typeStr);
          String defaultValue = getDefault(parameter);
          if (defaultValue != null && !PhpType.intersects(type, PhpType.NULL)) {
            builder.append('|').append(defaultValue);
          }
          builder.append(' ');
        }

        if (parameter.isVariadic()) {
          builder.append("...");
        }

        builder.append('$').append(parameter.getName());
        builder.append('\n');
      }
    }

    @Nullable
    private String getDefault(@NotNull final Parameter parameter) {
      PhpCodeStyleSettings settings = CodeStyleSettingsManager.getSettings(myFunction.getProject())
        .getCustomSettings(PhpCodeStyleSettings.class);

      PsiElement lastChild = parameter.getLastChild();
      if (PhpPsiUtil.isOfType(lastChild, PhpElementTypes.PARAMETER_DEFAULT_VALUE)) {
        lastChild = lastChild.getFirstChild();
        if (lastChild instanceof ConstantReference) {
          ConstantReference constantReference = (ConstantReference)lastChild;

          String constName = constantReference.getName();
          if (constName != null && PhpLangUtil.isNull(constantReference)) {
            return adjustCase(settings.UPPER_CASE_NULL_CONST, settings.LOWER_CASE_NULL_CONST, constName);
          }
        }
      }

      return null;
    }

    private static String adjustCase(boolean upperCase, boolean lowerCase, @NonNls @NotNull String constString) {
      // Upper case wins if both flags are set; with neither, the name keeps its source case.
      return upperCase ? constString.toUpperCase() : (lowerCase ? constString.toLowerCase() : constString);
    }

    private String getTypeHint() {
      // Uses the function's local return type; an empty rendering becomes "mixed".
      String retType = PhpDocUtil.getTypePresentation(myProject, myFunction.getLocalType(true), PhpCodeInsightUtil.findScopeForUseOperator(myFunction));
      if (retType.isEmpty()) {
        retType = "mixed";
      }
      return retType;
    }

    protected String getParameterDoc() {
      StringBuilder builder = new StringBuilder();
      addParameters(builder);
      return builder.toString();
    }

    protected String getThrowsDoc() {
      final StringBuilder builder = new StringBuilder();
      // One "@throws" line per distinct exception name reported by the analyzer; none gives an
      // empty string.
      for (String typeName : PhpThrownExceptionsAnalyzer.getDistinctExceptionNames(myFunction, myProject)) {
        builder.append("* @throws ").append(typeName).append('\n');
      }
      return builder.toString();
    }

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
    protected Method myMethod;

    MethodDocCommentGenerator(Method method) {
      super(method);
      myMethod = method;
    }

    @Override
    protected void generateContent(StringBuilder builder) {
      if ("__destruct".equalsIgnoreCase(myMethod.getName())) {
        builder.append("/**\n");
        int initialLength = builder.length();

        addParameters(builder);
        builder.append(getThrowsDoc());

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
    protected void setTemplateAttributes(Properties functionAttrs) {
      super.setTemplateAttributes(functionAttrs);
      // Adds STATIC on top of the function attributes.
      functionAttrs.setProperty(STATIC_ATTR, myMethod.isStatic() ? "static" : "");
    }
  }

  private static class ConstructorDocCommentGenerator extends MethodDocCommentGenerator {
    ConstructorDocCommentGenerator(Method constructor) {
      super(constructor);
    }

    @Nullable
    @Override
    protected FileTemplate geFileTemplate() {
      // Uses the "PHP Constructor" code template from the project manager rather than a pattern,
      // so ourTemplateManager has no effect here.
      return FileTemplateManager.getInstance(myProject).getCodeTemplate("PHP Constructor");
    }

    @Override
    protected void setTemplateAttributes(Properties functionAttrs) {
      // Doesn't call super, so NAME, TYPE_HINT and STATIC stay unset; only CLASS_NAME, PARAM_DOC
      // and THROWS_DOC are provided.
      final PhpClass phpClass = myMethod.getContainingClass();
      if (phpClass != null) {
        functionAttrs.setProperty(CLASS_NAME_ATTR, phpClass.getName());
      }
      functionAttrs.setProperty(PARAM_DOC_ATTR, getParameterDoc());
      functionAttrs.setProperty(THROWS_DOC_ATTR, getThrowsDoc());
    }
  }

  /**
   * Pairs a tag with the offset of its attribute in the raw template text, -1 when absent;
   * getAnchorInfoList orders these.
   */
  public static class AnchorInfo {
    public final String tagName;
    public final int templateOffset;

    public AnchorInfo(String tagName, int templateOffset) {
      this.tagName = tagName;
      this.templateOffset = templateOffset;
    }
  }

  public static String getParameterNamespace(final Parameter parameter, final String currentNamespace) {
    // Makes the parameter type fully qualified, then renders it relative to the given namespace.
    return parameter.getType().global(parameter.getProject()).toStringRelativized(currentNamespace);
  }
}
