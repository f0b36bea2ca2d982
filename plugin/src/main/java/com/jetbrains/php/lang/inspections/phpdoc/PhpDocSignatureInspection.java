package com.jetbrains.php.lang.inspections.phpdoc;

import com.intellij.DynamicBundle;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.containers.hash.LinkedHashMap;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.config.PhpLanguageFeature;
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

import java.awt.Insets;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

public class PhpDocSignatureInspection extends PhpInspection {
  /**
   * One shared instance of each fix is reused for every problem this inspection registers.
   */
  static final UpdatePhpDocQuickFix UPDATE_PHP_DOC_QUICK_FIX = new UpdatePhpDocQuickFix();
  static final LocalQuickFix UPDATE_SIGNATURE_QUICK_FIX = new PhpUpdateSignatureFromPhpDocQuickFix();

  /**
   * Only the doc fix, used where the signature fix has nothing to apply, such as a duplicate tag
   * or a tag from which no parameter type string can be built.
   */
  private static final LocalQuickFix[] FIXES = new LocalQuickFix[] {UPDATE_PHP_DOC_QUICK_FIX};
  private static final LocalQuickFix[] FIXES_WITH_SIGNATURE = new LocalQuickFix[]{
    UPDATE_PHP_DOC_QUICK_FIX,
    UPDATE_SIGNATURE_QUICK_FIX
  };

  /**
   * Literal true and false, so a doc type of true or false can match a bool declaration and the
   * other way round.
   */
  private static final PhpType TRUE_FALSE = PhpType.builder().add("true").add("false").build();

  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpFunction(Function function) {
        PhpDocComment docComment = function.getDocComment();
        if (docComment == null || docComment.hasInheritDocTag() || PhpDocUtil.hasOnlyNoInspectionTag(docComment)) return;
        checkSignature(docComment, function, holder, isOnTheFly);
      }

