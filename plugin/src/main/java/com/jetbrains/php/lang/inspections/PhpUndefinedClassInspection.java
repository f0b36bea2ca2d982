/*
 * Reports PHP class names that resolve to no class or to several, and class declarations whose
 * fully qualified name is also declared in another file. buildVisitor returns a visitor with three
 * hooks: class declarations, PhpDoc types and class references. A reference that does not resolve
 * is first run through a reaching-definitions analysis, so a `class_exists(...)` guard on every
 * path can silence the warning. Undefined-class problems carry import or create-class quick fixes.
 * Two public boolean fields, edited through the OptionsPanel checkboxes, turn off the ambiguity
 * reports and the PhpDoc checks.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.DynamicBundle;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.fileEditor.UniqueVFilePathBuilder;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.codeInsight.dataFlow.reachingDefinition.PhpDFAUtil;
import com.jetbrains.php.codeInsight.dataFlow.reachingDefinition.PhpReachingDefinitionsDFAnalyzer;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.inspections.quickfix.PhpImportClassQuickFix;
import com.jetbrains.php.lang.inspections.quickfix.createClass.PhpCreateClassQuickFix;
import com.jetbrains.php.lang.psi.PhpMultipleDeclarationFilter;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpFieldType;
import com.jetbrains.php.lang.psi.elements.PhpParameterType;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpReturnType;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclaration;
import com.jetbrains.php.lang.psi.elements.PhpClassConstantType;
import com.jetbrains.php.lang.psi.elements.impl.PhpBackedEnumTypeImpl;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.awt.Insets;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jetbrains.annotations.NotNull;

/**
 * Inspection whose settings live in its two public boolean fields, which OptionsPanel writes
 * directly.
 */
public class PhpUndefinedClassInspection extends PhpInspection {
  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpClass(PhpClass clazz) {
        PsiElement identifier = clazz.getNameIdentifier();
        // A class without a name identifier cannot be anchored. The duplicate-declaration check
        // also counts as a multi-resolve report, so the setting disables it.
        if (isDontReportMultiResolve() || identifier == null) {
          return;
        }
        String fqn = clazz.getFQN();
        // All classes indexed under the same FQN, this one included; each registered filter
        // extension may narrow the collection, applied one after another.
        Collection<PhpClass> classes = PhpIndex.getInstance(clazz.getProject()).getAnyByFQN(fqn);
        List<PhpMultipleDeclarationFilter> extensions = PhpMultipleDeclarationFilter.EP_NAME.getExtensionList();

        for (PhpMultipleDeclarationFilter resolver : extensions) {
          classes = resolver.filter(clazz, classes);
        }
        Map<VirtualFile, String> paths = new HashMap<>();
        Set<VirtualFile> seenFiles = new HashSet<>();
        int count = 0;
        for (PhpClass aClass : classes) {
          // The class itself and other declarations in its own file are not treated as competing
          // declarations.
          if (clazz.equals(aClass) || clazz.getContainingFile().equals(aClass.getContainingFile())) {
            continue;
          }
          // In batch mode one generic weak warning is enough, so the loop stops at the first
          // competing declaration.
          if (!isOnTheFly) {
            holder.registerProblem(identifier, PhpBundle.message("inspection.php.undefined.class.description5"),
                                   ProblemHighlightType.WEAK_WARNING);
            break;
          }

          VirtualFile file = aClass.getContainingFile().getVirtualFile();
          assert file != null;
          // Counts distinct files, but keeps display paths for at most five. With seven other
          // files, paths holds 5, count is 7, and the message lists five paths plus "2" more.
          if (seenFiles.add(file)) {
            count++;
            if (paths.size() < 5) {
              String relativePath = UniqueVFilePathBuilder.getInstance().getUniqueVirtualFilePath(clazz.getProject(), file);
              paths.put(file, relativePath);
            }
          }
        }
        // Empty when every candidate was skipped, and always empty in batch mode, so no second
        // warning is registered there.
        if (paths.size() > 0) {
          String values = StringUtil.join(paths.values(), ", ");
          String messages = paths.size() < count ? PhpBundle.message("inspection.php.undefined.class.other.declaration.exists.and", values, count-paths.size())
                                                 : PhpBundle.message("inspection.php.undefined.class.other.declaration.exists", values);
          holder.registerProblem(identifier, messages, ProblemHighlightType.WEAK_WARNING);
        }
      }

