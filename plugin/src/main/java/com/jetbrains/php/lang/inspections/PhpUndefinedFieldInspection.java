/*
 * Reports PHP field references that resolve to no real declaration, and dynamic field declarations
 * created by plain writes. visitPhpFieldReference narrows each reference through a row of early
 * returns: dynamic names, over-long call chains, unresolved qualifiers, stdClass, ArrayObject or
 * SimpleXMLElement, and mixed or object types. It then walks the control flow backwards through
 * processDfaReachability and processReachability, looking for writes or isset/empty guards on an
 * equivalent qualifier, and also runs a property_exists analysis before choosing a message.
 * visitPhpClass separately reports class fields backed by fake PSI elements. The three public
 * option fields are read through private getters, set by OptionsPanel checkboxes and restored by
 * resetOptions.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInsight.PsiEquivalenceUtil;
import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.InspectionMessage;
import com.intellij.codeInspection.util.IntentionName;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessFieldByVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpArrayAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpConditionInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpEntryPointInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.codeInsight.dataFlow.reachingDefinition.PhpReachingDefinitionDFAnalyzer;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.quickfix.PhpAddFieldDeclarationQuickFix;
import com.jetbrains.php.lang.inspections.quickfix.PhpAddPropertyQuickFix;
import com.jetbrains.php.lang.inspections.quickfix.PhpQuickFixBase;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpEmpty;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpIsset;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.impl.FieldReferenceImpl;
import com.jetbrains.php.lang.psi.elements.impl.MemberReferenceImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.function.Consumer;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpUndefinedFieldInspection extends PhpUndefinedMemberInspection {
  @IntentionName public static final String ADD_PROPERTY_FIX_NAME = PhpBundle.message("add.property");
  private static final PhpAddPropertyQuickFix ADD_PROPERTY_FIX = new PhpAddPropertyQuickFix();

  /**
   * The add-declaration fix comes before the add-property fix; these static instances are shared
   * by every problem this inspection registers.
   */
  private static final LocalQuickFix[] FIXES = new LocalQuickFix[]{PhpAddFieldDeclarationQuickFix.INSTANCE, ADD_PROPERTY_FIX};
  /**
   * With WARN_ON_MIXED off, qualifiers convertible to stdClass are skipped, since stdClass objects
   * accept arbitrary properties.
   */
  private static final PhpType STD_CLASS = new PhpType().add("\\stdClass");
  /**
   * Qualifiers convertible to either of these classes are never checked, provided their type is
   * non-empty and not mixed.
   */
  private static final PhpType ALLOWED_CLASSES = new PhpType().add("\\ArrayObject").add("\\SimpleXMLElement");

  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpClass(PhpClass clazz) {
        // Fake fields are reported only while dynamic-declaration notices are enabled.
        if (isNotifyDynamicDeclaration()) {
          for (Field field : clazz.getOwnFields()) {
            // A fake field counts only if its navigation element is a field reference that
            // resolves back to this same field object.
            if (field instanceof PhpClassImpl.MyRenamableFakePsiElement) {
              PsiElement psi = field.getNavigationElement();
              if (psi instanceof FieldReference && ((FieldReference)psi).resolve() == field) {
                // Fixes are offered only when the target class lives in the project's own files;
                // otherwise the warning carries no fixes.
                final LocalQuickFix[] fixes = isClassQuickFixApplicable(clazz.getProject(), psi) ? FIXES : LocalQuickFix.EMPTY_ARRAY;

                final ASTNode node = ((FieldReference)psi).getNameNode();
                // The navigation element may sit in another file than the visited class, and
                // problems are registered only for the file the holder inspects.
                if (node != null && node.getPsi().getContainingFile() == holder.getFile()) {
                  holder.registerProblem(node.getPsi(), getPROBLEM_2(), ProblemHighlightType.WEAK_WARNING, fixes);
                }
              }
            }
          }
        }
      }

      @Override
      public void visitPhpFieldReference(FieldReference reference) {
        // Names given by a variable and class constants reached through a variable are skipped,
        // because their field name cannot be known statically.
        final ASTNode nameNode = reference.getNameNode();
        if (nameNode == null || isDynamicFieldReference(nameNode) ||
            PhpPsiUtil.classConstantReferenceViaVariable(reference)) {
          return;
        }

        final Project project = holder.getProject();

        final PhpExpression classReference = reference.getClassReference();
        final PsiElement psi = nameNode.getPsi();

        final int classRefDepth = MemberReferenceImpl.getDepth(classReference);
        // A depth of 100 means the qualifier chain hit the analysis limit. The chain is reported
        // with a weak warning instead of being analysed, so nothing further is checked on it.
        if (classRefDepth == 100) {
          holder.registerProblem(psi,
                                 PhpBundle.message("inspection.message.call.chain.too.long.to.analyse.break.it.into.fragments.up.to.calls",
                                                   100),
                                 ProblemHighlightType.WEAK_WARNING);
          return;
        }

        // A qualifier that is not a reference, or that itself resolves only to fake elements or to
        // nothing, gives no class to test the field against.
        if (!(classReference instanceof PhpReference) || noResolvedDeclarationExists((PhpReference)classReference)) {
          return;
        }

        // global() resolves the qualifier's type in the project, so the class checks below see
        // fully resolved class names.
        final PhpType type = classReference.getType().global(project);
        final PhpIndex index = PhpIndex.getInstance(project);

        if (!isWarnOnMixed() && STD_CLASS.isConvertibleFrom(type, index)) {
          return;
        }

        // Without the empty and mixed guards, an unknown type could pass as convertible. For
        // example, type \ArrayObject returns here, while mixed falls through to
        // shouldNotProcessForType.
        if (!type.isEmpty() && !PhpType.isSubType(PhpType.MIXED, type) && ALLOWED_CLASSES.isConvertibleFrom(type, index)) {
          // classes in ALLOWED_CLASSES are not checked
          return;
        }

        if (shouldNotProcessForType(type)) {
          return;
        }

        // The type filters run before resolution. A field resolving to any real declaration ends
        // processing here, even on allowed types.
        if (!noResolvedDeclarationExists(reference)) {
          return;
        }

        // Both flags start false and are set only by the backward control-flow walk; defined on
        // every path with no undefined path means no report.
        Ref<Boolean> canBeDefined = new Ref<>(Boolean.FALSE);
        Ref<Boolean> canBeUndefined = new Ref<>(Boolean.FALSE);
        processDfaReachability(reference, canBeDefined, canBeUndefined);
        if (canBeDefined.get() && !canBeUndefined.get()) {
          return;
        }

        // The qualifier's own access instruction is the starting point for the property_exists
        // analysis below.
        final PhpAccessInstruction classReferenceAccessInstruction =
          PhpControlFlowUtil.getAccessInstruction(classReference, PhpAccessInstruction.class);
        PhpUndefinedMethodInspection.Reachability reachability = PhpUndefinedMethodInspection.Reachability.UNDEFINED;

        if (!isWarnOnMixed() && PhpUndefinedMethodInspection.stringDefinedViaClassExists(classReference)) {
          return;
        }

        final String fieldName = reference.getName();
        // A null name skips the property_exists analysis, leaving reachability UNDEFINED.
        if (fieldName != null) {
          reachability = PhpUndefinedMethodInspection.performReachingDefinition(
            new PhpFieldExistsReachingDFAnalyzer(classReference, fieldName),
            classReferenceAccessInstruction);

          // Only DEFINED ends processing; MIGHT_BE_DEFINED falls through and later lowers the
          // final report to a weak warning.
          if (reachability == PhpUndefinedMethodInspection.Reachability.DEFINED) {
            return;
          }
        }

        // Only instance access goes through the magic-method and dynamic-declaration branches;
        // static references go straight to the generic report.
        if (reference.getReferenceType() == PhpModifier.State.DYNAMIC) {
          // For example, $o->x = 1 looks for __set on the qualifier type, and any non-write access
          // looks for __get.
          final String magicMethodName = reference.isWriteAccess() ? "__set" : "__get";
          if (PhpCodeInsightUtil.hasMagicMethod(type, index, magicMethodName)) {
            final LocalQuickFix[] fixes =
              isClassQuickFixApplicable(project, psi) ? PhpRenameWrongReferenceQuickFix.appendQuickFix(reference, FIXES)
                                                      : LocalQuickFix.EMPTY_ARRAY;

            // Once a matching magic method exists the access is never reported as undefined; the
            // option only decides whether a weak notice appears.
            if (isNotifyAccessViaMagicMethod()) {
              holder.registerProblem(psi, getPROBLEM_1(), ProblemHighlightType.WEAK_WARNING, fixes);
            }
            return;
          }

          final PhpAccessInstruction.Access access = PhpCodeInsightUtil.getAccess(reference);
          // A write that is not also a read is treated as declaring the field dynamically; an
          // access that also reads falls through to the checks below.
          if (access.isWrite() && !access.isRead()) {
            if (isNotifyDynamicDeclaration()) {
              final LocalQuickFix[] fixes =
                isClassQuickFixApplicable(project, psi) ? PhpRenameWrongReferenceQuickFix.appendQuickFix(reference, FIXES)
                                                        : LocalQuickFix.EMPTY_ARRAY;
              // A dynamic declaration found through this reference is reported only in the file
              // being inspected.
              if (psi.getContainingFile() == holder.getFile()) {
                holder.registerProblem(psi, getPROBLEM_2(), ProblemHighlightType.WEAK_WARNING, fixes);
              }
            }
            return;
          }

          // Some paths define the field and others reach the entry point undefined, so the read is
          // flagged as probably undefined rather than undefined.
          if (access.isRead() && canBeDefined.get() == Boolean.TRUE && canBeUndefined.get() == Boolean.TRUE) {
            holder.registerProblem(psi, PhpBundle.message("inspection.probably.undefined.property"), ProblemHighlightType.WEAK_WARNING);
            return;
          }
        }

        // Every case that reaches here gets the generic undefined-property problem, its severity
        // decided by reachability.
        holder.registerProblem(createDescriptor(psi, reference, reachability, type));
      }

      private ProblemDescriptor createDescriptor(PsiElement nameIdentifier,
                                                 FieldReference methodReference,
                                                 PhpUndefinedMethodInspection.Reachability reachability,
                                                 PhpType type) {
        final LocalQuickFix[] fixes =
          isClassQuickFixApplicable(nameIdentifier.getProject(), nameIdentifier)
          ? PhpRenameWrongReferenceQuickFix.appendQuickFix(methodReference, FIXES)
          : LocalQuickFix.EMPTY_ARRAY;
        // The choice argument selects the message variant: 1 for MIGHT_BE_DEFINED, 0 otherwise.
        final int reachabilityChoice = reachability == PhpUndefinedMethodInspection.Reachability.MIGHT_BE_DEFINED ? 1 : 0;
        // On-the-fly messages name the qualifier type relative to the reference's namespace; batch
        // messages omit the type.
        String template = isOnTheFly
                          ? PhpBundle.message("property.is.undefined.in.class",
                                              type.toStringRelativized(methodReference.getNamespaceName()), reachabilityChoice)
                          : PhpBundle.message("property.is.undefined", reachabilityChoice);
        // A field that might be defined through property_exists gets a weak warning; otherwise the
        // default severity applies.
        ProblemHighlightType highlightType = reachability == PhpUndefinedMethodInspection.Reachability.MIGHT_BE_DEFINED
                                             ? ProblemHighlightType.WEAK_WARNING
                                             : ProblemHighlightType.GENERIC_ERROR_OR_WARNING;

        return InspectionManager.getInstance(nameIdentifier.getProject())
          .createProblemDescriptor(nameIdentifier,
                                   template,
                                   isOnTheFly,
                                   fixes,
                                   highlightType);
      }

      // A variable-typed name after :: counts as dynamic only when it holds another variable node;
      // any other variable-typed name, such as $obj->$name, is dynamic.
      private boolean isDynamicFieldReference(@NotNull ASTNode nameNode) {
        if (PhpPsiUtil.isOfType(nameNode, PhpStubElementTypes.VARIABLE)) {
          final PsiElement prevSibling = nameNode.getPsi().getPrevSibling();
          if (PhpPsiUtil.isOfType(prevSibling, PhpTokenTypes.SCOPE_RESOLUTION)) {
            PsiElement child = PhpPsiUtil.getChildOfType(nameNode.getPsi(), PhpStubElementTypes.VARIABLE);
            return child != null;
          }
          return true;
        }
        return false;
      }
    };
  }

  /**
   * Fills the two flags for a field access; when no field-access instruction is found, both keep
   * the values the caller set.
   */
  public static void processDfaReachability(FieldReference reference, Ref<Boolean> canBeDefined, Ref<Boolean> canBeUndefined) {
    PhpAccessFieldByVariableInstruction instruction =
      PhpControlFlowUtil.getAccessInstruction(reference, PhpAccessFieldByVariableInstruction.class);
    if (instruction != null) {
      // A light read is counted as defined and never undefined, so callers end without reporting
      // it.
      if (instruction.getAccess().isLightRead()) {
        canBeDefined.set(true);
        canBeUndefined.set(false);
        return;
      }

      final PhpExpression classReference = reference.getClassReference();
      if (classReference == null) {
        return;
      }

      // No name collector is passed here; only the defined and undefined flags are wanted.
      processReachability(classReference, reference.getName(), instruction, canBeDefined, canBeUndefined, null);
    }
  }

  /**
   * True when the field resolves to no declaration and no write or isset guard on the same
   * qualifier reaches this access on any path.
   */
  public static boolean isExplicitlyNotDefined(FieldReference reference) {
    if (!noResolvedDeclarationExists(reference)) {
      return false;
    }
    Ref<Boolean> canBeDefined = new Ref<>(Boolean.FALSE);
    Ref<Boolean> canBeUndefined = new Ref<>(Boolean.FALSE);
    processDfaReachability(reference, canBeDefined, canBeUndefined);
    // For example, if the walk reaches the entry point without meeting a write or guard,
    // canBeUndefined is true, canBeDefined stays false, and this returns true.
    return canBeUndefined.get() && !canBeDefined.get();
  }

  /**
   * Empty resolve results, or results made only of fake elements, both count as no declaration, so
   * a field known only through dynamic writes is treated as undeclared.
   */
  public static boolean noResolvedDeclarationExists(PhpReference reference) {
    ResolveResult[] elements = reference.multiResolve(false);
    return elements.length == 0 || StreamEx.of(elements).allMatch(e -> e.getElement() instanceof PhpClassImpl.MyRenamableFakePsiElement);
  }

  /**
   * Walks control flow backwards from the instruction. Reaching the entry point marks
   * canBeUndefined, while a matching write or guard on an equivalent qualifier marks canBeDefined
   * and returns false to end the search along that path.
   */
  public static void processReachability(@NotNull PhpExpression classReference,
                                         @Nullable final String fieldName,
                                         PhpInstruction instruction,
                                         Ref<Boolean> canBeDefined,
                                         Ref<Boolean> canBeUndefined,
                                         @Nullable Consumer<FieldReference> fieldNameProcessor) {
    MyReachingDefinitionDFAnalyzer analyzer = new MyReachingDefinitionDFAnalyzer(classReference, fieldName, fieldNameProcessor);

    // Initial back edges are ignored, so a write later in a loop body does not count as defining
    // the field for the loop's first pass.
    PhpControlFlowUtil.processPredecessorsIgnoreInitialBackEdges(instruction, false, new PhpInstructionProcessor() {
      @Override
      public boolean processConditionInstruction(PhpConditionInstruction conditionInstruction) {
        // Conditions without an expression are passed over; otherwise the analyzer's result for
        // the guard updates the flags and decides whether to continue.
        return conditionInstruction.getCondition() == null ||
               analyzer.performDFA(conditionInstruction).apply(canBeDefined, canBeUndefined);
      }

      @Override
      public boolean processEntryPointInstruction(PhpEntryPointInstruction instruction) {
        canBeUndefined.set(true);
        return true;
      }

      @Override
      public boolean processAccessFieldByVariableInstruction(PhpAccessFieldByVariableInstruction instruction) {
        final PhpAccessInstruction.Access access = instruction.getAccess();
        if (access.isWrite() || access.isWriteRef()) {
          final FieldReference writeFieldRef = ObjectUtils.tryCast(instruction.getAnchor(), FieldReference.class);
          // A matching write returns false here to end the search; a non-matching write keeps it
          // going.
          if (writeFieldRef != null && !processWriteFieldRef(writeFieldRef)) {
            return false;
          }
        }
        return true;
      }

      private boolean processWriteFieldRef(FieldReference writeFieldRef) {
        final PhpExpression writeClassRef = writeFieldRef.getClassReference();
        // Qualifiers are compared by PSI equivalence, so $a->x and $a->y share the qualifier $a.
        // Names are compared with case-sensitive string equality.
        if (writeClassRef != null && PsiEquivalenceUtil.areElementsEquivalent(classReference, writeClassRef)) {
          // The collector receives every write on an equivalent qualifier before the name test, so
          // it sees all field names written there, not only the searched one.
          if (fieldNameProcessor != null) {
            fieldNameProcessor.accept(writeFieldRef);
          }
          if (fieldName != null && fieldName.equals(writeFieldRef.getName())) {
            canBeDefined.set(true);
            return false;
          }
        }
        return true;
      }

      @Override
      public boolean processArrayAccessInstruction(PhpArrayAccessInstruction instruction) {
        final PhpAccessInstruction.Access access = instruction.getAccess();
        if (access.isWrite() || access.isWriteRef()) {
          final ArrayAccessExpression arrayAccess = ObjectUtils.tryCast(instruction.getAnchor(), ArrayAccessExpression.class);
          // A write such as $a->x[] = 1 counts as a write to $a->x, because the array access's
          // value is that field reference.
          final FieldReference writeFieldRef = arrayAccess != null ? ObjectUtils.tryCast(arrayAccess.getValue(), FieldReference.class) : null;
          if (writeFieldRef != null && !processWriteFieldRef(writeFieldRef)) {
            return false;
          }
        }
        return true;
      }
    });
  }

  /**
   * The option fields are public and mutable; OptionsPanel writes them directly and resetOptions
   * restores these initial values.
   */
  public boolean NOTIFY_ACCESS_VIA_MAGIC_METHOD = true;

  private boolean isNotifyAccessViaMagicMethod() {
    return NOTIFY_ACCESS_VIA_MAGIC_METHOD;
  }

  public boolean NOTIFY_DYNAMIC_DECLARATION = true;

  private boolean isNotifyDynamicDeclaration() {
    return NOTIFY_DYNAMIC_DECLARATION;
  }

  public boolean WARN_ON_MIXED = false;

  private boolean isWarnOnMixed() {
    return WARN_ON_MIXED;
  }

  /**
   * A mixed or object qualifier may be any class, so a missing field can't be proved on it unless warnings on mixed
   * types are on.
   */
  private boolean shouldNotProcessForType(@NotNull PhpType type) {
    // With mixed warnings off, any type that includes mixed or object is skipped.
    return !isWarnOnMixed() && (PhpType.isSubType(PhpType.MIXED, type) || PhpType.isSubType(PhpType.OBJECT, type));
  }

  @Override
  public void resetOptions() {
    super.resetOptions();
    // Resetting restores every option to its field default.
    NOTIFY_ACCESS_VIA_MAGIC_METHOD = true;
    NOTIFY_DYNAMIC_DECLARATION = true;
    WARN_ON_MIXED = false;
  }

  @Override
  public JComponent createOptionsPanel() {
    return new OptionsPanel().getComponent();
  }

  /**
   * Non-static inner class, so its listeners write the enclosing inspection's option fields as
   * soon as a checkbox changes.
   */
  public class OptionsPanel {
    private JPanel myOptionsPanel;
    private JBCheckBox myNotifyAccessMagicCheckBox;
    private JBCheckBox myNotifyDynamicDeclarationCheckBox;
    private JCheckBox myWarnOnMixed;

    public OptionsPanel() {
      // Each checkbox starts from the current option value before its listener is attached.
      myNotifyAccessMagicCheckBox.setSelected(NOTIFY_ACCESS_VIA_MAGIC_METHOD);
      myNotifyAccessMagicCheckBox.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          NOTIFY_ACCESS_VIA_MAGIC_METHOD = myNotifyAccessMagicCheckBox.isSelected();
        }
      });

      myNotifyDynamicDeclarationCheckBox.setSelected(NOTIFY_DYNAMIC_DECLARATION);
      myNotifyDynamicDeclarationCheckBox.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          NOTIFY_DYNAMIC_DECLARATION = myNotifyDynamicDeclarationCheckBox.isSelected();
        }
      });
      myWarnOnMixed.setSelected(WARN_ON_MIXED);
      myWarnOnMixed.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          WARN_ON_MIXED = myWarnOnMixed.isSelected();
        }
      });
    }

    public JPanel getComponent() {
      return myOptionsPanel;
    }
  }

  /**
   * Climbs from the element, including the element itself, to the nearest member reference,
   * resolves its class, and requires that class's file to be in the project. Null at any step
   * returns false.
   */
  public static boolean isClassQuickFixApplicable(Project project, PsiElement element) {
    final MemberReference reference = PsiTreeUtil.getParentOfType(element, MemberReference.class, false);
    if (reference == null) {
      return false;
    }

    PhpClass klass = PhpQuickFixBase.resolveClass(reference, true);
    if (klass == null) {
      return false;
    }

    if (!ModuleUtilCore.projectContainsFile(project, klass.getContainingFile().getVirtualFile(), false)) {
      return false;
    }

    return true;
  }

  /**
   * Looks for property_exists calls on the same qualifier and name; the visitor stops on a DEFINED
   * result and lowers severity on MIGHT_BE_DEFINED.
   */
  public static class PhpFieldExistsReachingDFAnalyzer extends PhpUndefinedMethodInspection.PhpEntityDefinedViaFunctionCallDFAnalyzer {

    public PhpFieldExistsReachingDFAnalyzer(PhpExpression classReference, String name) {
      super(classReference, name);
    }

    @Override
    @NotNull
    protected String getDefiningFunctionName() {
      return "property_exists";
    }
  }

  /**
   * Adds isset and empty guards on top of the base reaching-definition analysis: a true isset or a
   * false empty on an equivalent qualifier with the same name marks the field defined.
   */
  private static final class MyReachingDefinitionDFAnalyzer extends PhpReachingDefinitionDFAnalyzer {
    @NotNull private final PsiElement myReference;
    private final String myName;
    @Nullable private final Consumer<FieldReference> myFieldNameProcessor;

    private MyReachingDefinitionDFAnalyzer(@NotNull PsiElement classReference,
                                           @Nullable String fieldName,
                                           @Nullable Consumer<FieldReference> fieldNameProcessor) {
      super();
      myReference = classReference;
      myName = fieldName;
      myFieldNameProcessor = fieldNameProcessor;
    }

    @Override
    @NotNull
    protected Result performDFA(@Nullable final PsiElement condition, boolean result) {
      // Only the branch where isset is true proves anything; on the false branch an empty result
      // is returned.
      if (condition instanceof PhpIsset) {
        final Result dfaResult = new Result();
        if (result) {
          for (PhpExpression expression : ((PhpIsset)condition).getVariables()) {
            if (!processExpression(dfaResult, expression)) {
              break;
            }
          }
        }
        return dfaResult;
      }

      // Only the false branch of empty proves the field is set; the true branch yields an empty
      // result.
      if (condition instanceof PhpEmpty) {
        final Result dfaResult = new Result();
        if (!result) {
          for (PhpExpression expression : ((PhpEmpty)condition).getVariables()) {
            // Stops at the first match. For example, isset($a->y, $a->x) searched for x passes y
            // and then x to the collector, marks defined and breaks.
            if (!processExpression(dfaResult, expression)) {
              break;
            }
          }
        }
        return dfaResult;
      }

      // Other conditions are left to the base analyzer.
      return super.performDFA(condition, result);
    }

    private boolean processExpression(Result dfaResult, PhpExpression expression) {
      if (expression instanceof FieldReference) {
        final PhpExpression issetClassReference = ((FieldReference)expression).getClassReference();
        // Qualifiers are compared by PSI equivalence, as in processReachability, so a separate but
        // identical $a matches.
        if (issetClassReference != null && PsiEquivalenceUtil.areElementsEquivalent(issetClassReference, myReference)) {
          String issetFieldName = expression.getName();

          if (myFieldNameProcessor != null) {
            myFieldNameProcessor.accept(((FieldReference)expression));
          }

          if (myName != null && myName.equals(issetFieldName)) {
            dfaResult.setDefined(true);
            return false;
          }
        }
      }
      return true;
    }
  }

  /**
   * Each call looks the message up in the bundle again; nothing is cached.
   */
  @InspectionMessage
  private static String getPROBLEM_1() {
    return PhpBundle.message("inspection.undefined.field.problem1");
  }

  @InspectionMessage
  private static String getPROBLEM_2() {
    return PhpBundle.message("inspection.undefined.field.problem2");
  }
}