      @Override
      public void visitPhpMethod(Method method) {
        // A method is checked exactly as a plain function.
        visitPhpFunction(method);
      }
    };
  }

  private void checkSignature(@NotNull PhpDocComment comment, @NotNull Function function, ProblemsHolder holder, boolean isOnTheFly) {
      final Parameter[] parameters = function.getParameters();

      // Tags come keyed by resolved parameter name; duplicates are already reported there, and the
      // later tag replaced the earlier one in the map.
      LinkedHashMap<String, PhpDocParamTag> paramTags = getNonGlobalTags(comment, function, holder);

      Map<String, Parameter> parameterMap = new LinkedHashMap<>();
      for (Parameter parameter : parameters) {
        String paramName = parameter.getName();
        // Unnamed parameters are skipped, so they neither match a tag nor get reported as missing
        // one.
        if (StringUtil.isEmpty(paramName)) continue;
        parameterMap.put(paramName, parameter);
        PhpDocParamTag paramTag = paramTags.get(paramName);
        if (paramTag != null) {
          // A template with no bound adds no type (PhpDocUtil would read its name as a class): it takes any type, as mixed.
          PhpType docType = !paramTag.getType().isEmpty() && paramTag.getGlobalType().isEmpty()
                            ? PhpType.MIXED : PhpDocUtil.getParamType(paramTag, function);
          // With no type declaration there is nothing to compare, so instead the signature fix is
          // offered at information level, and only in the editor, never in batch runs.
          if (!docType.isEmpty() && parameter.getTypeDeclaration() == null) {
            // The doc type is present but the parameter has no type declaration
            if (isOnTheFly) {
              holder.registerProblem(
                paramTag,
                PhpBundle.message("inspection.php.doc.signature.description5"),
                ProblemHighlightType.INFORMATION,
                UPDATE_SIGNATURE_QUICK_FIX
              );
            }
          }
          else if (!typesMatch(function.getProject(), docType, PhpDocUtil.getParameterType(parameter))) {
            // The signature fix is offered only when a parameter type string can be derived from
            // the tag.
            LocalQuickFix[] fixes =
              PhpUpdateSignatureFromPhpDocQuickFix.getParameterTypeString(function, paramTag) != null ? FIXES_WITH_SIGNATURE : FIXES;
            holder.registerProblem(paramTag, PhpBundle.message("inspection.php.doc.signature.description5"), fixes);
          }
        }
        else {
          PhpType declaredType = parameter.getDeclaredType().global(parameter.getProject());
          // A variadic parameter whose declared type equals plain array is treated as if it had no
          // declared type.
          boolean isEmptyVariadic = parameter.isVariadic() && PhpType.ARRAY.equals(declaredType);
          // With the option off, every parameter without a tag is reported; with it on, only
          // parameters with no declared type or such a variadic.
          if (!ALLOW_MISSING_PARAMETERS || declaredType.isEmpty() || isEmptyVariadic) {
            // The parameter has no @param tag
            holder.registerProblem(parameter, PhpBundle.message("inspection.php.doc.signature.description4"), FIXES_WITH_SIGNATURE);
          }
        }
      }
      // Tags whose name matched no parameter, in tag order since the map keeps insertion order.
      for (String name : paramTags.keySet()) {
        if (!parameterMap.containsKey(name)) {
          holder.registerProblem(paramTags.get(name), PhpBundle.message("inspection.php.doc.signature.description3"), FIXES_WITH_SIGNATURE);
        }
      }

      PhpDocReturnTag returnTag = comment.getReturnTag();
      if (returnTag == null) return;
      // A documented return type with no return declaration gets only the information-level
      // signature hint, and the return below skips the mismatch check.
      if (!returnTag.getType().isEmpty() && function.getTypeDeclaration() == null) {
        // The doc type is present but the function has no return type declaration
        if (isOnTheFly) {
          holder.registerProblem(
            returnTag,
            PhpBundle.message("inspection.php.doc.signature.description2"),
            ProblemHighlightType.INFORMATION,
            UPDATE_SIGNATURE_QUICK_FIX
          );
        }
        return;
      }

      // An empty doc type gives nothing to copy into the signature, so then only the doc fix is
      // offered.
      if (!returnTypesMatch(returnTag, function)) {
        holder.registerProblem(returnTag,
                               PhpBundle.message("inspection.php.doc.signature.description2"),
                               returnTag.getType().isEmpty() ? FIXES : FIXES_WITH_SIGNATURE);
      }
  }

  /**
   * Collects non-global param tags by parameter name, reporting duplicates.
   */
  private static LinkedHashMap<String, PhpDocParamTag> getNonGlobalTags(PhpDocComment comment, Function function, ProblemsHolder holder) {
    LinkedHashMap<String, PhpDocParamTag> nonGlobalTags = new LinkedHashMap<>();
    int paramIndex = 0;
    for (PhpDocParamTag paramTag : comment.getParamTags()) {
      // @global tags describe globals, not parameters, so they are skipped and do not advance the
      // positional index.
      if (!paramTag.getName().equals("@global")) {
        String paramName = PhpDocUtil.getParamName(paramTag, function);
        // A tag whose name cannot be resolved maps to the parameter at its position among
        // non-global tags: the second such tag maps to the second parameter. If there are more
        // tags than parameters, the tag is dropped without a report.
        if (paramName == null) {
          Parameter parameter = function.getParameter(paramIndex);
          paramName = parameter != null ? parameter.getName() : null;
        }
        if (paramName != null) {
          // put returns the tag already stored under this name, so the later of two duplicate tags
          // is the one reported.
          if (nonGlobalTags.put(paramName, paramTag) != null) {
            holder.registerProblem(paramTag, PhpBundle.message("inspection.php.doc.signature.description"), FIXES);
          }
        }
        paramIndex++;
      }
    }
    return nonGlobalTags;
  }

  /**
   * Strict form: the declared type may be a subtype of the doc type, but not the reverse.
   */
  static boolean typesMatch(PhpType docType, PhpType paramType) {
    return typesMatch(docType, paramType, true);
  }

  private static boolean typesMatch(PhpType docType, PhpType paramType, boolean checkDocSubType) {
    // Null and unknown parts of the declared type are ignored, so a declared ?int against a doc
    // int compares int with int.
    paramType = paramType.filterNull();
    paramType = paramType.filterUnknown();

    // Any one clause is enough. Example: doc int[] against declared array passes the plural-type
    // clause, since the doc holds a plural type and the declaration holds array.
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

  /**
   * Looks the index up once and runs the strict comparison.
   */
  public static boolean typesMatch(Project project, PhpType docType, PhpType paramType) {
    PhpIndex instance = PhpIndex.getInstance(project);
    return typesMatch(project, docType, paramType, instance, true);
  }

  private static boolean typesMatch(@NotNull Project project, @NotNull PhpType docType, @NotNull PhpType paramType,
                                    PhpIndex index, boolean strict) {
    // Unknown parts of both types are ignored: a doc type known by none matches any type, and a template's bounds stand
    // beside it. A doc type's parameters (int<0, 10>) are not compared. Null is dropped when the
    // language level has no nullable types, since it could not be declared.
    if (!docType.isEmpty() && docType.filterUnknown().isEmpty()) return true;
    docType = docType.filterUnknown().removeParametrisedParts();
    paramType = paramType.filterUnknown();
    if (!PhpLanguageFeature.NULLABLES.isSupported(project)) {
      paramType = paramType.filterNull();
    }
    // With union types available, a declared type that is only a subtype of the doc type no longer
    // counts as a match.
    boolean isUnionTypesSupported = PhpLanguageFeature.UNION_TYPES.isSupported(project);

    // Array compatibility is tried in both directions; a class-string doc accepts a string
    // declaration, and an iterable declaration accepts any doc type convertible to iterable.
    return paramType.isEmpty() ||
           PhpType.intersects(PhpType.MIXED, paramType) ||
           PhpType.intersects(PhpType.MIXED, docType) ||
           docType.equals(paramType) ||
           (!isUnionTypesSupported && PhpType.isSubType(paramType, docType)) || //should be ignored when union type is supported
           (!strict && PhpType.isSubType(docType, paramType)) ||
           areCompatibleAsArrayTypes(project, paramType, docType, index, strict) ||
           areCompatibleAsArrayTypes(project, docType, paramType, index, strict) ||
           (PhpType.intersects(TRUE_FALSE, docType) && PhpType.intersects(PhpType.BOOLEAN, paramType)) ||
           (PhpType.intersects(PhpType.BOOLEAN, docType) && PhpType.intersects(TRUE_FALSE, paramType)) ||
           (PhpType.intersects(PhpType.CLASS_STRING, docType) && PhpType.intersects(PhpType.STRING, paramType)) ||
           (PhpType.ITERABLE.equals(paramType) && PhpType.ITERABLE.isConvertibleFrom(docType, index));
  }

  /**
   * Returns on the first plural type found in docType: true if type holds array; if type holds a
   * plural type, the result of comparing element types recursively, without trying other pairs.
   * Example: int[] against doc string[] compares int with string and gives false.
   */
  private static boolean areCompatibleAsArrayTypes(@NotNull Project project, @NotNull PhpType type, PhpType docType, PhpIndex index,
                                                   boolean strict) {
    for (String t1 : type.getTypes()) {
      for (String t2 : docType.getTypes()) {
        if (PhpType.isPluralType(t2)) {
          if (PhpType.isArray(t1)) {
            return true;
          }
          if (PhpType.isPluralType(t1)) {
            // The doc element type is taken from the whole docType union, while only t1 gives the
            // other element type.
            return typesMatch(project, new PhpType().add(docType).elementType(), new PhpType().add(t1).elementType(), index, strict);
          }
        }
      }
    }
    return false;
  }

  static boolean returnTypesMatch(@NotNull PhpDocReturnTag tag, @NotNull Function function) {
    // The tag type is resolved relative to the function's location before comparing.
    PhpType tagType = tag.getType().globalLocationAware(function);
    if (tagType.isEmpty()) {
      // A @return tag with no type never matches, so it is always reported; a template with no bound adds no type and
      // matches any type.
      return !tag.getType().isEmpty();
    }
    // As for a parameter: a type known by none matches any type, a template's bounds stand beside it.
    if (tagType.filterUnknown().isEmpty()) return true;
    tagType = tagType.filterUnknown();
    Project project = function.getProject();

    // Types the language level cannot declare (object, iterable, null, or void before void
    // returns) are accepted, since no declaration could express them.
    if (!isTypeSupported(tagType, project) || (PhpType.intersects(tagType, PhpType.VOID) && !PhpLanguageFeature.RETURN_VOID.isSupported(project))) {
      return true;
    }

    // The declared type is resolved the same location-aware way as the tag type, so both sides
    // compare alike.
    PhpType declaredType = function.getDeclaredType().globalLocationAware(function);

    PhpIndex index = PhpIndex.getInstance(project);
    if (!declaredType.isEmpty()) {
      // with union types the number of declared and documented types must be equal
      if (PhpLanguageFeature.UNION_TYPES.isSupported(project)) {
        // Example: doc int|string against declared int fails here, before any type comparison.
        if (declaredType.size() != tagType.size()) return false;
      }

      // Non-extendable primitives use the lenient comparison, which also allows the doc type to be
      // a subtype of the declared one; other types pass only if the declared type is convertible
      // from the tag type.
      if (tagType.isNotExtendablePrimitiveType()) {
        return typesMatch(project, tagType, declaredType, index, false);
      }
      else {
        return declaredType.isConvertibleFrom(tagType, PhpIndex.getInstance(project));
      }
    }
    else {
      // With no declaration, the tag is compared with the inferred type, and convertibility in
      // either direction is enough.
      PhpType inferredType = function.getInferredType().globalLocationAware(function);
      return tagType.isConvertibleFrom(inferredType, index) || inferredType.isConvertibleFrom(tagType, index);
    }
  }

  /**
   * Returns false if the type holds object, iterable or null while the language level lacks the
   * matching declaration feature.
   */
  private static boolean isTypeSupported(@NotNull PhpType type, @NotNull Project project) {
    if (PhpType.intersects(type, PhpType.OBJECT) && !PhpLanguageFeature.OBJECT_TYPE_HINT.isSupported(project)) {
      return false;
    }
    if (PhpType.intersects(type, PhpType.ITERABLE) && !PhpLanguageFeature.ITERABLE_TYPE_HINT.isSupported(project)) {
      return false;
    }
    if (PhpType.intersects(type, PhpType.NULL) && !PhpLanguageFeature.NULLABLES.isSupported(project)) {
      return false;
    }
    return true;
  }

  /**
   * Read by checkSignature; the options panel checkbox writes it on every change.
   */
  public boolean ALLOW_MISSING_PARAMETERS = false;

  private final class OptionsPanel {
    private JPanel myOptionsPanel;
    private JCheckBox myAllowMissingParameters;

    private OptionsPanel() {
      setupUI();
      // setupUI must run first because it creates the checkbox; the box starts from the field, and
      // the listener copies each change back to it.
      myAllowMissingParameters.setSelected(ALLOW_MISSING_PARAMETERS);
      myAllowMissingParameters.getModel().addChangeListener(e -> {
        ALLOW_MISSING_PARAMETERS = myAllowMissingParameters.isSelected();
      });
    }

    private JPanel getComponent() {
      return myOptionsPanel;
    }

    private void setupUI() {
      JPanel panel = new JPanel();
      myOptionsPanel = panel;
      // Two rows in one column: the checkbox on top, a spacer below it.
      panel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
      JBCheckBox box = new JBCheckBox();
      myAllowMissingParameters = box;
      box.setSelected(false);
      loadButtonText(box,
                           DynamicBundle.getBundle("messages/PhpBundle", OptionsPanel.class)
                             .getString("inspection.doc.signature.option.allow.missing.parameters.with.type.hints"));
      panel.add(box, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));
      panel.add(new Spacer(), new GridConstraints(1, 0, 1, 1, 0, 2, 1, 6, null, null, null));
    }

    public JComponent getRootComponent() {
      return myOptionsPanel;
    }

    // '&' marks the mnemonic character, '&&' stands for a literal ampersand
    private void loadButtonText(AbstractButton button, String text) {
      // Example: "Allow &missing" gives the text "Allow missing" with mnemonic 'm' at index 6;
      // "A&&B" gives "A&B" with no mnemonic, and a trailing '&' is dropped.
      StringBuffer buffer = new StringBuffer();
      boolean hasMnemonic = false;
      char mnemonic = '\0';
      int mnemonicIndex = -1;
      for (int index = 0; index < text.length(); index++) {
        if (text.charAt(index) == '&') {
          index++;
          if (index == text.length()) {
            break;
          }
          // Only the first single '&' sets the mnemonic; later ones are removed from the text but
          // ignored.
          if (!hasMnemonic && text.charAt(index) != '&') {
            hasMnemonic = true;
            mnemonic = text.charAt(index);
            mnemonicIndex = buffer.length();
          }
        }
        buffer.append(text.charAt(index));
      }
      button.setText(buffer.toString());
      if (hasMnemonic) {
        button.setMnemonic(mnemonic);
        button.setDisplayedMnemonicIndex(mnemonicIndex);
      }
    }
  }

  /**
   * Each call builds a new panel bound to this inspection's ALLOW_MISSING_PARAMETERS field.
   */
  public JComponent createOptionsPanel() {
    return new OptionsPanel().getComponent();
  }

  static PhpType getReturnType(Function function) {
    return function.getType().global(function.getProject());
  }

  /**
   * Falls back to "mixed" when the resolved type prints as an empty string.
   */
  static String getReturnTypeString(Function function) {
    PhpType funcType = getReturnType(function);
    String typeStr = funcType.toStringResolved();
    if (typeStr.isEmpty()) {
      typeStr = "mixed";
    }
    return typeStr;
  }
}