      @Override
      public void visitPhpDocType(PhpDocType type) {
        // The check is skipped when DONT_INSPECT_DOCS is set.
        if (isInspectDocs()) return;
        ASTNode nameNode = type.getNameNode();
        if (nameNode == null) {
          return;
        }
        String name = type.getName();
        assert (name != null);
        PhpType phpType = type.getType().global(type.getProject());
        // An array doc type that has another PhpDocType beneath it is not reported here.
        if (PhpType.isArray(phpType) && PsiTreeUtil.findChildOfType(type, PhpDocType.class) != null) {
          return;
        }
        // Strips the array suffix, so "Foo[]" is checked as "Foo".
        name = StringUtil.trimEnd(name, "[]");
        // Names starting with '$' and types made up only of primitives are never looked up as
        // classes.
        if (!StringUtil.startsWithChar(name, '$') && !isPrimitiveType(phpType)) {
          PsiElement anchor = nameNode.getPsi();

          ResolveResult[] results = ((PsiPolyVariantReference)type.getReference()).multiResolve(false);
          // Zero results means undefined, with fixes. More than one means ambiguous, except for
          // self and static or when ambiguity reports are switched off.
          if (results.length == 0) {
            holder
              .registerProblem(anchor, PhpBundle.message("inspection.php.undefined.class.description2"), getUndefinedClassFixes(type, isOnTheFly));
          }
          else if (!name.equalsIgnoreCase("self") &&
                   !name.equalsIgnoreCase("static") &&
                   !isDontReportMultiResolve() &&
                   results.length > 1) {
            holder.registerProblem(anchor, PhpBundle.message("inspection.php.undefined.class.description"), ProblemHighlightType.WEAK_WARNING);
          }
        }
      }

      @Override
      public void visitPhpClassReference(ClassReference reference) {
        ASTNode nameNode = reference.getNameNode();
        if (nameNode == null) {
          return;
        }
        String name = reference.getName();
        assert (name != null);
        // A name starting with '$' is a variable used as a class name and cannot be resolved
        // statically.
        if (StringUtil.startsWithChar(name, '$')) {
          return;
        }

        final PsiElement parent = reference.getParent();
        Project project = reference.getProject();
        // Names that are legal type hints at this position (parameter, return, field and similar)
        // are not classes.
        if (parent instanceof PhpTypeDeclaration &&
            isSuitableTypeDeclarationForPosition(project, ((PhpTypeDeclaration)parent), name)) {
          return;
        }
        // Primitive names are accepted in a type declaration only under the void/false/null rules,
        // but anywhere inside a doc comment.
        if (PhpType.isPrimitiveType(name) && (parent instanceof PhpTypeDeclaration && primitiveTypesMightBeInTypeDeclaration((PhpTypeDeclaration)parent, name) ||
                                              PhpPsiUtil.getParentByCondition(reference, true, PhpDocComment.INSTANCEOF) != null)) {
          return;
        }
        PsiElement anchor = nameNode.getPsi();
        // In a use statement the name may denote a namespace instead of a class. Either a
        // namespace with that name or one nested under "fqn\" counts.
        if (parent instanceof PhpUse) {
          String fqn = reference.getFQN();
          if (PhpIndex.getInstance(project).getChildNamespacesByParentName(fqn + "\\").size() > 0) {
            return;
          }
          if (PhpIndex.getInstance(project).getNamespacesByName(fqn).size() > 0) {
            return;
          }
        }

        ResolveResult[] results = ((PsiPolyVariantReference)reference.getReference()).multiResolve(false);

        if (results.length == 0) {
          // Both flags start false. If no instruction or FQN is found, they stay false and the
          // problem is reported.
          Ref<Boolean> canBeDefined = Ref.create(false);
          Ref<Boolean> canBeUndefined = Ref.create(false);
          processDfaReachability(reference, canBeDefined, canBeUndefined);
          // Suppressed only when the class can be defined on some path and is undefined on none,
          // e.g. every path passes a class_exists check.
          if (canBeDefined.get() && !canBeUndefined.get()) return;
          holder.registerProblem(anchor, PhpBundle.message("inspection.php.undefined.class.description2"), getUndefinedClassFixes(reference, isOnTheFly));
        }
        else if (!name.equalsIgnoreCase("self") && !name.equalsIgnoreCase("static") && !isDontReportMultiResolve() && results.length > 1) {
          holder.registerProblem(anchor, PhpBundle.message("inspection.php.undefined.class.description"), ProblemHighlightType.WEAK_WARNING);
        }
      }
    };
  }

  /**
   * Fills the two flags by running DF_ANALYZER from the control-flow instruction nearest to the
   * reference, looking for the reference's FQN.
   */
  public static void processDfaReachability(ClassReference reference, Ref<Boolean> canBeDefined, Ref<Boolean> canBeUndefined) {
    PhpInstruction instruction = findNearestInstruction(reference);
    String name = reference.getFQN();
    if (instruction != null && name != null) {
      PhpDFAUtil.performReachingDefinitions(instruction, canBeDefined, canBeUndefined, name, DF_ANALYZER);
    }
  }

  /**
   * Returns the instruction with the smallest anchor that contains the given element. It returns
   * null when the element has no scope holder or no anchor contains it. Given anchors of length 40
   * (statement) and 12 (expression), it returns the one of length 12.
   */
  public static PhpInstruction findNearestInstruction(PsiElement anchor) {
    PhpScopeHolder scopeHolder = PhpPsiUtil.getScopeHolder(anchor);
    if (scopeHolder == null) return null;

    // the instruction with the shortest enclosing anchor comes first
    Collection<PhpInstruction> nearestInstruction =
      new TreeSet<>(Comparator.comparingInt(i -> i.getAnchor() != null ? i.getAnchor().getTextRange().getLength() : Integer.MAX_VALUE));
    for (PhpInstruction instruction :scopeHolder.getControlFlow().getInstructions()) {
      if (PsiTreeUtil.isAncestor(instruction.getAnchor(), anchor, false)) nearestInstruction.add(instruction);
    }
    return ContainerUtil.getFirstItem(nearestInstruction);
  }

  /**
   * A single analyzer instance, built around the function name "class_exists", is shared by every
   * call of processDfaReachability.
   */
  public final static PhpReachingDefinitionsDFAnalyzer DF_ANALYZER = new PhpFqnSimpleFunctionDefinedDfaAnalyzer("class_exists");

  private static boolean isPrimitiveType(PhpType type) {
    // True only for a non-empty type whose every part is primitive once an array suffix is
    // dropped. "int[]|string" gives true, "int|Foo" false, and an empty type false.
    return !type.isEmpty() && type.filterOut(t -> PhpType.isPrimitiveType(PhpType.unpluralize(t))).isEmpty();
  }

  /**
   * void is allowed whenever the project's language level supports void returns; otherwise the
   * false/null rule decides.
   */
  private static boolean primitiveTypesMightBeInTypeDeclaration(PhpTypeDeclaration typeDeclaration, String name) {
    PhpType type = new PhpType().add(name);
    if (PhpType.VOID.equals(type) && PhpLanguageFeature.RETURN_VOID.isSupported(typeDeclaration.getProject()))
      return true;

    return isFalseOrNullCanBeUsedInTypeDeclaration(typeDeclaration, name);
  }

  public static boolean isFalseOrNullCanBeUsedInTypeDeclaration(@NotNull PhpTypeDeclaration typeDeclaration,
                                                                @NotNull String name) {
    PhpType type = new PhpType().add(name);
    // false and null are accepted when the declaration has more than one part, as in "?int|null",
    // or when union types are supported. Any other name gives false.
    if (PhpType.FALSE.equals(type) || PhpType.NULL.equals(type)) {
      return typeDeclaration.getClassReferences().size() > 1 || PhpLanguageFeature.UNION_TYPES.isSupported(typeDeclaration.getProject());
    }
    return false;
  }

  public static boolean isSuitableTypeDeclarationForPosition(Project project, @NotNull PhpTypeDeclaration position, String typeDecl) {
      // A parameter position takes parameter hints. A return position takes return hints, with
      // "static" only inside a class. Field, enum-backing and class-constant positions take field
      // hints.
      return position instanceof PhpParameterType && PhpLangUtil.isParameterTypeHint(typeDecl, project) ||
             (position instanceof PhpReturnType &&
              PhpLangUtil.isReturnTypeHint(typeDecl, project) &&
              (!"static".equalsIgnoreCase(typeDecl) || PhpPsiUtil.getParentByCondition(position, PhpClass.INSTANCEOF) != null)) ||
             // an enum's backing type ("enum E: string") and a constant's type take the scalar names a field type does
             ((position instanceof PhpFieldType || position instanceof PhpBackedEnumTypeImpl || position instanceof PhpClassConstantType) &&
              isFieldTypeHint(project, typeDecl));
  }

  /**
   * When true, ambiguous resolution and duplicate class declarations are not reported.
   */
  public boolean DONT_REPORT_MULTI_RESOLVE = false;

  /**
   * When true, PhpDoc types are not checked; isInspectDocs returns this value unchanged.
   */
  public boolean DONT_INSPECT_DOCS = false;

  public boolean isDontReportMultiResolve() {
    return DONT_REPORT_MULTI_RESOLVE;
  }

  public boolean isInspectDocs() {
    return DONT_INSPECT_DOCS;
  }

  public JComponent createOptionsPanel() {
    return new OptionsPanel().getComponent();
  }

  private static boolean isFieldTypeHint(@NotNull Project project, @NotNull String name) {
    // callable is not accepted as a field type
    return !PhpType.isCallableType(PhpLangUtil.toFQN(name)) && PhpLangUtil.isParameterTypeHint(name, project);
  }

  @NotNull
  private static LocalQuickFix[] getUndefinedClassFixes(@NotNull PhpReference reference, boolean isOnTheFly) {
    List<LocalQuickFix> fixes = new SmartList<>();

    Collection<PhpClass> candidates = PhpImportClassQuickFix.INSTANCE.getCandidates(reference.getProject(), reference);
    // Importing is offered whenever candidates exist on the fly. In batch mode it is offered only
    // when exactly one candidate makes the choice unambiguous.
    if (candidates.size() > 0 && (isOnTheFly || candidates.size() == 1)) {
      fixes.add(PhpImportClassQuickFix.INSTANCE);
    }
    // Creating a class needs the editor. For a trait reference it is also offered only when traits
    // are supported. It drops to low priority when an import is available.
    if (isOnTheFly && (!PhpCreateClassQuickFix.isClassReferenceToTrait(reference) || PhpLanguageFeature.TRAITS.isSupported(reference.getProject()))) {
      fixes.add(candidates.isEmpty() ? PhpCreateClassQuickFix.INSTANCE : PhpCreateClassQuickFix.LOW_PRIORITY_INSTANCE);
    }
    @NotNull LocalQuickFix[] fixs = fixes.toArray(LocalQuickFix.EMPTY_ARRAY);
    return fixs;
  }

  /**
   * Inner class, so its listener writes the fields of the enclosing inspection instance.
   */
  public class OptionsPanel {
    private JPanel myOptionsPanel;
    private JCheckBox myDontReportMultiResolve;
    private JCheckBox myDontInspectDocs;

    public OptionsPanel() {
      setupUi();
      // The checkboxes are filled from the current settings before the listener is attached, so
      // building the panel does not write to the fields.
      myDontReportMultiResolve.setSelected(DONT_REPORT_MULTI_RESOLVE);
      myDontInspectDocs.setSelected(DONT_INSPECT_DOCS);
      // One listener serves both checkboxes and rewrites both fields on any change of either
      // model.
      ChangeListener listener = new ChangeListener() {
        @Override
        public void stateChanged(ChangeEvent e) {
          DONT_REPORT_MULTI_RESOLVE= myDontReportMultiResolve.isSelected();
          DONT_INSPECT_DOCS = myDontInspectDocs.isSelected();
        }
      };
      myDontReportMultiResolve.getModel().addChangeListener(listener);
      myDontInspectDocs.getModel().addChangeListener(listener);
    }

    public JPanel getComponent() {
      return myOptionsPanel;
    }
    private void setupUi() {
      JPanel panel1;
      panel1 = new JPanel();
      myOptionsPanel = panel1;
      // Three rows in one column: multi-resolve checkbox in row 0, docs checkbox in row 1, and a
      // vertical spacer in row 2 that takes extra height and keeps the boxes at the top.
      panel1.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
      final JCheckBox checkBox;
      checkBox = new JCheckBox();
      myDontReportMultiResolve = checkBox;
      checkBox.setSelected(false);
      // The label comes from the PhpBundle resources. An '&' in it marks the mnemonic, which
      // loadButtonText handles.
      loadButtonText(checkBox, DynamicBundle.getBundle("messages/PhpBundle", OptionsPanel.class).getString("inspection.undefined.class.dont.report.multiresolve"));
      panel1.add(checkBox, new GridConstraints(0, 0, 1, 1, 8, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
      final Spacer spacer1;
      spacer1 = new Spacer();
      panel1.add(spacer1, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
      final JCheckBox checkBox0;
      checkBox0 = new JCheckBox();
      myDontInspectDocs = checkBox0;
      checkBox0.setSelected(false);
      loadButtonText(checkBox0, DynamicBundle.getBundle("messages/PhpBundle", OptionsPanel.class).getString("inspection.undefined.class.ignore.phpdoc"));
      panel1.add(checkBox0, new GridConstraints(1, 0, 1, 1, 8, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    }
    /**
     * Returns the same panel as getComponent.
     */
    public JComponent getRootComponent() { return myOptionsPanel; }
    /**
     * Strips '&' markers from the text. The character after the first single '&' becomes the
     * mnemonic, "&&" yields a literal '&', and a trailing '&' is dropped. "Don't &report" becomes
     * "Don't report" with mnemonic 'r' at index 6.
     */
    private void loadButtonText(AbstractButton button, String text) {
      StringBuffer result = new StringBuffer();
      boolean haveMnemonic = false;
      char mnemonic = 0;
      int mnemonicIndex = -1;
      for (int i = 0; i < text.length(); i++){
          if (text.charAt(i) == '&') {
              i++;
              if (i == text.length()) break;
              // Later markers are removed but ignored, so only the first one sets the mnemonic.
              if (!haveMnemonic && text.charAt(i) != '&') {
                haveMnemonic = true;
                mnemonic = text.charAt(i);
                mnemonicIndex = result.length();
              }
          }
          result.append(text.charAt(i));
      }
      button.setText(result.toString());
      if (haveMnemonic) {
        button.setMnemonic(mnemonic);
        button.setDisplayedMnemonicIndex(mnemonicIndex);
      }
    }
  }
}
