package com.jetbrains.php.lang.annotator;
import com.intellij.lang.ASTNode;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.Range;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.lang.PhpCodeValidationUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ArrayHashElement;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.ControlStatement;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MultiassignmentExpression;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.ParameterListOwner;
import com.jetbrains.php.lang.psi.elements.PhpCallableMethod;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpModifier.Access;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.Try;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.MultiassignmentExpressionImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpBaseMemberReference;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeAnalyserVisitor;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeInfo;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeProvider4;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import one.util.streamex.StreamEx;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.editor.colors.CodeInsightColors;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.containers.CollectionFactory;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocProperty;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocPsiElement;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.highlighter.PhpHighlightingData;
import com.jetbrains.php.lang.inspections.PhpAccessingStaticMembersOnTraitInspection;
import com.jetbrains.php.lang.inspections.type.PhpParamsInspection;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.impl.FieldReferenceImpl;
import com.jetbrains.php.lang.psi.elements.impl.ParameterImpl;
import com.jetbrains.php.lang.psi.elements.impl.ParameterListImpl;
import com.jetbrains.php.lang.psi.elements.impl.VariableImpl;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import one.util.streamex.MoreCollectors;
import org.jetbrains.annotations.Nls;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Ref;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.dataFlow.type.PhpTypeConditionDFAnalyzer;
import com.jetbrains.php.lang.inspections.PhpMockeryInvalidMockingMethodInspection;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpTraitUseRule;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpReferenceImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;
import com.jetbrains.php.refactoring.extractMethod.PhpParametersFolder;
import java.util.Comparator;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocVariable;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.intellij.lang.annotation.AnnotationBuilder;
import com.intellij.openapi.util.Pair;
import com.intellij.util.ArrayUtil;
import com.jetbrains.php.lang.inspections.PhpClassCanBeReadonlyInspection;
import com.jetbrains.php.lang.inspections.PhpElementIsNotAvailableInCurrentPhpVersionInspection;
import com.jetbrains.php.lang.inspections.controlFlow.PhpNavigateToElementQuickFix;
import com.jetbrains.php.lang.intentions.PhpClassCanBeConvertedToEnumIntention;
import com.jetbrains.php.lang.psi.elements.ExtendsList;
import com.jetbrains.php.lang.psi.elements.ImplementsList;
import com.jetbrains.php.lang.psi.elements.PhpEnumCase;
import com.jetbrains.php.lang.psi.elements.impl.FieldImpl;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import one.util.streamex.EntryStream;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.inspections.type.PhpIncompatibleReturnTypeInspection;
import com.jetbrains.php.lang.inspections.type.PhpUpdateTypeDeclarationQuickFix;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.impl.PhpBackedEnumTypeImpl;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpFieldsDefaultValueMatcherIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpParametersDefaultValueMatchersIndex;
import com.jetbrains.php.util.PhpStringUtil;
import org.jetbrains.annotations.Unmodifiable;
import com.intellij.psi.SyntaxTraverser;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpYieldInstruction;
import com.jetbrains.php.lang.psi.elements.PhpReturnType;
import com.jetbrains.php.lang.psi.elements.impl.FunctionImpl;
import com.jetbrains.php.lang.psi.elements.impl.MethodImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpPromotedFieldParameterImpl;
import com.google.common.base.Predicates;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.elements.Catch;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.PhpModifierList;
import com.jetbrains.php.lang.psi.elements.PhpThrowExpression;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.impl.ClassReferenceImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpDefineImpl;
import com.jetbrains.php.util.PhpFlexibleHeredocHelper;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclaration;
import com.jetbrains.php.lang.psi.elements.impl.PhpTypeDeclarationImpl;
import com.intellij.codeInsight.intention.LowPriorityAction;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.lang.psi.PhpTypeCodeFragment;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.Finally;
import com.jetbrains.php.lang.psi.elements.PhpGoto;
import com.intellij.lang.html.HTMLLanguage;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.xml.XmlTokenType;
import com.jetbrains.php.lang.inspections.PhpInconsistentReturnPointsInspection;
import com.jetbrains.php.lang.inspections.quickfix.PhpExchangeExtendsImplementsQuickFix;
import com.jetbrains.php.lang.inspections.type.PhpStrictTypeCheckingInspection;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.Global;
import com.jetbrains.php.lang.psi.elements.PhpMatchExpression;
import com.jetbrains.php.lang.psi.elements.impl.PhpMatchExpressionImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpModifierListImpl;
import java.util.function.Consumer;
import com.jetbrains.php.mockery.PhpMockeryTypeInferenceUtil;
import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo;
import com.intellij.codeInsight.navigation.PsiTargetNavigator;
import com.intellij.codeInsight.unwrap.ScopeHighlighter;
import com.intellij.codeInspection.LocalQuickFixAndIntentionActionOnPsiElement;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.codeInspection.util.IntentionName;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.ui.popup.JBPopupListener;
import com.intellij.openapi.ui.popup.LightweightWindowEvent;
import com.intellij.platform.backend.presentation.TargetPresentation;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.lang.inspections.quickfix.PhpQuickFixBase;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclarationOwner;
import com.intellij.codeInsight.template.TemplateBuilderImpl;
import com.intellij.codeInsight.template.TemplateManager;
import com.intellij.codeInsight.template.impl.ConstantNode;
import com.intellij.psi.PsiDocumentManager;
import com.jetbrains.php.lang.inspections.probablyBug.PhpUncoveredEnumCasesInspection;
import com.jetbrains.php.lang.psi.elements.PhpDefaultMatchArm;
import com.jetbrains.php.lang.psi.elements.PhpMatchArm;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import com.jetbrains.php.completion.PhpKeywordsCompletionContributor;
import com.jetbrains.php.lang.psi.elements.Declare;
import com.jetbrains.php.lang.psi.elements.PhpClassFieldsList;
import com.jetbrains.php.lang.psi.elements.PhpDefine;
import com.jetbrains.php.lang.psi.elements.impl.DeclareImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassConstantsListImpl;
import com.jetbrains.php.refactoring.PhpMoveClassMemberBase;
import com.jetbrains.php.refactoring.move.constant.PhpMoveFileConstantProcessor;
import com.jetbrains.php.lang.inspections.PhpUnusedFieldDefaultValueInspection;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.refactoring.introduce.introduceField.PhpIntroduceFieldHandler;

import static com.intellij.util.containers.ContainerUtil.getOnlyItem;
import static com.jetbrains.php.completion.PhpCompletionContributor.findAnonymousClass;
import static com.jetbrains.php.lang.PhpLangUtil.equalsVariableNames;
import static com.jetbrains.php.lang.psi.PhpPsiUtil.classConstantReferenceViaVariable;
import static com.jetbrains.php.lang.psi.PhpPsiUtil.getNextSiblingIgnoreWhitespace;
import static com.jetbrains.php.lang.psi.PhpPsiUtil.getParentByCondition;
import static com.jetbrains.php.lang.psi.PhpPsiUtil.getParentOfClass;
import static com.jetbrains.php.lang.psi.PhpPsiUtil.getPrevSiblingIgnoreWhitespace;
import static com.jetbrains.php.lang.psi.PhpPsiUtil.isOfType;
import static com.jetbrains.php.lang.psi.elements.impl.ArrayCreationExpressionImpl.children;
import static com.jetbrains.php.lang.psi.elements.impl.ArrayCreationExpressionImpl.isUnpackedArrayArgument;
import com.intellij.psi.PsiComment;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.jetbrains.php.lang.psi.elements.ConcatenationExpression;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.elements.PhpStaticStatement;
import com.jetbrains.php.lang.psi.elements.impl.ArrayCreationExpressionImpl;
import static com.intellij.lang.annotation.HighlightSeverity.INFORMATION;
import static com.jetbrains.php.PhpWorkaroundUtil.isAssignByReference;
import static com.jetbrains.php.lang.PhpLangUtil.equalsClassNames;
import static com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes.phpDocType;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.IDENTIFIER;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.LINE_COMMENT;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.OCTAL_INTEGER;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.PHP_CLOSING_TAG;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.kwARRAY;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.kwCALLABLE;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.kwINSTANCEOF;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.kwNAMESPACE;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.opBIT_AND;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.opCOMMA;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.opDIV;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.opMINUS;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.opMUL;
import static com.jetbrains.php.lang.parser.PhpElementTypes.ARRAY_CREATION_EXPRESSION;
import static com.jetbrains.php.lang.parser.PhpElementTypes.ARRAY_VALUE;
import static com.jetbrains.php.lang.parser.PhpElementTypes.ASSIGNABLE;
import static com.jetbrains.php.lang.parser.PhpElementTypes.CAST_EXPRESSION;
import static com.jetbrains.php.lang.parser.PhpElementTypes.CLONE_EXPRESSION;
import static com.jetbrains.php.lang.parser.PhpElementTypes.EMPTY_INPUT;
import static com.jetbrains.php.lang.parser.PhpElementTypes.NUMBER;
import static com.jetbrains.php.lang.parser.parsing.expressions.UnaryExpression.INC_DEC_OPERATORS;
import static com.jetbrains.php.lang.psi.resolve.types.PhpType.isCallableType;
import static com.jetbrains.php.lang.psi.resolve.types.PhpType.isMixedType;
import static com.jetbrains.php.lang.psi.resolve.types.PhpType.isNull;
import static com.jetbrains.php.lang.psi.resolve.types.PhpType.isObject;
import static com.jetbrains.php.lang.psi.resolve.types.PhpType.isPluralType;
import static com.jetbrains.php.lang.psi.resolve.types.PhpType.isPrimitiveType;
import com.intellij.util.text.CaseInsensitiveStringHashingStrategy;
import com.jetbrains.php.completion.PhpCompletionContributor;
import com.jetbrains.php.lang.psi.elements.PhpIsset;
import gnu.trove.THashSet;
import com.intellij.psi.PsiReference;
import com.jetbrains.php.codeInsight.PhpTargetElementEvaluator;
import com.jetbrains.php.lang.psi.elements.PhpElementWithModifier;
import com.jetbrains.php.lang.psi.elements.impl.PhpUseImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpUseListImpl;
import gnu.trove.THashMap;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpGotoLabelDefinitionInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.lang.psi.elements.PhpGotoLabel;
import com.jetbrains.php.lang.psi.elements.PhpBreak;
import com.jetbrains.php.lang.psi.elements.PhpContinue;
import com.jetbrains.php.lang.psi.elements.PhpFieldType;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.PhpUnset;
import com.jetbrains.php.lang.psi.elements.PhpYield;
import com.jetbrains.php.lang.psi.elements.StatementWithArgument;
import com.jetbrains.php.lang.psi.elements.impl.ForeachImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpYieldImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethodTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocRef;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocParamTag;
import com.jetbrains.php.lang.psi.elements.PhpAttributesList;
import com.intellij.psi.PsiRecursiveElementWalkingVisitor;
import com.intellij.util.containers.SmartHashSet;
import com.jetbrains.php.lang.psi.elements.Else;
import com.jetbrains.php.lang.psi.elements.ElseIf;
import java.util.TreeMap;
import java.util.TreeSet;
import org.jetbrains.annotations.NonNls;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.vfs.ReadonlyStatusHandler;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.SimpleListCellRenderer;
import gnu.trove.TObjectIntHashMap;

/**
 * Reports PHP-specific errors into the holder supplied to this visitor; every check annotates
 * rather than throwing, so one bad call does not stop the rest from being checked.
 */
/**
 * Reports PHP language errors and warnings straight into the holder while the PSI tree is visited.
 * Each visit method calls super first so the base visitor's handling still runs.
 */
/**
 * Static predicate helpers. Each takes the element under test as its last parameter, and the
 * leading parameters carry context that stays fixed for one check.
 */
public final class PhpAnnotatorVisitor extends PhpElementVisitor {

  private static final TokenSet ASSIGNABLE_TOKENS = TokenSet.orSet(PhpElementTypes.ASSIGNABLE,
                                                                   TokenSet.create(PhpElementTypes.ARRAY_CREATION_EXPRESSION));

  private static final @NotNull PhpType ITERATOR_TRAVERSABLE_TYPE = new PhpType().add("\\Traversable").add("\\Iterator");

  private static final @NotNull TokenSet CONSTANTS = TokenSet.create(PhpElementTypes.CONSTANT_REF, PhpElementTypes.NEW_EXPRESSION);

  /**
   * Constant scalar expressions, minus constant references and new expressions.
   */
  private static final @NotNull TokenSet ALLOWED_ENUM_CASES_EXPRESSIONS =
    TokenSet.andNot(PhpCodeValidationUtil.CONSTANT_SCALAR_EXPRESSIONS, CONSTANTS);

  // Global type computed from the AST alone, without any type providers; cached until the next PSI change
  private static final Function<PhpExpression, PhpType> NAIVE_THIS_TYPE_PROVIDER = c -> CachedValuesManager.getCachedValue(c, () -> {
    PhpType t = PhpTypeInfo.getTypeFromAST(c, new PhpTypeAnalyserVisitor() {
      @Override
      public java.util.List<PhpTypeProvider4> getTypeProviders(@NotNull PsiElement psi) {
        // With no type providers, inference uses only the syntax tree, which keeps this type
        // cheap.
        return Collections.emptyList();
      }
    }).global(c.getProject());
    return CachedValueProvider.Result.create(t, PsiModificationTracker.MODIFICATION_COUNT);
  });

  private static final @NotNull Condition<PsiElement> NOT_ALLOWED_STATEMENT = Conditions.or(ControlStatement.INSTANCEOF, Try.class::isInstance);

  /**
   * A class constant accessed through a variable parses as a FieldReference but cannot be assigned
   * to.
   */
  public static boolean isAssignable(final PsiElement element) {
    if (element instanceof FieldReference && classConstantReferenceViaVariable((FieldReference)element)) return false;
    return isOfType(element, ASSIGNABLE_TOKENS);
  }

  private final AnnotationHolder holder;

  /**
   * Read once when the class loads.
   */
  private static final boolean isUnitTestMode = ApplicationManager.getApplication().isUnitTestMode();

  private static final PhpType GENERATOR_TYPE = new PhpType().add("\\Generator");

  private static final PhpType PROBABLY_GENERATOR_TYPE = new PhpType().add("\\Iterator").add("\\Traversable").add("\\iterable");

  /**
   * Plus is absent because array + array is a valid union of arrays. These three operators reject
   * array operands before PHP 8.0.
   */
  private static final TokenSet UNSUPPORTED_OPERATORS_FOR_ARRAYS =
    TokenSet.create(PhpTokenTypes.opMINUS, PhpTokenTypes.opMUL, PhpTokenTypes.opDIV);

  public PhpAnnotatorVisitor(AnnotationHolder holder) {
    this.holder = holder;
  }

  @Override
  public void visitPhpArrayCreationExpression(final ArrayCreationExpression expression) {
    super.visitPhpArrayCreationExpression(expression);
    // The search stops at the enclosing statement, so only a multi-assignment in the same
    // statement counts as the parent.
    MultiassignmentExpression parent =
      (MultiassignmentExpression)getParentByCondition(expression, false, MultiassignmentExpression.INSTANCEOF, Statement.INSTANCEOF);
    // Only the target side (the first child) is a variable list. An array literal used as the
    // assigned value is checked like any other array.
    boolean multiAssignmentVariable = parent != null && PsiTreeUtil.isAncestor(parent.getFirstPsiChild(), expression, false);
    // Spread checks run only when the project's language level supports spreading into arrays.
    if (PhpLanguageFeature.SPREAD_OPERATOR_IN_ARRAY.isSupported(expression.getProject())) {
      for (PhpPsiElement child : children(expression)) {
        checkPossibleUnpackedArgument(child, multiAssignmentVariable);
      }
      reportIncompleteSpreadOperators(expression, holder);
    }
  }

  private void checkPossibleUnpackedArgument(PhpPsiElement child, boolean multiAssignmentVariable) {
    if (child instanceof ArrayHashElement) {
      PhpPsiElement key = ((ArrayHashElement)child).getKey();
      // The spread wraps the key or value, so the check is on the parent of the key or value.
      if (key != null && isUnpackedArrayArgument(key.getParent())) {
        createErrorAnnotation(holder, key.getParent(), PhpBundle.message("it.s.not.possible.to.unpack.array.key"));
      }
      PhpPsiElement value = ((ArrayHashElement)child).getValue();
      if (value != null && isUnpackedArrayArgument(value.getParent())) {
        createErrorAnnotation(holder, value.getParent(), PhpBundle.message("it.s.not.possible.to.unpack.array.value.with.associated.key"));
      }
    }
    else if (isUnpackedArrayArgument(child)) {
      if (multiAssignmentVariable) {
        createErrorAnnotation(holder,
                              child,
                              PhpBundle.message("spread.operators.in.arrays.are.not.supported.for.multiassignments.variables"));
      }
      else if (isOfType(child.getFirstChild().getNextSibling(), PhpTokenTypes.opBIT_AND)) {
        createErrorAnnotation(holder, child, PhpBundle.message("it.s.not.possible.to.unpack.array.argument.by.reference"));
      }
    }
  }

  @Override
  public void visitPhpUnaryExpression(UnaryExpression expr) {
    super.visitPhpUnaryExpression(expr);
    ASTNode node = expr.getNode();
    PhpPsiElement value = expr.getValue();
    if (node != null) {
      IElementType elementType = node.getElementType();
      if (elementType == PhpElementTypes.CLONE_EXPRESSION && value instanceof PhpTypedElement) {
        PhpType phpType = ((PhpTypedElement)value).getGlobalType();
        // Ambiguous types are skipped so that no error is raised on a guess.
        if (!phpType.isAmbiguous()) {
          if (!methodCloneCanBeCalled(expr, phpType)) {
            createErrorAnnotation(holder, value, PhpBundle.message("call.to.method.clone.from.invalid.context"));
          }
          else if (isEnum(value.getProject(), phpType)) {
            createErrorAnnotation(holder, expr, PhpBundle.message("enums.may.not.be.cloned"), new PhpReplaceWithElementQuickFix(expr, value));
          }
        }
      }
    }
  }

  public static boolean isEnum(@NotNull Project project, PhpType type) {
    return allResolvedTypesSatisfyCondition(project, type, the -> the.isEnum());
  }

  /** As below, with no position to look for an anonymous class from. */
  public static boolean isReadonlyClass(@NotNull Project project, PhpType type) {
    return allResolvedTypesSatisfyCondition(project, type, the -> the.isReadonly());
  }

  public static boolean isReadonlyClass(@NotNull Project project, PhpType type, @NotNull PsiElement position) {
    if (allResolvedTypesSatisfyCondition(project, type, the -> the.isReadonly())) return true;

    // getOnlyItem yields null unless the type has exactly one entry, so the anonymous-class
    // fallback applies only to a single, non-union type.
    String fqn = getOnlyItem(type.getTypes());
    if (PhpType.isAnonymousClass(fqn)) {
      PhpClass target = findAnonymousClass(position, fqn);
      if (target != null && target.isReadonly()) return true;
    }

    return false;
  }

  /**
   * Every type must resolve to at least one class, and every class found must satisfy the
   * condition. One unresolved type gives false. An ambiguous type gives false even when every
   * listed type passes.
   */
  private static boolean allResolvedTypesSatisfyCondition(@NotNull Project project, PhpType type, Condition<? super PhpClass> condition) {
    PhpIndex index = PhpIndex.getInstance(project);
    for (String t : type.getTypes()) {
      Collection<PhpClass> classes = index.getAnyByFQN(t);
      if (classes.isEmpty() || !ContainerUtil.and(classes, condition)) return false;
    }
    return !type.isAmbiguous();
  }

  /**
   * Returns true if any type in the union might allow the clone, so errors appear only when every
   * object type forbids it. Null, mixed and callable cannot be proven wrong, and neither can an
   * unknown class. A union made only of non-object primitives returns false and is reported.
   */
  private static boolean methodCloneCanBeCalled(UnaryExpression expr, PhpType phpType) {
    for (String type : phpType.getTypes()) {
      if (PhpType.isNull(type) || PhpType.isMixedType(type) || PhpType.isCallableType(type)) return true;
      // Primitive and plural types are skipped, except object in any letter case, which still goes
      // through the class lookup below.
      if ((PhpType.isPrimitiveType(type) || PhpType.isPluralType(type)) && !PhpType.isObject(StringUtil.toLowerCase(type))) continue;
      Collection<PhpClass> classes = PhpIndex.getInstance(expr.getProject()).getClassesByFQN(type);
      if (classes.isEmpty()) return true;
      for (PhpClass clazz : classes) {
        Method clone = clazz.findMethodByName("__clone");
        final Access access = clone == null ? null : clone.getAccess();
        if (clone == null || access == Access.PUBLIC) return true;
        PhpClass callerClass = getParentOfClass(expr, false, PhpClass.class);
        String caller = callerClass == null ? null : callerClass.getFQN();
        // The operator && binds tighter than ||. A non-public __clone is allowed from the class
        // itself, and a protected one also when findSuper relates the caller class. Code outside
        // any class is always rejected.
        if (caller == null || !PhpLangUtil.equalsClassNames(caller, type) &&
            (access != Access.PROTECTED || !PhpType.findSuper(type, caller, PhpIndex.getInstance(expr.getProject())))) {
          continue;
        }
        return true;
      }
    }
    return false;
  }

  @Override
  public void visitPhpBinaryExpression(final BinaryExpression expression) {
    super.visitPhpBinaryExpression(expression);
    checkOperatorsArraySupport(expression);
    checkBitShiftByNegativeNumber(expression);
  }

  private void checkBitShiftByNegativeNumber(final @NotNull BinaryExpression expression) {
    // Shifting by a negative number throws at runtime only from PHP 7.0, so older levels are left
    // alone.
    if (!PhpLanguageLevel.current(expression.getProject()).isAtLeast(PhpLanguageLevel.PHP700)) {
      return;
    }

    if (!PhpTokenTypes.tsSHIFT_OPS.contains(expression.getOperationType())) {
      return;
    }

    final PhpTypedElement rightOperand = ObjectUtils.tryCast(expression.getRightOperand(), PhpTypedElement.class);

    if (rightOperand == null) {
      return;
    }

    if (isAlwaysNegativeNumber(PhpType.global(rightOperand))) {
      createErrorAnnotation(holder, expression, PhpBundle.message("bit.shift.by.negative.number"));
    }
  }

  public static boolean isAlwaysNegativeNumber(PhpType type) {
    // Bounds exist only for a single int-range type. Unions and plain int give null and are not
    // reported. For example, int<-5,-1> gives from -5 and to -1, which is always negative.
    Range<Integer> bounds = PhpType.getIntRangeBounds(getOnlyItem(type.getTypesWithParametrisedParts()));
    return bounds != null && bounds.getFrom() < 0 && bounds.getTo() < 0;
  }

  private void checkOperatorsArraySupport(final @NotNull BinaryExpression expression) {
    Project project = expression.getProject();
    PsiElement operation = expression.getOperation();
    boolean level800plus = PhpProjectConfigurationFacade.getInstance(project).getLanguageLevel().isAtLeast(PhpLanguageLevel.PHP800);

    if (!level800plus && isOfType(operation, UNSUPPORTED_OPERATORS_FOR_ARRAYS) &&
        StreamEx.of(expression.getLeftOperand(), expression.getRightOperand())
          .map(PhpAnnotatorVisitor::getType)
          .anyMatch(PhpType::isArray)) {
      createErrorAnnotation(holder, expression, PhpBundle.message("arrays.are.not.supported.as.operands.for.0", operation.getText()));
    }
  }

  @Nullable
  private static PhpType getType(final @Nullable PsiElement operand) {
    // A non-typed operand yields null.
    return (operand instanceof PhpTypedElement) ? ((PhpTypedElement)operand).getGlobalType() : null;
  }

  @Override
  public void visitPhpSelfAssignmentExpression(SelfAssignmentExpression expression) {
    // Compound assignments such as $a += 1 go through the same checks as plain assignments.
    visitPhpAssignmentExpression(expression);
  }

  static void checkSameArrayStyle(final AnnotationHolder holder, final PhpPsiElement expression) {
    for (PhpPsiElement child : MultiassignmentExpressionImpl.getChildren(expression)) {
      PsiElement firstChild = child.getFirstChild();
      if (isOfType(firstChild, PhpTokenTypes.kwLIST)) {
        if (expression instanceof ArrayCreationExpression) {
          createErrorAnnotation(holder, child, PhpBundle.message("cannot.mix.and.list"),
                                new PhpReplaceWithArrayQuickFix(child));
        }
        else if (firstChild instanceof ArrayCreationExpression){
          checkSameArrayStyle(holder, (PhpPsiElement)firstChild);
        }
      }
      else if (firstChild instanceof ArrayCreationExpression) {
        if (!(expression instanceof ArrayCreationExpression)) {
          createErrorAnnotation(holder, firstChild, PhpBundle.message("cannot.mix.and.list"),
                                new PhpReplaceWithListQuickFix(firstChild));
        }
        else {
          checkSameArrayStyle(holder, (PhpPsiElement)firstChild);
        }
      }
    }
  }

  public static @NotNull Collection<PhpPsiElement> getKeyedEntries(List<? extends PhpPsiElement> variables) {
    return ContainerUtil.filter(variables, v -> isInArrayHashElement(v));
  }

  @Override
  public void visitPhpVariable(Variable variable) {
    super.visitPhpVariable(variable);

    if (equalsVariableNames("this", variable.getName())) {
      com.jetbrains.php.lang.psi.elements.Function f = getParentOfClass(variable, com.jetbrains.php.lang.psi.elements.Function.class);
      boolean level710plus = PhpProjectConfigurationFacade.getInstance(variable.getProject()).getLanguageLevel()
        .isAtLeast(PhpLanguageLevel.PHP710);

      // && binds tighter than ||. $this is an error in a static method at any level, and in a
      // plain non-closure function from PHP 7.1 on. Closures and code outside any function are not
      // reported.
      if (f instanceof Method && ((Method)f).isStatic() || !(f instanceof Method) && f != null && !f.isClosure() && level710plus) {
        createErrorAnnotation(holder, variable.getNameNode(), PhpBundle.message("using.this.when.not.in.object.context"));
      }
    }
    else if (equalsVariableNames("GLOBALS", variable.getName()) &&
             PhpLanguageLevel.current(variable.getProject()).isAtLeast(PhpLanguageLevel.PHP810) &&
             !isOfType(variable.getParent(), PhpElementTypes.tsARRAY_EXPRESSIONS) &&
             (isReadByRef(variable) || variable.isWriteAccess(true))) {
      createErrorAnnotation(holder, variable.getNameNode(),
                            PhpBundle.message("globals.can.only.be.modified.using.the.globals.name.value.syntax"));
    }
  }

  private static boolean isReadByRef(Variable variable) {
    PsiElement prevSibling = getPrevSiblingIgnoreWhitespace(variable, true);
    return isOfType(prevSibling, PhpTokenTypes.opBIT_AND) ||
           isOfType(prevSibling, PhpTokenTypes.opASGN) && prevSibling.textContains('&');
  }

  @Override
  public void visitPhpCallableMethod(PhpCallableMethod reference) {
    super.visitPhpCallableMethod(reference);
    // Runs before resolving, so the nullsafe error is reported even when the method does not
    // resolve.
    reportNullSafeOperatorsInFirstClassCallableSyntax(reference);

    PsiElement resolvedElement = reference.resolve();
    highlightMethodReference(reference, resolvedElement);
    reportAbstractMethodCalls(reference, reference.getClassReference(), resolvedElement);
    checkAccessModifiers(reference);
  }

  private void reportNullSafeOperatorsInFirstClassCallableSyntax(@NotNull PhpCallableMethod reference) {
    // The cast assumes every callable method reference is a member reference.
    PsiElement nullSafeOperator = getNullSafeOperator((PhpBaseMemberReference)reference);
    if (nullSafeOperator != null) {
      createErrorAnnotation(holder, nullSafeOperator, PhpBundle.message("cannot.combine.nullsafe.operator.with.closure.creation"),
                            new PhpReplaceNullSafeInFirstClassCallableQuickFix(nullSafeOperator),
                            new PhpReplaceFirstClassCallableWithArrowFunQuickFix(reference));
    }
  }

  /**
   * Walks the member chain from the outermost reference inward, as in $a?->b->c(...). A ? token
   * after any class reference means a nullsafe access somewhere in the chain. The loop ends when a
   * class reference is not itself a member reference.
   */
  static @Nullable PsiElement getNullSafeOperator(@NotNull PhpBaseMemberReference memberReference) {
    for (PhpBaseMemberReference nextReference = memberReference; nextReference != null; ) {
      final PhpExpression classReference = nextReference.getClassReference();
      PsiElement sibling = getNextSiblingIgnoreWhitespace(classReference, true);
      if (isOfType(sibling, PhpTokenTypes.opQUEST)) {
        return sibling;
      }
      nextReference = ObjectUtils.tryCast(classReference, PhpBaseMemberReference.class);
    }
    return null;
  }

  @Override
  public void visitPhpFunctionCall(FunctionReference reference) {
    super.visitPhpFunctionCall(reference);
    // An empty name means the callee is an expression, as in $f().
    if (StringUtil.isEmpty(reference.getName())) {
      final PhpPsiElement name = reference.getFirstPsiChild();
      if (name instanceof Variable) {
        final PhpType type = ((Variable)name).getGlobalType();
        final Set<String> types = type.filterUnknown().getTypes();

        // Types are filtered for unknowns first, so a fully unknown type leaves the set empty and
        // nothing is reported. The error is raised only when no accepted callee type is present
        // and the call resolves to nothing.
        if (!types.isEmpty() &&
            !types.contains("\\mixed") &&
            !types.contains("\\string") &&
            !types.contains("\\callable") &&
            !types.contains("\\array") &&
            !types.stream().anyMatch(PhpType::isPluralType) && reference.multiResolve(false).length == 0) {
          createErrorAnnotation(holder, name, PhpBundle.message("function.name.must.be.callable.a.string.closure.or.class.implementing.invoke.currently.0",
                                                                type.toStringResolved()));
        }
      }
    }
    // Runs for every function call, named or dynamic.
    checkCallParamList(reference);
  }

  @Override
  public void visitPhpParameterList(ParameterList list) {
    super.visitPhpParameterList(list);
    // Argument lists that do not belong to a call or declaration owner are ignored.
    ParameterListOwner owner = ObjectUtils.tryCast(list.getParent(), ParameterListOwner.class);
    if (owner == null) return;
    if (!PhpLanguageFeature.NAMED_ARGUMENTS.isSupported(list.getProject())) return;
    checkNamedArguments(list, owner);
  }

  /**
   * Flags a "..." that is not followed by an expression. When an error element already follows it,
   * the parser has reported the problem, so nothing is added here.
   */
  static void reportIncompleteSpreadOperators(@NotNull PsiElement element, @NotNull AnnotationHolder holder) {
    for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (PhpPsiUtil.isOfType(child, PhpTokenTypes.opVARIADIC)) {
        PsiElement next = PhpPsiUtil.getNextSiblingIgnoreWhitespace(child, true);
        if (!(next instanceof PhpExpression) && !(next instanceof PsiErrorElement)) {
          createErrorAnnotation(holder, child, PhpBundle.message("expected.expression.after.spread.operator"));
        }
      }
    }
  }

  /**
   * Returns early when no argument is named. The positional-after-named check runs before
   * resolution, so it still fires on unresolved calls. Unknown names are reported only when
   * something resolved and no candidate or override takes a variadic, because a variadic accepts
   * any name.
   */
  private void checkNamedArguments(ParameterList list, ParameterListOwner owner) {
    List<PsiElement> parameters = Arrays.asList(list.getParameters());
    int firstNamedIdentifier = ContainerUtil.indexOf(parameters, p -> ParameterListImpl.getNameIdentifier(p) != null);
    if (firstNamedIdentifier < 0) {
      return;
    }
    checkPositionalArgumentsAfterNamed(parameters, firstNamedIdentifier);

    Collection<com.jetbrains.php.lang.psi.elements.Function> resolvedFunctions = resolveFunctions(owner);
    checkDuplicateNamesNamedArguments(parameters, resolvedFunctions);

    Collection<Parameter> functionParameters = resolvedFunctions.stream().flatMap(f -> Arrays.stream(f.getParameters()))
      .collect(Collectors.toSet());
    // Parameters of methods overriding the resolved ones, minus the ones already collected. A name
    // accepted only by an override is therefore not reported as unknown. Doc methods and plain
    // functions contribute only their own parameters, which the filter removes.
    Collection<Parameter> overriddenMethodParameters =
      resolvedFunctions.stream()
        .flatMap(f -> f instanceof Method && !(f instanceof PhpDocMethod)
                      ? overridingMethods((Method)f)
                      : Stream.of(f))
        .flatMap(f -> Arrays.stream(f.getParameters()))
        .filter(p -> !functionParameters.contains(p))
        .collect(Collectors.toSet());

    if (!resolvedFunctions.isEmpty() &&
        !functionParameters.stream().anyMatch(Parameter::isVariadic) &&
        !overriddenMethodParameters.stream().anyMatch(Parameter::isVariadic)) {
      checkUnresolvedNamedArguments(parameters, functionParameters, overriddenMethodParameters);
    }
  }

  private static Stream<Method> overridingMethods(Method method) {
    Collection<Method> methods = new ArrayList<>();

    PhpClassHierarchyUtils.processOverridingMethods(method, new PhpClassHierarchyUtils.TypedHierarchyMemberProcessor<Method>() {
      @Override
      public boolean process(Method member, PhpClass subClass, PhpClass baseClass) {
        // Trait members are skipped. Returning true keeps the hierarchy walk going.
        if (!subClass.isTrait()) {
          methods.add(member);
        }

        return true;
      }
    });

    return methods.stream();
  }

  /**
   * Empty when the owner has nothing to resolve. Non-function targets are dropped, and the set
   * removes duplicate candidates.
   */
  public static Collection<com.jetbrains.php.lang.psi.elements.Function> resolveFunctions(@Nullable ParameterListOwner owner) {
    PhpReference referenceToResolve = getReferenceToResolve(owner);
    if (referenceToResolve == null) return Collections.emptyList();

    return StreamEx.of(referenceToResolve.multiResolve(false))
      .map(ResolveResult::getElement)
      .select(com.jetbrains.php.lang.psi.elements.Function.class)
      .collect(Collectors.toSet());
  }

  @Nullable
  public static PhpReference getReferenceToResolve(@Nullable ParameterListOwner owner) {
    // Attributes and new expressions resolve through their class reference. Any other owner is
    // used only when it is itself a reference, otherwise null.
    if (owner instanceof PhpAttribute) {
      return ((PhpAttribute)owner).getClassReference();
    }

    if (owner instanceof NewExpression) {
      return ((NewExpression)owner).getClassReference();
    }

    return ObjectUtils.tryCast(owner, PhpReference.class);
  }

  private void checkUnresolvedNamedArguments(Collection<? extends PsiElement> arguments,
                                             Collection<? extends Parameter> resolvedFunctionParameters,
                                             Collection<? extends Parameter> overrridenMethodparameters) {
    Collection<String> parametersNames = getParametersNames(resolvedFunctionParameters);
    Collection<String> overriddenParametersNames = getParametersNames(overrridenMethodparameters);

    for (PsiElement argument : arguments) {
      PsiElement nameIdentifier = ParameterListImpl.getNameIdentifier(argument);
      if (nameIdentifier == null) continue;

      String name = nameIdentifier.getText();
      if (!parametersNames.contains(name) && !overriddenParametersNames.contains(name)) {
        createErrorOnNamedArgument(nameIdentifier, PhpBundle.message("unknown.named.parameter", name));
      }
    }
  }

  @NotNull
  private static Collection<String> getParametersNames(Collection<? extends Parameter> resolvedFunctionParameters) {
    // Matching ignores case, so "Foo:" is accepted for a parameter named foo.
    return resolvedFunctionParameters.stream()
      .map(Parameter::getName)
      .collect(Collectors.toCollection(CollectionFactory::createCaseInsensitiveStringSet));
  }

  /**
   * Records the parameter each argument lands on and reports a later named argument that lands on
   * one already filled. Example: for f($a, $b), the call f(1, a: 2) maps 1 to "a" and then "a"
   * again, so "a:" is marked. Positional arguments are never marked because they have no name
   * identifier.
   */
  private void checkDuplicateNamesNamedArguments(List<PsiElement> arguments,
                                                 Collection<com.jetbrains.php.lang.psi.elements.Function> resolvedFunctions) {
    Set<String> alreadyMappedParameterNames = new HashSet<>();

    for (int i = 0; i < arguments.size(); i++) {
      PsiElement nameIdentifier = ParameterListImpl.getNameIdentifier(arguments.get(i));

      String nameOfMappedParam = getNameOfMappedParam(resolvedFunctions, arguments, nameIdentifier, i);
      if (nameOfMappedParam != null &&
          !alreadyMappedParameterNames.add(nameOfMappedParam) &&
          nameIdentifier != null) {
        String message = PhpBundle.message("named.parameter.overwrites.previous.argument");
        createErrorOnNamedArgument(nameIdentifier, message);
      }
    }
  }

  @Nullable
  private static String getNameOfMappedParam(Collection<? extends com.jetbrains.php.lang.psi.elements.Function> resolvedFunctions,
                                             List<PsiElement> arguments,
                                             PsiElement nameIdentifier,
                                             int i) {
    Set<Parameter> mappedParameters = resolvedFunctions.stream()
      .map(f -> PhpParamsInspection.getMappedParam(arguments, Arrays.asList(f.getParameters()), i))
      .filter(Objects::nonNull)
      .collect(Collectors.toSet());

    // When nothing resolved, or any candidate maps this argument to a variadic, the argument's own
    // name is used, which is null for a positional one.
    if (resolvedFunctions.isEmpty() || mappedParameters.stream().anyMatch(Parameter::isVariadic)) {
      return nameIdentifier != null ? nameIdentifier.getText() : null;
    }

    // Gives a name only when all candidates agree on one. Disagreeing candidates yield null, so no
    // duplicate is reported.
    return ContainerUtil.getOnlyItem(ContainerUtil.map2Set(mappedParameters, Parameter::getName));
  }

  @Nullable
  public static String getNameOfMappedParam(List<? extends PsiElement> arguments,
                                            List<? extends Parameter> functionParameters,
                                            int i) {
    return getNameOfMappedParam(functionParameters, ParameterListImpl.getNameIdentifier(arguments.get(i)), i);
  }

  @Nullable
  private static String getNameOfMappedParam(List<? extends Parameter> functionParameters,
                                             PsiElement nameIdentifier,
                                             int i) {
    // A named argument keeps its own name. A positional one takes the name of the parameter at the
    // same index, and null past the end. Example: with three parameters, a positional argument at
    // index 5 gives null.
    return nameIdentifier != null ? nameIdentifier.getText() : i < functionParameters.size() ? functionParameters.get(i).getName() : null;
  }

  private void createErrorOnNamedArgument(PsiElement nameIdentifier, @Nls String message) {
    // The error covers the name and its colon, coloured as a named argument layered with error
    // attributes.
    TextRange range = getRangeWithColon(nameIdentifier);
    holder.newAnnotation(HighlightSeverity.ERROR, message)
      .range(range)
      .enforcedTextAttributes(getInvalidNamedArgumentTextAttributes())
      .create();
  }

  @NotNull
  public static TextRange getRangeWithColon(PsiElement nameIdentifier) {
    // Whatever non-whitespace sibling follows the name is taken as the colon. Example: name at
    // 10..14 and colon at 14..15 give 10..15.
    PsiElement colon = PhpPsiUtil.getNextSiblingIgnoreWhitespace(nameIdentifier, true);
    if (colon == null) {
      return nameIdentifier.getTextRange();
    }
    return TextRange.create(nameIdentifier.getTextRange().getStartOffset(), colon.getTextRange().getEndOffset());
  }

  private static TextAttributes getInvalidNamedArgumentTextAttributes() {
    EditorColorsScheme theme = EditorColorsManager.getInstance().getSchemeForCurrentUITheme();
    TextAttributes namedArgument = theme.getAttributes(PhpHighlightingData.NAMED_ARGUMENT);
    TextAttributes error = theme.getAttributes(CodeInsightColors.ERRORS_ATTRIBUTES);
    return TextAttributes.merge(namedArgument, error);
  }

  private void checkPositionalArgumentsAfterNamed(List<? extends PsiElement> parameters, int firstNamedIdentifier) {
    // Each positional argument after the first named one gets its own error.
    for (int i = firstNamedIdentifier + 1; i < parameters.size(); i++) {
      if (ParameterListImpl.getNameIdentifier(parameters.get(i)) == null) {
        createErrorAnnotation(holder,
                              parameters.get(i),
                              PhpBundle.message("cannot.use.positional.argument.after.named.argument"));
      }
    }
  }

  private void checkCallParamList(FunctionReference reference) {
    List<PsiElement> callParams = Arrays.asList(reference.getParameters());

    // Starts at MAX_VALUE so nothing is flagged before the first unpacking. Example: f(...$a, $b)
    // flags $b, while f(...$a, ...$b) flags nothing, because an unpacking resets the index to
    // itself.
    int lastUnpacked = Integer.MAX_VALUE;

    for (int i = 0; i < callParams.size(); i++) {
      PsiElement callArgument = callParams.get(i);
      if (PhpPsiUtil.isArgumentUnpacking(callArgument)) {
        lastUnpacked = i;
      }
      if (lastUnpacked < i) {
        @Nls String message = PhpBundle.message("cannot.use.positional.argument.after.argument.unpacking");
        if (ParameterListImpl.getNameIdentifier(callArgument) != null) {
          // From PHP 8.1 a named argument after unpacking is allowed. Earlier levels get the
          // 8.1-specific message.
          if (PhpLanguageLevel.current(callArgument.getProject()).isAtLeast(PhpLanguageLevel.PHP810)) {
            continue;
          }
          message = PhpBundle.message("cannot.use.positional.argument.after.argument.unpacking.named.argument.81");
        }
        createErrorAnnotation(holder, callArgument, message);
      }
    }

    Collection<com.jetbrains.php.lang.psi.elements.Function> resolveFunctions = resolveFunctions(reference);
    PsiFile containingFile = reference.getContainingFile();
    // Requires a PhpFile because strict_types is read from the call site. Reported only when every
    // candidate fails, so one compatible candidate suppresses the error.
    if (containingFile instanceof PhpFile &&
        !resolveFunctions.isEmpty() &&
        ContainerUtil.all(resolveFunctions,
                          f -> hasOptionalArgumentWithIncompatibleDefaultType((PhpFile)containingFile, f, callParams))) {
      createErrorAnnotation(holder, reference, PhpBundle.message("function.has.parameter.with.incompatible.default.value.type"));
    }
  }

  private static boolean hasOptionalArgumentWithIncompatibleDefaultType(PhpFile containingFile,
                                                                        com.jetbrains.php.lang.psi.elements.Function f,
                                                                        List<PsiElement> arguments) {
    List<Parameter> declParams = Arrays.asList(f.getParameters());

    // Parameters reached by some argument. Only parameters left to their default, and whose
    // default is not a compile-time computable value, are checked. The casts assume every
    // parameter is a ParameterImpl.
    Set<Parameter> resolvedParams = IntStream.range(0, arguments.size())
      .mapToObj(i -> PhpParamsInspection.getMappedParam(arguments, declParams, i))
      .filter(Objects::nonNull)
      .collect(Collectors.toSet());

    Project project = f.getProject();
    return declParams
      .stream()
      .filter(p -> !((ParameterImpl)p).isComputableCompileTimeDefaultValue())
      .filter(p -> !resolvedParams.contains(p))
      .anyMatch(p -> !isDefaultParameterValueCompatibleInCallSiteContainingFile(containingFile, project, p));
  }

  private static boolean isDefaultParameterValueCompatibleInCallSiteContainingFile(PhpFile containingFile,
                                                                                   Project project,
                                                                                   Parameter p) {
    return isDefaultValueCompatibleWithParameterType(project,
                                                     p.getDeclaredType().global(project),
                                                     ((ParameterImpl)p).getDefaultValueType().global(project),
                                                     PhpCodeInsightUtil.isStrictTypes(containingFile),
                                                     false);
  }

  @Override
  public void visitPhpClassConstantReference(ClassConstantReference reference) {
    super.visitPhpClassConstantReference(reference);

    checkAccessModifiers(reference);
    checkStaticClassConstantFetchArgument(reference);

    // The finder includes inherited fields.
    ProblemDescriptor descriptor = PhpAccessingStaticMembersOnTraitInspection.createProblemDescriptor(
      reference,
      (containingClass, name) -> containingClass.findFieldByName(name, true),
      true);

    if (descriptor != null) {
      // getFixes may be null. Every fix must also implement IntentionAction or the cast fails.
      IntentionAction[] fixes = descriptor.getFixes() == null
                                ? IntentionAction.EMPTY_ARRAY
                                : ContainerUtil.map2Array(descriptor.getFixes(),
                                                          IntentionAction.class,
                                                          IntentionAction.class::cast);

      createErrorAnnotation(holder, descriptor.getStartElement(), descriptor.getDescriptionTemplate(), fixes);
    }
  }

  private void checkStaticClassConstantFetchArgument(ClassConstantReference reference) {
    PsiElement lastChild = reference.getLastChild();
    // Only a dynamic fetch ending in "}" has a lookup expression. It is the child whose previous
    // non-whitespace sibling is "{".
    if (PhpPsiUtil.isOfType(lastChild, PhpTokenTypes.chRBRACE)) {
      // the expression inside the braces of a dynamic constant fetch
      PsiElement lookUpExpression = PhpPsiUtil.getChildByCondition(reference, e -> PhpPsiUtil.isOfType(
        PhpPsiUtil.getPrevSiblingIgnoreWhitespace(e, true), PhpTokenTypes.chLBRACE));
      if (lookUpExpression != null && !mayBeStringType(lookUpExpression)) {
        createErrorAnnotation(holder, lookUpExpression, PhpBundle.message("class.constant.reference.fetch.with.non.string.type"));
      }
    }
  }

  private static boolean mayBeStringType(@Nullable PsiElement element) {
    if (PhpPsiUtil.isOfType(element, PhpElementTypes.STRING)) {
      return true;
    }
    else if (element instanceof PhpTypedElement typedElement) {
      PhpType globalType = typedElement.getGlobalType();
      // Ambiguous types pass, so only provably non-string expressions are marked. Example:
      // int|string passes and int fails. Untyped elements fail.
      return globalType.isAmbiguous() || PhpType.intersects(globalType, PhpType.STRING);
    }
    return false;
  }

  @Override
  public void visitPhpFieldReference(FieldReference reference) {
    super.visitPhpFieldReference(reference);

    checkAccessModifiers(reference);
    checkClassNameLiteral(reference);

    PsiElement target = reference.resolve();
    ASTNode nameNode = reference.getNameNode();
    if (nameNode != null) {
      if (target instanceof PhpDocPsiElement) {
        highlightInfo(reference.getNameNode(), PhpHighlightingData.MAGIC_MEMBER_ACCESS);
      }
      else {
        PsiElement parent = nameNode.getPsi().getParent();
        // Instance-field colouring is skipped for variable-variable names, "::class" and static
        // access. A non-Field target is passed as null.
        if (!(parent instanceof Variable variable && VariableImpl.isVariableVariable(variable)) &&
            !FieldReferenceImpl.isClassNameLiteral(reference) &&
            !reference.getReferenceType().isStatic()) {
          highlightInfo(nameNode, getInstanceFieldHighlightingData(ObjectUtils.tryCast(target, Field.class)));
        }
      }
    }

    Collection<Field> resolvedFields = reference.multiResolveStrict(Field.class);
    // Fields from one class form a single run. Example: A, A gives one run and A, B gives two,
    // which with onlyOne yields null, as does an empty result. The first non-constant field of the
    // single run is used.
    List<Field> unambiguousFields = StreamEx.of(resolvedFields)
      .groupRuns((f, s) -> f.getContainingClass() == s.getContainingClass())
      .collect(MoreCollectors.onlyOne()).orElse(null);

    Field resolvedTarget = unambiguousFields != null
                           ? ContainerUtil.find(unambiguousFields, f -> !f.isConstant())
                           : null;

    checkDocPropertyAccess(reference, resolvedTarget);

    // writes to enum properties and to dynamic properties of readonly classes
    if (VariableImpl.isLocalWriteAccess(reference)) {
      PhpExpression classReference = reference.getClassReference();
      if (classReference != null) {
        PhpType globalType = classReference.getGlobalType();
        if (isEnum(classReference.getProject(), globalType)) {
          createErrorAnnotation(holder, reference, PhpBundle.message("enum.properties.are.immutable"));
        }
        // Vacuously true when nothing resolves, so a write to an unresolved property counts as
        // dynamic.
        if (ContainerUtil.all(resolvedFields, f -> f instanceof PhpDocProperty) &&
            isReadonlyClass(classReference.getProject(), globalType, reference)) {
          createErrorAnnotation(holder, nameNode, PhpBundle.message("cannot.declare.dynamic.properties.in.readonly.class"));
        }
      }
    }
  }

  private void checkDocPropertyAccess(FieldReference reference, PsiElement target) {
    if (target instanceof PhpDocProperty && target.getParent() instanceof PhpDocTag) {
      PsiElement parent = reference.getParent();
      CharSequence nameCS = ((PhpDocTag)target.getParent()).getNameCS();

      if (nameCS.equals("@property-read")) {
        if (parent instanceof ArrayAccessExpression && parent.getParent() instanceof AssignmentExpression &&
            ((AssignmentExpression)parent.getParent()).getVariable() == reference.getParent() ||
            parent instanceof AssignmentExpression &&
            ((AssignmentExpression)parent).getVariable() == reference ||
            (parent instanceof UnaryExpression &&
             PhpTokenTypes.tsUNARY_POSTFIX_OPS.contains(PsiUtilCore.getElementType(((UnaryExpression)parent).getOperation())))) {
          if (isFieldAccessLocal(reference)) {
            return;
          }
          createErrorAnnotation(holder, reference, PhpBundle.message("property.read"));
        }
      }
      else if (nameCS.equals("@property-write")) {
        if (!(parent instanceof AssignmentExpression) ||
            ((AssignmentExpression)parent).getVariable() != reference || parent instanceof SelfAssignmentExpression) {
          if (isFieldAccessLocal(reference)) {
            return;
          }
          createErrorAnnotation(holder, reference, PhpBundle.message("property.write"));
        }
      }
    }
  }

  private void checkClassNameLiteral(@NotNull FieldReference reference) {
    if (FieldReferenceImpl.isClassNameLiteral(reference)) {
      PhpExpression classReference = reference.getClassReference();
      if (classReference != null) {
        PhpType type = classReference.getGlobalType();

        // Flags "::class" only on a known type that is not mixed, not an object, cannot be
        // callable, and has nothing left once primitives are removed. Example: int is flagged and
        // int|Foo is not.
        if (!type.isEmpty() &&
            !PhpType.MIXED.equals(type) &&
            !PhpType.isSubType(PhpType.OBJECT, type) &&
            !PhpType.intersects(PhpType.CALLABLE, type) &&
            type.filterPrimitives().isEmpty()) {
          createErrorAnnotation(holder, reference, PhpBundle.message("cannot.use.class.on.primitive.type"));
        }
      }
    }
  }

  private static boolean isFieldAccessLocal(FieldReference reference) {
    PhpExpression classReference = reference.getClassReference();
    if (classReference == null) {
      return false;
    }

    // Access through $this is always local.
    if (classReference instanceof Variable && ("this".contentEquals(((Variable)classReference).getNameCS()))) {
      return true;
    }

    PhpClass containingClass = PhpPsiUtil.getParentOfClass(reference, true, PhpClass.class);
    if (containingClass == null) {
      return false;
    }

    PhpType type = classReference.getType();
    String containingClassFQN = containingClass.getFQN();
    // An ambiguous type is never local. Otherwise every type must name the containing class or its
    // self-signature.
    return !type.isAmbiguous() && ContainerUtil.all(type.getTypes(),
                                                    typeName -> isReferencedToCurrentClass(typeName, containingClassFQN));
  }

  private static boolean isReferencedToCurrentClass(String type, @NotNull @NlsSafe String classFQN) {
    return PhpLangUtil.equalsClassNames(type, classFQN) ||
           PhpLangUtil.equalsClassNames(type, PhpTypeSignatureKey.SELF_CLASS.sign(classFQN));
  }

  @Override
  public void visitPhpMethodReference(MethodReference reference) {
    super.visitPhpMethodReference(reference);
    PsiElement resolvedElement = reference.resolve();
    highlightMethodReference(reference, resolvedElement);

    PhpExpression classReference = reference.getClassReference();
    // A direct __clone call is an error, except parent::__clone() and names inside a trait use
    // rule. The return skips every later check for this reference.
    if (PhpLangUtil.equalsFunctionNames("__clone", reference.getNameCS()) &&
        classReference != null &&
        !(reference.getParent() instanceof PhpTraitUseRule) &&
        !PhpLangUtil.equalsClassNames("parent", classReference.getName())) {
      ASTNode nameNode = reference.getNameNode();
      if (nameNode == null) return;
      createErrorAnnotation(holder, nameNode, PhpBundle.message("an.object.s.clone.method.cannot.be.called.directly"));
      return;
    }

    reportAbstractMethodCalls(reference, classReference, resolvedElement);
    checkAccessModifiers(reference);
    checkCallParamList(reference);
  }

  private void reportAbstractMethodCalls(PhpReference reference, PhpExpression classReference, PsiElement resolvedElement) {
    if (!(classReference instanceof ClassReference) || reference.getParent() instanceof PhpTraitUseRule) {
      return;
    }
    // The search for the enclosing method stops at a namespace, so code outside any method leaves
    // containingMethod null.
    Method containingMethod = (Method)PhpPsiUtil.getParentByCondition(reference, Method.INSTANCEOF, PhpNamespace.INSTANCEOF);
    Collection<PsiElement> results = ContainerUtil.map(reference.multiResolve(false), ResolveResult::getElement);
    // An error is raised only when every resolved target can be called as an abstract method. An
    // empty resolve never reports.
    if (!results.isEmpty() &&
        ContainerUtil.and(results, r -> isAvailableForCallAbstractMethodInsideHierarchy((ClassReference)classReference, r,
                                                                                         containingMethod))) {
      // The message names the element from resolve(), so nothing is reported when that element is
      // not a method with a class.
      PhpClass resolvedMethodContainingClass = resolvedElement instanceof Method ? ((Method)resolvedElement).getContainingClass() : null;
      if (resolvedMethodContainingClass != null) {
        createErrorAnnotation(holder, reference, PhpBundle.message("cannot.call.abstract.method.0.1",
                                                                   resolvedMethodContainingClass.getName(),
                                                                   ((Method)resolvedElement).getName()));
      }
    }
  }

  private void highlightMethodReference(@NotNull PhpReference reference, @Nullable PsiElement resolvedElement) {
    if (resolvedElement instanceof PhpDocPsiElement) {
      highlightInfo(reference.getNameNode(), PhpHighlightingData.MAGIC_MEMBER_ACCESS);
    }
    else {
      PhpBaseMemberReference baseMemberReference = ObjectUtils.tryCast(reference, PhpBaseMemberReference.class);
      boolean isStatic = baseMemberReference != null && baseMemberReference.isStatic();
      highlightInfo(reference.getNameNode(), isStatic
                                             ? PhpHighlightingData.STATIC_METHOD_CALL
                                             : getInstanceMethodHighlightingData(ObjectUtils.tryCast(resolvedElement, Method.class)));
    }
  }

  private void checkAccessModifiers(PhpReference reference) {
    if (reference instanceof PhpBaseMemberReference) {
      checkAccessModifiers((PhpBaseMemberReference)reference);
    }
  }

  private void checkAccessModifiers(@NotNull PhpBaseMemberReference reference) {
    ASTNode nameNode = reference.getNameNode();
    if (nameNode == null) return;
    // An empty name belongs to an incomplete reference and is not checked.
    if (nameNode.getTextLength() == 0) return;

    if (reference.getClassReference() == null) return;

    Collection<PhpClassMember> resolvedMembers = reference.multiResolveStrict(PhpClassMember.class);

    // The descriptor with the highest access level among all resolved members is the one reported.
    // When nothing resolves, the result is null and no annotation is made.
    PhpResolvedElementAccessDescriptor resolvedAccess =
      resolvedMembers
        .stream()
        .map(e -> resolveAccess(reference, e))
        .max(Comparator.comparingInt(e -> e.myResolvedElementAccess.getLevel()))
        .orElse(null);

    if (resolvedAccess == null) return;

    if (resolvedAccess.myResolvedElementAccess.isPublic()) {
      return; // ok
    }
    // When a matching magic method exists, the access is reported as a weak warning instead of an
    // error.
    if (resolvedAccess.myResolvedClassMagicMethodName != null) {
      holder.newAnnotation(HighlightSeverity.WEAK_WARNING, PhpBundle.message("member.has.0.access.but.class.has.magic.method.1",
                                                                    resolvedAccess.myResolvedElementAccess,
                                                                    resolvedAccess.myResolvedClassMagicMethodName))
        .range(nameNode)
        .create();
    }
    else {
      // A Mockery mock set up locally to allow protected calls may call protected methods, so no
      // error is made.
      if (isMockeryReferenceWithAllowProtectedCall(reference, resolvedMembers, resolvedAccess)) return;
      holder.newAnnotation(HighlightSeverity.ERROR, PhpBundle.message("member.has.0.access", resolvedAccess.myResolvedElementAccess))
        .range(nameNode)
        .withFix(new PhpAdjustMemberAccessFix(reference, resolvedAccess.myAccessibleInContextAccess))
        .create();
    }
  }

  private static boolean isMockeryReferenceWithAllowProtectedCall(@NotNull PhpBaseMemberReference reference,
                                                                  Collection<? extends PhpClassMember> resolvedMembers,
                                                                  PhpResolvedElementAccessDescriptor resolvedAccess) {
    if (reference instanceof MethodReference &&
        resolvedAccess.myResolvedElementAccess.isProtected() &&
        ContainerUtil.exists(resolvedMembers, member -> member.getName().equals("allows"))) {
      Ref<Boolean> needCheckAllowProtected = new Ref<>(false);
      return PhpMockeryInvalidMockingMethodInspection.isInitialisedLocallyWithAllowingProtectedCall(reference, needCheckAllowProtected, false);
    }
    return false;
  }

  private static boolean foundInNativeInferredType(PhpBaseMemberReference reference, PsiElement resolvedElement) {
    return reference.resolveGlobal(NAIVE_THIS_TYPE_PROVIDER).contains(resolvedElement);
  }

  private static boolean hasMagic(PhpBaseMemberReference reference, PsiElement resolvedElement, PhpExpression classReference,
                                  PhpClass current, String magicName) {
    String classReferenceName = classReference.getName();

    // Only $this or the scope class's own name can rely on that class's magic method.
    if (!PhpLangUtil.isThisReference(classReferenceName) && !PhpLangUtil.equalsClassNames(classReferenceName, current.getNameCS())) {
      return false;
    }
    Method currentMethod = PhpPsiUtil.getParentOfClass(reference, Method.class);
    // A reference inside the magic method of the same name is not treated as covered by it.
    if (currentMethod != null && PhpLangUtil.equalsMethodNames(magicName, currentMethod.getNameCS())) {
      return false;
    }
    return PhpCodeInsightUtil.hasMagicMethod(current.getType(), PhpIndex.getInstance(resolvedElement.getProject()), magicName);
  }

  @NotNull
  private static PhpResolvedElementAccessDescriptor resolveAccess(@NotNull PhpBaseMemberReference reference,
                                                                  PhpClassMember resolvedMember) {
    PhpExpression classReference = reference.getClassReference();

    if (classReference == null) {
      return PhpResolvedElementAccessDescriptor.PUBLIC;
    }

    PhpClass declaringClass = resolvedMember.getContainingClass();
    PhpModifier.Access access = resolvedMember.getModifier().getAccess();
    Collection<PhpClass> current = resolveCurrentScope((PhpReference)reference, access);

    PhpModifier.Access accessibleInContextAccess = getStrictestAccessibleInContextReferenceAccess(reference, declaringClass, current);
    // A descriptor that can fail the check is only built when the strictest access usable here is
    // weaker than the member's declared access. Every other case is reported as public.
    if (accessibleInContextAccess.isWeakerThan(access)) {
      // The magic method matches the kind of access: __callStatic or __call for method calls,
      // __set for field writes and __get for field reads. Any other reference gets null.
      String magicName = reference instanceof MethodReference || reference instanceof PhpCallableMethod ?
                         (reference.isStatic() ? "__callStatic" : "__call") :
                         reference instanceof FieldReference ? (((FieldReference)reference).isWriteAccess() ?
                                                                "__set" : "__get") : null;
      boolean hasMagic = declaringClass != null && PhpCodeInsightUtil.hasMagicMethod(declaringClass.getType(),
                                                                                     PhpIndex.getInstance(resolvedMember.getProject()),
                                                                                     magicName);
      // The declaring class is checked for the magic method first. Classes in the current scope
      // count only when the declaring class has none.
      if (!hasMagic && !current.isEmpty()) {
        hasMagic = ContainerUtil.exists(current, c -> hasMagic(reference, resolvedMember, classReference, c, magicName));
      }

      // Through $this, a member that the naive type of $this does not reach is skipped entirely
      // rather than reported.
      if (PhpLangUtil.isThisReference(classReference) && !foundInNativeInferredType(reference, resolvedMember)) {
        // do not check further
        return PhpResolvedElementAccessDescriptor.PUBLIC;
      }
      return new PhpResolvedElementAccessDescriptor(access, accessibleInContextAccess, hasMagic ? magicName : null);
    }

    return PhpResolvedElementAccessDescriptor.PUBLIC; // ok
  }

  private static boolean isAvailableForCallAbstractMethodInsideHierarchy(ClassReference classReference,
                                                                         PsiElement r,
                                                                         Method containingMethod) {
    if (r instanceof Method && ((Method)r).isAbstract()) {
      PhpClass containingClass = ((Method)r).getContainingClass();
      if (null != containingClass) {
        // An abstract method declared in a trait is never reported, nor one of the interfaces that PHP implements for an enum.
        if (containingClass.isTrait() || PhpClassImpl.isImplicitEnumFQN(containingClass.getFQN())) {
          return false;
        }
        // In a non-static method of an abstract class whose ancestor declares the abstract method,
        // a call through a special class name is allowed.
        if (PhpLangUtil.isClassNameSpecial(classReference.getName()) && containingMethod != null && !containingMethod.isStatic()) {
          PhpClass referenceContainingClass = containingMethod.getContainingClass();
          if (PhpClassHierarchyUtils.isSuperClass(containingClass, referenceContainingClass, false, false)) {
            // we're in child abstract method can access ------> parent abstract method
            if (referenceContainingClass.isAbstract()) {
              return false;
            }
          }
        }
      }
      // The method must also be reached through the referenced class's own hierarchy. Mixins are
      // not followed.
      return isInsideClassHierarchyWithoutMixins(classReference, (Method)r);
    }

    return false;
  }

  private static boolean isInsideClassHierarchyWithoutMixins(ClassReference classReference, Method method) {
    // A Ref is used because the lambda cannot assign a local. The outer loop stops at the first
    // class that reaches the method.
    Ref<Boolean> res = new Ref<>(false);

    for (PhpClass phpClass : classReference.multiResolveStrict(PhpClass.class)) {
      if (res.get()) {
        break;
      }
      PhpClassHierarchyUtils.processMethods(
        phpClass, phpClass, (member, subClass, baseClass) -> {
          if (member == method) {
            res.set(true);
            // Returning false stops the walk once the method is found.
            return false;
          }
          else {
            return true;
          }
        }, false, false
      );
    }

    return res.get();
  }

  private static TextAttributesKey getInstanceMethodHighlightingData(@Nullable Method method) {
    // An unresolved method is highlighted as a plain public instance call.
    PhpModifier.Access access = method != null ? method.getAccess() : PhpModifier.Access.PUBLIC;
    return switch (access) {
      case PROTECTED -> PhpHighlightingData.PROTECTED_INSTANCE_METHOD_CALL;
      case PRIVATE -> PhpHighlightingData.PRIVATE_INSTANCE_METHOD_CALL;
      case PUBLIC -> PhpHighlightingData.INSTANCE_METHOD_CALL;
    };
  }

  @NotNull
  public static Collection<PhpClass> resolveCurrentScope(PhpReference reference, PhpModifier.Access access) {
    com.jetbrains.php.lang.psi.elements.Function parentFunction =
      PhpPsiUtil.getParentOfClass(reference, com.jetbrains.php.lang.psi.elements.Function.class);
    // Inside a closure, the classes it is bound to replace the lexical class as the access scope.
    // The lexical class is used only when none of them resolve.
    if (parentFunction != null && parentFunction.isClosure()) {
      PhpIndex index = PhpIndex.getInstance(reference.getProject());
      Set<PhpClass> classes = getClosureBoundType(parentFunction, true)
        .global(reference.getProject())
        .filterPrimitives()
        .getTypes()
        .stream()
        .flatMap(s -> index.getAnyByFQN(s).stream())
        .collect(Collectors.toSet());
      List<PhpClass> closureBoundClasses = (List<PhpClass>)PhpReferenceImpl.extendedResolve2(reference, classes);
      if (!closureBoundClasses.isEmpty()) {
        return closureBoundClasses;
      }
    }
    PhpClass current = PhpClassImpl.getContainingClass(reference);
    // A public member needs no scope, so resolveThis is only tried when the access is stricter
    // than public.
    if (current == null && access != PhpModifier.Access.PUBLIC) {
      current = resolveThis(reference);
    }
    // With no class found the scope is empty, and the magic-method check over the scope then has
    // nothing to test.
    return current != null ? Collections.singleton(current) : Collections.emptyList();
  }

  @NotNull
  public static PhpType getClosureBoundType(com.jetbrains.php.lang.psi.elements.Function function, boolean searchForScope) {
    PsiElement expression = function.getParent();
    // Only a function that sits in a closure expression can be rebound. Any other function gets an
    // empty type.
    if (PhpPsiUtil.isOfType(expression, PhpElementTypes.CLOSURE)) {
      PsiElement parent = PhpParametersFolder.getParentSkipParentheses(expression);
      // An inline rebind, such as calling bindTo directly on the closure literal, takes precedence
      // over the variable the closure is assigned to.
      PhpType inlineClosureReboundScope = getClosureReboundScope(expression, expression, searchForScope);
      if (!inlineClosureReboundScope.isEmpty()) {
        return inlineClosureReboundScope;
      }
      if (parent instanceof AssignmentExpression) {
        PhpPsiElement variable = ((AssignmentExpression)parent).getVariable();
        // The closure must be the assigned value and the target a plain Variable. A closure stored
        // in a field or array element yields no bound type.
        if (((AssignmentExpression)parent).getValue() == expression && variable instanceof Variable) {
          return getClosureBoundClassesFromVariableUsage((Variable)variable, searchForScope);
        }
      }
    }
    return PhpType.EMPTY;
  }

  @NotNull
  private static PhpType getClosureBoundClassesFromVariableUsage(Variable variable, boolean searchForScope) {
    PhpAccessVariableInstruction instruction = PhpControlFlowUtil.getAccessInstruction(variable, PhpAccessVariableInstruction.class);
    if (instruction == null) {
      return PhpType.EMPTY;
    }
    CharSequence variableName = instruction.getVariableName();
    PhpType res = new PhpType();
    // collect rebinding scopes from the reads of the variable until it is reassigned
    PhpControlFlowUtil.processSuccessors(instruction, false, new PhpInstructionProcessor() {
      @Override
      public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
        if (!PhpLangUtil.equalsVariableNames(variableName, instruction.getVariableName())) {
          return true;
        }
        // A write to the same variable means it may now hold another closure, so the walk stops
        // there. Accesses to other variables continue it.
        if (instruction.getAccess().isWrite()) {
          return false;
        }
        // Each read that rebinds the closure adds its type to the result, so several bindTo calls
        // on different branches give a union type.
        res.add(getClosureReboundScope(instruction.getAnchor(), variable, searchForScope));
        return super.processAccessVariableInstruction(instruction);
      }
    });
    return res;
  }

  private static PhpType getClosureReboundScope(PsiElement anchor, PsiElement variable, boolean searchForScope) {
    PsiElement parent = PhpParametersFolder.getParentSkipParentheses(anchor);
    // The anchor is an argument, as in Closure::bind($closure, ...), so the call is the method
    // reference that encloses the parameter list.
    if (parent instanceof ParameterList) {
      return getReboundScopeType(PhpPsiUtil.getParentOfClass(parent, MethodReference.class), variable, searchForScope);
    }
    // The anchor is the receiver, as in $closure->bindTo(...). A closure that only appears as an
    // argument to that call does not match here.
    if (parent instanceof MethodReference &&
        PhpPsiUtil.unparenthesize(((MethodReference)parent).getClassReference()) == anchor) {
      return getReboundScopeType((MethodReference)parent, variable, searchForScope);
    }
    return PhpType.EMPTY;
  }

  @Nullable
  private static PsiElement getReboundArgument(MethodReference methodReference,
                                               @Nullable PsiElement originalClassReference,
                                               boolean searchForScope) {
    if (PhpLangUtil.equalsMethodNames("bind", methodReference.getName()) ||
        PhpLangUtil.equalsMethodNames("bindTo", methodReference.getName())) {
      PhpExpression classReference = methodReference.getClassReference();
      // Closure::bind($closure, $newThis, $newScope)
      if (classReference instanceof ClassReference &&
          methodReference.isStatic() &&
          PhpLangUtil.equalsClassNames("\\Closure", ((ClassReference)classReference).getFQN())) {
        // Closure::bind($closure, $newThis, $newScope) puts the new scope at index 2 and the new
        // $this at index 1, so searchForScope picks which of the two is read.
        return methodReference.getParameter(searchForScope ? 2 : 1);
      }
      // $closure->bindTo($newThis, $newScope)
      if (originalClassReference != null &&
          PhpPsiUtil.areElementsEquivalent(PhpPsiUtil.unparenthesize(originalClassReference),
                                           PhpPsiUtil.unparenthesize(classReference))) {
        // For $closure->bindTo($newThis, $newScope) the closure is the receiver, so every argument
        // sits one index lower than in the static form: scope at 1, $this at 0.
        return methodReference.getParameter(searchForScope ? 1 : 0);
      }
    }
    return null;
  }

  @NotNull
  private static PhpType getReboundScopeType(@Nullable MethodReference methodReference,
                                             @Nullable PsiElement originalClassReference,
                                             boolean searchForScope) {
    PsiElement parameter = methodReference != null
                           ? getReboundArgument(methodReference, originalClassReference, searchForScope)
                           : null;
    if (parameter == null) {
      return PhpType.EMPTY;
    }
    // A class name inferred by the condition analyzer wins over the argument's own declared or
    // inferred type.
    String inferredStaticClassName = PhpTypeConditionDFAnalyzer.inferClassName(parameter);
    if (inferredStaticClassName != null) {
      return new PhpType().add(inferredStaticClassName);
    }
    if (parameter instanceof PhpTypedElement) {
      return ((PhpTypedElement)parameter).getType();
    }
    return PhpType.EMPTY;
  }

  public @NotNull static PhpModifier.Access getStrictestAccessibleInContextReferenceAccess(
    @NotNull PhpReference reference,
    @Nullable PhpClass declaringClass,
    @NotNull Collection<? extends PhpClass> currentClasses) {
    // Picks the lowest access level across all current classes. With no current classes the result
    // is PUBLIC.
    return currentClasses.stream()
      .map(current -> getStrictestAccessibleInContextReferenceAccess(declaringClass, current, reference.getName()))
      .min(Comparator.comparingInt(PhpModifier.Access::getLevel))
      .orElse(PhpModifier.Access.PUBLIC);
  }

  private static @NotNull PhpModifier.Access getStrictestAccessibleInContextReferenceAccess(@Nullable PhpClass declaringClass,
                                                                                            @Nullable PhpClass current,
                                                                                            @Nullable String methodName) {
    // Without an enclosing class, only public members are reachable.
    if (current == null) return PhpModifier.Access.PUBLIC;

    // An unknown declaring class or the same class allows access down to private.
    if (declaringClass == null || PhpClassHierarchyUtils.classesEqual(current, declaringClass)) {
      return PhpModifier.Access.PRIVATE;
    }

    if (current.isTrait() || declaringClass.isTrait()) {
      // Private is allowed only when each side is a trait or uses the other as a trait. Any other
      // trait pairing still allows protected.
      if (((current.isTrait()) || PhpClassHierarchyUtils.isMyTrait(current, declaringClass, null)) &&
          (declaringClass.isTrait() || PhpClassHierarchyUtils.isMyTrait(declaringClass, current, null))) {
        return PhpModifier.Access.PRIVATE;
      }
      return PhpModifier.Access.PROTECTED;
    }

    // Outside trait relations, protected needs a shared ancestor. Otherwise only public is
    // allowed.
    return protectedAccessAccessibleInContext(declaringClass, current, methodName) ? PhpModifier.Access.PROTECTED : PhpModifier.Access.PUBLIC;
  }

  private static boolean protectedAccessAccessibleInContext(@NotNull PhpClass declaringClass, @NotNull PhpClass current, @Nullable String methodName) {
    boolean commonSuper = hasCommonSuper(declaringClass, current, methodName);
    if (commonSuper) {
      return true;
    }
    // Inside a trait, protected members of a class are reachable if some class using the trait has
    // that class as a superclass.
    if (current.isTrait() && !declaringClass.isTrait()) {
      // are we in trait, referred from the concrete class?
      PhpIndex phpIndex = PhpIndex.getInstance(declaringClass.getProject());
      Collection<PhpClass> usages = phpIndex.getTraitUsages(current);
      return usages.stream().anyMatch(usage -> PhpClassHierarchyUtils.isSuperClass(declaringClass, usage, true));
    }
    return false;
  }

  private static boolean hasCommonSuper(@NotNull PhpClass declaringClass, @NotNull PhpClass current, @Nullable final String methodName) {
    // A one-element array lets the hierarchy callbacks record the result.
    final boolean[] commonSuper = {false};
    final Set<PhpClass> superClasses = new HashSet<>();
    PhpClassHierarchyUtils.processSuperClasses(current, true, true,
      superClass -> collectCommonSuper(declaringClass, commonSuper, superClasses, superClass));
    // The second walk over the declaring class runs only when the first one found no match.
    if (commonSuper[0]) return true;

    PhpClassHierarchyUtils.processSuperClasses(declaringClass, true, true,
      superClass -> hasCommonSuperFromCurrent(current, superClasses, methodName, commonSuper, superClass));
    return commonSuper[0];
  }

  /**
   * resolve $this to a class or trait in a given context.
   */
  public static @Nullable PhpClass resolveThis(@NotNull final PsiElement position) {
    // Only a doc-comment declaration of $this can give a class. Any other first declaration yields
    // null.
    final PhpNamedElement aThis = ContainerUtil.getFirstItem(VariableImpl.collectDeclarations(position, false, "this"));
    if (aThis instanceof PhpDocVariable) {
      final PhpDocType typeRef = (PhpDocType)PhpPsiUtil.getChildByCondition(aThis.getParent(), PhpDocType.INSTANCEOF);
      if (typeRef != null) {
        return (PhpClass)typeRef.resolve();
      }
    }
    return null;
  }

  public static boolean canBeUsedAsLexicalVariable(@NotNull final Variable variable) {
    final String variableName = variable.getName();
    // $this and superglobals cannot be captured as closure variables.
    return !"this".equals(variableName) && !PhpLangUtil.isSuperGlobal(variableName);
  }

  @Override
  public void visitPhpUse(final PhpUse expression) {
    super.visitPhpUse(expression);
    // The search stops at a function, so a closure's use clause is never treated as a trait import
    // of the class.
    final PhpClass containingClass = PhpPsiUtil.getParentByCondition(expression, PhpClass.INSTANCEOF, com.jetbrains.php.lang.psi.elements.Function.INSTANCEOF);
    final PhpReference reference = expression.getTargetReference();
    if (reference == null || containingClass == null || !expression.isTraitImport()) {
      return;
    }
    final PsiElement resolvedElement = reference.resolve();
    if (resolvedElement instanceof PhpClass resolvedClass) {
      final boolean isTrait = resolvedClass.isTrait();
      // A non-trait is still checked against interface and enum rules, so more than one error can
      // be reported.
      if (!isTrait) {
        createErrorAnnotation(holder, expression.getNode(), PhpBundle.message("trait.expected.class.found"));
      }
      if (containingClass.isInterface()) {
        createErrorAnnotation(holder, expression.getNode(), PhpBundle.message("cannot.use.traits.inside.of.interfaces"));
      }
      else if (containingClass.isEnum()) {
        // When properties are found, the forbidden-method error is skipped.
        boolean stop = false;
        if (hasNonConstantProperty(resolvedClass)) {
          stop = true;
          createErrorAnnotation(holder, expression.getNode(), PhpBundle.message("enums.may.not.include.properties"));
        }
        if (!stop) {
          final Collection<String> forbiddenMethodNames = findForbiddenMethodNames(resolvedClass);
          if (!forbiddenMethodNames.isEmpty()) {
            createErrorAnnotation(holder,
                                  expression.getNode(),
                                  PhpBundle
                                    .message("enum.may.not.include.0", StringUtil.join(new HashSet<>(forbiddenMethodNames), ", ")));
          }
        }
      }
    }
  }

  private static boolean hasNonConstantProperty(PhpClass aClass) {
    final Ref<Boolean> res = new Ref<>(false);
    // The walk stops at the first non-constant field. Constants alone do not count.
    PhpClassHierarchyUtils.processFields(aClass, aClass, (member, subClass, baseClass) -> {
      if (!member.isConstant()) {
        res.set(true);
        return false;
      }
      return true;
    }, false, false);
    return res.get();
  }

  @Override
  public void visitPhpClass(final PhpClass clazz) {
    super.visitPhpClass(clazz);

    final @Nullable ASTNode nameNode = clazz.getNameNode();
    final boolean anInterface = clazz.isInterface();


    if (clazz.isEnum()) {
      checkBackedEnumConsistency(clazz);
      for (Method method : clazz.getOwnMethods()) {
        // Methods declared only in doc comments are ignored.
        if (!(method instanceof PhpDocMethod)) {
          if (isOverriddenFromEnumImplicitInterface(method)) {
            createErrorAnnotation(holder, method.getNameNode(), PhpBundle.message("cannot.redeclare.methods.from.enum.implicit.interfaces"));
          }
        }
      }
      // findSuper also finds Serializable when it is implemented indirectly through the hierarchy.
      if (PhpType.findSuper("\\Serializable", clazz.getFQN(), PhpIndex.getInstance(clazz.getProject()))) {
        createErrorAnnotation(holder, clazz.getImplementsList(), PhpBundle.message("enums.may.not.implement.the.serializable.interface"));
      }

      if (!clazz.getBackedEnumType().isEmpty()) {
        checkBackedEnumUniqueValues(clazz.getEnumCases());
      }
    }

    // A backed type on a class that could be turned into an enum is reported with the conversion
    // intention attached. This applies only when the class has no own fields.
    if (!clazz.getBackedEnumType().isEmpty() && PhpClassCanBeConvertedToEnumIntention.canBeReplacedWithEnum(clazz) && clazz.getOwnFields().length == 0) {
      PhpClassImpl phpClass = ObjectUtils.tryCast(clazz, PhpClassImpl.class);
      if (phpClass != null) {
        PsiElement typeDeclaration = phpClass.getTypeDeclaration();
        PsiElement identifier = clazz.getNameIdentifier();
        if (typeDeclaration != null && identifier != null) {
          IntentionAction intentionAction = new PhpClassCanBeConvertedToEnumIntention();
          createErrorAnnotation(holder, typeDeclaration, PhpBundle.message("classes.can.not.have.backed.type"), intentionAction);
        }
      }
    }

    final Collection<PhpClass> superClasses = clazz.getSuperClasses();
    final PhpClass superClass = ContainerUtil.getFirstItem(superClasses);

    if (superClass != null) {
      checkSuperClassModifiers(
        clazz,
        superClasses,
        candidate -> candidate.isFinal(),
        PhpBundle.message("inspection.message.class.may.inherit.from.final.class"),
        superClass.isEnum() ? null : new PhpMakeClassNonFinalQuickFix(superClass)
      );

      final String name = superClass.getName();

      if (clazz.isReadonly()) {
        checkSuperClassModifiers(
          clazz,
          superClasses,
          Conditions.not(candidate -> candidate.isReadonly()),
          PhpBundle.message("inspection.message.readonly.class.cannot.extend.non.readonly.class", name),
          new PhpDeleteElementQuickFix(FieldImpl.getReadonlyKeyword(clazz))
        );
      }
      else {
        // Making this class readonly is offered only when it has no own fields and all of its
        // direct subclasses are already readonly. An anonymous class also needs language support
        // for anonymous readonly classes.
        final boolean canMakeClassReadonly = (!clazz.isAnonymous() || PhpLanguageFeature.ANONYMOUS_READONLY_CLASSES.isSupported(clazz.getProject()))
                                             && clazz.getOwnFields(false).length == 0
                                             && ContainerUtil.all(PhpClassHierarchyUtils.getDirectSubclasses(clazz), candidate -> candidate.isReadonly());
        checkSuperClassModifiers(
          clazz,
          superClasses,
          candidate -> candidate.isReadonly(),
          PhpBundle.message("inspection.message.non.readonly.class.cannot.extend.readonly.class", name),
          canMakeClassReadonly ? new PhpClassCanBeReadonlyInspection.PhpMakeClassReadonlyQuickFix(clazz) : null
        );
      }
    }

    final ExtendsList extendsList = clazz.getExtendsList();
    List<ClassReference> referenceElements = extendsList.getReferenceElements();

    Set<String> extendedClasses = new HashSet<>();

    for (ClassReference it : referenceElements) {
      final String itFQN = it.getFQN();

      // A reserved name is an error only when it is written without a namespace qualifier.
      if (PhpLangUtil.isPhpReservedClassName(it.getName()) && it.getImmediateNamespaceName().isEmpty()) {
        createErrorAnnotation(holder, it, PhpBundle.message("annotator.reserved.class.name", it.getName()));
      }
      else if (PhpLangUtil.equalsClassNames(clazz.getFQN(), itFQN)) {
        createErrorAnnotation(holder, extendsList, PhpBundle.message("0.should.not.extend.itself", anInterface ? "Interface" : "Class"));
      }

      // check that extending classes are not traits...
      // this is invalid: class A extends B, where B is trait...
      final PsiElement element = it.resolve();
      // Only a trait may name a trait in its extends list. Trait extension is reported separately
      // below.
      if (element instanceof PhpClass && ((PhpClass) element).isTrait()) {
        if (!clazz.isTrait()) {
          createErrorAnnotation(holder, extendsList, PhpBundle.message("class.cannot.extend.from.trait"));
        }
      }

      // extendedClasses collects each extended interface together with all of its
      // super-interfaces. Example: in "interface C extends B, A" where B extends A, A is already
      // in the set after B, so A is reported.
      if (anInterface) {
        if (extendedClasses.contains(itFQN)) {
          createErrorAnnotation(holder, it, PhpBundle.message("interface.cannot.extend.previously.extended.interface"));
        }
        addAllSuperInterfaces(it, extendedClasses);
      }
    }

    checkClassRefsOfAppropriateType(clazz, anInterface, referenceElements);

    if (clazz.isTrait() && !referenceElements.isEmpty()) {
      createErrorAnnotation(holder, extendsList, PhpBundle.message("a.trait.cannot.extend.a.class"));
    }

    // An extends keyword followed by no resolvable references counts as an empty list.
    if (extendsList.getFirstChild() != null) {
      if (clazz.isEnum()) {
        createErrorAnnotation(holder, extendsList, PhpBundle.message("enum.may.not.include.extend"), new PhpDeleteElementQuickFix(extendsList));
      }
      if (referenceElements.isEmpty()) {
        createErrorAnnotation(holder, extendsList, PhpBundle.message("empty.extends.list"));
      }
    }

    ImplementsList implementsList = clazz.getImplementsList();
    referenceElements = implementsList.getReferenceElements();

    Set<String> implementedInterfaces = new HashSet<>();

    for (ClassReference it : referenceElements) {
      String itFQN = it.getFQN();
      if (PhpLangUtil.equalsClassNames(clazz.getFQN(), itFQN)) {
        createErrorAnnotation(holder, implementsList, PhpBundle.message("class.should.not.implement.itself"));
      }
      // An implicit enum interface may not be listed explicitly. The message differs for enums and
      // for other classes.
      if (PhpClassImpl.isImplicitEnumFQN(itFQN)) {
        @Nls
        String message;
        if (clazz.isEnum()) {
          message = PhpBundle.message("cannot.implement.interface.0.directly", PhpLangUtil.toShortName(itFQN));
        }
        else {
          message = PhpBundle.message("cannot.implement.interface.0", PhpLangUtil.toShortName(itFQN));
        }
        createErrorAnnotation(holder, it, message);
      }
      if (implementedInterfaces.contains(itFQN)) {
        createErrorAnnotation(holder, it, PhpBundle.message("class.cannot.implement.previously.implemented.interface"));
      }
      // Same accumulation as for extends, so an interface that is already implemented through an
      // earlier one is reported.
      addAllSuperInterfaces(it, implementedInterfaces);
    }

    checkEnumInterracesIndirectImplementation(clazz, nameNode);


    // Implements entries are always checked as interface references, whatever kind of class this
    // is.
    checkClassRefsOfAppropriateType(clazz, true, referenceElements);

    if (clazz.isTrait() && !referenceElements.isEmpty()) {
      createErrorAnnotation(holder, implementsList, PhpBundle.message("a.trait.cannot.implement.an.interface"));
    }

    if (implementsList.getFirstChild() != null && referenceElements.isEmpty()) {
      createErrorAnnotation(holder, implementsList, PhpBundle.message("empty.implements.list"));
    }

    markDuplicateMethods(clazz, false);

    markDuplicateFields(clazz, false);

    final Map<String, Pair<Field, PhpModifier>> classConstants = new HashMap<>();
    // Walks the class's constants and properties with those it inherits. The first declaration
    // seen for each name is recorded, and each later one with that name is checked against it.
    // classConstants outlives the walk and is reused for the enum case-name check at the end.
    PhpClassHierarchyUtils.processFields(clazz, clazz, new PhpClassHierarchyUtils.HierarchyFieldProcessor() {
      final Map<String, Field> myStaticSet = new HashMap<>();
      final Map<String, Field> myNonStaticSet = new HashMap<>();
      final Map<String, Pair<Field, PhpModifier.Access>> myFieldMap = new HashMap<>();
      final Set<Field> myVisitedFields = new HashSet<>();

      @Override
      public boolean process(Field field, PhpClass subClass, final PhpClass baseClass) {
        if (field instanceof PhpDocProperty) {
          return true;
        }

        // These elements are passed over without being recorded or checked.
        if (field instanceof PhpClassImpl.MyRenamableFakePsiElement) {
          return true;
        }

        final String fieldName = field.getName();
        final PhpModifier modifier = field.getModifier();
        final PhpModifier.Access superAccess = modifier.getAccess();

        if (field.isConstant()) {
          // Constants excluded by version tags are skipped before being recorded, so they never
          // clash with anything.
          if (PhpElementIsNotAvailableInCurrentPhpVersionInspection.notAvailableByRemovedTag(field)
              || PhpElementIsNotAvailableInCurrentPhpVersionInspection.notAvailableBySinceTag(field)) {
            return true;
          }

          // Errors point at the class name by default. When the recorded constant is declared in
          // this class itself, they point at that declaration instead.
          ASTNode nameNode = clazz.getNameNode();
          if (classConstants.containsKey(fieldName)) {
            final Field f = classConstants.get(fieldName).first;
            final PhpClass containingClass = f.getContainingClass();
            final boolean isRedeclaration = containingClass == clazz;
            // True when subClass is one of the interfaces this class implements.
            final boolean isDirectRedeclaration = ArrayUtil.contains(subClass, clazz.getImplementedInterfaces());

            if (isRedeclaration) {
              nameNode = f.getNameNode();
            }

            if (!haveSameFQNs(subClass, containingClass)) {
              final PhpClass fieldContainingClass = field.getContainingClass();

              // A final constant that comes from a trait does not count as overriding a final
              // constant.
              if (modifier.isFinal() && (fieldContainingClass == null || !fieldContainingClass.isTrait())) {
                createErrorAnnotation(holder, nameNode, PhpBundle.message("cannot.override.final.constant", fieldName, subClass.getName()));
              }
              else if (!PhpLanguageFeature.FINAL_CLASS_CONSTANTS.isSupported(clazz.getProject()) && (anInterface || subClass.isInterface()) &&
                       (isDirectRedeclaration || isInheritanceChainOfInterfaces(subClass, clazz))) {
                createErrorAnnotation(holder, nameNode,
                                      PhpBundle.message("cannot.inherit.previously.inherited.or.override.constant.0.from.interface.1",
                                                        fieldName, subClass.getName()));
              }
            }

            final PhpModifier.Access childAccess = classConstants.get(fieldName).second.getAccess();

            // myVisitedFields.add is true only the first time, so each recorded declaration gets
            // at most one access-level error, however many ancestors clash with it.
            if (superAccess.isWeakerThan(childAccess) && myVisitedFields.add(f)) {
              createErrorAnnotation(holder, nameNode, PhpBundle.message("access.level.to.0.1.must.be.2.as.in.class.3.or.weaker2", clazz.getName(),
                                                                        fieldName, superAccess, subClass.getName())
              );
            }
            if (subClass.isTrait() || baseClass.isTrait()) {
              checkFieldsCompatibility(field, subClass, baseClass, fieldName, nameNode, f);
            }
          }
          else {
            classConstants.put(fieldName, Pair.create(field, modifier));
          }
        }
        else {
          // Stays null unless the recorded property belongs to this class. The access-level check
          // below needs a non-null node, so it only reports redeclarations made in this class.
          ASTNode nameNode = null;
          if (myFieldMap.containsKey(fieldName)) {
            final Field f = myFieldMap.get(fieldName).first;
            if (f != null && f.getContainingClass() == clazz) {
              nameNode = f.getNameNode();
            }
            final PhpModifier.Access childAccess = myFieldMap.get(fieldName).second;
            if (superAccess.isWeakerThan(childAccess) && nameNode != null && nameNode.getPsi() != null) {
              createErrorAnnotation(holder, nameNode.getPsi(), PhpBundle.message("access.level.to.0.1.must.be.2.as.in.class.3.or.weaker",
                                                                                 clazz.getName(),
                                                                                 fieldName, superAccess, subClass.getName()),
                                    new PhpAdjustMemberAccessFix(f, superAccess));
              return false;
            }
            if (subClass.isTrait() && !baseClass.isTrait()) {
              checkFieldsCompatibility(field, subClass, baseClass, fieldName, nameNode, f);
            }
          }
          else {
            myFieldMap.put(fieldName, Pair.create(field, superAccess));
          }
          // Each property name goes into only one of the static and non-static maps, whichever
          // kind is seen first. A private redeclaration of the other kind is not reported.
          if (myStaticSet.containsKey(fieldName)) {
            final PhpClass containingClass = myStaticSet.get(fieldName).getContainingClass();
            if (!haveSameFQNs(subClass, containingClass)) {
              if (!modifier.isStatic() && !modifier.isPrivate()) {
                createErrorAnnotation(holder, nameNode, PhpBundle.message("cannot.redeclare.non.static.0.1.as.static.2.3", subClass.getName(), fieldName,
                                                                          clazz.getName(), fieldName)
                );
                return false;
              }
            }
          }
          else if (myNonStaticSet.containsKey(fieldName)) {
            final PhpClass containingClass = myNonStaticSet.get(fieldName).getContainingClass();
            if (!haveSameFQNs(subClass, containingClass)) {
              if (modifier.isStatic() && !modifier.isPrivate()) {
                createErrorAnnotation(holder, nameNode, PhpBundle.message("cannot.redeclare.static.0.1.as.non.static.2.3", subClass.getName(), fieldName,
                                                                          clazz.getName(), fieldName)
                );
                return false;
              }
            }
          }
          else if (modifier.isStatic()) {
            myStaticSet.put(fieldName, field);
          }
          else {
            myNonStaticSet.put(fieldName, field);
          }
        }
        return true;
      }

      private void checkFieldsCompatibility(Field field,
                                            PhpClass subClass,
                                            PhpClass baseClass,
                                            String fieldName,
                                            ASTNode nameNode,
                                            Field f) {
        // Reported only when subClass is one of the traits that baseClass uses.
        if (!fieldsAreCompatible(field, f) && ArrayUtil.contains(subClass.getFQN(), baseClass.getTraitNames())) {
          if (myVisitedFields.add(f)) {
            createErrorAnnotation(holder, nameNode,
                                  PhpBundle.message("0.and.1.define.the.same.property.2", baseClass.getName(), subClass.getName(), fieldName));
          }
        }
      }

      // Breadth-first search up the interfaces of clazz. The visited set stops repeats when
      // several paths lead to the same interface.
      private static boolean isInheritanceChainOfInterfaces(PhpClass subClass, PhpClass clazz) {
        Queue<PhpClass> implementedInterfaces = new LinkedList<>();
        Set<PhpClass> visited = new HashSet<>();
        ContainerUtil.addAll(implementedInterfaces, clazz.getImplementedInterfaces());
        while (!implementedInterfaces.isEmpty()) {
          final PhpClass implementedInterface = implementedInterfaces.poll();

          if (!visited.add(implementedInterface)) continue;

          if (implementedInterface == subClass) {
            return true;
          }

          ContainerUtil.addAll(implementedInterfaces, implementedInterface.getImplementedInterfaces());
        }
        return false;
      }

      // A missing containing class counts as a different class.
      private static boolean haveSameFQNs(PhpClass subClass, PhpClass containingClass) {
        return containingClass != null && PhpLangUtil.equalsClassNames(subClass.getFQN(), containingClass.getFQN());
      }
    }, false, false);

    if (clazz.hasTraitUses()) {
      checkTraitMethodsConflictsWithAppliedMethods(clazz, holder);
    }

    checkDuplicatedCasesNames(clazz, fieldNamesToContainingClasses(classConstants));
  }

  private void checkSuperClassModifiers(@NotNull PhpClass clazz,
                                        @NotNull Collection<? extends PhpClass> superClasses,
                                        @NotNull Condition<? super PhpClass> condition,
                                        @NotNull @Nls String message,
                                        @Nullable IntentionAction fix) {
    // ContainerUtil.all is true for an empty collection, hence the emptiness check. An error is
    // raised only when every superclass matches the condition.
    if (!superClasses.isEmpty() && ContainerUtil.all(superClasses, condition)) {
      // Anonymous classes have no name node, so the "class" keyword is highlighted instead. A
      // zero-length node gets no annotation.
      ASTNode nameNode = clazz.isAnonymous() ? clazz.getNode().findChildByType(PhpTokenTypes.kwCLASS) : clazz.getNameNode();
      if (nameNode != null && nameNode.getTextLength() != 0) {
        AnnotationBuilder annotation = holder.newAnnotation(HighlightSeverity.ERROR, message).range(nameNode);
        // The fix targets a single class, so it is offered only when there is exactly one
        // superclass.
        if (superClasses.size() == 1 && fix != null) {
          annotation.withFix(fix).create();
        }
        else {
          annotation.create();
        }
      }
    }
  }

  /**
   * Compares every pair of cases in both orders. A duplicated value is therefore annotated on each
   * of the two expressions, each pointing to the other. Cases with no expression or descriptor are
   * skipped.
   */
  private void checkBackedEnumUniqueValues(Collection<? extends PhpEnumCase> cases) {
    for (PhpEnumCase fCase : cases) {
      for (PhpEnumCase sCase : cases) {
        if (fCase == sCase) continue;
        PhpExpression fExpression = fCase.getExpression();
        PhpExpression sExpression = sCase.getExpression();
        PhpEnumCase.PhpDefaultValueDescriptor fDescriptor = fCase.getDefaultValueDescriptor();
        PhpEnumCase.PhpDefaultValueDescriptor sDescriptor = sCase.getDefaultValueDescriptor();
        if (fExpression != null && sExpression != null && fDescriptor != null && sDescriptor != null &&
            ( fDescriptor.match(sExpression) == PhpEnumCase.MatchResult.MATCHES ||
              sDescriptor.match(fExpression) == PhpEnumCase.MatchResult.MATCHES ||
              PhpPsiUtil.areElementsEquivalent(fExpression, sExpression) ) ) {
          createErrorAnnotation(holder, fExpression,
                                PhpBundle.message("duplicate.value.in.enum.for.cases.0.and.1", fCase.getName(), sCase.getName()),
                                new PhpNavigateToElementQuickFix(sExpression, PhpBundle
                                  .message("quickfix.navigate.to.duplicate.case.value")));
        }
      }

    }
  }

  /**
   * Constants whose containing class cannot be determined are dropped.
   */
  private static Map<String, PhpClass> fieldNamesToContainingClasses(Map<String, Pair<Field, PhpModifier>> constants) {
    return EntryStream.of(constants)
      .mapValues(p -> p.first.getContainingClass())
      .filterValues(Objects::nonNull)
      .toMap();
  }

  @NotNull
  private static Collection<String> findForbiddenMethodNames(PhpClass e) {
    return e.getMethods().stream()
      .map(PhpNamedElement::getName)
      .filter(PhpAnnotatorVisitor::isForbiddenEnumMethodName)
      .collect(Collectors.toSet());
  }

  private void checkEnumInterracesIndirectImplementation(PhpClass clazz, ASTNode nameNode) {
    PhpIndex index = PhpIndex.getInstance(clazz.getProject());

    if (clazz.isEnum()) {
      PhpType backedEnumType = clazz.getBackedEnumType();
      // A pure enum may not reach BackedEnum anywhere in its hierarchy.
      if (backedEnumType.isEmpty() && PhpType.findSuper("\\BackedEnum", clazz.getFQN(), index)) {
        createErrorAnnotation(holder, nameNode, PhpBundle.message("non.backed.enum.cannot.implement.interface.backedenum"));
      }
    }
    else if (!clazz.isInterface()) {
      // BackedEnum is checked first so that a class reaching both interfaces gets a single error.
      if (PhpType.findSuper("\\BackedEnum", clazz.getFQN(), index)) {
        createErrorAnnotation(holder, nameNode, PhpBundle.message("non.enum.class.cannot.implement.interface", "BackedEnum"));
      }
      else if (PhpType.findSuper("\\UnitEnum", clazz.getFQN(), index)) {
        createErrorAnnotation(holder, nameNode, PhpBundle.message("non.enum.class.cannot.implement.interface", "UnitEnum"));
      }
    }
  }

  /**
   * True as soon as any super method is declared in \UnitEnum or \BackedEnum; the walk stops at
   * the first match.
   */
  private static boolean isOverriddenFromEnumImplicitInterface(Method method) {
    Ref<Boolean> overriddenFromEnumInterface = new Ref<>(false);
    PhpClassHierarchyUtils.processSuperMethods(method, (member, subClass, baseClass) -> {
      PhpClass aClass = member.getContainingClass();
      if (null != aClass && ("\\UnitEnum".equals(aClass.getFQN()) || "\\BackedEnum".equals(aClass.getFQN()))) {
        overriddenFromEnumInterface.set(true);
        return false;
      }

      return true;
    });

    return overriddenFromEnumInterface.get();
  }

  /**
   * An empty backing type means a pure enum: its cases must not have values. Otherwise every case
   * needs a value whose type equals the backing type exactly.
   */
  private void checkBackedEnumConsistency(final PhpClass clazz) {
    PhpType type = clazz.getBackedEnumType();

    for (PhpEnumCase aCase : clazz.getEnumCases()) {
      PhpExpression expression = aCase.getExpression();
      PhpType expressionType = new PhpType().add(expression).global(clazz.getProject());

      if (type.isEmpty()) {
        if (expression != null) {
          PhpDeleteCaseInitExpressionQuickFix deleteCaseInitQuickFix = new PhpDeleteCaseInitExpressionQuickFix(aCase);

          // Offering to add a backing type only makes sense when the value is a plain string or
          // int.
          IntentionAction[] fixes = isExpressionTypeIsSuitableForBackedEnum(expressionType)
                                    ? new IntentionAction[] {deleteCaseInitQuickFix, new PhpAddEnumBackedTypeQuickFix(clazz, expressionType)}
                                    : new IntentionAction[] {deleteCaseInitQuickFix};

          createErrorAnnotation(holder, expression, PhpBundle.message("case.of.non.backed.enum.must.not.have.a.value"), fixes);
        }

        continue;
      }

      if (expression == null) {
        createErrorAnnotation(holder, aCase, PhpBundle.message("all.cases.of.backed.enum.must.have.a.value"),
                              new PhpDeleteEnumBackedTypeQuickFix(clazz));
      }
      else if (!expressionType.equals(type)) {
        // The update-declaration fix needs the declaration node, which is only read from
        // PhpClassImpl.
        PhpBackedEnumTypeImpl backedDeclaration =
          clazz instanceof PhpClassImpl ? ((PhpClassImpl)clazz).getTypeDeclaration() : null;

        IntentionAction[] fixes = backedDeclaration != null && isExpressionTypeIsSuitableForBackedEnum(expressionType)
                                  ? new IntentionAction[] {new PhpUpdateTypeDeclarationQuickFix(backedDeclaration, expressionType)}
                                  : IntentionAction.EMPTY_ARRAY;

        createErrorAnnotation(
          holder, expression,
          PhpBundle.message("enum.case.type.0.does.not.match.enum.backing.type.1", expressionType, type),
          fixes
        );
      }
    }
  }

  /**
   * The comparison is exact, so a union such as int|string does not qualify.
   */
  private static boolean isExpressionTypeIsSuitableForBackedEnum(PhpType expressionType) {
    return expressionType.equals(PhpType.STRING) || expressionType.equals(PhpType.INT);
  }

  /**
   * Missing fields never conflict. Otherwise access and finality must match. The default values
   * agree when there are no matchers, when the other field has no default, or when any matcher
   * accepts it.
   */
  private static boolean fieldsAreCompatible(@Nullable Field field, @Nullable Field another) {
    if (field != null && another != null) {
      if (!field.getModifier().getAccess().equals(another.getModifier().getAccess())) {
        return false;
      }
      if (field.getModifier().isFinal() != another.getModifier().isFinal()) {
        return false;
      }
      Collection<PhpParametersDefaultValueMatchersIndex.PhpParameterDefaultValueMatcher> matchers =
        PhpFieldsDefaultValueMatcherIndex.getDefaultValueMatcher(field);
      PsiElement defaultValue = another.getDefaultValue();
      return matchers.isEmpty() || defaultValue == null ||
             ContainerUtil.exists(matchers, matcher -> matcher.matches(defaultValue));
    }
    return true;
  }

  /**
   * Constants, doc-comment properties and real fields each keep their own name set, so a constant
   * and a field with the same name do not clash. This runs once per docProperties value. The
   * interface check runs only in the pass without doc properties, so it reports once.
   */
  private void markDuplicateFields(final PhpClass clazz, final boolean docProperties) {
    final Set<String> constantNames = new HashSet<>();
    PhpClassHierarchyUtils.processFields(clazz, clazz, new PhpClassHierarchyUtils.HierarchyFieldProcessor() {
      final Set<String> propNames = new HashSet<>();
      final Set<String> fieldNames = new HashSet<>();

      @Override
      public boolean process(Field field, PhpClass subClass, PhpClass baseClass) {
        // Fake renamable elements are not real declarations and never count as duplicates.
        if (field instanceof PhpClassImpl.MyRenamableFakePsiElement) {
          return true;
        }

        Set<String> names = field.isConstant() ? constantNames :
                            PhpPsiUtil.getParentOfClass(field, true, PhpDocComment.class) != null ? propNames : fieldNames;
        String name = field.getName();
        // The order of this condition matters: the name is added to the set before the kind test,
        // so both passes record every name. Only the second occurrence of a name is reported, and
        // only in the pass whose kind (doc property or not) matches it.
        if (!StringUtil.isEmpty(name) && !names.add(name) && docProperties == (field instanceof PhpDocProperty)) {
          createErrorAnnotation(holder, field.getNameIdentifier(), PhpBundle.message(
            "0.with.same.name.already.defined.in.this.class", field.isConstant() ? PhpBundle.message("constant") : PhpBundle.message("field1")));
        }
        // an interface may declare a property with hooks (PHP 8.4), not a plain one
        if (!docProperties && subClass.isInterface() && !(field instanceof PhpDocProperty) && !field.isConstant()
            && !field.hasPropertyHooksContainer()) {
          createErrorAnnotation(holder, field, PhpBundle.message("interfaces.may.not.include.member.variables"), getFix(field, clazz));
        }
        return true;
      }
    }, true, false);
  }

  private void checkDuplicatedCasesNames(final PhpClass clazz, final Map<String, PhpClass> constantNames) {
    Set<String> casesName = new HashSet<>();

    for (PhpEnumCase aCase : clazz.getEnumCases()) {
      PsiElement nameIdentifier = aCase.getNameIdentifier();
      if (nameIdentifier == null) {
        continue;
      }

      String caseName = aCase.getName();

      // A case shares its namespace with constants. A clash with a constant of this class is a
      // plain duplicate; a clash with one from elsewhere gets the inherited-constant message. Such
      // a case is not added to casesName.
      if (constantNames.containsKey(caseName)) {
        PhpClass containingClass = constantNames.get(caseName);
        String message;

        if (clazz == containingClass) {
          message = PhpBundle.message("0.with.same.name.already.defined.in.this.class", PhpBundle.message("constant"));
        }
        else {
          message = PhpBundle.message("cannot.inherit.previously.inherited.or.override.constant.0.from.interface.1", caseName,
                                      containingClass.getName());
        }

        createErrorAnnotation(holder, nameIdentifier, message);
      }
      else if (!casesName.add(caseName)) {
        createErrorAnnotation(holder, nameIdentifier,
                              PhpBundle.message("0.with.same.name.already.defined.in.this.class", PhpBundle.message("enum.case")));
      }
    }
  }

  @NotNull
  private static IntentionAction getFix(Field field, PhpClass clazz) {
    // Replacing with a constant is offered only when the field has a default value and
    // findFieldByName finds no field of that name. Otherwise the fix is deletion.
    return field.getDefaultValue() != null && clazz.findFieldByName(field.getName(), true) == null
           ? new PhpReplaceWithConstantQuickFix(field)
           : new PhpDeleteFieldQuickFix(field);
  }

  /**
   * PHP method names are case-insensitive, which is why the maps and sets here are too. Methods
   * the class declares itself take precedence over trait methods and are left out. The first trait
   * to supply a name owns it; a later trait supplying it is reported. Aliases are checked after
   * the use declarations of the same list.
   */
  private static void checkTraitMethodsConflictsWithAppliedMethods(@NotNull PhpClass phpClass, AnnotationHolder holder) {
    PhpIndex index = PhpIndex.getInstance(phpClass.getProject());
    Set<String> traitMethodsExcludedFromConflicts = getTraitsExcludedFromConflicts(phpClass, index, new HashSet<>());
    Map<String/*method name*/, String /*trait name*/> usedMethodsFromTraits = CollectionFactory.createCaseInsensitiveStringMap();

    Collection<PhpUseList> useListElements = PhpPsiUtil.getChildren(phpClass, PhpUseList.INSTANCEOF);

    Collection<String> ownMethodNames = Arrays.stream(phpClass.getOwnMethods())
      .map(phpNamedElement -> phpNamedElement.getName())
      .collect(PhpStringUtil.toCaseInsensitiveSet());

    for (PhpUseList useList : useListElements) {
      for (PhpUse declaration : useList.getDeclarations()) {

        String traitFqn = getTargetReferenceFqn(declaration);
        if (traitFqn == null) {
          continue;
        }
        Collection<PhpClass> traitClasses = index.getTraitsByFQN(traitFqn);
        // distinct drops the same method when it is reached through several trait paths.
        traitClasses
          .stream()
          .flatMap(trait -> getMethods(trait, new HashSet<>(), new HashSet<>()))
          .filter(method -> canConflict(method) && !ownMethodNames.contains(method.getName()))
          .distinct()
          .forEach(
            method ->
            {
              checkTraitMethodDoestConflictWithExisting(holder,
                                                        usedMethodsFromTraits,
                                                        declaration,
                                                        traitMethodsExcludedFromConflicts,
                                                        method.getName(),
                                                        getConflictingTraitFqn(method, traitFqn));
            });
      }

      for (PhpTraitUseRule rule : PsiTreeUtil.getChildrenOfTypeAsList(useList, PhpTraitUseRule.class)) {
        String alias = rule.getAlias();
        // insteadof rules and aliases hidden by the class's own methods cannot collide.
        if (alias == null || rule.isInsteadOf() || ownMethodNames.contains(alias)) {
          continue;
        }

        Method original = rule.getOriginal();
        if (!canConflict(original)) {
          continue;
        }
        PhpClass containingClass = original.getContainingClass();
        if (containingClass == null) {
          continue;
        }

        checkTraitMethodDoestConflictWithExisting(holder,
                                                  usedMethodsFromTraits,
                                                  rule,
                                                  Collections.emptySet(),
                                                  alias,
                                                  containingClass.getFQN());
      }
    }
  }

  /**
   * Collects the conflict-resolution keys of this class and, recursively, of every trait it uses.
   * A class already in visited yields nothing, which stops cycles.
   */
  @NotNull
  private static Set<String> getTraitsExcludedFromConflicts(@NotNull PhpClass phpClass,
                                                            PhpIndex index,
                                                            Collection<? super PhpClass> visited) {
    if (!visited.add(phpClass)) {
      return Collections.emptySet();
    }

    final Set<String> res = CollectionFactory.createCaseInsensitiveStringSet();
    Set<String> exclusions = PhpClassHierarchyUtils.getTraitUseRulesConflictResolutions(phpClass.traitUseRules().toList()).keySet();
    //since php 7.3, exclusions are resolved to method FQNs through the index
    if (PhpLanguageLevel.current(phpClass.getProject()).isAtLeast(PhpLanguageLevel.PHP730)) {
      // The resolved method FQNs must use the same "Trait.method" form that the conflict check
      // builds.
      exclusions = exclusions
        .stream()
        .map(s -> PhpTypeSignatureKey.METHOD.sign(PhpTypeSignatureKey.CLASS.sign(s)))
        .flatMap(s -> index.getBySignature(s).stream())
        .map(element -> element.getFQN())
        .collect(Collectors.toSet());
    }
    res.addAll(exclusions);

    for (PhpClass trait : phpClass.getTraits()) {
      res.addAll(getTraitsExcludedFromConflicts(trait, index, visited));
    }
    return res;
  }

  @NotNull
  private static String getConflictingTraitFqn(@NotNull Method traitMethod, @NotNull String originalTraitFqn) {
    if (PhpProjectConfigurationFacade.getInstance(traitMethod.getProject()).getLanguageLevel().isAtLeast(PhpLanguageLevel.PHP730)) {
      PhpClass containingClass = traitMethod.getContainingClass();
      if (containingClass != null) {
        return containingClass.getFQN();
      }
    }
    return originalTraitFqn;
  }

  /**
   * Yields the trait's own methods whose names outer traits have not already supplied, then the
   * methods of the traits it uses. The shared visited set lets a trait reached by two paths
   * contribute only once. Methods named in this trait's own conflict resolutions are dropped.
   */
  private static Stream<Method> getMethods(@NotNull PhpClass trait, Set<? super PhpClass> visited,
                                           Collection<String> alreadyImplementedNames) {
    List<Method> methods = ContainerUtil.filter(trait.getOwnMethods(), e -> !alreadyImplementedNames.contains(e.getName()));
    StreamEx<Method> result = StreamEx.of(methods);

    Collection<String> alreadyImplementedNamesWithCurrent = unionMethodsNames(alreadyImplementedNames, methods);

    Set<String> conflictResolutions = PhpClassHierarchyUtils.getTraitUseRulesConflictResolutions(trait.traitUseRules().toList()).keySet();
    for (PhpClass usedTrait : trait.getTraits()) {
      if (visited.add(usedTrait)) {
        result = result.append(getMethods(usedTrait, visited, alreadyImplementedNamesWithCurrent));
      }
    }
    return result.filter(m -> !conflictResolutions.contains(m.getFQN()));
  }

  @NotNull
  @Unmodifiable
  private static Collection<String> unionMethodsNames(Collection<String> names, List<? extends Method> methods) {
    return ContainerUtil.union(names, ContainerUtil.map2Set(methods, method -> method.getName()));
  }

  /**
   * Abstract methods and methods declared only in doc comments never cause a collision.
   */
  private static boolean canConflict(@Nullable Method traitMethod) {
    return traitMethod != null && !(traitMethod instanceof PhpDocMethod) && !traitMethod.isAbstract();
  }

  @Nullable
  private static String getTargetReferenceFqn(@NotNull PhpUse declaration) {
    PhpReference reference = declaration.getTargetReference();
    return reference != null ? reference.getFQN() : null;
  }

  /**
   * Always records methodName -> traitFqn, even after reporting, so a later trait replaces the
   * earlier owner. A clash is skipped when both come from the same trait or when either
   * "Trait.method" key is excluded. Example: "\A" and "foo" give the key "\A.foo".
   */
  private static void checkTraitMethodDoestConflictWithExisting(AnnotationHolder holder,
                                                                Map<String, String> usedMethodsFromTraits,
                                                                PsiElement elementToRegisterError,
                                                                Collection<String> traitMethodsExcludedFromConflicts,
                                                                String methodName,
                                                                String traitFqn) {
    if (usedMethodsFromTraits.containsKey(methodName)) {
      String conflictTraitFqn = usedMethodsFromTraits.get(methodName);
      if (!PhpLangUtil.equalsClassNames(conflictTraitFqn, traitFqn) &&
          !traitMethodsExcludedFromConflicts.contains(conflictTraitFqn + "." + methodName) &&
          !traitMethodsExcludedFromConflicts.contains(traitFqn + "." + methodName)
      ) {
        createErrorAnnotation(holder, elementToRegisterError, PhpBundle.message("trait.method.0." +
                                                                                "will.not.be.applied.because.it." +
                                                                                "collides.with.1", methodName,
                                                                                PhpLangUtil.toShortName(conflictTraitFqn)));
      }
    }
    usedMethodsFromTraits.put(methodName, traitFqn);
  }

  private static void addAllSuperInterfaces(@NotNull final ClassReference reference, @NotNull final Set<? super String> interfaces) {
    PsiElement phpClass = reference.resolve();

    // Unresolved references add nothing. A class whose FQN is already in the set is not walked
    // again.
    if (phpClass instanceof PhpClass && !interfaces.contains(((PhpClass)phpClass).getFQN())) {
      PhpClassHierarchyUtils.processSuperInterfaces((PhpClass)phpClass, true, true,
                                                    superInterface -> interfaces.add(superInterface.getFQN()));
    }
  }

  /**
   * Null or zero-length ranges are never annotated.
   */
  static void createErrorAnnotation(AnnotationHolder holder, @Nullable ASTNode node, @NotNull @Nls String message) {
    if (node != null && node.getTextLength() != 0) {
      holder.newAnnotation(HighlightSeverity.ERROR, message).range(node).create();
    }
  }

  /**
   * A null or empty range reports nothing. Fixes are attached in the order given.
   */
  static void createErrorAnnotation(AnnotationHolder holder, @Nullable TextRange e, @NotNull @Nls String message, IntentionAction @NotNull ... fixes) {
    if (e == null || e.getLength() == 0) {
      return;
    }

    AnnotationBuilder builder = holder.newAnnotation(HighlightSeverity.ERROR, message).range(e);
    for (IntentionAction fix : fixes) {
      builder = builder.withFix(fix);
    }

    builder.create();
  }

  static void createErrorAnnotation(AnnotationHolder holder, @NotNull PsiElement e, @NotNull @Nls String message, IntentionAction @NotNull ... fixes) {
    createErrorAnnotation(holder, e.getTextRange(), message, fixes);
  }

  /**
   * A getIterator return in an IteratorAggregate subclass must be Traversable or Iterator. Null is
   * accepted, and an untyped argument is not checked. The nullability and void checks apply to any
   * enclosing function.
   */
  @Override
  public void visitPhpReturn(PhpReturn returnStatement) {
    com.jetbrains.php.lang.psi.elements.Function method =
      PhpPsiUtil.getParentOfClass(returnStatement, com.jetbrains.php.lang.psi.elements.Function.class);
    if (method instanceof Method && "getIterator".equals(method.getName())) {
      PhpClass containingClass = ((Method)method).getContainingClass();
      final PhpIndex index = PhpIndex.getInstance(returnStatement.getProject());
      if (containingClass != null && PhpType.findSuper("\\IteratorAggregate", containingClass.getFQN(), index)) {
        PhpTypedElement returnArgument = ObjectUtils.tryCast(returnStatement.getArgument(), PhpTypedElement.class);
        if (returnArgument != null) {
          PhpType returnArgumentType = returnArgument.getType();
          if (!ITERATOR_TRAVERSABLE_TYPE.isConvertibleFromGlobal(returnStatement.getProject(), returnArgumentType)
              && !returnArgumentType.global(returnArgument.getProject()).equals(PhpType.NULL)
            ) {
            createErrorAnnotation(holder, returnArgument, PhpBundle.message("returned.by.iterator.aggregate.should.be.traversable"));
          }
        }
      }
    }

    if (method != null) {
      checkReturnStatementNullability(method, returnStatement, method.getTypeDeclaration());
      checkNoReturnArgumentForVoidFunction(method, returnStatement);
    }
  }

  /**
   * A void function must return no value. The delete fix always comes first; the change-type fix
   * is added only when one is available.
   */
  private void checkNoReturnArgumentForVoidFunction(@NotNull com.jetbrains.php.lang.psi.elements.Function function,
                                                    @NotNull PhpReturn returnStatement) {
    PsiElement returnArgument = returnStatement.getArgument();
    if (returnArgument == null) {
      return;
    }
    if (!PhpIncompatibleReturnTypeInspection.isVoidDeclaredType(function)) {
      return;
    }
    final List<IntentionAction> fixes = new ArrayList<>();
    fixes.add(new PhpDeleteElementQuickFix(returnArgument, PhpBundle.message("quickfix.delete.return.argument")));
    ContainerUtil.addIfNotNull(fixes, getChangeReturnTypeFix(function, returnArgument));
    createErrorAnnotation(holder, returnArgument, PhpBundle.message("php.annotator.void.function.must.not.return.value"),
                          fixes.toArray(IntentionAction.EMPTY_ARRAY));
  }

  @Nullable
  private static IntentionAction getChangeReturnTypeFix(@NotNull com.jetbrains.php.lang.psi.elements.Function function, @Nullable PsiElement returnArgument) {
    if (returnArgument == null) {
      return null;
    }
    // The argument is cast without a check, so callers must pass a PhpTypedElement. Unknown types
    // are dropped before counting.
    PhpType returnArgumentType = ((PhpTypedElement)returnArgument).getType().global(function.getProject()).filterUnknown();

    PhpType typeWithoutNull = returnArgumentType.filterNull();
    // A fix is offered only for a non-void type that, once null is removed, has one member, or
    // several when union types are supported. For example, int|null gives size 1 and gets a fix;
    // int|string gets one only with union types; null alone leaves size 0 and gets none.
    if (!PhpType.VOID.equals(returnArgumentType) &&
        (typeWithoutNull.size() == 1 ||
         typeWithoutNull.size() > 1 && PhpLanguageFeature.UNION_TYPES.isSupported(function.getProject()))) {
        return new PhpChangeReturnTypeAnnotatorFix(returnArgument, function, returnArgumentType);
    }
    return null;
  }

  private void checkReturnStatementNullability(@NotNull com.jetbrains.php.lang.psi.elements.Function function,
                                               @NotNull PhpReturn returnStatement,
                                               @Nullable PhpReturnType returnTypeElement) {
    if (returnTypeElement == null) {
      return;
    }
    PhpType returnType = returnTypeElement.getGlobalType();
    // Only non-void, non-nullable, non-mixed return types forbid null. Generator-like types are
    // skipped below.
    if (!PhpType.intersects(returnType, PhpType.VOID) && !returnType.isNullable() && !returnType.equals(PhpType.MIXED)) {
      if (PhpType.intersects(returnType, GENERATOR_TYPE)) {
        return;
      }

      if (PhpType.intersects(returnType, PROBABLY_GENERATOR_TYPE)) {
        return;
      }

      boolean nullablesSupported = PhpLanguageFeature.NULLABLES.isSupported(function.getProject());
      boolean hasNonNullableSuperMethods = hasNonNullableSuperMethods(function);
      for (PsiElement returnArgument : PhpIncompatibleReturnTypeInspection.collectArgumentsContributingToReturnType(returnStatement.getArgument())) {
        boolean isNull = PhpLangUtil.isNull(returnArgument);
        // The make-nullable fix is offered only when nullable types are supported and no parent
        // method pins a non-nullable type. The error itself is reported either way.
        if (isNull && nullablesSupported && !hasNonNullableSuperMethods) {
          createErrorAnnotation(holder, returnArgument, PhpBundle.message("php.annotator.return.type.non.nullable.null.returned"),
                                new PhpMakeReturnTypeNullableFix(returnArgument));
        }
        else if (isNull) {
          createErrorAnnotation(holder, returnArgument, PhpBundle.message("php.annotator.return.type.non.nullable.null.returned"));
        }
      }
    }
  }

  private static boolean hasNonNullableSuperMethods(@NotNull com.jetbrains.php.lang.psi.elements.Function function) {
    Method method = ObjectUtils.tryCast(function, Method.class);
    if (method == null) return false;
    // processSuperMethods stops with false as soon as a non-trait super method declares a
    // non-empty, non-nullable type, so the negation is true exactly when such a parent exists.
    return !PhpClassHierarchyUtils.processSuperMethods(method, (superMethod, subClass, baseClass) -> {
      // Trait methods are not considered
      if (baseClass.isTrait()) return true;
      return superMethod.getDeclaredType().isEmpty() || superMethod.getDeclaredType().isNullable();
    });
  }

  @Override
  public void visitPhpFunction(com.jetbrains.php.lang.psi.elements.Function function) {
    super.visitPhpFunction(function);

    if (hasYield(function)) {
      checkCorrectReturnGeneratorType(function);
    }
    checkParametersRedefinition(function);

    PhpReturnType returnTypeElement;
    if ((returnTypeElement = function.getTypeDeclaration()) != null) {
      if (FunctionImpl.isShortArrowFunction(function)) {
        checkArrowFunctionReturnType(function, returnTypeElement);
      }
      for (ClassReference classReference : returnTypeElement.getClassReferences()) {
        checkInvalidClassName(classReference);
      }
    }

    // This runs even without a declared type; the callee returns early on null.
    checkVoidFunctionReturnByRef(function, returnTypeElement);
  }

  private void checkVoidFunctionReturnByRef(com.jetbrains.php.lang.psi.elements.Function function, PhpReturnType returnTypeElement) {
    // This applies only to FunctionImpl with a declared type at PHP 8.1 and above. It is a warning
    // with a delete fix, not an error.
    if (function instanceof FunctionImpl && returnTypeElement != null &&
        PhpLanguageLevel.current(returnTypeElement.getProject()).isAtLeast(PhpLanguageLevel.PHP810)) {
      PsiElement returnByRef = ((FunctionImpl)function).getReturnByReferenceTokenFromAST();
      if (returnTypeElement.getType().equals(PhpType.VOID) && returnByRef != null) {
        holder.newAnnotation(HighlightSeverity.WARNING,
                             PhpBundle.message("inspection.message.returning.by.reference.from.void.function.deprecated"))
          .range(returnByRef).withFix(new PhpDeleteElementQuickFix(returnByRef)).create();
      }
    }
  }

  private void checkArrowFunctionReturnType(@NotNull com.jetbrains.php.lang.psi.elements.Function function,
                                            @NotNull PhpReturnType returnTypeElement) {
    if (returnTypeElement.getType().global(function.getProject()).equals(PhpType.VOID)) {
      PhpExpression returnArgument = ObjectUtils.tryCast(FunctionImpl.getShortArrowFunctionArgument(function), PhpExpression.class);

      List<IntentionAction> fixes = new ArrayList<>();
      // The change-return-type fix is listed first when a suitable type can be derived from the
      // arrow body.
      ContainerUtil.addIfNotNull(fixes, getChangeReturnTypeFix(function, returnArgument));
      // The delete fix also removes the preceding colon, so no dangling ":" is left.
      fixes.add(new PhpDeleteElementQuickFix(returnTypeElement, PhpBundle.message("delete.void.return.type"), PhpTokenTypes.opCOLON));

      createErrorAnnotation(holder, returnTypeElement, PhpBundle.message("short.arrow.function.cannot.return.void"),
                            fixes.toArray(IntentionAction.EMPTY_ARRAY));
    }
  }

  private static boolean hasYield(com.jetbrains.php.lang.psi.elements.Function function) {
    // A Ref is used because the anonymous processor cannot assign a local variable.
    var hasYield = Ref.create(Boolean.FALSE);
    PhpControlFlowUtil.processFlow(function.getControlFlow(), new PhpInstructionProcessor() {
      @Override
      public boolean processYieldInstruction(PhpYieldInstruction instruction) {
        hasYield.set(Boolean.TRUE);
        return false; // one yield is enough, stop the traversal
      }
    });
    return hasYield.get();
  }

  @Override
  public void visitPhpMethod(Method method) {
    super.visitPhpMethod(method);

    // PhpDoc-declared methods are skipped by the yield check.
    if (!(method instanceof PhpDocMethod) && hasYield(method)) {
      checkCorrectReturnGeneratorType(method);
    }

    ASTNode nameNode = method.getNameNode();
    PhpReturnType returnType = method.getTypeDeclaration();
    CharSequence name = method.getNameCS();
    if (nameNode != null && returnType != null) {
      boolean isConstructorOrDestructor = PhpLangUtil.equalsMethodNames("__construct", name) ||
                                          PhpLangUtil.equalsMethodNames("__destruct", name);
      // && binds tighter than ||, so constructors and destructors are always flagged, while
      // __clone is flagged only below PHP 8.0.
      if (isConstructorOrDestructor || PhpLangUtil.equalsMethodNames("__clone", name) &&
                                       !PhpLanguageLevel.current(method.getProject()).isAtLeast(PhpLanguageLevel.PHP800)) {

        createErrorAnnotation(holder, returnType, PhpBundle.message("return.type.declaration.is.not.allowed"));
      }
    }
    // Since PHP 8.0 private methods may not be final, with constructors exempt.
    if (method instanceof MethodImpl && PhpLanguageLevel.current(method.getProject()).isAtLeast(PhpLanguageLevel.PHP800) &&
        method.getAccess().isPrivate()) {
        ASTNode kwFinalNode = ((MethodImpl)method).getModifierList().getNode().findChildByType(PhpTokenTypes.kwFINAL);
        PsiElement finalKeyword = kwFinalNode != null ? kwFinalNode.getPsi() : null;
        if (finalKeyword != null && method.getMethodType(false) != Method.MethodType.CONSTRUCTOR) {
          createErrorAnnotation(holder, finalKeyword, PhpBundle.message("private.methods.cannot.be.final"), new PhpDeleteElementQuickFix(finalKeyword));
        }
    }
    if (returnType != null) {
      for (ClassReference classReference : returnType.getClassReferences()) {
        checkInvalidClassName(classReference);
      }
    }
    checkParametersRedefinition(method);
    checkVoidFunctionReturnByRef(method, returnType);
  }

  /**
   * This covers constructors, destructors and every magic method except __call, __callStatic and
   * __invoke.
   */
  static boolean isForbiddenEnumMethodName(CharSequence name) {
    return PhpLangUtil.equalsMethodNames("__construct", name) ||
           PhpLangUtil.equalsMethodNames("__destruct", name) ||
           isForbiddenMagicMethodNameForEnum(name);
  }

  public static boolean isForbiddenMagicMethodNameForEnum(CharSequence name) {
    return PhpLangUtil.isMagicMethod(name) &&
           !"__callStatic".contentEquals(name) &&
           !"__call".contentEquals(name) &&
           !"__invoke".contentEquals(name);
  }

  private void checkParametersRedefinition(@NotNull com.jetbrains.php.lang.psi.elements.Function function) {
    // Duplicate parameter names are reported only at PHP 7.0 and above.
    if (!PhpProjectConfigurationFacade.getInstance(function.getProject()).getLanguageLevel().isAtLeast(PhpLanguageLevel.PHP700)) {
      return;
    }
    Parameter[] parameters = function.getParameters();
    // With zero or one parameter there is nothing to compare.
    if (parameters.length <= 1) {
      return;
    }

    // With exactly two parameters a direct compare is enough. Otherwise every repeat after the
    // first occurrence is flagged, so ($a, $b, $a, $a) marks the third and fourth.
    if (parameters.length == 2 && parameters[0].getName().equals(parameters[1].getName())) {
      createErrorAnnotation(holder, parameters[1], PhpBundle.message("redefinition.of.parameters.is.not.allowed"));
    }
    else {
      Set<String> duplicates = new HashSet<>();
      Arrays.stream(parameters)
        .filter(parameter -> !duplicates.add(parameter.getName()))
        .forEach(parameter -> {
          createErrorAnnotation(holder, parameter, PhpBundle.message("redefinition.of.parameters.is.not.allowed"));
        });
    }
  }

  @Override
  public void visitPhpField(Field field) {
    super.visitPhpField(field);

    PhpClass aClass = field.getContainingClass();
    // Fields are expected to always have a containing class here.
    assert aClass != null;

    if (field.isConstant()) {
      PsiElement defaultValue = field.getDefaultValue();
      if (defaultValue != null && expressionHasReferenceToConstant(field, defaultValue)) {
        // processOverridingMembers returns false once any overriding constant exists. The
        // self-reference is therefore reported only when no subclass overrides the constant.
        boolean hasOverridingConst = !PhpClassHierarchyUtils.processOverridingMembers(field, PhpClassHierarchyUtils.FALSE_PROCESSOR);
        if (!hasOverridingConst) {
          createErrorAnnotation(holder, defaultValue, PhpBundle.message("cannot.declare.self.referencing.constant"));
        }
      }
    }

    PsiElement defaultValue;
    if ((defaultValue = field.getDefaultValue()) != null) {
      if (field.isConstant()) {
        // A constant value must pass both the constant rule and the field-default rule.
        if (!PhpCodeValidationUtil.isAllowedAsConstantValue(defaultValue) ||
            !PhpCodeValidationUtil.isAllowedAsFieldDefaultValue(defaultValue)) {
          createErrorAnnotation(holder, defaultValue,
                                PhpBundle.message("annotation.expression.is.not.allowed.as.class.constant.value"));
        }

        if (PhpLanguageFeature.TYPED_CLASS_CONSTANTS.isSupported(field.getProject())) {
          checkTypedPropertyDefaultValue(field, defaultValue);
        }
      }
      else if (field.isReadonly()) {
        // The move-to-constructor fix is offered only when the constructor does not already assign
        // this field. Otherwise the error has no fix.
        IntentionAction[] quickFixes = !PhpClassImpl.getConstructorAssignmentsPerField(aClass).containsKey(field.getName()) ?
                                       new IntentionAction[]{new PhpInitializePropertyInConstructorQuickFix(defaultValue)} :
                                       IntentionAction.EMPTY_ARRAY;
        createErrorAnnotation(holder, defaultValue, PhpBundle.message("readonly.property.cannot.have.default.value"), quickFixes);
      }
      else {
        if (!PhpCodeValidationUtil.isAllowedAsFieldDefaultValue(defaultValue)) {
          // For promoted constructor parameters, this error is raised only when the value passes
          // isAllowedAsParameterDefaultValue.
          if (!(field instanceof PhpPromotedFieldParameterImpl) || isAllowedAsParameterDefaultValue(defaultValue)) {
            createErrorAnnotation(holder, defaultValue, PhpBundle.message("expression.is.not.allowed.as.field.default.value"));
          }
        }
        else if (PhpLanguageFeature.TYPED_PROPERTIES.isSupported(field.getProject()) &&
                 !(field instanceof PhpPromotedFieldParameterImpl)) {
          checkTypedPropertyDefaultValue(field, defaultValue);
        }
      }
    }
  }

  private static boolean expressionHasReferenceToConstant(@NotNull Field constant, @NotNull PsiElement expression) {
    // The cheap name match runs before resolve(), so only same-named references are resolved.
    return SyntaxTraverser
      .psiTraverser(expression)
      .filter(ClassConstantReference.class)
      .filter((ClassConstantReference e) -> constant.getName().equals(e.getName()))
      .filter((ClassConstantReference e) -> constant.equals(e.resolve()))
      .isNotEmpty();
  }

  private void checkTypedPropertyDefaultValue(@NotNull Field field, @NotNull PsiElement defaultValue) {
    if (!(defaultValue instanceof PhpTypedElement)) {
      return;
    }

    PhpType declaredType = field.getDeclaredType();
    // Untyped and mixed fields accept any default.
    if (declaredType.isEmpty() || declaredType.equals(PhpType.MIXED)) {
      return;
    }

    if (isPropertyDefaultValueTypeCompatible(field, declaredType, defaultValue)) {
      return;
    }

    PhpType defaultValueType = ((PhpTypedElement)defaultValue).getGlobalType();
    // The type may be null. The annotation is still created, just without change-type fixes.
    PhpType type = getCompatibleType(declaredType, defaultValueType);
    createIncompatibleDefaultValueAnnotation(holder, field, declaredType, defaultValue,
                                             getChangeFieldTypeFixes(field, defaultValue, declaredType, type));
  }

  private static IntentionAction[] getChangeFieldTypeFixes(@NotNull Field field,
                                                           @NotNull PsiElement defaultValue,
                                                           @NotNull PhpType declaredType,
                                                           @Nullable PhpType type) {
    // Changing the type is not offered when there is no compatible type, when overriding or
    // overridden members would be affected, or when the declared type has an intersection.
    if (type == null || isInsideHierarchy(field) || declaredType.hasIntersectionType()) {
      return IntentionAction.EMPTY_ARRAY;
    }

    return getChangeTypeFixes(defaultValue, declaredType, type,
                              newType -> new PhpChangeFieldTypeToMatchDefaultValueFix(field, defaultValue, declaredType, newType));
  }

  private static IntentionAction[] getChangeParameterTypeFixes(@NotNull Parameter parameter,
                                                               @NotNull PsiElement defaultValue,
                                                               @NotNull PhpType declaredType,
                                                               @Nullable PhpType type) {
    if (type == null) {
      return IntentionAction.EMPTY_ARRAY;
    }

    Method method = PhpPsiUtil.getParentOfClass(parameter, Method.class);
    // This reads as (method in a hierarchy) || intersection type. A parameter of a plain function,
    // where the method is null, still gets fixes unless its type has an intersection.
    if (method != null && isInsideHierarchy(method) || declaredType.hasIntersectionType()) {
      return IntentionAction.EMPTY_ARRAY;
    }

    return getChangeTypeFixes(defaultValue, declaredType, type,
                              newType -> new PhpChangeParameterTypeToMatchDefaultValueFix(defaultValue, declaredType, newType));
  }

  private static IntentionAction[] getChangeTypeFixes(@NotNull PsiElement defaultValue,
                                                      @NotNull PhpType declaredType,
                                                      @NotNull PhpType type,
                                                      @NotNull Function<? super PhpType, ? extends PhpChangeTypeToMatchDefaultValueFix> typeFixerFactory) {
    boolean atLeast82 = PhpLanguageLevel.current((defaultValue.getProject())).isAtLeast(PhpLanguageLevel.PHP820);
    // Below PHP 8.2 the true type is replaced by bool. For example, int|true becomes int|bool.
    if (!atLeast82 && (type.getTypes().contains("\\true"))) {
      // 'true' isn't available type for PHP < 8.2
      type = type.filter(PhpType.TRUE).add(PhpType.BOOLEAN);
    }

    Collection<IntentionAction> fixes = new ArrayList<>();
    // The first fix always uses the generalised type. With union types it is followed by
    // declared|type, and then by a generalised form of that union when it holds false, or true on
    // 8.2+.
    PhpChangeTypeToMatchDefaultValueFix changeFix = typeFixerFactory.apply(ParameterImpl.generaliseDefaultValueType(type));
    fixes.add(changeFix);

    if (PhpLanguageFeature.UNION_TYPES.isSupported(defaultValue.getProject())) {
      PhpType appendedType = new PhpType().add(declaredType).add(type);
      fixes.add(typeFixerFactory.apply(appendedType));
      if (appendedType.getTypes().contains("\\false") || (atLeast82 && appendedType.getTypes().contains("\\true"))) {
        fixes.add(typeFixerFactory.apply(ParameterImpl.generaliseDefaultValueType(appendedType)));
      }
    }

    return fixes.toArray(IntentionAction.EMPTY_ARRAY);
  }

  /**
   * Private members never count as part of a hierarchy. Otherwise any overriding or overridden
   * member makes this true.
   */
  public static boolean isInsideHierarchy(@NotNull PhpClassMember classMember) {
    if (classMember.getModifier().isPrivate()) {
      return false;
    }

    return !PhpClassHierarchyUtils.processOverridingMembers(classMember, PhpClassHierarchyUtils.FALSE_PROCESSOR) ||
           !PhpClassHierarchyUtils.processSuperMembers(classMember, PhpClassHierarchyUtils.FALSE_PROCESSOR);
  }

  private static void createIncompatibleDefaultValueAnnotation(@NotNull AnnotationHolder holder,
                                                               @NotNull Field field,
                                                               @NotNull PhpType declaredType,
                                                               @NotNull PsiElement defaultValue,
                                                               IntentionAction @NotNull [] fixes) {
    PhpType globalDeclaredType = declaredType.global(defaultValue.getProject());
    // Only the primitive parts of the declared type are kept for the message. Class types give no
    // literal the default value could match.
    PhpType typesThatCanHaveDefaultValue = globalDeclaredType.filterOut(Predicates.not(PhpType::isPrimitiveType));

    if (!typesThatCanHaveDefaultValue.isEmpty()) {
      // When the kept part includes iterable, the message names only its iterable members plus
      // array. For example, "iterable|Foo" is reported as "iterable|array".
      PhpType mustBeType = PhpType.intersects(typesThatCanHaveDefaultValue, PhpType.ITERABLE)
                           ? typesThatCanHaveDefaultValue.filter(PhpType.ITERABLE).add(PhpType.ARRAY)
                           : typesThatCanHaveDefaultValue;
      createErrorAnnotation(holder, defaultValue, PhpBundle.message("php.annotator.typed.property.type.mismatch", mustBeType), fixes);
    }
    else {
      // Reached when nothing primitive remains, such as a pure class type. The 1/0 argument picks
      // the constant or the property wording of the message.
      createErrorAnnotation(holder, defaultValue, PhpBundle.message("php.annotator.typed.property.illegal.value", field.isConstant() ? 1 : 0, globalDeclaredType), fixes);
    }
  }

  @Nullable
  private static PhpType getCompatibleType(@NotNull PhpType declaredType, @NotNull PhpType defaultValueType) {
    // Only a single, unambiguous default type can be mapped. Null means no compatible type can be
    // derived.
    if (defaultValueType.size() != 1 || defaultValueType.isAmbiguous()) {
      return null;
    }

    // Any array type collapses to plain array, so int[] and string[] both give array.
    if (PhpType.isArray(defaultValueType)) return PhpType.ARRAY;
    if (PhpType.NULL.equals(defaultValueType)) {
      // A null default makes the declared type nullable instead of replacing it.
      return new PhpType()
        .add(declaredType)
        .add(PhpType.NULL);
    }

    return defaultValueType;
  }

  public static boolean isPropertyDefaultValueTypeCompatible(Field field,
                                                             @NotNull PhpType fieldDeclaredType,
                                                             @Nullable PsiElement defaultValue) {
    // A member without a default value never conflicts with its type.
    if (defaultValue == null) return true;

    fieldDeclaredType = fieldDeclaredType.global(field.getProject());

    // A null default is accepted only when the type is nullable or includes mixed.
    if (PhpLangUtil.isNull(defaultValue) && !fieldDeclaredType.isNullable()
        && !PhpType.intersects(fieldDeclaredType, PhpType.MIXED)) {
      return false;
    }

    // The last argument is false only for promoted constructor parameters.
    return isParameterDefaultValueCompatibleWithType(defaultValue,  fieldDeclaredType,
                                                     !(field instanceof PhpPromotedFieldParameterImpl));

  }

  public static boolean falseTrueAndBooleanNonCompatible(@NotNull PhpType fieldDeclaredType, @NotNull PhpType defaultValueType) {
    // This catches a bool-typed default on a field declared as false or true. For example, a
    // "false" type with a bool default is incompatible.
    return (fieldDeclaredType.getTypes().contains("\\false") || fieldDeclaredType.getTypes().contains("\\true"))
           && defaultValueType.equals(PhpType.BOOLEAN);
  }

  public static TextAttributesKey getInstanceFieldHighlightingData(@Nullable Field field) {
    // A missing field is highlighted as public.
    return switch (field != null ? field.getModifier().getAccess() : PhpModifier.Access.PUBLIC) {
      case PROTECTED -> PhpHighlightingData.PROTECTED_INSTANCE_FIELD;
      case PRIVATE -> PhpHighlightingData.PRIVATE_INSTANCE_FIELD;
      case PUBLIC -> PhpHighlightingData.INSTANCE_FIELD;
    };
  }

  @Override
  public void visitPhpConstant(Constant constant) {
    super.visitPhpConstant(constant);

    if (constant instanceof PhpDefineImpl) {
      final PsiElement[] parameters = ((PhpDefineImpl) constant).getParameters();

      // For define(name, value) the value is the second argument. Calls with fewer arguments are
      // not checked here.
      if (parameters.length > 1) {
        final PsiElement value = parameters[1];

        if (!allowedDefineValue(value)) {
          createErrorAnnotation(holder, value, PhpBundle.message("constants.may.only.evaluate.to.scalar.values.arrays.or.resources"));
        }
      }
    }
    else {
      final String constantName = constant.getName();

      // The name is still checked for value and placement after this error.
      if (PhpLangUtil.isBuiltInConstant(constantName)) {
        createErrorAnnotation(holder, constant, PhpBundle.message("cannot.redeclare.constant.0", constantName));
      }

      final PsiElement value = constant.getValue();
      if (value != null && !PhpCodeValidationUtil.isAllowedAsConstantValue(value)) {
        createErrorAnnotation(holder, value, PhpBundle.message("expression.is.not.allowed.as.constant.value"), getFix(constant));
      }
      if (notAllowedConstantDeclarationPlace(constant)) {
        createErrorAnnotation(holder, constant,
                              PhpBundle.message("constants.defined.using.the.const.keyword.must.be.declared.at.the.top.level.scope"), getFix(constant));
      }
    }
  }

  /**
   * Replacing const with define() is offered only when define() would accept the same value.
   */
  private static IntentionAction[] getFix(final Constant constant) {
    final PsiElement value = constant.getValue();
    return value != null && allowedDefineValue(value) ? new IntentionAction[]{new PhpReplaceWithDefineQuickFix(constant)}
                                                      : IntentionAction.EMPTY_ARRAY;
  }

  private static boolean allowedDefineValue(PsiElement value) {
    // From PHP 8.1 on, every define() value passes this check.
    if (PhpLanguageLevel.current(value.getProject()).isAtLeast(PhpLanguageLevel.PHP810)) {
      return true;
    }

    // "new" with a named class is accepted. An anonymous class, whose first child is the class
    // itself, falls through to the type check, which rejects it.
    if (value instanceof NewExpression && !(((NewExpression)value).getFirstPsiChild() instanceof PhpClass)) {
      return true;
    }

    final PhpIndex index = PhpIndex.getInstance(value.getProject());
    final PhpType type = new PhpType().add(value).global(value.getProject());

    // An unresolved, empty type is accepted. Otherwise one allowed member type is enough.
    return type.isEmpty() || ContainerUtil.exists(type.getTypes(), t -> allowedDefineValueType(index, t));
  }

  private static boolean allowedDefineValueType(PhpIndex index, String t) {
    if (PhpType.isAnonymousClass(t)) {
      return false;
    }

    // Scalars, arrays and plural primitives pass. Class types pass unless
    // nonPrimitiveWithoutToString reports them.
    return PhpType.isNotExtendablePrimitiveType(t) || PhpType.isArray(t) || PhpType.isPluralPrimitiveType(t) ||
           !PhpType.nonPrimitiveWithoutToString(t, index);
  }

  /**
   * A const nested in any named element except a namespace, or inside a control statement or try
   * block, is not at the top level.
   */
  public static boolean notAllowedConstantDeclarationPlace(Constant constant) {
    final PhpNamedElement namedElement = PhpPsiUtil.getParentOfClass(constant, true, PhpNamedElement.class);
      return  (namedElement != null && !(namedElement instanceof PhpNamespace)) ||
              PhpPsiUtil.getParentByCondition(constant, true, NOT_ALLOWED_STATEMENT) != null;
  }

  @Override
  public void visitPhpModifierList(PhpModifierList modifierList) {
    super.visitPhpModifierList(modifierList);

    final PsiElement parent = modifierList.getParent();
    if (parent instanceof Method) {
      checkMemberModifiers((Method) parent, modifierList, holder);
    }
  }

  @Override
  public void visitPhpNewExpression(NewExpression expression) {
    super.visitPhpNewExpression(expression);

    final ClassReference classReference = expression.getClassReference();
    final PhpClass containingClass = PhpPsiUtil.getParentOfClass(expression, PhpClass.class);

    // "new static" is skipped because it names no fixed class to resolve.
    if (classReference != null && !PhpLangUtil.equalsClassNames("static", classReference.getName())) {
      final var elements = ClassReferenceImpl.resolveGlobal(classReference, classReference.getName(), classReference.getNamespaceName(), true);
      final Collection<PhpClass> classes = StreamEx.of(elements).select(PhpClass.class).collect(Collectors.toSet());

      // This runs only when every resolved element is a class. All candidates must then share the
      // same kind before an error is shown, so ambiguous resolution stays silent.
      if (!classes.isEmpty() && classes.size() == elements.size()) {
        final PhpClass clazz = ContainerUtil.getFirstItem(classes);

        if (ContainerUtil.and(classes, c -> c.isInterface())) {
          createErrorAnnotation(holder, expression, PhpBundle.message("annotation.new.expression.interface", clazz.getName()));
        }
        else if (ContainerUtil.and(classes, c -> c.isTrait()) && !PhpLangUtil.equalsClassNames("self", classReference.getName())) {
          createErrorAnnotation(holder, expression, PhpBundle.message("annotation.new.expression.trait", clazz.getName()));
        }
        else if (ContainerUtil.and(classes, c -> c.isAbstract())) {
          createErrorAnnotation(holder, expression, PhpBundle.message("annotation.new.expression.abstract", clazz.getName()));
        }
        else if (ContainerUtil.and(classes, c -> c.isEnum())) {
          createErrorAnnotation(holder, expression, PhpBundle.message("annotation.new.expression.enum", clazz.getName()));
        }


        // This runs apart from the kind chain above, so an abstract class with a private
        // constructor gets both errors. The message names the class that declares the constructor,
        // which may be a parent.
        if (ContainerUtil.and(classes, c -> inaccessibleConstructorExists(containingClass, c))) {
          final Method constructor = clazz.getConstructor();
          final PhpClass constructorClass = constructor != null ? constructor.getContainingClass() : null;

          if (constructorClass != null) {
            createErrorAnnotation(holder, expression,
                                  PhpBundle.message("call.to.0.1.construct.from.invalid.context",
                                                    constructor.getAccess(), constructorClass.getName()));
          }
        }
      }
    }

    final ParameterList parameterList = expression.getParameterList();

    // "new Foo(...)" is first-class callable syntax, which PHP does not allow for "new".
    if (hasOnlyVariadicOperator(parameterList)) {
      PsiElement problemElement = parameterList.getFirstChild();
      createErrorAnnotation(holder, problemElement, PhpBundle.message("cannot.create.closure.for.new.expression"),
                            new PhpReplaceFirstClassCallableInNewExpressionQuickFix(
                              expression));
    }
  }

  /**
   * True only when "..." is the first child and nothing but whitespace follows it.
   */
  static boolean hasOnlyVariadicOperator(@Nullable PhpPsiElement elementsList) {
    if (elementsList == null) {
      return false;
    }
    return PhpPsiUtil.isOfType(elementsList.getFirstChild(), PhpTokenTypes.opVARIADIC) &&
           PhpPsiUtil.getNextSiblingIgnoreWhitespace(elementsList.getFirstChild(), true) == null;
  }

  private static boolean inaccessibleConstructorExists(PhpClass containingClass, PhpClass clazz) {
    final Method constructor = clazz.getConstructor();
    return constructor != null && !constructorAccessibleInContext(constructor, containingClass);
  }

  @Override
  public void visitPhpTraitUseRule(PhpTraitUseRule traitUseRule) {
    super.visitPhpTraitUseRule(traitUseRule);
    String alias = traitUseRule.getAlias();
    if (alias != null) {
      final MethodReference methodReference = traitUseRule.getOriginalReference();
      if (methodReference != null) {
        final ClassReference originalTraitReference = ObjectUtils.tryCast(methodReference.getFirstPsiChild(), ClassReference.class);
        if (originalTraitReference != null) {
          final PhpClass aClass = ObjectUtils.tryCast(originalTraitReference.resolve(), PhpClass.class);
          // An alias may not reuse the name of a method the original trait already declares.
          if (aClass != null && aClass.findMethodByName(alias) != null) {
            createErrorAnnotation(holder, traitUseRule.getNameNode(), PhpBundle.message("trait.already.contains.method", aClass.getName(), alias));
          }
        }
      }
    }

    // For an "as" rule with an unqualified method, the method is ambiguous when it resolves in
    // more than one trait. Each fix qualifies the reference with one of those traits.
    if (!traitUseRule.isInsteadOf()) {
      if (traitUseRule.getAlias() != null)
      {
        final MethodReference reference = traitUseRule.getOriginalReference();
        if (reference == null || reference.getFirstPsiChild() instanceof ClassReference) {return;}
        final List<String> traitsNamesWithResolvedMethod = StreamEx.of(reference.multiResolve(false))
            .map(ResolveResult::getElement)
            .select(Method.class)
            .map(PhpClassMember::getContainingClass)
            .nonNull()
            .map(PhpClass::getName)
            .collect(Collectors.toList());

        final String name = reference.getName();
        if (traitsNamesWithResolvedMethod.size() > 1) {
          final IntentionAction[] fixes = ContainerUtil.map2Array(traitsNamesWithResolvedMethod, IntentionAction.class, PhpMakeReferenceAbsoluteQuickFix::new);
          createErrorAnnotation(holder, reference,
                                PhpBundle.message("an.alias.was.defined.for.method.0.which.exists.in.1", name, StringUtil.join(traitsNamesWithResolvedMethod, ", ")),
                                fixes);
        }
      }

      // Alias rules end here. Everything below handles "insteadof".
      return;
    }

    final Collection<ClassReference> overrides = traitUseRule.getOverrides();
    // The error is reported, and the remaining checks still run.
    if (overrides.isEmpty()) {
      createErrorAnnotation(holder, traitUseRule, PhpBundle.message("target.trait.should.be.specified"));
    }

    final MethodReference methodReference = traitUseRule.getOriginalReference();
    if (methodReference == null) {
      return;
    }
    checkRequiredTraitsArePresent(overrides, methodReference);

    final ClassReference originalTraitReference = ObjectUtils.tryCast(methodReference.getFirstPsiChild(), ClassReference.class);
    if (originalTraitReference == null) {
      // A zero-length reference has no text to mark, so no annotation is created.
      if (methodReference.getTextLength() != 0) {
        holder
          .newAnnotation(HighlightSeverity.ERROR,
                         PhpBundle.message("inspection.message.absolute.method.reference.should.be.specified.for.insteadof.trait.use.rule"))
          .range(methodReference)
          .withFix(new PhpReplaceTraitMethodReferenceWithAbsoluteIntentionAction(methodReference))
          .create();
      }
      return;
    }

    final PhpClass originalTrait = ObjectUtils.tryCast(originalTraitReference.resolve(), PhpClass.class);
    if (originalTrait == null) {
      return;
    }

    // A trait cannot be listed as replacing its own method.
    for (ClassReference override : overrides) {
      if (PhpClassHierarchyUtils.classesEqual(ObjectUtils.tryCast(override.resolve(), PhpClass.class), originalTrait)) {
        createErrorAnnotation(holder, override, PhpBundle.message("method.0.can.t.be.overridden.with.same.trait.1",
                                                                  methodReference.getName(), originalTrait.getName()));
      }
    }
  }

  /**
   * Each trait named after "insteadof" must be used by the enclosing class. Names compare
   * case-insensitively, as PHP class names do. If the class uses no traits, each one named is reported.
   */
  public void checkRequiredTraitsArePresent(Collection<? extends ClassReference> overrides, MethodReference methodReference) {
    final PhpClass containingClass = PhpPsiUtil.getParentOfClass(methodReference, PhpClass.class);

    if (containingClass != null) {
      final Collection<String> usedTraitNames = CollectionFactory.createCaseInsensitiveStringSet();
      ContainerUtil.addAll(usedTraitNames, containingClass.getTraitNames());

      for (ClassReference override : overrides) {
        final String fqn = override.getFQN();
        if (fqn != null && !usedTraitNames.contains(fqn)) {
          createErrorAnnotation(holder, override,
                                PhpBundle.message("required.trait.0.wasn.t.added.to.1",
                                                  PhpLangUtil.toShortName(fqn), PhpLangUtil.toShortName(containingClass.getFQN())),
                                new PhpAddTraitUseRuleQuickFix(fqn));
        }
      }
    }
  }

  public static boolean constructorAccessibleInContext(@NotNull Method constructor, @Nullable PhpClass contextClass) {
    // The constructor is accessible unless the strictest access reachable from the context is
    // weaker than the constructor's own access.
    return !getStrictestAccessibleInContextReferenceAccess(
      constructor.getContainingClass(),      contextClass, constructor.getName()).isWeakerThan(constructor.getAccess());
  }

  @Override
  public void visitPhpThrowExpression(PhpThrowExpression throwExpression) {
    super.visitPhpThrowExpression(throwExpression);

    PhpTypedElement argument = throwExpression.getArgument();
    if (argument != null && !isCouldBeDerivedFromException(throwExpression.getProject(), argument)) {
      // A bad thrown type is an error, while a bad caught type below is only a warning.
      createErrorAnnotation(holder, argument, PhpBundle.message("inspection.wrong.exception.type.problem.throw"));
    }
  }

  @Override
  public void visitPhpCatch(Catch phpCatch) {
    super.visitPhpCatch(phpCatch);

    for (ClassReference exceptionType : phpCatch.getExceptionTypes()) {
      if (exceptionType != null && !isCouldBeDerivedFromException(phpCatch.getProject(), exceptionType)) {
        holder
          .newAnnotation(HighlightSeverity.WARNING, PhpBundle.message("inspection.wrong.exception.type.problem.catch"))
          .range(exceptionType)
          .create();
      }
    }
  }

  @Override
  public void visitPhpStringLiteralExpression(StringLiteralExpression expression) {
    super.visitPhpStringLiteralExpression(expression);

    // Every embedded part of the literal must be a plain variable with no children, or start with
    // an element that interpolation allows.
    for (PhpPsiElement child = expression.getFirstPsiChild(); child != null; child = child.getNextPsiSibling()) {
      final PhpPsiElement firstChild = child.getFirstPsiChild();

      IElementType firstElementType = child.getFirstChild().getNode().getElementType();
      boolean allowedElement = child instanceof Variable && firstChild == null ||
                               firstChild != null && possiblePartOfStringInterpolation(firstChild.getClass(), firstElementType);

      if (!allowedElement) {
        createErrorAnnotation(holder, child, PhpBundle.message("only.simple.expressions.are.allowed"));
      }
    }

    if (expression.isHeredoc()) {
      Pair<TextRange, @Nls String> validationMessage = PhpFlexibleHeredocHelper.validateHeredocIndentation(expression);
      if (validationMessage != null) {
        // The helper returns a range relative to the literal, so it is shifted to file offsets.
        // For example, 4..8 in a literal starting at 100 becomes 104..108.
        holder.newAnnotation(HighlightSeverity.ERROR, validationMessage.second)
          .range(validationMessage.first.shiftRight(expression.getTextRange().getStartOffset()))
          .create();
      }
    }
    super.visitPhpStringLiteralExpression(expression);
  }

  public static boolean possiblePartOfStringInterpolation(Class<? extends PsiElement> element, IElementType firstElementType) {
    // Variables, array access and nested strings are always allowed. Field, method and function
    // references are allowed only when the part does not start with "${" or a variable node.
    return Variable.class.isAssignableFrom(element) || ArrayAccessExpression.class.isAssignableFrom(element) ||
           StringLiteralExpression.class.isAssignableFrom(element) ||
           !PhpTokenTypes.DOLLAR_LBRACE.equals(firstElementType) && !PhpStubElementTypes.VARIABLE.equals(firstElementType) && (
             FieldReference.class.isAssignableFrom(element) || MethodReference.class.isAssignableFrom(element) ||
             FunctionReference.class.isAssignableFrom(element));
  }

  /**
   * Returns false only when the type is not convertible to Throwable, every non-primitive member
   * resolves to at least one class, and no member also resolves to an interface. Unknown names and
   * interfaces are treated as possibly Throwable.
   */
  public static boolean isCouldBeDerivedFromException(@NotNull Project project, @NotNull PhpTypedElement typedElement) {
    PhpType t = typedElement.getType();
    PhpIndex phpIndex = PhpIndex.getInstance(project);
    if (!PhpType.THROWABLE.isConvertibleFromGlobal(project, t)) {
      for (String type : t.global(project).getTypes()) {
        if (!PhpType.isPrimitiveType(type)) {
          if (phpIndex.getClassesByFQN(type).isEmpty()) {
            return true;
          }
          if (!phpIndex.getInterfacesByFQN(type).isEmpty()) {
            return true;
          }
        }
      }
    }
    else {
      return true;
    }

    return false;
  }

  @Override
  public void visitPhpParameter(Parameter parameter) {
    super.visitPhpParameter(parameter);

    PsiElement method = PhpPsiUtil.getParentOfClass(parameter, Method.class);
    if (method instanceof PhpDocMethod) {
      return;
    }

    // Set when an error has already been reported on the default value, so the typed-property
    // check below does not report the same value a second time.
    boolean parameterTypeIsIncompatible = false;

    PsiElement defaultValue = parameter.getDefaultValue();
    if (defaultValue != null) {
      if (parameter.isVariadic()) {
        createErrorAnnotation(holder, defaultValue, PhpBundle.message("variadic.parameter.cannot.have.a.default.value"));
      }

      if (!isAllowedAsParameterDefaultValue(defaultValue)) {
        createErrorAnnotation(holder, defaultValue, PhpBundle.message("expression.is.not.allowed.as.parameter.default.value"));
        parameterTypeIsIncompatible = true;
      }
      else if (!parameter.isVariadic() && defaultValue instanceof PhpTypedElement) {
        parameterTypeIsIncompatible = checkParameterTypeCompatibility(parameter, (PhpTypedElement)defaultValue);
      }
    }

    if (parameter.isVariadic() && parameter.getNextPsiSibling() != null) {
      createErrorAnnotation(holder, parameter, PhpBundle.message("only.the.last.parameter.can.be.variadic"));
    }

    for (PsiElement child = parameter.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof PhpTypeDeclaration) {
        for (ClassReference classReference : ((PhpTypeDeclaration)child).getClassReferences()) {
          checkParameterClassReference(classReference);
        }
      }
    }

    if ("this".equals(parameter.getName())) {
      createErrorAnnotation(holder, parameter, PhpBundle.message("cannot.use.this.as.parameter"));
    }

    if (parameter.isPromotedField()) {
      // The casts assume every promoted field parameter is a PhpPromotedFieldParameterImpl.
      if (((PhpPromotedFieldParameterImpl)parameter).isReadonly() && parameter.getTypeDeclaration() == null) {
        createErrorAnnotation(holder, parameter.getNameNode(), PhpBundle.message("readonly.property.must.have.type"));
      }

      // Runs only when the default passed the parameter-type check, so one bad default gets one
      // error.
      if (defaultValue != null && parameter.getTypeDeclaration() != null && !parameterTypeIsIncompatible) {
        checkTypedPropertyDefaultValue((PhpPromotedFieldParameterImpl)parameter, defaultValue);
      }

      com.jetbrains.php.lang.psi.elements.Function parentFunction = PhpPsiUtil.getParentOfClass(parameter, com.jetbrains.php.lang.psi.elements.Function.class);
      if (parentFunction instanceof Method && ((Method)parentFunction).getMethodType(false) == Method.MethodType.CONSTRUCTOR) {
        if (((Method) parentFunction).isAbstract()) {
          createErrorAnnotation(holder, parameter, PhpBundle.message("cannot.declare.promoted.property.in.an.abstract.constructor"));
        }
        else if (parameter.isVariadic()) {
          createErrorAnnotation(holder, parameter, PhpBundle.message("cannot.declare.variadic.promoted.property"));
        }
      }
      else {
        createErrorAnnotation(holder, parameter, PhpBundle.message("cannot.declare.promoted.property.outside.a.constructor"));
      }

      checkPromotedPropertyModifiers(parameter);
    }

    highlightInfo(parameter.getNameNode(), PhpHighlightingData.PARAMETER);
  }

  private static boolean isAllowedAsParameterDefaultValue(PsiElement defaultValue) {
    return (defaultValue instanceof ArrayCreationExpression && PhpCodeValidationUtil.isAllowedAsFieldDefaultValue(defaultValue)) ||
           PhpCodeValidationUtil.isAllowedAsConstantValue(defaultValue);
  }

  private void checkPromotedPropertyModifiers(Parameter parameter) {
    PsiElement child = parameter.getFirstChild();
    int visibilityMod = 0;
    int readonlyMod = 0;
    Project project = parameter.getProject();
    for (; child != null; child = child.getNextSibling()) {
      // Catches variable modifiers that are not visibility modifiers. Only `var` also gets a
      // "replace with public" fix.
      if (PhpPsiUtil.isOfType(child, PhpTokenTypes.tsVARIABLE_MODIFIERS) && !PhpPsiUtil.isOfType(child, PhpTokenTypes.tsVISIBILITY_MODIFIERS)) {
        PhpDeleteElementQuickFix deleteElementQuickFix = new PhpDeleteElementQuickFix(child);
        IntentionAction[] fixes;
        if (PhpPsiUtil.isOfType(child, PhpTokenTypes.kwVAR)) {
          fixes = new IntentionAction[]{deleteElementQuickFix, new PhpReplaceWithPublicQuickFix(child)};
        }
        else {
          fixes = new IntentionAction[]{deleteElementQuickFix};
        }
        createErrorAnnotation(holder, child,
                              PhpBundle.message("only.visibility.modifiers.can.be.applied.to.promoted.property"), fixes);
      }

      // The first visibility modifier is accepted; the second and each later one is reported with
      // its own delete fix. The counter only grows on visibility tokens because of
      // short-circuiting.
      if (PhpPsiUtil.isOfType(child, PhpTokenTypes.tsVISIBILITY_MODIFIERS) && !PhpModifierListImpl.isSetOperationModifier(child)
          && ++visibilityMod > 1) {
        createErrorAnnotation(holder, child, PhpBundle.message("multiple.modifiers.are.not.allowed"),
                              new PhpDeleteElementQuickFix(child));
      }

      // Same rule for readonly: only the first occurrence is allowed.
      if (isReadonlyKeyword(project, child.getNode())) {
        if (++readonlyMod > 1) {
          createErrorAnnotation(holder, child, PhpBundle.message("multiple.modifiers.are.not.allowed"),
                                new PhpDeleteElementQuickFix(child));
        }
      }
    }
  }

  /**
   * Returns true when an error was reported, meaning the type is incompatible, and false when the
   * default fits.
   */
  private boolean checkParameterTypeCompatibility(Parameter parameter, PhpTypedElement defaultValue) {
    PhpType parameterType = parameter.getDeclaredType().global(parameter.getProject());
    if (isParameterDefaultValueCompatibleWithType(defaultValue, parameterType, false)) {
      return false;
    }

    PhpType defaultValueType = defaultValue.getGlobalType();
    PhpType compatibleType = getCompatibleType(parameterType, defaultValueType);
    IntentionAction[] fixes = getChangeParameterTypeFixes(parameter, defaultValue, parameterType, compatibleType);

    createErrorAnnotation(holder, defaultValue,
                          PhpBundle.message("argument.passed.must.be.of.the.type.0.1.given", parameterType, defaultValueType),
                          fixes);
    return true;
  }

  public static boolean isParameterDefaultValueCompatibleWithType(PsiElement defaultValue, PhpType parameterType, boolean strict) {
    // A parameter with no declared type accepts any default.
    if (parameterType.isEmpty()) {
      return true;
    }

    PhpType defaultValueType = new PhpType().add(defaultValue).global(defaultValue.getProject());
    return isDefaultValueCompatibleWithParameterType(defaultValue.getProject(), parameterType,defaultValue, defaultValueType, strict);
  }

  public static boolean isDefaultValueCompatibleWithParameterType(@NotNull Project project, @NotNull PhpType parameterType, @NotNull PsiElement defaultValue,
                                                                  @NotNull PhpType defaultValueType, boolean strict) {
    return isDefaultValueCompatibleWithParameterType(project, parameterType, defaultValueType, strict,
                                                     isComputableCompileTimeDefaultValue(defaultValue));
  }

  public static boolean isDefaultValueCompatibleWithParameterType(@NotNull Project project, @NotNull PhpType parameterType,
                                                                  @NotNull PhpType defaultValueType, boolean strict,
                                                                  boolean isComputableCompileTimeDefaultValue) {
    // An empty type or exactly `mixed` accepts any default value type.
    if (parameterType.isEmpty() || parameterType.equals(PhpType.MIXED)) {
      return true;
    }
    
    // A nullable default, such as `null`, is rejected by a declaration that is a single
    // intersection type. Otherwise it is accepted if it is compile-time computable, if the
    // parameter is nullable, if the types overlap, or if the parameter includes mixed.
    if (defaultValueType.isNullable()) {
      if (parameterType.hasIntersectionType() && parameterType.size() == 1) {
        return false;
      }

      return isComputableCompileTimeDefaultValue
             || parameterType.isNullable()
             || PhpType.intersects(parameterType, defaultValueType)
             || PhpType.intersects(PhpType.MIXED, parameterType);
    }

    if (falseTrueAndBooleanNonCompatible(parameterType, defaultValueType)) {
      return false;
    }

    if (defaultValueType.isNullable()) {
      return parameterType.isNullable();
    }

    // Compatible when at least one non-null member of the parameter type accepts the default. In
    // strict mode a member must also match the default type's text exactly.
    return ContainerUtil.exists(parameterType.filterNull().getTypes(), type -> {
      if (strict && !type.equals(defaultValueType.toString())) {
        return false;
      }
      PhpType resolvedParameterType = new PhpType().add(type);

      // A member that is exactly `false` accepts the default only when it is compile-time
      // computable.
      if (PhpType.intersects(resolvedParameterType, PhpType.FALSE) && resolvedParameterType.size() == 1 &&
          !isComputableCompileTimeDefaultValue) {
        return false;
      }

      return PhpType.intersects(resolvedParameterType, defaultValueType) ||
             PhpType.intersects(PhpType.MIXED, defaultValueType)
             || resolvedParameterType.isConvertibleFromGlobal(project, defaultValueType);
    });
  }

  private void checkParameterClassReference(ClassReference classReference) {
    checkInvalidClassName(classReference);
    if (isStaticKeywordClassReference(classReference)) {
      createErrorAnnotation(holder, classReference, PhpBundle.message("static.is.not.allowed.in.parameter.type.declaration"));
    }
  }

  @Override
  public void visitPhpTypeDeclaration(PhpTypeDeclaration typeDeclaration) {
    if (PhpLanguageFeature.INTERSECTION_AND_UNION_IN_SAME_TYPE.isSupported(typeDeclaration.getProject())) {
      checkCorrectIntersectionAndUnionGroupUsage(typeDeclaration);
    }

    if (typeDeclaration instanceof PhpBackedEnumTypeImpl) {
      PhpType type = typeDeclaration.getGlobalType();

      // An empty backing type is left alone. Anything other than exactly int or string is
      // reported, and both replacements are offered.
      if (!type.isEmpty() && !type.equals(PhpType.INT) && !type.equals(PhpType.STRING)) {
        createErrorAnnotation(holder, typeDeclaration, PhpBundle.message("enum.backing.type.must.be.int.or.string"),
                              new PhpUpdateTypeDeclarationQuickFix(typeDeclaration, PhpType.STRING),
                              new PhpUpdateTypeDeclarationQuickFix(typeDeclaration, PhpType.INT));
      }
    }

    boolean isUnionTypeSupported = PhpLanguageFeature.UNION_TYPES.isSupported(typeDeclaration.getProject());
    boolean isIntersectionTypeSupported = PhpLanguageFeature.INTERSECTION_TYPES.isSupported(typeDeclaration.getProject());
    boolean isIntersectionType = typeDeclaration.isIntersection();
    Collection<ClassReference> classReferences = typeDeclaration.getClassReferences();

    checkFalseAndTrueInSameType(typeDeclaration, classReferences);
    boolean haveNullReference = ContainerUtil.exists(classReferences, element -> "null".equalsIgnoreCase(element.getName()));
    // Reports `?null`: a lone null reference combined with the nullable mark.
    if (haveNullReference && classReferences.size() == 1 && typeDeclaration.isNullable()) {
      // Nullable 'null' type is invalid
      createErrorAnnotation(holder, typeDeclaration.getFirstChild(),
                            PhpBundle.message("null.cannot.be.marked.as.nullable"),
                            new PhpDeleteElementQuickFix(typeDeclaration.getFirstChild()));
    }

    for (ClassReference reference : classReferences) {
      boolean isVoid = isVoid(reference);

      // By precedence, this is (void in a return type) or (mixed), and either one only counts when
      // other types are present. A void in a non-return union falls through to the next branch.
      if (isUnionTypeSupported && (isVoid && typeDeclaration instanceof PhpReturnType || reference.resolveLocalType().equals(PhpType.MIXED))
          && classReferences.size() > 1) {
        // void or mixed type must be declared alone
        createErrorAnnotation(holder, reference, PhpBundle.message(
          "can.only.be.used.as.standalone.type", StringUtil.capitalize(reference.getText())), getFixesForIncorrectVoidUsages(typeDeclaration, reference));
      }
      else if (isVoid && !(typeDeclaration instanceof PhpReturnType) &&
               PhpLanguageFeature.RETURN_VOID.isSupported(typeDeclaration.getProject())) {
        // void type can only be used as return type
        createErrorAnnotation(holder, reference, PhpBundle.message("void.can.only.be.used.as.return.type"),
                              getFixesForIncorrectVoidUsages(typeDeclaration, reference));
      }
      else if (PhpLanguageFeature.RETURN_NEVER.isSupported(typeDeclaration.getProject()) &&
               reference.resolveLocalType().equals(PhpType.NEVER)) {
        // never type must be declared alone and only as return type
        if (classReferences.size() > 1) {
          createErrorAnnotation(holder, reference,
                                PhpBundle.message("can.only.be.used.as.standalone.type",
                                                  StringUtil.capitalize(reference.getText())));
        }
        else if (!(typeDeclaration instanceof PhpReturnType)) {
          createErrorAnnotation(holder, reference, PhpBundle.message("never.can.only.be.used.as.return.type"));
        }
      }

      // A reference with array brackets, such as `int[]`, is only valid in doc types. Here the
      // range runs up to the last bracket.
      if (getPluralDimension(reference) > 0) {
        createErrorAnnotation(holder, getRangeUntilLastBracket(reference), PhpBundle.message("plural.types.are.not.allowed.in.real.types"),
                              PhpRemoveBracketsFix.INSTANCE, PhpUpdateTypeFix.INSTANCE);
      }

      if (isIntersectionTypeSupported && isIntersectionType && !isTypeCanBePartOfIntersection(reference)) {
        ArrayList<IntentionAction> fixes = new ArrayList<>();
        // The change-type fix is withheld only when the reference is not nullable, a null
        // reference is present, and there are at most two references.
        if (reference.getType().isNullable() || !haveNullReference || classReferences.size() > 2) {
          fixes.add(new PhpChangeTypeQuickFix(reference, null));
        }

        createErrorAnnotation(holder, reference, PhpBundle.message(
          "type.0.cannot.be.part.of.an.intersection.type", reference.getText()), fixes.toArray(IntentionAction.EMPTY_ARRAY));
      }
    }

    if (isUnionTypeSupported) {
      if (classReferences.size() > 1) {
        // Mixing `&` and `|` without grouping. The grouping fix is offered only when DNF types are
        // supported and no group exists yet.
        if (isIntersectionType && PhpPsiUtil.getChildOfType(typeDeclaration, PhpTokenTypes.opBIT_OR) != null) {
          IntentionAction[] fixes = PhpLanguageFeature.INTERSECTION_AND_UNION_IN_SAME_TYPE.isSupported(typeDeclaration.getProject()) &&
                                    PhpPsiUtil.getChildOfType(typeDeclaration, PhpElementTypes.CLASS_REFERENCES_GROUP) == null
                                    ? new IntentionAction[]{new PhpGroupIntersectionTypesQuickFix(typeDeclaration)}
                                    : IntentionAction.EMPTY_ARRAY;
          // you cannot use & and | together in union types
          createErrorAnnotation(holder, typeDeclaration, PhpBundle.message("cannot.mix.amp.and.pipe.in.type.declaration"),
                                fixes);
        }

        checkDuplicateTypes(typeDeclaration);

        boolean nullReferenceExists = ((PhpTypeDeclarationImpl)typeDeclaration).findNullReference() != null;

        // In a type with several members, every `?` token is passed to the nullability check.
        SyntaxTraverser.psiApi().children(typeDeclaration)
          .filter(element -> PhpPsiUtil.isOfType(element, PhpTokenTypes.opQUEST))
          .forEach(child -> registerInvalidNullabilityNotationError(child, nullReferenceExists, isIntersectionType));
      }
      else if (typeDeclaration.isNullable() && classReferences.size() == 1 &&
               ContainerUtil.getFirstItem(classReferences).resolveLocalType().equals(PhpType.MIXED)) {
        // mixed types cannot be nullable
        PsiElement nullableMark = typeDeclaration.getFirstChild();
        createErrorAnnotation(holder, nullableMark, PhpBundle.message("union.types.mixed.cannot.be.nullable"),
                              new PhpDeleteElementQuickFix(nullableMark, PhpBundle.message("quick.fix.delete", "?")));
      }
    }
  }


  /**
   * Validates parenthesised groups. Declarations without groups are skipped.
   */
  private void checkCorrectIntersectionAndUnionGroupUsage(PhpTypeDeclaration declaration) {
    List<PsiElement> groups = PhpTypeDeclarationImpl.getClassReferenceGroups(declaration);
    if (groups.isEmpty()) {
      return;
    }

    // A group standing alone, such as `(A&B)` with no other members, is reported with an unwrap
    // fix.
    if (groups.size() == 1 && PhpTypeDeclarationImpl.getDirectClassReferences(declaration).isEmpty()) {
      createErrorAnnotation(holder, declaration,
                            PhpBundle.message("usage.of.intersection.types.grouping.is.allowed.only.as.part.of.union.type"),
                            new PhpUnwrapClassReferenceGroupQuickFix(declaration));
    }

    // A group inside an intersection, as in `A&(B&C)`, is reported with a fix that turns the
    // declaration into a union.
    if (declaration.isIntersection()) {
      createErrorAnnotation(holder, declaration,
                            PhpBundle.message("usage.of.intersection.types.grouping.is.allowed.only.as.part.of.union.type"),
                            new PhpReplaceWithUnionTypeQuickFix(declaration));
    }

    checkPipeOperatorInsideGroups(declaration, groups);
  }

  /**
   * Check that an union type (by using pipe operator inside intersection type group) declared correctly.
   * @see #computeDnfForm
   */
  private void checkPipeOperatorInsideGroups(PhpTypeDeclaration declaration, List<? extends PsiElement> groups) {
    for (PsiElement group : groups) {
      Collection<ClassReference> classReferences = PhpTypeDeclarationImpl.getDirectClassReferences(group);
      // A group holding one reference, such as `(A)`, is only unwrapped. Its pipe checks are
      // skipped.
      if (classReferences.size() == 1) {
        createErrorAnnotation(holder, group,
                              PhpBundle.message("only.intersection.type.can.be.used.for.grouping"),
                              new PhpUnwrapClassReferenceQuickFix(group));
        continue;
      }

      // When a DNF rewrite can be computed, a single error is placed on the whole declaration and
      // all remaining groups are skipped. Otherwise each `|` inside the group gets its own error
      // with a fix that replaces it with `&`.
      for (PsiElement union : PhpPsiUtil.getChildrenOfType(group, PhpTokenTypes.opBIT_OR)) {
        String quickFix = computeDnfForm(declaration);
        if (quickFix != null) {
          createErrorAnnotation(holder, declaration,
                                PhpBundle.message("only.intersection.type.can.be.used.for.grouping"),
                                new PhpReplaceWithDnfTypeDeclarationQuickFix(declaration, quickFix));
          return;
        }

        createErrorAnnotation(holder, union, PhpBundle.message("only.intersection.type.can.be.used.for.grouping1"),
                              new PhpReplaceWithBitAndQuickFix(union));
      }
    }
  }

  /**
   * Build DNF type form of the declaration.
   *
   * @return suggested Dnf form for intersections. Return null if the declaration cannot be converted to DNF automatically.
   */
  private static String computeDnfForm(PhpTypeDeclaration declaration) {
    // Example: `A&(B|C)|D` splits into [A, group] and [D]. The first segment becomes
    // `(A&B)|(A&C)`, so the result is `(A&B)|(A&C)|D`.
    Collection<String> types = new ArrayList<>();

    for (Collection<PsiElement> elements : splitByUnionType(declaration)) {
      PsiElement onlyItem = ContainerUtil.getOnlyItem(elements);
      // A segment made only of a group has nothing to distribute over, so no rewrite is offered.
      if (PhpPsiUtil.isOfType(onlyItem, PhpElementTypes.CLASS_REFERENCES_GROUP)) {
        return null;
      }
      if (onlyItem != null) {
        types.add(onlyItem.getText());
      }
      else {
        String dnfType = computeDnfTypeFromIntersectionWithGroup(elements);
        if (dnfType == null) {
          return null;
        }
        types.add(dnfType);
      }
    }

    // Yields null instead of an empty string when the declaration has no segments.
    return !types.isEmpty() ? StringUtil.join(types, "|") : null;
  }

  @Nullable
  private static String computeDnfTypeFromIntersectionWithGroup(Collection<? extends PsiElement> elements) {
    // Exactly one group must be present, and it must not contain `&`. Zero groups or several
    // groups give null.
    PsiElement group =
      ContainerUtil.getOnlyItem(ContainerUtil.filter(elements, element -> PhpPsiUtil.isOfType(element, PhpElementTypes.CLASS_REFERENCES_GROUP)));
    if (group != null && PhpPsiUtil.getChildOfType(group, PhpTokenTypes.opBIT_AND) == null) {
      // The class references outside the group are joined with `&` and prefixed to each member of
      // the group.
      String prefix = StringUtil.join(ContainerUtil.filter(elements, ClassReference.class::isInstance), PsiElement::getText, "&");
      return PhpTypeDeclarationImpl.getDirectClassReferences(group).stream()
        .map(type -> "(" + prefix + "&" + type.getText() + ")")
        .collect(Collectors.joining("|"));
    }
    return null;
  }

  /**
   * Splits top-level children at each `|` token and drops `&` tokens. For example, `A&B|C` gives
   * [[A, B], [C]]. A leading `|` or two adjacent `|` tokens add an empty segment. A trailing empty
   * buffer is not added.
   */
  public static Collection<Collection<PsiElement>> splitByUnionType(PhpTypeDeclaration declaration) {
    Collection<Collection<PsiElement>> res = new ArrayList<>();
    Collection<PsiElement> buffer = new ArrayList<>();

    for (PsiElement child = declaration.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (PhpPsiUtil.isOfType(child, PhpTokenTypes.opBIT_OR)) {
        // The buffer is copied because it is cleared and reused for the next segment.
        res.add(new ArrayList<>(buffer));
        buffer.clear();
      }
      else if (!PhpPsiUtil.isOfType(child, PhpTokenTypes.opBIT_AND)) {
        buffer.add(child);
      }
    }

    if (!buffer.isEmpty()) {
      res.add(buffer);
    }

    return res;
  }

  /**
   * Delete quick fix that is offered with low priority.
   */
  private static class PhpDeleteElementQuickFixLowPriority extends PhpDeleteElementQuickFix implements LowPriorityAction {
    private PhpDeleteElementQuickFixLowPriority(@NotNull PsiElement element, @Nls String text) {
      super(element, text);
    }
  }

  private void checkFalseAndTrueInSameType(PhpTypeDeclaration typeDeclaration, Collection<? extends ClassReference> classReferences) {
    if (ContainerUtil.exists(classReferences, r -> PhpType.FALSE.equals(r.resolveLocalType()))
        && ContainerUtil.exists(classReferences, r -> PhpType.TRUE.equals(r.resolveLocalType()))) {
      // Replaces both literals with bool and keeps the rest. For example, true|false|null becomes
      // null|bool.
      final PhpType newType = typeDeclaration.getGlobalType().filter(PhpType.FALSE).filter(PhpType.TRUE).add(PhpType.BOOLEAN);
      createErrorAnnotation(holder, typeDeclaration, PhpBundle.message("type.contains.both.true.and.false.bool.should.be.used.instead"), new PhpUpdateTypeDeclarationQuickFix(typeDeclaration, newType));
    }
  }

  private static boolean isTypeCanBePartOfIntersection(@NotNull ClassReference reference) {
    final String className = reference.getName();

    // self, parent and static are excluded by name, ignoring case.
    if ("parent".equalsIgnoreCase(className) || "self".equalsIgnoreCase(className) || "static".equalsIgnoreCase(className)) {
      return false;
    }

    final PhpType localType = reference.resolveLocalType();
    final PhpType standaloneTypes = PhpType.or(PhpType.MIXED, PhpType.or(PhpType.VOID, PhpType.NEVER));
    // Returns true for mixed, void and never. Every other type that contains a primitive returns
    // false.
    if (PhpType.intersects(standaloneTypes, localType)) {
      return true;
    }
    return !ContainerUtil.exists(localType.getTypes(), PhpType::isPrimitiveType);
  }

  private static int getPluralDimension(ClassReference reference) {
    PsiElement sibling = reference;
    int res = 0;
    // Counts complete "[]" pairs after the reference, skipping whitespace. Foo[][] gives 2; a "["
    // not followed by "]" stops the count.
    while (PhpPsiUtil.isOfType(sibling = PhpPsiUtil.getNextSiblingIgnoreWhitespace(sibling, true), PhpTokenTypes.chLBRACKET)) {
      if (!PhpPsiUtil.isOfType(sibling = PhpPsiUtil.getNextSiblingIgnoreWhitespace(sibling, true), PhpTokenTypes.chRBRACKET)) {
        break;
      }
      res++;
    }
    return res;
  }

  private static @NotNull TextRange getRangeUntilLastBracket(@NotNull ClassReference reference) {
    PsiElement lastBracket = reference;
    PsiElement next;
    // Extends the range over trailing bracket tokens, so for Foo[][] the range spans the whole
    // text "Foo[][]".
    while (PhpPsiUtil.isOfType(next = PhpPsiUtil.getNextSiblingIgnoreWhitespace(lastBracket, true), PhpTokenTypes.tsBRACKETS)) {
      lastBracket = next;
    }

    return TextRange.create(reference.getTextRange().getStartOffset(), lastBracket.getTextRange().getEndOffset());
  }

  private static IntentionAction[] getFixesForIncorrectVoidUsages(final PhpTypeDeclaration typeDeclaration, final ClassReference reference) {
    List<IntentionAction> fixes = new ArrayList<>();

    final PhpType type = typeDeclaration.getType();
    final PhpType nonNullableType = type.filterNull();

    // Without union type support a multi-type declaration gets no fixes at all. Nullability is
    // ignored when counting types.
    if (nonNullableType.size() > 1 && !PhpLanguageFeature.UNION_TYPES.isSupported(typeDeclaration.getProject())) {
      return IntentionAction.EMPTY_ARRAY;
    }

    // false|void and true|void get no fixes.
    if (nonNullableType.equals(PhpType.or(PhpType.FALSE, PhpType.VOID)) || nonNullableType.equals(PhpType.or(PhpType.TRUE, PhpType.VOID))) {
      return IntentionAction.EMPTY_ARRAY;
    }

    // Removing the reference is offered when other types remain, or when bare void is used
    // somewhere other than a return type.
    if (nonNullableType.size() > 1 || (type.equals(PhpType.VOID) && !(typeDeclaration instanceof PhpReturnType))) {
      fixes.add(new PhpChangeTypeQuickFix(reference, null));
    }

    // Replacing the reference with null is offered only when the declaration is not already
    // nullable and is not exactly void.
    if (!type.isNullable() && !type.equals(PhpType.VOID)) {
      fixes.add(new PhpChangeTypeQuickFix(reference, PhpType.NULL.toString()));
    }
    return fixes.toArray(IntentionAction.EMPTY_ARRAY);
  }

  private void checkDuplicateTypes(PhpTypeDeclaration typeDeclaration) {
    //group type declaration by intersection and union types
    MultiMap<PsiElement, ClassReference> groupedReferences = ContainerUtil.groupBy(typeDeclaration.getClassReferences(), r -> r.getParent());
    //check each union/intersection type group separately
    for (Map.Entry<PsiElement, Collection<ClassReference>> e : groupedReferences.entrySet()) {
      checkDuplicateTypes(e.getValue());
    }
    List<PsiElement> groups = PhpTypeDeclarationImpl.getClassReferenceGroups(typeDeclaration);
    checkDuplicateTypes(groups);

    // Groups are compared against both the direct references and the other groups.
    checkMoreRestrictiveTypes(groups, ContainerUtil.union(PhpTypeDeclarationImpl.getDirectClassReferences(typeDeclaration), groups));
  }

  private void checkMoreRestrictiveTypes(List<? extends PsiElement> groups, Collection<? extends PsiElement> allTypeDeclarationElements) {
    for (final PsiElement group : groups) {
      final PhpType type = getIntersectionTypesFlatten(group);
      for (PsiElement another : allTypeDeclarationElements) {
        PhpType anotherType = getIntersectionTypesFlatten(another);
        // A group is redundant when it holds more types than another element and includes all of
        // them. For example, A&B is redundant next to A. A group compared with itself is never
        // reported, because the sizes are equal, and empty types are skipped.
        if (!anotherType.isEmpty() && type.getTypes().size() > anotherType.getTypes().size() &&
            type.getTypes().containsAll(anotherType.getTypes())) {
          createErrorAnnotation(holder, group, PhpBundle.message("type.0.is.redundant.as.it.is.more.restrictive.than.type.1",
                                                                 type.toStringResolved(), anotherType.toStringResolved()),
                                new PhpDeleteElementQuickFix(group, PhpTokenTypes.opBIT_OR));
        }
      }
    }
  }

  private static @NotNull PhpType getIntersectionTypesFlatten(PsiElement group) {
    List<@NlsSafe String> types = ContainerUtil.flatten(PhpTypeDeclarationImpl.getTypeDeclarationPartType(group).getTypesIntersections());
    return PhpType.fromStrings(types);
  }

  /**
   * Duplicates are paired off. Once a match is found, the earlier element leaves the set, so with
   * three equal types only the first two are reported, and the third becomes a fresh candidate for
   * a later match.
   */
  private void checkDuplicateTypes(Collection<? extends PsiElement> elements) {
    Collection<PsiElement> processedReferences = new HashSet<>();

    for (PsiElement reference : elements) {
      PsiElement duplicatedReference = ContainerUtil.find(processedReferences, r -> isDuplicatedBy(reference, r));

      if (duplicatedReference != null) {
        // Removing the matched element keeps each reported pair disjoint. Each element of a pair
        // is annotated against the other, so either one can be removed by its quick fix.
        processedReferences.remove(duplicatedReference);
        registerDuplicatedReference(reference, duplicatedReference);
        registerDuplicatedReference(duplicatedReference, reference);
      }
      else {
        processedReferences.add(reference);
      }
    }
  }

  private static boolean isDuplicatedBy(@NotNull PsiElement reference, @NotNull PsiElement possibleDuplicate) {
    final PhpType referenceFQN = PhpTypeDeclarationImpl.getTypeDeclarationPartType(reference);
    final PhpType possibleDuplicateFQN = PhpTypeDeclarationImpl.getTypeDeclarationPartType(possibleDuplicate);

    // Coverage is one-directional, so both orders are tried. This lets bool|false be found
    // whichever of the two comes first.
    return coveredBy(reference.getProject(), referenceFQN, possibleDuplicateFQN)
           || coveredBy(reference.getProject(), possibleDuplicateFQN, referenceFQN);
  }

  /**
   * Static-like types are duplicated only by object. Plain equality is tried before global
   * resolution. After resolution, bool covers true and false, any non-primitive type is covered by
   * object, and iterable covers Traversable and array.
   */
  private static boolean coveredBy(@NotNull Project project, PhpType referenceFQN, PhpType possibleDuplicateFQN) {
    if (ContainerUtil.exists(referenceFQN.getTypes(), PhpTypeSignatureKey.POLYMORPHIC_CLASS::isSigned)) {
      return PhpType.OBJECT.equals(possibleDuplicateFQN);
    }
    if (referenceFQN.equals(possibleDuplicateFQN)) {
      return true;
    }
    referenceFQN = referenceFQN.global(project);
    possibleDuplicateFQN = possibleDuplicateFQN.global(project);

    if (PhpType.BOOLEAN.equals(referenceFQN)) {
      if (PhpType.FALSE.equals(possibleDuplicateFQN) || PhpType.TRUE.equals(possibleDuplicateFQN)) {
        return true;
      }
    }
    else if (!referenceFQN.filterOut(PhpType::isPrimitiveType).isEmpty() && PhpType.OBJECT.equals(possibleDuplicateFQN)) {
      return true;
    }
    else if (PhpType.ITERABLE.equals(referenceFQN) &&
             (PhpType.TRAVERSABLE.equals(possibleDuplicateFQN) || PhpType.ARRAY.equals(possibleDuplicateFQN))) {
      return true;
    }

    return false;
  }

  private void registerDuplicatedReference(PsiElement reference, PsiElement duplicatedReference) {
    createErrorAnnotation(holder, reference, PhpBundle.message("is.duplicated.by.0", duplicatedReference.getText()),
                          new PhpRemoveUnionTypeReference(reference, duplicatedReference));
  }

  private void registerInvalidNullabilityNotationError(final PsiElement quest, final boolean nullReferenceExists, boolean isIntersectionType) {

    // Intersection types get no fixes. For union types, deleting "?" is always offered, and
    // replacing it with null in the union is added only when no null reference exists yet.
    IntentionAction[] fixes = isIntersectionType ? IntentionAction.EMPTY_ARRAY : getUnionTypeFixes(quest, nullReferenceExists);
    String message =
      isIntersectionType ? PhpBundle.message("intersection.types.and.the.nullable.type.notation.cannot.be.mixed")
                         : PhpBundle.message("union.types.and.the.nullable.type.notation.cannot.be.mixed");
    createErrorAnnotation(holder, quest, message, fixes);
  }

  private static @NotNull IntentionAction @NotNull [] getUnionTypeFixes(PsiElement quest, boolean nullReferenceExists) {
    // Low priority keeps this fix ranked below the replacement with null.
    PhpDeleteElementQuickFix deleteQuestionMark = new PhpDeleteElementQuickFixLowPriority(quest, PhpBundle.message("quick.fix.delete", "?"));
    IntentionAction[] actions = nullReferenceExists
                                ? new IntentionAction[]{deleteQuestionMark}
                                : new IntentionAction[]{deleteQuestionMark, new PhpReplaceNullableNotationWithNullAsPartOfUnionType(quest)};

    return actions;
  }

  private static boolean isVoid(@Nullable ClassReference classReference) {
    if (classReference == null) return false;

    final PhpType type = classReference.resolveLocalType();
    return PhpType.VOID.equals(type);
  }

  @Override
  public void visitPhpReturnType(PhpReturnType returnType) {
    super.visitPhpReturnType(returnType);

    for (final ClassReference classReference : returnType.getClassReferences()) {
      // The nullable check runs once per void reference, so each one adds its own annotation.
      if (returnType.isNullable() && isVoid(classReference)) {
        createErrorAnnotation(holder, returnType, PhpBundle.message("void.type.cannot.be.nullable"),
                              new PhpDeleteElementQuickFix(returnType.getFirstChild(), PhpBundle.message("make.non.nullable")));
      }

      // Type code fragments are exempt. Elsewhere, a static return type is allowed only inside a
      // class.
      if (!(returnType.getContainingFile() instanceof PhpTypeCodeFragment) &&
          isStaticKeywordClassReference(classReference) &&
          PhpPsiUtil.getParentOfClass(returnType, PhpClass.class) == null
      ) {
        createErrorAnnotation(holder, returnType, PhpBundle.message("cannot.use.static.as.function.return.type.declaration"));
      }
    }
  }

  public static boolean isStaticKeywordClassReference(ClassReference classReference) {
    return classReference != null && PhpPsiUtil.isOfType(classReference.getFirstChild(), PhpTokenTypes.kwSTATIC);
  }

  /**
   * A set hook's parameter takes what the property holds: an untyped parameter always does, a typed one when the
   * property's type converts to it (the parameter's type may be wider).
   */
  public static boolean areParameterHookTypeAndFieldTypeCompatible(@NotNull PhpType fieldType, @NotNull PhpType parameterType,
                                                                   @NotNull Project project) {
    return parameterType.isEmpty() || fieldType.isEmpty() || parameterType.isConvertibleFromGlobal(project, fieldType);
  }

  private static boolean isCompatible(@NotNull Project project,
                                      @NlsSafe String parameterType,
                                      @NotNull PhpType defaultValueType,
                                      boolean strict, boolean isComputableCompileTimeDefaultValue) {

    // coercive check, unless strict mode applies to a compile-time computable default value
    if (!strict && !isComputableCompileTimeDefaultValue ||
        (!PhpType.isNotExtendablePrimitiveType(parameterType) && ContainerUtil.all(defaultValueType.getTypes(), t -> !t.contains("\\")))) {

      // A string default for int or float is rejected even in coercive mode.
      if (("\\float".equals(parameterType) || "\\int".equals(parameterType)) && PhpType.intersects(PhpType.STRING, defaultValueType)) {
        return false;
      }

      // The parameter type is wrapped into a fresh PhpType so the index can judge convertibility.
      return new PhpType().add(parameterType).isConvertibleFrom(defaultValueType, PhpIndex.getInstance(project));
    }

    return isCompatibleStrict(parameterType, defaultValueType);
  }

  public static boolean isComputableCompileTimeDefaultValue(@NotNull PsiElement defaultValue) {
    // The default is computable only if every expression found in it is computable.
    return ContainerUtil.all(PhpPsiUtil.findChildrenNonStrict(defaultValue, PhpExpression.class), e -> isComputableCompileTime(e));
  }

  private static boolean isComputableCompileTime(@NotNull PsiElement defaultValue) {
    // true, false and null are the only constants accepted. Any other constant, a class constant
    // or a new expression makes the default non-computable.
    if (defaultValue instanceof ConstantReference && !PhpLangUtil.isTrue(defaultValue) && !PhpLangUtil.isNull(defaultValue) &&
            !PhpLangUtil.isFalse(defaultValue)) {
      return false;
    }
    if (defaultValue instanceof ClassConstantReference || defaultValue instanceof NewExpression) {
      return false;
    }
    return true;
  }

  private static boolean isCompatibleStrict(String parameterType, @NotNull PhpType defaultValueType) {
    // a mixed default value is compatible with any parameter type
    if (PhpType.intersects(defaultValueType, PhpType.MIXED)) {
      return true;
    }

    boolean isFloat = "\\float".equals(parameterType);
    // An array or iterable parameter accepts array, object, callable and resource defaults in
    // strict mode.
    if ((PhpType.isArray(parameterType) || "\\iterable".equals(parameterType)) &&
        ContainerUtil.exists(defaultValueType.getTypes(),
                             t -> PhpType.isArray(t) || PhpType.isObjectType(t) || "\\callable".equals(t) || "\\resource".equals(t))) {
      return true;
    }

    // A float parameter also accepts int defaults.
    PhpType parameterPhpType = isFloat ? PhpType.FLOAT_INT : new PhpType().add(parameterType);
    return PhpType.intersects(parameterPhpType, defaultValueType);
  }

  private void checkInvalidClassName(@Nullable ClassReference element) {
    // Only names whose immediate namespace is "\" are checked against the reserved class names.
    if (element != null && "\\".equals(element.getImmediateNamespaceName())) {
      String type = element.getText();
      if (PhpLangUtil.isPhpReservedClassName(PhpLangUtil.toName(type))) {
        createErrorAnnotation(holder, element, PhpBundle.message("annotator.invalid.class.name", type));
      }
    }
  }

  @Override
  public void visitPhpGoto(PhpGoto element) {
    super.visitPhpGoto(element);

    Finally finallyStatement = PhpPsiUtil.getParentOfClass(element, true, Finally.class);
    // Every resolved label is checked, so an ambiguous goto can be reported more than once.
    for (ResolveResult resolveResult : element.multiResolve(false)) {
      PsiElement targetLabel = resolveResult.getElement();
      PsiElement targetFinally = PhpPsiUtil.getParentOfClass(targetLabel, true, Finally.class);
      // Jumping into a finally block other than the one enclosing the goto is an error. Jumps
      // within the same finally fall through to the jump-out check.
      if (targetFinally != null && targetFinally != finallyStatement) {
        createErrorAnnotation(holder, element, PhpBundle.message("jump.into.a.finally.block.is.disallowed"));
      }
      else if (finallyStatement != null) {
        checkJumpOutOfFinallyStatement(holder, finallyStatement, element, targetLabel);
      }
    }
  }

  static void checkJumpOutOfFinallyStatement(@NotNull AnnotationHolder holder,
                                              @Nullable Finally finallyStatement,
                                              @Nullable PsiElement jumpFrom,
                                              @Nullable PsiElement jumpTo) {
    // The ancestor test is strict. With no target or no enclosing finally, nothing is reported.
    if (jumpTo != null && finallyStatement != null && !PsiTreeUtil.isAncestor(finallyStatement, jumpTo, true)) {
      createErrorAnnotation(holder, jumpFrom, PhpBundle.message("annotator.jump.out.of.finally"));
    }
  }

  /**
   * Each modifier keyword is checked against the counters as they stand at that point, so the
   * order of keywords matters: "final abstract" flags the abstract keyword and "abstract final"
   * flags the final one. Every error is placed on the offending keyword itself, and its quick fix
   * deletes that keyword.
   */
  static void checkMemberModifiers(@NotNull PhpClassMember member, @NotNull PhpModifierList modifierList,
                                   AnnotationHolder holder) {
    ASTNode[] nodes = modifierList.getNode().getChildren(null);

    int staticMod = 0,
      visibilityMod = 0,
      abstractnessMod = 0,
      finalityMod = 0,
      readonlyMod = 0;

    PhpClass containingClass = member.getContainingClass();
    PhpModifier modifier = member.getModifier();
    boolean isInterface = containingClass != null && containingClass.isInterface();

    Project project = member.getProject();

    // foreach children of modifier list
    for (ASTNode node : nodes) {
      IElementType type = node.getElementType();

      // readonly counts as a modifier only when the project's language level supports readonly
      // properties.
      if (PhpTokenTypes.tsVARIABLE_MODIFIERS.contains(type) || isReadonlyKeyword(project, node)) {
        // class constant?
        boolean isClassConstant = member instanceof Field && ((Field) member).isConstant();

        if (type == PhpTokenTypes.kwSTATIC) {
          staticMod++;
          if (isClassConstant) {
            createErrorAnnotation(holder, node.getPsi(), PhpBundle.message("static.modifier.is.not.allowed.here"),
                                  new PhpDeleteElementQuickFix(node.getPsi()));
          }
          // The quick fix removes the class's readonly keyword, not this static.
          if (containingClass != null && member instanceof Field && containingClass.isReadonly()) {
            createErrorAnnotation(holder, node.getPsi(), PhpBundle.message("cannot.declare.static.properties.in.readonly.class"),
                                  new PhpDeleteElementQuickFix(FieldImpl.getReadonlyKeyword(containingClass)));
          }
        }
        else if (type == PhpTokenTypes.kwABSTRACT) {
          // a property with hooks may be abstract (PHP 8.4)
          if (member instanceof Field && !((Field)member).hasPropertyHooksContainer()) {
            createErrorAnnotation(holder, node.getPsi(), PhpBundle.message("fields.cannot.be.declared.abstract"),
                                  new PhpDeleteElementQuickFix(node.getPsi()));
          }
          else if (finalityMod > 0 || isInterface || modifier.isPrivate() && (containingClass == null || !containingClass.isTrait())) {
            createErrorAnnotation(holder, node.getPsi(), PhpBundle.message("abstract.modifier.is.not.allowed.here"),
                                  new PhpDeleteElementQuickFix(node.getPsi()));
          }
          abstractnessMod++;
        }
        else if (type == PhpTokenTypes.kwFINAL) {
          if (member instanceof Field && !((Field) member).isConstant()) {
            createErrorAnnotation(holder, node.getPsi(), PhpBundle.message("fields.cannot.be.declared.final"),
                                  new PhpDeleteElementQuickFix(node.getPsi()));
          }
          else if ((abstractnessMod > 0 || isInterface) && !isClassConstant) {
            createErrorAnnotation(holder, node.getPsi(), PhpBundle.message("final.modifier.is.not.allowed.here"),
                                  new PhpDeleteElementQuickFix(node.getPsi()));
          }
          else if (isClassConstant && modifier.isPrivate() && PhpLanguageFeature.FINAL_CLASS_CONSTANTS.isSupported(project)) {
            createErrorAnnotation(holder, node.getPsi(), PhpBundle.message("private.constant.cannot.be.final"),
                                  new PhpDeleteElementQuickFix(node.getPsi()));
          }
          finalityMod++;
        }
        else if (isReadonlyKeyword(project, node)) {
          // This uses hasStatic() rather than the counter, so "readonly static" is caught as well
          // as "static readonly".
          if (modifierList.hasStatic()) {
            createErrorAnnotation(holder, node.getPsi(), PhpBundle.message("static.property.cannot.be.readonly"),
                                  new PhpDeleteElementQuickFix(node.getPsi()));
          }
          readonlyMod++;
        }
        // "private(set)" beside "public" sets the access for writing only: no second visibility
        else if (PhpTokenTypes.tsVISIBILITY_MODIFIERS.contains(type) && !PhpModifierListImpl.isSetOperationModifier(node)) {
          if (isInterface && (PhpTokenTypes.kwPRIVATE == type || PhpTokenTypes.kwPROTECTED == type)) {
            createErrorAnnotation(holder, node.getPsi(), PhpBundle.message("access.type.for.interface.member.must.be.omitted"),
                                  new PhpDeleteElementQuickFix(node.getPsi()));
          }
          visibilityMod++;
        }

        // Checked after each keyword, so in "public public" the second keyword is flagged, and
        // each further repeat is flagged too.
        if (type == PhpTokenTypes.kwSTATIC ? staticMod > 1 : type == PhpTokenTypes.kwABSTRACT ? abstractnessMod > 1 :
            type == PhpTokenTypes.kwFINAL ? finalityMod > 1 : isReadonlyKeyword(project, node) ? readonlyMod > 1 :
            PhpTokenTypes.tsVISIBILITY_MODIFIERS.contains(type) && !PhpModifierListImpl.isSetOperationModifier(node) && visibilityMod > 1) {
          createErrorAnnotation(holder, node.getPsi(), PhpBundle.message("multiple.modifiers.are.not.allowed"),
                                new PhpDeleteElementQuickFix(node.getPsi()));
        }
      }
    }
  }

  /**
   * Both the language feature and the token test must hold.
   */
  public static boolean isReadonlyKeyword(final @NotNull Project project, final @NotNull ASTNode node) {
    return PhpLanguageFeature.READONLY_PROPERTIES.isSupported(project) && FieldImpl.isReadonlyKeyword(node);
  }

  /**
   * Unresolved references are ignored. The fix swaps the reference between the extends and
   * implements lists.
   */
  private void checkClassRefsOfAppropriateType(PhpClass clazz,
                                               boolean expectingInterfaces,
                                               @NotNull List<? extends ClassReference> referenceElements) {
    for (ClassReference classRef : referenceElements) {
      PsiElement element = classRef.resolve();
      if (element instanceof PhpClass && ((PhpClass)element).isInterface() != expectingInterfaces) {
        createErrorAnnotation(
          holder, classRef,
          PhpBundle.message(expectingInterfaces ? "php.annotator.expecting.interface" : "php.annotator.expecting.class"),
          new PhpExchangeExtendsImplementsQuickFix(clazz, classRef)
        );
      }
    }
  }

  private void checkCorrectReturnGeneratorType(@NotNull com.jetbrains.php.lang.psi.elements.Function function) {
    PsiElement returnType = function.getTypeDeclaration();
    // An empty or absent return type declaration is not checked.
    if (returnType == null || returnType.getTextLength() == 0) {
      return;
    }

    PhpType declaredType = function.getDeclaredType().global(function.getProject());
    // mixed and object take a Generator too
    if (!PhpType.intersects(PhpInconsistentReturnPointsInspection.GENERATOR_TYPE, declaredType) &&
        !PhpInconsistentReturnPointsInspection.isProbablyGenerator(declaredType) &&
        !PhpType.intersects(PhpType.MIXED, declaredType) && !PhpType.intersects(PhpType.OBJECT, declaredType)) {
      String type = declaredType.toStringRelativized(function.getNamespaceName());
      createErrorAnnotation(holder, returnType,
                            PhpBundle.message("inspection.message.generators.may.only.declare.return.type.generator.iterator.or.traversable.or.iterable.permitted", type));
    }
  }

  public static boolean allowedPlaceForStrictTypesDeclareStatement(PsiElement place) {
    PsiElement phpOpeningTag = place.getParent().getFirstChild();
    // A shebang line before the opening tag is stepped over. The first child must still turn out
    // to be a PHP opening tag.
    if (isShebang(phpOpeningTag)) {
      phpOpeningTag = phpOpeningTag.getNextSibling();
    }
    PsiElement declare = PhpPsiUtil.getNextSibling(phpOpeningTag, Conditions.not(Statement.INSTANCEOF));

    return PhpPsiUtil.isOfType(phpOpeningTag, PhpTokenTypes.PHP_OPENING_TAG) && place == declare;
  }

  @Override
  public void visitPhpElement(PhpPsiElement element) {
    // Only a doc comment that belongs to a class triggers the duplicate checks, which run in doc
    // mode.
    if (element instanceof PhpDocComment) {
      PhpClass clazz = ObjectUtils.tryCast(((PhpDocComment)element).getOwner(), PhpClass.class);
      if (clazz == null) return;

      markDuplicateMethods(clazz, true);
      markDuplicateFields(clazz, true);
    }
  }

  /**
   * Names are lowercased because PHP method names are case-insensitive. With docMethods set, only
   * PhpDocMethods are reported. Such a method clashes with real methods of the same static-ness
   * and with doc methods of the same static-ness under the same tag name. Otherwise, methods are
   * checked against every real name and every doc name.
   */
  private void markDuplicateMethods(PhpClass clazz, boolean docMethods) {
    Set<String> dynamicMethodNames = new HashSet<>();
    Set<String> staticMethodNames = new HashSet<>();
    Map<String, Set<String>> dynamicDocMethodNames = new HashMap<>();
    Map<String, Set<String>> staticDocMethodNames = new HashMap<>();

    PhpClassHierarchyUtils.processMethods(clazz, clazz, (method, subClass, baseClass) -> {
      String name = StringUtil.toLowerCase(method.getName());
      if (!StringUtil.isEmpty(name)) {
        Collection<String> methods = method.isStatic() ? staticMethodNames : dynamicMethodNames;
        Map<String, Set<String>> phpDocMethods = method.isStatic() ? staticDocMethodNames : dynamicDocMethodNames;
        Collection<String> alreadyProcessedDocMethodsToCheck =
          getAlreadyProcessedDocMethodsToCheck(method, docMethods, dynamicDocMethodNames, staticDocMethodNames);
        Collection<String> alreadyProcessedMethodsToCheck =
          docMethods && method instanceof PhpDocMethod ?
          ContainerUtil.union(methods, alreadyProcessedDocMethodsToCheck) :
          ContainerUtil.union(ContainerUtil.union(staticMethodNames, dynamicMethodNames), alreadyProcessedDocMethodsToCheck);
        if ((docMethods == (method instanceof PhpDocMethod)) && alreadyProcessedMethodsToCheck.contains(name)) {
          createErrorAnnotation(holder, method.getNameIdentifier(),
                                PhpBundle.message("method.with.same.name.already.defined.in.this.class"));
        }
        if (docMethods && method instanceof PhpDocMethod) {
          PhpDocTag tag = PhpPsiUtil.getParentByCondition((PhpDocMethod)method, PhpDocTag.INSTANCEOF, PhpDocComment.INSTANCEOF);
          // Returning true keeps the traversal going, but this doc method is not recorded, so
          // later duplicates of it go unreported.
          if (tag == null) return true;
          phpDocMethods.computeIfAbsent(tag.getName(), k -> new HashSet<>());
          phpDocMethods.get(tag.getName()).add(name);
        }
        else {
          methods.add(name);
        }
      }

      return true;
    }, true, false);
  }

  /**
   * Outside doc mode, this returns doc names from every tag, both static and dynamic.
   */
  private static Collection<String> getAlreadyProcessedDocMethodsToCheck(@NotNull Method method, boolean docMethods,
                                                                         Map<String, Set<String>> dynamicDocMethods,
                                                                         Map<String, Set<String>> staticDocMethods) {
    if (docMethods && method instanceof PhpDocMethod) {
      PhpDocTag tag = PhpPsiUtil.getParentByCondition(method, PhpDocTag.INSTANCEOF, PhpDocComment.INSTANCEOF);
      if (tag == null) return Collections.emptyList();
      if (method.isStatic()) {
        return staticDocMethods.getOrDefault(tag.getName(), Collections.emptySet());
      }
      else {
        return dynamicDocMethods.getOrDefault(tag.getName(), Collections.emptySet());
      }
    }
    else {
      return ContainerUtil.union(staticDocMethods.values().stream().flatMap(StreamEx::of).toList(),
                                 dynamicDocMethods.values().stream().flatMap(StreamEx::of).toList()
      );
    }
  }

  /**
   * A null node is a no-op.
   */
  private void highlightInfo(@Nullable ASTNode node, TextAttributesKey textAttributeKey) {
    if (node == null) {
      return;
    }
    @NlsSafe String name = textAttributeKey.getExternalName();
    // In unit test mode the annotation's message is the key's external name. Otherwise the
    // annotation is silent and only applies the text attributes.
    AnnotationBuilder builder = isUnitTestMode ? holder.newAnnotation(HighlightSeverity.INFORMATION, name) : holder.newSilentAnnotation(
      HighlightSeverity.INFORMATION);
    builder.range(node.getTextRange()).textAttributes(textAttributeKey).create();
  }

  @Override
  public void visitPhpMatchExpression(PhpMatchExpression matchExpression) {
    super.visitPhpMatchExpression(matchExpression);

    checkMatchArgumentIsHandled(matchExpression);
  }

  @Override
  public void visitPhpEnumCase(PhpEnumCase enumCase) {
    PhpExpression enumCaseExpression = enumCase.getExpression();
    if (enumCaseExpression != null) {
      if (!PhpCodeValidationUtil.checkStaticAllowedExpression(enumCaseExpression, ALLOWED_ENUM_CASES_EXPRESSIONS)) {
        createErrorAnnotation(holder, enumCaseExpression, PhpBundle.message("enum.case.value.must.be.constant"));
      }
      else {
        // Below PHP 8.2, a case value may not reference other enum cases, so such references are
        // flagged here.
        if (!PhpLanguageLevel.current(enumCase.getProject()).isAtLeast(PhpLanguageLevel.PHP820)) {
          highlightEnumCaseReferences(enumCaseExpression);
        }

        PhpType expressionType = enumCaseExpression.getGlobalType();
        // A backed enum's value must be int or string.
        if (!isExpressionTypeIsSuitableForBackedEnum(expressionType)) {
          createErrorAnnotation(holder,
                                enumCaseExpression,
                                PhpBundle.message("enum.backing.type.must.be.int.or.string.0.given", expressionType));
        }
      }
    }

    // One fix instance is shared by all extra identifiers. In "case A B C", both B and C are
    // flagged.
    PhpSplitIdentifiersToEnumCasesQuickFix fix = new PhpSplitIdentifiersToEnumCasesQuickFix(enumCase);
    processRedundantEnumCaseNameIdentifiers(enumCase, identifier -> createErrorAnnotation(
      holder, identifier, PhpBundle.message("multiple.enum.identifiers.should.be.stated.in.different.cases"), fix));
  }

  private void highlightEnumCaseReferences(PhpExpression enumCaseExpression) {
    for (ClassConstantReference reference : PhpPsiUtil.findChildrenNonStrict(enumCaseExpression, ClassConstantReference.class)) {
      Collection<PhpClassMember> resolvedMembers = reference.multiResolveStrict(PhpClassMember.class);
      if (resolvedMembers.isEmpty() ||
          !ContainerUtil.all(resolvedMembers, PhpEnumCase.class::isInstance)) {
        continue;
      }
      createErrorAnnotation(holder, reference, PhpBundle.message("enum.value.cannot.referer.to.enum.cases"));
    }
  }

  // Passes every further identifier that follows the enum case's name
  private static void processRedundantEnumCaseNameIdentifiers(PhpEnumCase enumCase, Consumer<? super PsiElement> consumer) {
    // Walks to each later IDENTIFIER sibling in turn and stops when none is left.
    PsiElement identifier = enumCase.getNameIdentifier();
    //noinspection AssignmentUsedAsCondition
    while (identifier != null && (identifier = PhpPsiUtil.getNextSiblingByCondition(identifier,
      element -> PhpPsiUtil.isOfType(element, PhpTokenTypes.IDENTIFIER))) != null) {
      consumer.accept(identifier);
    }
  }

  private void checkMatchArgumentIsHandled(@NotNull PhpMatchExpression matchExpression) {
    PhpExpression argument = matchExpression.getArgument();
    // A match with a default arm, or with no argument, always handles every value.
    if (argument == null ||
        matchExpression.getDefaultMatchArm() != null) {
      return;
    }

    Project project = matchExpression.getProject();

    PhpType argumentType = argument.getGlobalType();
    // An empty, mixed or partly unknown argument type cannot be proved uncovered, so nothing is
    // reported.
    if (argumentType.isEmpty() || PhpType.intersects(argumentType, PhpType.MIXED) || argumentType.hasUnknown()) {
      return;
    }

    PhpType cumulativeConditionsType = new PhpType();
    // The union of all arm condition types must cover the argument type, or the argument is
    // reported.
    for (PhpExpression condition : PhpMatchExpressionImpl.getAllConditions(matchExpression)) {
      cumulativeConditionsType.add(condition.getType());
    }

    if (PhpStrictTypeCheckingInspection.isTypeCompatible(argumentType, cumulativeConditionsType.global(project))) {
      return;
    }

    createErrorAnnotation(holder, argument,
                          PhpBundle.message("annotator.unhandled.match.argument"),
                          new PhpAddDefaultMatchArmQuickFix(argument));
  }

  @Override
  public void visitPhpAttribute(PhpAttribute attribute) {
    for (PsiElement parameter : attribute.getParameters()) {
      // Every attribute argument must be a constant expression, but argument unpacking is
      // accepted.
      if (!PhpCodeValidationUtil.isAllowedAsConstantValue(parameter) && !PhpPsiUtil.isArgumentUnpacking(parameter)) {
        createErrorAnnotation(holder, parameter, PhpBundle.message("constant.expression.contains.invalid.operations"));
      }
    }
  }

  @Override
  public void visitPhpGlobal(Global globalStatement) {
    // Global $this is reported only from PHP 7.1 on.
    if (PhpProjectConfigurationFacade.getInstance(globalStatement.getProject()).getLanguageLevel()
      .isAtLeast(PhpLanguageLevel.PHP710)) {
      Variable thisVariable = ContainerUtil.find(globalStatement.getVariables(), variable -> "this".equals(variable.getName()));
      if (thisVariable != null) {
        createErrorAnnotation(holder, thisVariable, PhpBundle.message("global.this.is.deprecated"));
      }
    }
  }

  private static void removeBrackets(@NotNull ClassReference classReference) {
    PsiElement brackets;
    while (PhpPsiUtil.isOfType((brackets = classReference.getNextSibling()), PhpTokenTypes.tsBRACKETS)) {
      brackets.delete();
    }
  }

  private static void replaceMultiAssignmentElement(@NotNull Project project, @NotNull PsiElement element,
                                                    PsiElement lParen, PsiElement rParen, String format) {
    if (lParen != null &&
        rParen != null) {
      final String elementsText = element.getText().substring(lParen.getTextRangeInParent().getEndOffset(), rParen.getTextRangeInParent().getStartOffset());
      String arrayText = String.format(format, elementsText);
      MultiassignmentExpression multiAssignment = PhpPsiElementFactory
        .createPhpPsiFromText(project, MultiassignmentExpression.class, String.format("list(%s) = $a;", arrayText));
      element.replace(multiAssignment.getFirstPsiChild());
    }
  }

  /**
   * Returns true only for a "#!" line that is followed by PHP code. A PHP HTML element is first
   * mapped to the HTML tree token at the same offset, because the shebang text lives there as XML
   * data characters.
   */
  public static boolean isShebang(@NotNull PsiElement element) {
    if (PhpPsiUtil.isOfType(element, PhpElementTypes.HTML)) {
      PsiFile phpFile = element.getContainingFile();
      if (phpFile != null) {
        PsiFile htmlFile = phpFile.getViewProvider().getPsi(HTMLLanguage.INSTANCE);
        if (htmlFile != null) {
          element = htmlFile.findElementAt(element.getTextOffset());
        }
      }
    }

    if (PhpPsiUtil.isOfType(element, XmlTokenType.XML_DATA_CHARACTERS) && element.getText().startsWith("#!")) {
      PsiElement next = element.getNextSibling();

      while (next instanceof PsiWhiteSpace || PhpPsiUtil.isOfType(next, XmlTokenType.XML_DATA_CHARACTERS)) {
        if (next instanceof PsiWhiteSpace) {
          String text = next.getText();
          int lineBreak = text.indexOf('\n');
          if (lineBreak != -1) {
            // A newline that ends the whitespace moves past it, to the element after the first
            // line. Whitespace that continues after the newline, e.g. "\n\n", leaves next on that
            // whitespace, so the PHP_OUTER_TYPE check below fails.
            if (lineBreak == text.length() - 1) {
              next = next.getNextSibling();
            }
            break;
          }
        }
        next = next.getNextSibling();
      }
      // The shebang line can be the last child of its parent, so the search continues from the
      // parent's next sibling.
      if (next == null) {
        next = element.getParent().getNextSibling();
      }
      if (PhpPsiUtil.isOfType(next, PhpElementTypes.PHP_OUTER_TYPE)) {
        return true;
      }
    }
    return false;
  }

  private static boolean isThisVariable(Variable variable) {
    return "this".equalsIgnoreCase(variable.getName());
  }

  private static boolean isIdentifier(PsiElement e) {
    return PhpPsiUtil.isOfType(e, PhpTokenTypes.IDENTIFIER);
  }

  private static boolean isArrayOrPluralType(String t) {
    return PhpType.isArray(t) || PhpType.isPluralType(t);
  }

  private static boolean isNotPrimitiveType(String t) {
    return !PhpType.isPrimitiveType(t);
  }

  private static boolean isDuplicateOf(PsiElement reference, PsiElement r) {
    // Arguments are passed to isDuplicatedBy in reverse, so r is the element tested and reference
    // is the one it may duplicate.
    return PhpAnnotatorVisitor.isDuplicatedBy(r, reference);
  }

  private static boolean isResolvedTrue(ClassReference r) {
    return r.resolveLocalType().equals(PhpType.TRUE);
  }

  private static boolean isResolvedFalse(ClassReference r) {
    return r.resolveLocalType().equals(PhpType.FALSE);
  }

  private static boolean isClassReferencesGroup(PsiElement e) {
    return PhpPsiUtil.isOfType(e, PhpElementTypes.CLASS_REFERENCES_GROUP);
  }

  private static boolean isQuestionMark(PsiElement e) {
    return PhpPsiUtil.isOfType(e, PhpTokenTypes.opQUEST);
  }

  private static boolean isResolvedNull(ClassReference c) {
    // The constant is on the left, so a null local type gives false instead of throwing.
    return PhpType.NULL.equals(c.resolveLocalType());
  }

  private static boolean isCompatibleWithParameterType(Project project,
                                                       PhpType defaultValueType,
                                                       boolean strict,
                                                       boolean isComputableCompileTimeDefaultValue,
                                                       String t) {
    return PhpAnnotatorVisitor.isCompatible(project, t, defaultValueType, strict, isComputableCompileTimeDefaultValue);
  }

  private static boolean isConstructorInaccessible(PhpClass containingClass, PhpClass c) {
    return PhpAnnotatorVisitor.inaccessibleConstructorExists(containingClass, c);
  }

  private static boolean isAllowedDefineValueType(PhpIndex index, String t) {
    return PhpAnnotatorVisitor.allowedDefineValueType(index, t);
  }

  private static boolean referencesConstant(Field constant, ClassConstantReference e) {
    // Identity comparison. An unresolved reference gives null and never matches.
    return e.resolve() == constant;
  }

  private static boolean hasSameConstantName(Field constant, ClassConstantReference e) {
    return PhpLangUtil.equalsClassNames(e.getName(), constant.getName());
  }

  private static boolean collectSuperInterface(Set interfaces, PhpClass superInterface) {
    interfaces.add(superInterface.getFQN());
    // Always true, so every super interface in the hierarchy is collected.
    return true;
  }

  private static String toLowerMethodName(Method method) {
    // Lowercased because PHP method names are case-insensitive. The names checked in
    // isNotAlreadyImplemented must be lowercased the same way.
    return method.getName().toLowerCase();
  }

  private static boolean isNotAlreadyImplemented(Collection alreadyImplementedNames, Method e) {
    // The collection is expected to hold lowercased names. Mixed-case entries would never match.
    return !alreadyImplementedNames.contains(e.getName().toLowerCase());
  }

  private static boolean matchesDefaultValue(PsiElement defaultValue, PhpParametersDefaultValueMatchersIndex.PhpParameterDefaultValueMatcher m) {
    return m.matches(defaultValue);
  }

  private static boolean hasCommonSuperFromCurrent(PhpClass current,
                                                   Set superClasses,
                                                   String methodName,
                                                   boolean[] commonSuper,
                                                   PhpClass aClass) {
    // the IDE's helper "object" class is skipped while walking the hierarchy
    if (PhpLangUtil.equalsClassNames("\\___PHPSTORM_HELPERS\\object", aClass.getFQN())) {
      // Returning true continues the walk without setting the flag.
      return true;
    }
    // A match is either the current class itself, or a class already collected as a superclass
    // that declares methodName directly, not by inheritance.
    if (PhpClassHierarchyUtils.classesEqual(current, aClass) || (superClasses.contains(aClass) && aClass.findOwnMethodByName(methodName) != null)) {
      commonSuper[0] = true;
    }
    // Returning false ends the hierarchy walk once a common super is found. The one-element array
    // keeps the flag across calls, so the caller can read it afterwards.
    return !commonSuper[0];
  }

  private static boolean collectCommonSuper(PhpClass declaringClass,
                                            boolean[] commonSuper,
                                            Set superClasses,
                                            PhpClass aClass) {
    // the IDE's helper "object" class is skipped while walking the hierarchy
    if (PhpLangUtil.equalsClassNames("\\___PHPSTORM_HELPERS\\object", aClass.getFQN())) {
      // Returning true continues the walk, and the helper class is not added to superClasses.
      return true;
    }
    if (PhpClassHierarchyUtils.classesEqual(declaringClass, aClass)) {
      commonSuper[0] = true;
    }
    // The class is recorded even when it matches, so the set that hasCommonSuperFromCurrent checks
    // includes the declaring class.
    superClasses.add(aClass);
    // Stops the walk once declaringClass is reached. Only classes up to and including it are
    // collected.
    return !commonSuper[0];
  }

  private static boolean isNotMockeryMember(PhpClassMember m) {
    return !PhpMockeryTypeInferenceUtil.isMockeryNamespace(m.getFQN());
  }

  private static boolean hasMagicMember(PhpBaseMemberReference reference,
                                        PhpClassMember resolvedMember,
                                        PhpExpression classReference,
                                        String magicName,
                                        PhpClass c) {
    return PhpAnnotatorVisitor.hasMagic(reference, resolvedMember, classReference, c, magicName);
  }

  private static boolean isAvailableForAbstractCall(PhpExpression classReference, Method containingMethod, PsiElement r) {
    // The cast requires classReference to be a ClassReference.
    return PhpAnnotatorVisitor.isAvailableForCallAbstractMethodInsideHierarchy((ClassReference)classReference, r, containingMethod);
  }

  private static boolean isLocalReferencedType(String containingClassFQN, String t) {
    return PhpAnnotatorVisitor.isReferencedToCurrentClass(t, containingClassFQN);
  }

  private static boolean isRenamableFakeField(Field f) {
    return f instanceof PhpClassImpl.MyRenamableFakePsiElement;
  }

  private static boolean isPhpDocProperty(Field f) {
    return f instanceof PhpDocProperty;
  }

  private static boolean isNonClassReferenceExpression(PsiElement e) {
    return e instanceof PhpExpression && !(e instanceof ClassReference);
  }

  private static boolean hasIncompatibleOptionalArgument(PsiFile containingFile,
                                                         List callParams,
                                                         com.jetbrains.php.lang.psi.elements.Function f) {
    // The cast requires the caller to pass a PHP file. Any other PsiFile throws
    // ClassCastException.
    return PhpAnnotatorVisitor.hasOptionalArgumentWithIncompatibleDefaultType((PhpFile)containingFile, f, callParams);
  }

  private static boolean hasNameIdentifier(PsiElement p) {
    return ParameterListImpl.getNameIdentifier(p) != null;
  }

  private static boolean isInArrayHashElement(PhpPsiElement v) {
    // Tests the grandparent, not the parent, so one node sits between v and the hash element. v
    // must have a non-null parent.
    return v.getParent().getParent() instanceof ArrayHashElement;
  }


  public static class PhpReplaceNullableNotationWithNullAsPartOfUnionType extends LocalQuickFixAndIntentionActionOnPsiElement {

    protected PhpReplaceNullableNotationWithNullAsPartOfUnionType(PsiElement quest) {
      super(quest);
    }

    @Override
    public void                   invoke(@NotNull Project project,
                                         @NotNull PsiFile file,
                                         @Nullable Editor editor,
                                         @NotNull PsiElement startElement,
                                         @NotNull PsiElement endElement) {
      final var resolvedEndPreparedBySuper   = startElement;
      final var typeDeclarationImpl = ObjectUtils.tryCast(startElement.getParent(), PhpTypeDeclarationImpl.class);

      // Nothing is done when the marker is not directly inside a type declaration, or when the
      // declaration already names null, since adding it again would duplicate it.
      if(typeDeclarationImpl == null || typeDeclarationImpl.findNullReference() != null){
          return;
      }
      replaceNullableNotationWithNullReference(typeDeclarationImpl, resolvedEndPreparedBySuper);
    }

    public static void replaceNullableNotationWithNullReference(@NotNull PhpTypeDeclarationImpl typeDeclarationImpl,@NotNull PsiElement nullableNotation){
      // The null type is added before the nullable marker is deleted, so the declaration never
      // loses its nullability between the two edits.
      typeDeclarationImpl.addTypeReference("null");
      nullableNotation.delete();
    }

    @SuppressWarnings("DialogTitleCapitalization")
    public @IntentionName
    @NotNull String getText() {
      return PhpBundle.message("intention.name.replace.nullable.notation.with.null.as.part.union.type");
    }

    @Override
    public @IntentionFamilyName
    @NotNull String getFamilyName() {
      return PhpBundle.message("intention.name.replace.nullable.notation.with.null.as.part.union.type");
    }
  }

  private static class PhpResolvedElementAccessDescriptor {
    static final PhpResolvedElementAccessDescriptor PUBLIC =
      new PhpResolvedElementAccessDescriptor(PhpModifier.Access.PUBLIC, PhpModifier.Access.PUBLIC, null);


    @SuppressWarnings("SameParameterValue")
    private PhpResolvedElementAccessDescriptor(final @NotNull PhpModifier.Access resolvedElementAccess,
                                               final @NotNull PhpModifier.Access accessibleInContextAccess,
                                               final @Nullable String resolvedClassMagicMethodName) {
      myResolvedElementAccess = resolvedElementAccess;
      myAccessibleInContextAccess = accessibleInContextAccess;

      myResolvedClassMagicMethodName = resolvedClassMagicMethodName;
    }

    private @NotNull final PhpModifier.Access myResolvedElementAccess;
    private @NotNull final PhpModifier.Access myAccessibleInContextAccess;

    private @Nullable final String myResolvedClassMagicMethodName;

  }

  static final class PhpRemoveUnionTypeReference extends LocalQuickFixAndIntentionActionOnPsiElement {

    /**
     * The write action cannot start up front because invoke may first show a chooser popup, so
     * every edit below takes its own write action.
     */
    @Override
    public boolean startInWriteAction() {
      return false;
    }

    private PhpRemoveUnionTypeReference(PsiElement reference,PsiElement duplicatedReference) {
      super(reference,duplicatedReference);
    }

    @Override
    public void invoke(@NotNull Project project,
                       @NotNull PsiFile file,
                       @Nullable Editor editor,
                       @NotNull PsiElement startElement,
                       @NotNull PsiElement endElement) {

      // With no editor, in tests, or when both references have the same text, either choice gives
      // the same result, so the start element is removed without asking.
      if (editor == null || startElement.textMatches(endElement) || ApplicationManager.getApplication().isUnitTestMode()) {
        WriteAction.run(()-> {
          removeClassReference(startElement);
        });
        return;
      }

      var scopeHighlighter = new ScopeHighlighter(editor);
      var elementPsiTargetNavigator = new PsiTargetNavigator<>(Arrays.asList(startElement, endElement))
          .presentationProvider(element -> TargetPresentation
            .builder(PhpBundle.message("php.remove.doc.tag.quick.fix.family.name", element.getText())).presentation())
          .builderConsumer(popupBuilder -> popupBuilder
            .setResizable(false)
            .setRequestFocus(true)
            .setItemChosenCallback((itemWithPresentation) -> {
              final var psiElement = itemWithPresentation.dereference();
              // The chosen element can be gone by the time the popup callback runs, so a null
              // result ends the callback without changes.
              if(psiElement == null){
                return;
              }
              // The callback runs outside the fix's own command, so the removal is wrapped in a
              // new command to keep it undoable as one step.
              CommandProcessor.getInstance().executeCommand(project, ()-> {
                WriteAction.run(()-> {
                  removeClassReference(psiElement);
                });
              },psiElement.getText(),null);
            })
            .setItemSelectedCallback((itemWithPresentation)->{
              if(itemWithPresentation == null){
                return;
              }
              // The old highlight is dropped first so that only the currently selected reference
              // is marked.
              scopeHighlighter.dropHighlight();
              final var psiElement = itemWithPresentation.dereference();
              if(psiElement == null){
                return;
              }
              scopeHighlighter.highlight(psiElement, Collections.singletonList(psiElement));
            })
          );

      final var popup = elementPsiTargetNavigator.createPopup(project,PhpBundle.message("popup.title.select.reference.to.remove"));
      // The highlight is cleared on close whether an item was chosen or the popup was cancelled.
      popup.addListener(new JBPopupListener(){
        @Override
        public void onClosed(@NotNull LightweightWindowEvent event) {
          scopeHighlighter.dropHighlight();
        }
      });

      popup.showInBestPositionFor(editor);
    }

    public static void removeClassReference(PsiElement classReference) {
      // Nothing is removed if the file cannot be made writable.
      if(PhpQuickFixBase.ensureFileWritableInQuickFix(classReference.getProject(),
                                                      classReference.getContainingFile().getVirtualFile())) {
        doRemoveClassReference(classReference);
      }
    }

    @Override
    public @NotNull IntentionPreviewInfo generatePreview(@NotNull Project project,
                                                         @NotNull Editor editor,
                                                         @NotNull PsiFile file) {
      // The preview edits the start element found in the preview copy, never the real file, and it
      // skips the popup and the writability check.
      final PsiElement copyOfStart = PsiTreeUtil.findSameElementInCopy(getStartElement(),file);
      doRemoveClassReference(copyOfStart);
      return IntentionPreviewInfo.DIFF;
    }

    /**
     * The enclosing group is looked up before the removal, because the reference is detached
     * afterwards. The first adjacent '&' or '|' is used as the delimiter to delete with it,
     * checking the previous sibling first; if neither neighbour is one, it is null.
     */
    private static void doRemoveClassReference(PsiElement referenceElement) {
      PhpTypeDeclaration typeDeclaration = PhpPsiUtil.getParentOfClass(referenceElement, PhpTypeDeclaration.class);
      List<PsiElement> classReferenceGroups = PhpTypeDeclarationImpl.getClassReferenceGroups(typeDeclaration);
      PsiElement referenceGroup =
        ContainerUtil.find(classReferenceGroups, ref -> PsiTreeUtil.isAncestor(ref, referenceElement, true));
      IElementType delimiterType = StreamEx.of(PhpPsiUtil.getPrevSiblingIgnoreWhitespace(referenceElement, true),
                                               PhpPsiUtil.getNextSiblingIgnoreWhitespace(referenceElement, true))
        .map(PsiUtilCore::getElementType)
        .findFirst(type -> PhpTokenTypes.opBIT_AND.equals(type) || PhpTokenTypes.opBIT_OR.equals(type))
        .orElse(null);

      PhpCodeEditUtil.removeStatementWithDelivery(referenceElement, delimiterType);

      // Without an enclosing declaration the reference is still removed, and only the group
      // cleanup is skipped.
      if (typeDeclaration == null) return;

      // A group that is left with a single direct reference is unwrapped.
      if (PhpTypeDeclarationImpl.getDirectClassReferences(referenceGroup).size() == 1) {
        PhpUnwrapClassReferenceQuickFix.unwrapGroup(referenceGroup);
      }
      // When the declaration is left with exactly one group and no direct references, that group
      // is unwrapped as well.
      if (PhpTypeDeclarationImpl.getClassReferenceGroups(typeDeclaration).size() == 1 &&
          PhpTypeDeclarationImpl.getDirectClassReferences(typeDeclaration).isEmpty()) {
        PhpUnwrapClassReferenceGroupQuickFix.unwrapTypeDeclarationWithSingleGroup(typeDeclaration);
      }
    }

    @Override
    public @IntentionName @NotNull String getText() {
      return PhpBundle.message("intention.name.remove.duplicated.type");
    }

    @Override
    public @IntentionFamilyName @NotNull String getFamilyName() {
      return PhpBundle.message("intention.name.remove.duplicated.type");
    }
  }

  protected static class PhpRemoveBracketsFix implements IntentionAction {
    /**
     * The instance is shared because the fix keeps no state and reads everything from the caret at
     * invoke time.
     */
    static final IntentionAction INSTANCE = new PhpRemoveBracketsFix();

    @Override
    public @IntentionName @NotNull String getText() {
      return PhpBundle.message("intention.name.remove.brackets");
    }

    @Override
    public @NotNull @IntentionFamilyName String getFamilyName() {
      return getText();
    }

    @Override
    public boolean isAvailable(@NotNull Project project, Editor editor, PsiFile file) {
      // The fix is always offered, and invoke quietly does nothing when no declaration or
      // reference is found at the caret.
      return true;
    }

    @Override
    public void invoke(@NotNull Project project, Editor editor, PsiFile file) throws IncorrectOperationException {
      int offset = editor.getCaretModel().getOffset();
      PhpTypeDeclaration decl = getTypeDeclarationAt(file, offset);
      if (decl == null) return;
      List<ClassReference> classReferences = decl.getClassReferences();
      ClassReference reference = ContainerUtil.find(classReferences, r -> getRangeUntilLastBracket(r).containsOffset(offset));
      if (reference == null) return;
      removeBrackets(reference);
    }

    /**
     * Returns null when there is no element at the offset or no type declaration owner above it.
     */
    public static @Nullable PhpTypeDeclaration getTypeDeclarationAt(PsiFile file, int offset) {
      PsiElement elementAt = file.findElementAt(offset);
      PhpTypeDeclarationOwner<?> classTypeDeclaration = PhpPsiUtil.getParentOfClass(elementAt, PhpTypeDeclarationOwner.class);
      return classTypeDeclaration != null ? classTypeDeclaration.getTypeDeclaration() : null;
    }

    @Override
    public boolean startInWriteAction() {
      return true;
    }
  }

  private static class PhpAddTraitUseRuleQuickFix implements IntentionAction {
    private final String myTraitFQN;

    private PhpAddTraitUseRuleQuickFix(String traitFQN) {
      myTraitFQN = traitFQN;
    }

    @IntentionName
    @Override
    @NotNull
    public String getText() {
      return PhpBundle.message("intention.name.add.trait.to.use.list", PhpLangUtil.toShortName(myTraitFQN));
    }

    @Override
    @NotNull
    @IntentionFamilyName
    public String getFamilyName() {
      return PhpBundle.message("intention.family.name.add.trait.to.use.list");
    }

    @Override
    public boolean isAvailable(@NotNull Project project, Editor editor, PsiFile file) {
      // Always offered once registered; invoke itself returns without change when the caret is not
      // in a use list or scope.
      return true;
    }

    @Override
    public void invoke(@NotNull Project project, Editor editor, PsiFile file) throws IncorrectOperationException {
      PsiElement element = file.findElementAt(editor.getCaretModel().getOffset());
      PhpUseList useList = PhpPsiUtil.getParentOfClass(element, PhpUseList.class);
      if (useList == null) return;

      PhpUse lastDeclaration = ArrayUtil.getLastElement(useList.getDeclarations());
      final PsiElement elementToAddAfter;
      // A comma goes after the last existing trait first, and the new use follows the comma; an
      // empty list gets the new use after its first child instead.
      if (null != lastDeclaration) {
        PsiElement comma = PhpPsiElementFactory.createComma(project);
        elementToAddAfter = useList.addAfter(comma, lastDeclaration);
      }
      else {
        elementToAddAfter = useList.getFirstChild();
      }
      PhpPsiElement scope = PhpCodeInsightUtil.findScopeForUseOperator(element);
      if (null == scope) return;
      // The trait name is qualified relative to the imports of the enclosing scope, so it may come
      // out short or fully qualified.
      final String traitImportedName = PhpCodeInsightUtil.createQualifiedName(scope, this.myTraitFQN);
      PhpUse traitUseDeclaration =
        PhpPsiElementFactory.createPhpPsiFromText(project, PhpUse.class, "<?php class a { use " + traitImportedName + ";}");
      useList.addAfter(traitUseDeclaration, elementToAddAfter);
    }

    @Override
    public boolean startInWriteAction() {
      // Each fix edits PSI directly in invoke, so it must run inside a write action.
      return true;
    }
  }

  private static class PhpMakeReferenceAbsoluteQuickFix implements IntentionAction {
    private final String myTraitName;

    private PhpMakeReferenceAbsoluteQuickFix(String traitName) {
      myTraitName = traitName;
    }

    @IntentionName
    @NotNull
    @Override
    public String getText() {
      return getFamilyName();
    }

    @Override
    @IntentionFamilyName
    @NotNull
    public String getFamilyName() {
      return PhpBundle.message("intention.family.name.append.absolute.trait", myTraitName);
    }

    @Override
    public boolean isAvailable(@NotNull Project project, Editor editor, PsiFile file) {
      return true;
    }

    @Override
    public void invoke(@NotNull Project project, Editor editor, PsiFile file) throws IncorrectOperationException {
      PsiElement element = file.findElementAt(editor.getCaretModel().getOffset());
      MethodReference methodReference = PhpPsiUtil.getParentOfClass(element, false, MethodReference.class);
      if (null == methodReference) return;
      // Build the trait-qualified reference inside a dummy trait use block
      String content = String.format("class a { use T1 {%s::%s}}", myTraitName, methodReference.getText());
      PsiElement res = PhpPsiElementFactory.createPhpPsiFromText(project, MethodReference.class, content);
      methodReference.replace(res);
    }

    @Override
    public boolean startInWriteAction() {
      return true;
    }

  }

  private static class PhpReplaceWithPublicQuickFix extends LocalQuickFixAndIntentionActionOnPsiElement {
    protected PhpReplaceWithPublicQuickFix(@Nullable PsiElement element) {
      super(element);
    }

    @Override
    public void invoke(@NotNull Project project, @NotNull PsiFile file, @Nullable Editor editor, @NotNull PsiElement startElement, @NotNull PsiElement endElement) {
      // Builds a throwaway modifier list only to take its public keyword token as the replacement.
      startElement.replace(PhpPsiUtil.getChildOfType(PhpPsiElementFactory.createModifierList(project, PhpModifier.PUBLIC_IMPLEMENTED_DYNAMIC), PhpTokenTypes.kwPUBLIC));
    }

    @IntentionName
    @NotNull
    @Override
    public String getText() {
      return getFamilyName();
    }

    @Override
    @IntentionFamilyName
    @NotNull
    public String getFamilyName() {
      return PhpBundle.message("intention.family.name.replace.with.public");
    }
  }

  private static class PhpUpdateTypeFix implements IntentionAction {
    /**
     * Holds no state, so one shared instance serves every registration.
     */
    static final IntentionAction INSTANCE = new PhpUpdateTypeFix();

    @IntentionName
    @NotNull
    @Override
    public String getText() {
      return PhpBundle.message("intention.name.replace.brackets.with.types");
    }

    @Override
    @NotNull
    @IntentionFamilyName
    public String getFamilyName() {
      return getText();
    }

    @Override
    public boolean isAvailable(@NotNull Project project, Editor editor, PsiFile file) {
      return true;
    }

    @Override
    public void invoke(@NotNull Project project,
                       Editor editor, PsiFile file) throws IncorrectOperationException {
      PhpTypeDeclaration typeDeclaration = PhpRemoveBracketsFix.getTypeDeclarationAt(file, editor.getCaretModel().getOffset());
      assert (typeDeclaration != null);

      // Strip bracket notation from references and remember each base type with its array dimension
      Object2IntMap<PhpType> unpluralisedTypes = new Object2IntOpenHashMap<>();
      for (ClassReference reference : typeDeclaration.getClassReferences()) {
        int dimension = getPluralDimension(reference);
        // A dimension of 0 leaves the reference untouched and out of the map.
        if (dimension > 0) {
          removeBrackets(reference);
          // Keys are resolved global types; two references that resolve to the same type share one
          // entry and the last dimension wins.
          unpluralisedTypes.put(reference.resolveLocalType().global(project), dimension);
        }
      }
      // Starts from a copy of the declaration's global type, so the loop never changes the
      // declaration's own type object.
      final PhpType[] newType = new PhpType[]{new PhpType().add(typeDeclaration.getGlobalType())};

      for (Object2IntMap.Entry<PhpType> type : unpluralisedTypes.object2IntEntrySet()) {
        // Each base type is filtered out and added back pluralised to its remembered dimension.
        newType[0] = newType[0].filter(type.getKey()).add(type.getKey().pluralise(type.getIntValue()));
      }
      typeDeclaration.update(newType[0]);
    }

    @Override
    public boolean startInWriteAction() {
      return true;
    }
  }

  public static class PhpAddDefaultMatchArmQuickFix extends LocalQuickFixAndIntentionActionOnPsiElement {
    public PhpAddDefaultMatchArmQuickFix(@Nullable PsiElement element) {
      super(element);
    }

    @Override
    public void invoke(@NotNull Project project, @NotNull PsiFile file, @Nullable Editor editor, @NotNull PsiElement startElement, @NotNull PsiElement endElement) {
      doAddMatchArm(project, startElement);
      // With no editor, such as a batch run, only the arm is added and no template is started.
      if (editor == null) return;
      // PSI edits leave the document blocked for direct changes; it must be synced before a
      // template can edit the text.
      PsiDocumentManager.getInstance(project).doPostponedOperationsAndUnblockDocument(editor.getDocument());
      runTemplate(project, editor, file);
    }

    @NotNull
    @Override
    public IntentionPreviewInfo generatePreview(@NotNull Project project, @NotNull Editor editor, @NotNull PsiFile file) {
      PsiElement startElement = getStartElement();
      // The preview edits the matching element in the preview copy of the file, so the real file
      // stays unchanged.
      PsiElement startElementCopy = PsiTreeUtil.findSameElementInCopy(startElement, file);
      doAddMatchArm(project, startElementCopy);

      return IntentionPreviewInfo.DIFF;
    }

    /**
     * Requires that the caret or element sits inside a match expression with no default arm yet;
     * the assert fails otherwise.
     */
    private static void doAddMatchArm(@NotNull Project project, @NotNull PsiElement startElement) {
      PhpMatchExpression expression = PhpPsiUtil.getParentOfClass(startElement, PhpMatchExpression.class);
      assert expression != null && expression.getDefaultMatchArm() == null;

      // The default body throws so that the new arm changes nothing until the user edits it.
      PhpMatchArm matchArm = PhpPsiElementFactory.createMatchArm(project, "default", "throw new \\Exception('Unexpected match value')");
      PhpUncoveredEnumCasesInspection.PhpAddMissingEnumCasesQuickFix.appendMatchArm(project, expression, matchArm);
    }

    private static void runTemplate(@NotNull Project project,
                                    Editor editor,
                                    PsiFile file) {
      PsiElement element = file.findElementAt(editor.getCaretModel().getOffset());
      // Strict is false so the element at the caret may itself be the match expression.
      PhpMatchExpression expression = PhpPsiUtil.getParentOfClass(element, false, PhpMatchExpression.class);
      assert expression != null;
      PhpDefaultMatchArm arm = expression.getDefaultMatchArm();
      assert arm != null;
      PhpExpression bodyExpr = arm.getBodyExpression();
      assert bodyExpr != null;
      editor.getCaretModel().moveToOffset(bodyExpr.getTextRange().getStartOffset());
      TemplateBuilderImpl builder = new TemplateBuilderImpl(bodyExpr);
      // The body text becomes a constant template field, so the user can type over the default
      // throw straight away.
      builder.replaceElement(bodyExpr, new ConstantNode(bodyExpr.getText()));
      TemplateManager.getInstance(project).startTemplate(editor, builder.buildInlineTemplate());
    }


    @IntentionName
    @NotNull
    @Override
    public String getText() {
      return getFamilyName();
    }

    @Override
    @IntentionFamilyName
    @NotNull
    public String getFamilyName() {
      return PhpBundle.message("intention.family.name.add.default.match.arm");
    }
  }

  private static class PhpReplaceWithDefineQuickFix extends LocalQuickFixAndIntentionActionOnPsiElement {

    protected PhpReplaceWithDefineQuickFix(@Nullable PsiElement constDeclaration) {
      super(constDeclaration);
    }

    @Override
    public void invoke(@NotNull Project project,
                       @NotNull PsiFile file,
                       @Nullable Editor editor,
                       @NotNull PsiElement startElement,
                       @NotNull PsiElement endElement) {
      final Constant constant = (Constant) startElement;
      final PsiElement value = constant.getValue();
      // Without an initializer there is nothing to pass to define, so the fix does nothing.
      if (null == value) return;
      // The value's source text is copied verbatim, so the define call keeps the expression
      // exactly as written.
      final String define = String.format("define(\"%s\", %s);", PhpLangUtil.toPresentableFQN(constant.getFQN()), value.getText());
      PsiElement parent = constant.getParent();
      // The factory returns the define call, and its parent is the whole statement. That statement
      // goes before the const statement in the same container. It must be inserted before the
      // delete below, because the delete may remove the statement that serves as the anchor.
      parent.getParent().addBefore(PhpPsiElementFactory.createPhpPsiFromText(project, PhpDefine.class, define).getParent(), parent);
      PhpMoveFileConstantProcessor.deleteOriginalConstantDeclaration(constant);
    }

    @NotNull
    @Override
    @IntentionName
    public String getText() {
      return getFamilyName();
    }

    @Override
    @IntentionFamilyName
    @NotNull
    public String getFamilyName() {
      return PhpBundle.message("intention.family.name.replace.with.define.call");
    }
  }

  private static class PhpReplaceWithConstantQuickFix extends LocalQuickFixAndIntentionActionOnPsiElement {
    private PhpReplaceWithConstantQuickFix(Field field) {
      super(field);
    }

    @Override
    public void invoke(@NotNull Project project, @NotNull PsiFile file, @Nullable Editor editor, @NotNull PsiElement startElement, @NotNull PsiElement endElement) {
      PhpClassFieldsList originalList = (PhpClassFieldsList) startElement.getParent();
      // The copy holds only this field, so its text and offsets cover just this declaration. Other
      // fields in the original list are left alone.
      final PhpClassFieldsList list = FieldImpl.copyListWithSingleField((Field) startElement, originalList);
      final Field field = ContainerUtil.getFirstItem(list.getFields());
      final PsiElement defaultValue = field.getDefaultValue();
      if (null == defaultValue) return;
      final String text = list.getText();
      // The prefix is the copied list's text before the field, such as its modifiers. It is
      // carried onto the constant. The dummy class exists only so the text parses as a class
      // constants list.
      String constantText = String.format("class a{%s const %s = %s;}", text.substring(0, field.getTextRangeInParent().getStartOffset()),
                                          field.getName(), defaultValue.getText());
      // Insert first and remove afterwards, so the original list is still there to anchor the
      // insertion.
      originalList.getParent().addBefore(PhpPsiElementFactory.createPhpPsiFromText(project, PhpClassConstantsListImpl.class, constantText),
                                         originalList);
      // Only this field and its doc comment are removed, so sibling fields stay declared.
      PhpMoveClassMemberBase.removeFieldWithPhpDoc((Field) startElement);
    }

    @NotNull
    @Override
    @IntentionName
    public String getText() {
      return getFamilyName();
    }

    @Override
    @IntentionFamilyName
    @NotNull
    public String getFamilyName() {
      return PhpBundle.message("intention.family.name.replace.with.class.constant");
    }
  }

  private static class PhpDeleteFieldQuickFix extends LocalQuickFixAndIntentionActionOnPsiElement {
    private PhpDeleteFieldQuickFix(Field field) {
      super(field);
    }

    @Override
    public void invoke(@NotNull Project project, @NotNull PsiFile file, @Nullable Editor editor, @NotNull PsiElement startElement, @NotNull PsiElement endElement) {
      PhpMoveClassMemberBase.removeFieldWithPhpDoc((Field) startElement);
    }

    @NotNull
    @Override
    @IntentionName
    public String getText() {
      return getFamilyName();
    }

    @Override
    @IntentionFamilyName
    @NotNull
    public String getFamilyName() {
      return PhpBundle.message("intention.family.name.delete.field");
    }
  }

  static class PhpChangeToSupportDirectiveQuickFix extends LocalQuickFixAndIntentionActionOnPsiElement {
    private final String myDirectiveName;

    private PhpChangeToSupportDirectiveQuickFix(PsiElement element, String directiveName) {
      super(element);
      myDirectiveName = directiveName;
    }

    @Override
    public void invoke(@NotNull Project project, @NotNull PsiFile file, @Nullable Editor editor, @NotNull PsiElement startElement, @NotNull PsiElement endElement) {
      // The value 1 is only there to make a parseable declare. Only the directive name is taken
      // from it, so the original directive's value stays as it was.
      final Declare newDeclare =
        PhpPsiElementFactory.createPhpPsiFromText(project, Declare.class, String.format("declare(%s=1)", myDirectiveName));
      final PsiElement directiveNameElement = ContainerUtil.getFirstItem(DeclareImpl.getDirectivesNames(newDeclare));
      // If the parsed declare yields no directive name, the element is left unchanged.
      if (null == directiveNameElement) return;
      startElement.replace(directiveNameElement);
    }

    @NotNull
    @Override
    public String getText() {
      return getFamilyName();
    }

    @Override
    @NotNull
    public String getFamilyName() {
      // The directive name is part of the family name, so the fixes offered for different
      // directives stay distinct.
      return PhpBundle.message("intention.family.name.replace.with", myDirectiveName);
    }

    /**
     * There is one fix per directive supported in the project. If none are supported, the array is
     * empty.
     */
    public static IntentionAction[] getFixes(@NotNull PsiElement directiveName) {
      return ContainerUtil.map2Array(PhpKeywordsCompletionContributor.getSupportedDeclareDirectives(directiveName.getProject()),
                                     IntentionAction.class,
                                     directive -> new PhpChangeToSupportDirectiveQuickFix(directiveName, directive));
    }
  }

  private static class PhpReplaceWithArrayQuickFix extends LocalQuickFixAndIntentionActionOnPsiElement {

    protected PhpReplaceWithArrayQuickFix(@Nullable PsiElement listElement) {
      super(listElement);
    }

    @Override
    public void invoke(@NotNull Project project,
                       @NotNull PsiFile file,
                       @Nullable Editor editor,
                       @NotNull PsiElement startElement,
                       @NotNull PsiElement endElement) {
      final ASTNode node = startElement.getNode();
      final ASTNode lParen = node.findChildByType(PhpTokenTypes.chLPAREN);
      // Taking the first left and the last right parenthesis gives the outermost pair, so nested
      // parentheses in the content do not end the range. Both must exist, or nothing is changed.
      final ASTNode rParen = PhpPsiUtil.getLastChildByType(node, PhpTokenTypes.chRPAREN);
      if (lParen != null && rParen != null) {
        replaceMultiAssignmentElement(project, startElement, lParen.getPsi(), rParen.getPsi(), "[%s]");
      }
    }

    @NotNull
    @Override
    public String getText() {
      return getFamilyName();
    }

    @Override
    @NotNull
    public String getFamilyName() {
      return PhpBundle.message("intention.family.name.replace.with.array");
    }
  }

  private static class PhpReplaceWithListQuickFix extends LocalQuickFixAndIntentionActionOnPsiElement {

    private PhpReplaceWithListQuickFix(PsiElement element) {
      super(element);
    }

    @NotNull
    @Override
    public String getText() {
      return getFamilyName();
    }

    @Override
    public void invoke(@NotNull Project project,
                       @NotNull PsiFile psiFile,
                       @Nullable Editor editor,
                       @NotNull PsiElement startElement,
                       @NotNull PsiElement endElement) {
      // The element replaced is the parent of startElement. The bounds are startElement's own
      // first and last children.
      replaceMultiAssignmentElement(project, startElement.getParent(), startElement.getFirstChild(), startElement.getLastChild(),
                                    "list(%s)");
    }

    @NotNull
    @Override
    public String getFamilyName() {
      return PhpBundle.message("intention.family.name.replace.with.list");
    }
  }
  /**
   * Removes the `= value` part from an enum case.
   */
  private static class PhpDeleteCaseInitExpressionQuickFix extends LocalQuickFixAndIntentionActionOnPsiElement {
    private PhpDeleteCaseInitExpressionQuickFix(PhpEnumCase aCase) {
      super(aCase);
    }

    @Override
    public void invoke(@NotNull Project project,
                       @NotNull PsiFile file,
                       @Nullable Editor editor,
                       @NotNull PsiElement startElement,
                       @NotNull PsiElement endElement) {
      PhpExpression expression = ((PhpEnumCase)startElement).getExpression();
      PsiElement opAsgn = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(expression, true);
      // Only an `=` directly before the expression is removed together with it. A case without an
      // initializer is left unchanged.
      if (expression != null && PhpPsiUtil.isOfType(opAsgn, PhpTokenTypes.opASGN)) {
        startElement.deleteChildRange(opAsgn, expression);
      }
    }

    @Override
    public @NotNull String getText() {
      return getFamilyName();
    }

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.delete.initializer");
    }
  }

  /**
   * Adds `: type` after an enum's name, creating the colon if needed.
   */
  public static class PhpAddEnumBackedTypeQuickFix extends LocalQuickFixAndIntentionActionOnPsiElement {
    private final PhpType myBackedType;

    private PhpAddEnumBackedTypeQuickFix(PhpClass phpClass, PhpType backedType) {
      super(phpClass);
      myBackedType = backedType;
    }

    @Override
    public void invoke(@NotNull Project project,
                       @NotNull PsiFile file,
                       @Nullable Editor editor,
                       @NotNull PsiElement startElement,
                       @NotNull PsiElement endElement) {
      insertBackedType(project, (PhpClass)startElement, myBackedType);
    }

    public static void insertBackedType(Project project, PhpClass clazz, PhpType type) {
      PsiElement nameIdentifier = clazz.getNameIdentifier();
      if (nameIdentifier == null) return;

      // An existing colon after the name is reused, and one is added only when absent. Repeated
      // calls therefore never produce two colons.
      PsiElement opColon = PhpPsiUtil.getNextSiblingIgnoreWhitespace(nameIdentifier, true);
      if (!PhpPsiUtil.isOfType(opColon, PhpTokenTypes.opCOLON)) {
        opColon = clazz.addAfter(PhpPsiElementFactory.createColon(project), nameIdentifier);
      }

      PsiElement backedType = PhpPsiUtil.getNextSiblingIgnoreWhitespace(opColon, true);
      // If a type already follows the colon, it is kept and nothing is inserted.
      if (backedType instanceof PhpTypeDeclaration) return;
      // A type declaration node is obtained by parsing a minimal enum declaration that carries the
      // requested type.
      PhpTypeDeclaration backedTypeToInsert = PhpPsiElementFactory.createPhpPsiFromText(project, PhpTypeDeclaration.class,
                                                                                "<?php enum a : " + type.toString() + " {}");

      opColon.getParent().addAfter(backedTypeToInsert, opColon);
    }

    @Override
    public @NotNull String getText() {
      return getFamilyName();
    }

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.add.to.containing.enum", myBackedType.toString());
    }
  }

  /**
   * Removes the `: type` part from an enum declaration.
   */
  private static class PhpDeleteEnumBackedTypeQuickFix extends LocalQuickFixAndIntentionActionOnPsiElement {
    private PhpDeleteEnumBackedTypeQuickFix(PhpClass clazz) {
      super(clazz);
    }

    @Override
    public void invoke(@NotNull Project project,
                       @NotNull PsiFile file,
                       @Nullable Editor editor,
                       @NotNull PsiElement startElement,
                       @NotNull PsiElement endElement) {
      PhpTypeDeclaration typeDeclaration = PhpPsiUtil.getChildByCondition(startElement,
                                                                          PhpTypeDeclaration.class::isInstance);
      // The colon and the type declaration are deleted as one range. Nothing changes unless a
      // colon precedes the type.
      PsiElement opColon = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(typeDeclaration, true);
      if (typeDeclaration != null && PhpPsiUtil.isOfType(opColon, PhpTokenTypes.opCOLON)) {
        startElement.deleteChildRange(opColon, typeDeclaration);
      }
    }

    @Override
    public @NotNull String getText() {
      return getFamilyName();
    }

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.remove.backed.type.from.containing.enum");
    }
  }

  /**
   * Turns extra names listed in one enum case into separate cases, keeping each one's initializer.
   */
  private static class PhpSplitIdentifiersToEnumCasesQuickFix extends LocalQuickFixAndIntentionActionOnPsiElement {
    private PhpSplitIdentifiersToEnumCasesQuickFix(PhpEnumCase enumCase) {
      super(enumCase);
    }

    @Override
    public void invoke(@NotNull Project project,
                       @NotNull PsiFile file,
                       @Nullable Editor editor,
                       @NotNull PsiElement enumCase,
                       @NotNull PsiElement endElement) {
      PhpClass containingClass = ((PhpEnumCase)enumCase).getContainingClass();
      if (containingClass == null) return;

      // Copied into a mutable set so names added during this split also block later repeats within
      // the same case.
      Collection<String> alreadyTakenEnumCases = new HashSet<>(ContainerUtil.map2Set(containingClass.getEnumCases(),
                                                                                     PhpNamedElement::getName));
      List<PsiElement> identifiersToDelete = new ArrayList<>();
      Collection<PhpEnumCase> enumCasesNamesToInsert = new ArrayList<>();

      processRedundantEnumCaseNameIdentifiers((PhpEnumCase)enumCase, identifier -> {
        identifiersToDelete.add(identifier);
        // Set.add returns false for a name the enum already has. Such an identifier is still
        // deleted, but no case is created for it, so duplicate names are never inserted.
        if (alreadyTakenEnumCases.add(identifier.getText())) {
          PsiElement defaultValue = getNextDefaultValue(identifier);
          PhpEnumCase enumCaseToInsert = PhpPsiElementFactory
            .createEnumCase(project, identifier.getText(), defaultValue != null ? defaultValue.getText() : null);
          enumCasesNamesToInsert.add(enumCaseToInsert);
        }
      });

      // The new cases are built from text read before any tree change. Inserting them as siblings
      // after the case leaves its children intact, so the redundant identifiers collected above
      // can still be deleted afterwards.
      insertNewCases(enumCase, containingClass, enumCasesNamesToInsert);
      deleteRedundantIdentifiers(enumCase, identifiersToDelete);
    }

    @Nullable
    private static PsiElement getNextDefaultValue(PsiElement identifier) {
      PsiElement asgn = PhpPsiUtil.getNextSiblingIgnoreWhitespace(identifier, true);
      // A value is taken only when `=` is followed by an expression. Otherwise the new case gets
      // no initializer.
      return PhpPsiUtil.isOfType(asgn, PhpTokenTypes.opASGN)
             ? ObjectUtils.tryCast(PhpPsiUtil.getNextSiblingIgnoreWhitespace(asgn, true), PhpExpression.class)
             : null;
    }

    private static void deleteRedundantIdentifiers(@NotNull PsiElement enumCase, List<PsiElement> identifiersToDelete) {
      if (identifiersToDelete.isEmpty()) return;

      PsiElement first = ContainerUtil.getFirstItem(identifiersToDelete);
      PsiElement prev = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(first, true);
      if (PhpPsiUtil.isOfType(prev, PhpTokenTypes.opCOMMA)) {
        first = prev;
      }

      // The range stops before the case's last child, so that child survives. It starts at the
      // comma before the first redundant identifier, so e.g. `case A, B, C;` becomes `case A;`.
      PsiElement last = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(enumCase.getLastChild(), true);
      enumCase.deleteChildRange(first, last);
    }

    private static void insertNewCases(@NotNull PsiElement enumCase, PhpClass containingClass, Collection<PhpEnumCase> enumCasesToInsert) {
      PsiElement anchor = enumCase;
      for (PhpEnumCase caseToInsert : enumCasesToInsert) {
        // Each inserted case becomes the next anchor, which keeps the new cases in their source
        // order.
        anchor = containingClass.addAfter(caseToInsert, anchor);
      }
    }

    @Override
    public @NotNull String getText() {
      return getFamilyName();
    }

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.split.into.multiple.enum.cases");
    }
  }

  /**
   * Moves a field's default value into an assignment in the constructor, creating the constructor
   * when there is none.
   */
  private static class PhpInitializePropertyInConstructorQuickFix extends LocalQuickFixAndIntentionActionOnPsiElement {

    protected PhpInitializePropertyInConstructorQuickFix(@Nullable PsiElement element) {
      super(element);
    }

    @Override
    public void invoke(@NotNull Project project,
                       @NotNull PsiFile file,
                       @Nullable Editor editor,
                       @NotNull PsiElement defaultValue,
                       @NotNull PsiElement endElement) {
      // The fix requires the element to sit inside a field that belongs to a class.
      Field field = PhpPsiUtil.getParentOfClass(defaultValue, Field.class);
      assert field != null;
      PhpClass clazz = field.getContainingClass();
      assert clazz != null;

      Method constructor = PhpIntroduceFieldHandler.getOrCreateConstructor(clazz);

      // The default value's source text is copied verbatim into the constructor assignment.
      Statement initStatement = PhpIntroduceFieldHandler.getFieldInitialization(project, field.getName(), false, defaultValue.getText());

      GroupStatement methodBlock = PsiTreeUtil.getChildOfType(constructor, GroupStatement.class);
      assert methodBlock != null;

      // With no children reported, the statement goes right after the block's first child.
      // Otherwise it goes before the last child, i.e. after the existing body content.
      if(methodBlock.getChildren().length == 0) {
        methodBlock.addAfter(initStatement, methodBlock.getFirstChild());
      } else {
        methodBlock.addBefore(initStatement, methodBlock.getLastChild());
      }

      // The field is replaced only after the initializer text has been read from the default
      // value. Replacing it drops that element.
      field.replace(PhpUnusedFieldDefaultValueInspection.PhpRemoveFieldDefaultValueQuickFix.createFieldWithoutDefaultValue(project, field));
    }

    @Override
    public @NotNull String getText() {
      return getFamilyName();
    }

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.initialize.property.in.constructor");
    }
  }


  private static final TokenSet POSSIBLE_TYPE_HINT = TokenSet.create(kwARRAY, kwCALLABLE, phpDocType,
                                                                     PhpElementTypes.CLASS_REFERENCE);

  @Override
  public void visitElement(@NotNull PsiElement element) {
    if (element instanceof LeafPsiElement) {
      // "match" is reported as an identifier only where match expressions are supported. It stays
      // allowed as a class member name, in member references and in namespace names.
      if (isOfType(element, IDENTIFIER) && "match".equalsIgnoreCase(element.getText()) &&
          PhpLanguageFeature.MATCH_EXPRESSION.isSupported(element.getProject()) &&
          !isAllowedMatchIdentifierContext(element)) {
        createErrorAnnotation(holder, element, PhpBundle.message("cannot.use.match.as.identifier"));
      }

      // The lexer produces __halt_compiler(); as a closing-tag token. Its grandparent must be the
      // file or a namespace, which means the top level.
      if (isOfType(element, PHP_CLOSING_TAG) && "__halt_compiler();".equals(element.getText())) {
        PsiElement grandParent = element.getParent().getParent();
        if (!(grandParent instanceof PhpFile) && !(grandParent instanceof PhpNamespace)) {
          createErrorAnnotation(holder, element, PhpBundle.message("halt.compiler.can.only.be.used.from.the.outermost.scope"));
        }
      }
    }

  }

  private static boolean isAllowedMatchIdentifierContext(@NotNull PsiElement matchIdentifier) {
    PsiElement parent = matchIdentifier.getParent();
    return parent instanceof PhpClassMember ||
           parent instanceof MemberReference ||
           parent instanceof PhpNamespace ||
           parent instanceof PhpNamespaceReference;
  }


  @Override
  public void visitPhpGroupStatement(GroupStatement groupStatement) {
    super.visitPhpGroupStatement(groupStatement);
    PsiElement child = groupStatement.getFirstChild();
    // An EMPTY_INPUT first child marks a fragment the parser gave up on. It gets a weak warning
    // rather than an error.
    if (isOfType(child, EMPTY_INPUT)) {
      holder.newAnnotation(HighlightSeverity.WEAK_WARNING, PhpBundle.message(
        "inspection.message.code.fragment.too.complex.to.parse.this.piece.code.will.be.treated.as.plain.text"))
        .range(child)
        .create();
    }
  }

  @Override
  public void visitPhpNamespace(PhpNamespace namespace) {
    super.visitPhpNamespace(namespace);
    checkControlFlow(namespace);

    PsiElement firstChild = namespace.getFirstChild();

    PsiElement nextSibling = getNextSiblingIgnoreWhitespace(firstChild, true);
    // Rejects "namespace namespace\...", which would clash with namespace-relative names.
    if (isOfType(nextSibling, kwNAMESPACE)) {
      createErrorAnnotation(holder, nextSibling, PhpBundle.message("namespace.cannot.start.with.namespace.due.to.conflict.with.ns.relative.names"));
    }
    // The global namespace (FQN "\") may only be declared with the braced form "namespace { }".
    if ("\\".equals(namespace.getFQN()) && !namespace.isBraced() && firstChild != null) {
      createErrorAnnotation(holder, firstChild, PhpBundle.message("global.namespace.should.use.braced.syntax"));
    }

    PsiElement parent = namespace.getParent();
    // A namespace must sit directly in the file's top group statement. Any deeper placement is
    // nested.
    if (!(parent instanceof GroupStatement && parent.getParent() instanceof PhpFile) && firstChild != null) {
      createErrorAnnotation(holder, firstChild, PhpBundle.message("namespace.declarations.cannot.be.nested"));
    }
    highlightInfo(namespace.getNameNode(), PhpHighlightingData.IDENTIFIER);
  }

  @Override
  public void visitPhpStaticStatement(PhpStaticStatement staticStatement) {
    super.visitPhpStaticStatement(staticStatement);

    for (AssignmentExpression expression : staticStatement.getDeclarations()) {
      PhpPsiElement value = expression.getValue();
      if (value != null && !PhpCodeValidationUtil.isAllowedAsStaticValue(value)) {
        createErrorAnnotation(holder, value, PhpBundle.message("expression.is.not.allowed.as.static.initializer"));
      }
    }
  }

  @Override
  public void visitPhpAssignmentExpression(AssignmentExpression expr) {
    super.visitPhpAssignmentExpression(expr);
    checkIsVariableAssignable(expr.getVariable());
  }

  /**
   * Checks run in a fixed order, so the most specific message wins: first $this, then temporary
   * expressions, then general assignability. The nullsafe check applies only to targets that pass
   * all three. Chained assignments are checked on both sides.
   */
  private void checkIsVariableAssignable(@Nullable PsiElement element) {
    if (element == null) {
      return;
    }
    if (element instanceof AssignmentExpression) {
      checkIsVariableAssignable(((AssignmentExpression)element).getVariable());
      checkIsVariableAssignable(((AssignmentExpression)element).getValue());
    }
    else if (element instanceof Variable && equalsVariableNames("this", ((Variable)element).getName())) {
      createErrorAnnotation(holder, element, PhpBundle.message("this.reassignment.is.not.allowed"));
    }
    else if (isTemporaryExpression(element)) {
      createErrorAnnotation(holder, element, PhpBundle.message("cant.use.temporary.expression.in.write.context"));
    }
    else if (!isAssignable(element)) {
      createErrorAnnotation(holder, element, PhpBundle.message("expression.is.not.assignable"));
    }
    else if (element instanceof MemberReference && ((MemberReference)element).hasNullSafeDereference()) {
        createErrorAnnotation(holder, element, PhpBundle.message("can.t.use.nullsafe.operator.in.write.context"));
    }
  }

  /**
   * A write target is temporary unless its chain bottoms out in a variable, a class reference or a
   * function call. So "$a->b[0]" and "foo()->x" are writable, while a literal at the base makes
   * the whole chain temporary. A nested array literal inside an array value counts as a
   * destructuring slot, not a temporary. Null is not temporary.
   */
  private static boolean isTemporaryExpression(@Nullable PsiElement element) {
    if (element == null) return false;

    if (element instanceof Variable) {
      return false;
    }
    else if (element instanceof ClassReference) {
      return false;
    }
    else if (element instanceof MemberReference) {
      PhpExpression reference = ((MemberReference)element).getClassReference();
      return !(reference instanceof FunctionReference) && isTemporaryExpression(reference);
    }
    else if  (element instanceof ArrayAccessExpression) {
      PhpPsiElement value = ((ArrayAccessExpression)element).getValue_2();
      return !(value instanceof FunctionReference) && isTemporaryExpression(value);
    }
    else if (element instanceof ArrayCreationExpression && isOfType(element.getParent(), ARRAY_VALUE)) {
      return false;
    }
    else if (element instanceof PhpPsiElement && isOfType(element, ARRAY_VALUE)) {
      PhpPsiElement value = ((PhpPsiElement)element).getFirstPsiChild();
      return !(value instanceof ArrayCreationExpression) && isTemporaryExpression(value);
    }

    return true;
  }

  @Override
  public void visitPhpExpression(PhpExpression expression) {
    super.visitPhpExpression(expression);
    if (isOfType(expression, NUMBER)) {
      // Numeric literals may not contain consecutive underscores, as in "1__000". A quick fix
      // collapses them into one.
      if (expression.getText().contains("__")) {
        createErrorAnnotation(holder, expression, PhpBundle.message("multiple.subsequent.underscores.in.a.numeric.literal.are.not.allowed"),
                              new PhpSquashRepetitiveUnderscoresWithSingleOneQuickFix(expression));
      }
      PsiElement child = expression.getFirstChild();
      if (isOfType(child, OCTAL_INTEGER)) {
        String text = PhpPsiUtil.getLiteralText(expression);
        // An octal literal containing 8 or 9, such as "0128", is accepted by PHP but gives a wrong
        // value, so it is reported here.
        if (text.indexOf('8') >= 0 || text.indexOf('9') >= 0) {
          createErrorAnnotation(holder, expression, PhpBundle.message("invalid.octal.literal.won.t.be.reported.by.php.but.will.work.incorrectly"));
        }
      }
    }
  }

  @Override
  public void visitPhpArrayAccessExpression(ArrayAccessExpression expression) {
    super.visitPhpArrayAccessExpression(expression);
    PsiElement index = expression.getIndex();
    // An empty index ("$a[]") is legal only where the access is written to: nested access, list
    // destructuring, parameter lists, field references, assignment targets and by-reference
    // assignments. Anywhere else it is reported as a read.
    if (index != expression.getValue()) {
      if (index == null || index.getTextLength() == 0) {
        PsiElement parent = expression.getParent();
        if (parent instanceof ArrayAccessExpression || parent instanceof MultiassignmentExpression || parent instanceof ParameterList) {
          return;
        }
        if (parent instanceof FieldReference) {
          return;
        }
        if (parent instanceof AssignmentExpression) {
          AssignmentExpression assignmentExpression = (AssignmentExpression)parent;
          if (assignmentExpression.getVariable() == expression) {
            return;
          }
          // Also accepted: the access is the value of an assignment that is itself the target of
          // an enclosing assignment.
          if (assignmentExpression.getValue() == expression) {
            PsiElement parentOfParent = parent.getParent();
            if (parentOfParent instanceof AssignmentExpression && ((AssignmentExpression)parentOfParent).getVariable() == parent) {
              return;
            }
          }
          if (isAssignByReference(assignmentExpression)) {
            return;
          }
        }
        createErrorAnnotation(holder, expression, PhpBundle.message("cannot.use.for.reading"));
      }
    }
  }

  @Override
  public void visitComment(@NotNull PsiComment comment) {
    // Line comments starting with "#[" are explicitly highlighted as comments.
    if (isOfType(comment, LINE_COMMENT) && comment.getText().startsWith("#[")) {
      highlightInfo(comment.getNode(), PhpHighlightingData.COMMENT);
    }
  }

  /**
   * Returns the keyword range inside a cast such as "( int )", relative to the start of the cast
   * text. The first and last characters are taken as the brackets. For "( int )" (length 7), start
   * moves from 1 to 2 and end from 6 to 5, giving [2, 5) = "int". For "()", "( )" or empty text
   * the result is null.
   */
  @Nullable
  public static TextRange getCastKeywordRange(final @NotNull PsiElement operation) {
    final String text = operation.getText();
    int start = 1;
    int end = text.length() - 1;
    while (start < text.length() - 1 && Character.isWhitespace(text.charAt(start))) {
      start++;
    }
    while (end > 1 && Character.isWhitespace(text.charAt(end - 1))) {
      end--;
    }
    if (start >= end) return null; // no keyword present between brackets
    return TextRange.create(start, end);
  }

  @Override
  public void visitPhpMultiassignmentExpression(MultiassignmentExpression multiassignmentExpression) {
    super.visitPhpMultiassignmentExpression(multiassignmentExpression);

    PhpPsiElement child = multiassignmentExpression.getFirstPsiChild();
    // Long `array()` syntax on the left of a destructuring assignment is an error; only the short
    // `[...]` form passes.
    if (child instanceof ArrayCreationExpression && !((ArrayCreationExpression)child).isShortSyntax()) {
      createErrorAnnotation(holder, child, PhpBundle.message("array.can.t.be.used.for.array.destructuring.assignment"));
    }

    for (PhpPsiElement expression : multiassignmentExpression.getVariables()) {
      // Entries wrapped in an array value are unwrapped, so the check runs on the element inside.
      checkIsVariableAssignable(PhpPsiUtil.isOfType(expression, PhpElementTypes.ARRAY_VALUE) ? expression.getFirstPsiChild() : expression);
    }
  }

  @Override
  public void visitPhpIsset(PhpIsset issetExpression) {
    super.visitPhpIsset(issetExpression);

    for (PsiElement param : issetExpression.getChildren()) {
      // Any isset argument other than an array access, a variable or a field reference is flagged.
      if (!(param instanceof ArrayAccessExpression) && !(param instanceof Variable) && !(param instanceof FieldReference)) {
        createErrorAnnotation(holder, param, PhpBundle.message("isset.only.works.with.variables.and.arrays"));
      }
    }
  }

  @Nullable
  public static PhpClass resolveCurrentScope(MemberReference reference, Access access) {
    final com.jetbrains.php.lang.psi.elements.Function parentFunction = (com.jetbrains.php.lang.psi.elements.Function)PhpPsiUtil.getParentByCondition(reference, com.jetbrains.php.lang.psi.elements.Function.INSTANCEOF);
    if (parentFunction != null && parentFunction.isClosure()) {
      Collection<PhpClass> closureBoundClasses = PhpReferenceImpl.extendedResolve2(reference, resolveClosureBoundClasses(parentFunction));
      if (!closureBoundClasses.isEmpty()) {
        // Several bound classes are possible, but only the first one is used.
        return ContainerUtil.getFirstItem(closureBoundClasses);
      }
    }
    PhpClass current = PhpClassImpl.getContainingClass(reference);
    // Outside a class, the @var type of $this is looked up only for non-public members, because
    // public members need no scope.
    if (current == null && access != Access.PUBLIC) {
      current = resolveThis(reference);
    }
    
    return current;
  }

  private static Collection<PhpClass> resolveClosureBoundClasses(com.jetbrains.php.lang.psi.elements.Function function) {
    final PsiElement expression = function.getParent();
    if (PhpPsiUtil.isOfType(expression, PhpElementTypes.CLOSURE)) {
      final PsiElement parent = expression.getParent();

      // Covers a closure passed straight into a call, e.g. Closure::bind(function () {}, null,
      // Foo::class). If that call is not bind or bindTo, the result is empty.
      if (parent instanceof ParameterList) {
        return resolveClosureBoundClassesFromBindCallArgument((MethodReference)PhpPsiUtil.getParentByCondition(
          parent, MethodReference.class::isInstance
        ));
      }
      else if (parent instanceof AssignmentExpression) {
        PhpPsiElement variable = ((AssignmentExpression)parent).getVariable();
        if (((AssignmentExpression)parent).getValue() == expression && variable instanceof Variable) {
          return resolveClosureBoundClassesFromVariableUsage(variable);
        }
      }
    }

    return Collections.emptySet();
  }

  @NotNull
  private static Collection<PhpClass> resolveClosureBoundClassesFromVariableUsage(PhpPsiElement variable) {
    final PhpAccessVariableInstruction instruction = PhpControlFlowUtil.getAccessInstruction(variable,
                                                                                                                           PhpAccessVariableInstruction.class);
    if (instruction == null) {
      return Collections.emptySet();
    }

    final CharSequence variableName = instruction.getVariableName();
    final Collection<PhpClass> res = new HashSet<>();
    // Walks the control flow after the assignment and collects the scopes from every later bind or
    // bindTo call that uses the same variable.
    PhpControlFlowUtil.processSuccessors(instruction, false, new PhpInstructionProcessor() {
      @Override
      public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
        if (!PhpLangUtil.equalsVariableNames(variableName, instruction.getVariableName())) {
          return true;
        }

        // A new write stops the walk here, because later binds on that variable concern a
        // different value.
        if (instruction.getAccess().isWrite()) {
          return false;
        }

        PsiElement parent = instruction.getAnchor().getParent();
        // The variable is an argument, as in Closure::bind($fn, ...).
        if (parent instanceof ParameterList) {
          res.addAll(resolveClosureBoundClassesFromBindCallArgument((MethodReference) PhpPsiUtil.getParentByCondition(
            parent, MethodReference.class::isInstance
          )));
        }
        else if (parent instanceof MethodReference && ((MethodReference)parent).getClassReference() == instruction.getAnchor()) {
          res.addAll(resolveClosureBoundClassesFromBindCallArgument((MethodReference)parent));
        }

        return super.processAccessVariableInstruction(instruction);
      }
    });
    return res;
  }

  private static Collection<PhpClass> resolveClosureBoundClassesFromBindCallArgument(@Nullable MethodReference methodReference) {
    if (methodReference == null) {
      return Collections.emptyList();
    }

    final PhpIndex index = PhpIndex.getInstance(methodReference.getProject());
    return getReboundScopeFqn(methodReference).stream()
      .flatMap(s -> index.getAnyByFQN(s).stream())
      .collect(Collectors.toSet());
  }

  @Nullable
  private static PsiElement getReboundArgument(MethodReference methodReference) {
    // Closure::bind($closure, $newThis, $newScope) has the scope at index 2.
    // $closure->bindTo($newThis, $newScope) has it at index 1.
    if (isClosureBindToCall(methodReference, "bind")) {
      return methodReference.getParameter(2);
    }
    else if (isClosureBindToCall(methodReference, "bindTo")) {
      return methodReference.getParameter(1);
    }
    return null;
  }

  private static boolean isClosureBindToCall(MethodReference methodReference, String methodName) {
    if (methodReference != null && PhpLangUtil.equalsMethodNames(methodReference.getName(), methodName)) {
      Set<Method> resolvedMethods =
        StreamEx.of(methodReference.multiResolve(false)).map(ResolveResult::getElement).select(Method.class).collect(Collectors.toSet());

      // Every resolved target must be a Method that passes the check. An unresolved call yields an
      // empty set and so does not count as a bind call.
      return !resolvedMethods.isEmpty() && ContainerUtil.all(resolvedMethods, m -> isClosureMethodNamed(methodName, m));
    }
    return false;
  }

  /** Whether the method is the named method (bind or bindTo) of Closure. */
  private static boolean isClosureMethodNamed(String methodName, Method method) {
    PhpClass containingClass = method.getContainingClass();
    return PhpLangUtil.equalsMethodNames(method.getName(), methodName) && containingClass != null &&
           PhpLangUtil.equalsClassNames("\\Closure", containingClass.getFQN());
  }

  private static Collection<String> getReboundScopeFqn(@Nullable MethodReference methodReference) {
    PsiElement parameter = getReboundArgument(methodReference);
    if (parameter == null) {
      return Collections.emptyList();
    }

    // A class name inferred from the argument wins. Otherwise the argument's global type, minus
    // primitives, supplies the candidate class names.
    String inferredStaticClassName = PhpTypeConditionDFAnalyzer.inferClassName(parameter);
    if (inferredStaticClassName != null) {
      return Collections.singleton(inferredStaticClassName);
    }

    if (parameter instanceof PhpTypedElement) {
      return ((PhpTypedElement)parameter).getType().global(parameter.getProject()).filterPrimitives().getTypes();
    }

    return Collections.emptyList();
  }

  /**
   * Returns the strictest access level a member may have and still be reachable from this context.
   * PRIVATE means any member is reachable, and PUBLIC means only public ones are.
   */
  public static @NotNull Access getStrictestAccessibleInContextReferenceAccess(@NotNull MemberReference reference,
                                                                               @Nullable PhpClass declaringClass,
                                                                               @Nullable PhpClass current) {
    // Outside any class scope, only public members are reachable.
    if (current == null) {
      return Access.PUBLIC;
    }
    // The same class, or an unknown declaring class, is treated as able to see private members.
    if (declaringClass == null || current == declaringClass) {
      return Access.PRIVATE;
    }
    // With a trait on either side, private access holds only when the trait is used by the other
    // side. Otherwise the limit is protected.
    if (current.isTrait() || declaringClass.isTrait()) {
      if (!current.isTrait() && !PhpClassHierarchyUtils.isMyTrait(current, declaringClass, null) ||
          !declaringClass.isTrait() && !PhpClassHierarchyUtils.isMyTrait(declaringClass, current, null)) {
        return Access.PROTECTED;
      }
      return Access.PRIVATE;
    }

    return protectedAccessAccessibleInContext(reference, declaringClass, current)
           ? Access.PROTECTED
           : Access.PUBLIC;
  }

  private static boolean protectedAccessAccessibleInContext(@NotNull MemberReference reference,
                                                            @NotNull PhpClass declaringClass,
                                                            @NotNull PhpClass current) {
    // Protected members are reachable when either class extends the other.
    if (PhpClassHierarchyUtils.isSuperClass(declaringClass, current, true)) {
      return true;
    }

    if (PhpClassHierarchyUtils.isSuperClass(current, declaringClass, true)) {
      return true;
    }

    final boolean commonSuper = hasCommonSuper(reference, declaringClass, current);
    if (commonSuper) {
      return true;
    }

    // A trait sees protected members of a class when some class using the trait extends that
    // class.
    if (current.isTrait() && !declaringClass.isTrait()) {
      final PhpIndex phpIndex = PhpIndex.getInstance(reference.getProject());
      final Collection<PhpClass> usages = phpIndex.getTraitUsages(current);
      return usages.stream().anyMatch(usage -> PhpClassHierarchyUtils.isSuperClass(declaringClass, usage, true));
    }

    return false;
  }

  private static boolean hasCommonSuper (@NotNull MemberReference reference,
                                         @NotNull PhpClass declaringClass,
                                         @NotNull PhpClass current) {
    final boolean[] commonSuper = {false};
    PhpClassHierarchyUtils.processSuperClasses(current, true, true,
                                               aClass -> checkCommonSuperCandidate(declaringClass, reference, commonSuper, aClass));
    return commonSuper[0];
  }

  /**
   * One step of the walk over the current class's superclasses: a superclass that descends from the declaring class
   * and declares a method of the reference's name is the common super; the helper object root is skipped. False
   * stops the walk.
   */
  private static boolean checkCommonSuperCandidate(PhpClass declaringClass, MemberReference reference, boolean[] commonSuper,
                                                   PhpClass aClass) {
    if (PhpLangUtil.equalsClassNames("\\___PHPSTORM_HELPERS\\object", aClass.getFQN())) return true;
    if (PhpClassHierarchyUtils.isSuperClass(aClass, declaringClass, true) && aClass.findOwnMethodByName(reference.getName()) != null) {
      commonSuper[0] = true;
    }
    return !commonSuper[0];
  }

  @Override
  public void visitPhpFile(PhpFile file) {
    super.visitPhpFile(file);

    checkControlFlow(file);
    file.accept(new PhpDeclarationDuplicateCheckerVisitor());
    final GroupStatement groupStatement = PhpPsiUtil.getChildByCondition(file, GroupStatement.INSTANCEOF);
    checkNamespaceSyntax(groupStatement);
  }

  private void checkNamespaceSyntax(GroupStatement groupStatement) {
    if (groupStatement != null) {
      // The first namespace sets the expected style. Each later namespace whose braced style
      // differs is marked on its first child.
      Boolean isBraced = null;
      for (PsiElement it : groupStatement.getChildren()) {
        if (it instanceof PhpNamespace) {
          final PhpNamespace namespace = (PhpNamespace)it;
          String text = PhpBundle.message("multiple.namespaces.in.a.file.should.use.same.preferably.braced.syntax");
          if (isBraced == null) {
            isBraced = namespace.isBraced();
          }
          if (isBraced != namespace.isBraced()) {
            createErrorAnnotation(holder, namespace.getFirstChild(), text);
          }
        }
      }
    }
  }

  @Override
  public void visitPhpClassReference(ClassReference classReference) {
    super.visitPhpClassReference(classReference);

    final String referenceText = classReference.getText();
    // self, parent and static are case-insensitive keywords, so they are highlighted as such
    // instead of as class names.
    if ("self".equalsIgnoreCase(referenceText) || "parent".equalsIgnoreCase(referenceText) || "static".equalsIgnoreCase(referenceText)) {
      highlightInfo(classReference.getNode(), PhpHighlightingData.KEYWORD);
    }
    else if (PhpTargetElementEvaluator.getElementByReference(classReference) != null) {
      highlightInfo(classReference.getNameNode(), PhpHighlightingData.ALIAS_REFERENCE);
    }
    else {
      final PsiElement parent = classReference.getParent();
      final IElementType parentType = PsiUtilCore.getElementType(parent);
      // An unaliased class name gets class highlighting only when it is the receiver of a method,
      // field or class constant reference.
      if (parentType == PhpElementTypes.METHOD_REFERENCE || parentType == PhpElementTypes.FIELD_REFERENCE
          || parentType == PhpElementTypes.CLASS_CONSTANT_REFERENCE) {
        highlightInfo(classReference.getNameNode(), PhpHighlightingData.CLASS);
      }
    }

    if ("static".equalsIgnoreCase(referenceText)) {
      final PsiElement element = PhpPsiUtil.getParentByCondition(classReference, p ->
        PhpPsiUtil.isOfType(p, PhpElementTypes.PARAMETER_DEFAULT_VALUE) ||
        PhpPsiUtil.isOfType(p, PhpElementTypes.CLASS_CONSTANTS) ||
        PhpPsiUtil.isOfType(p, PhpElementTypes.CLASS_FIELDS));
      if (element != null) {
        createErrorAnnotation(holder, classReference.getNode(), PhpBundle.message("static.is.not.allowed.in.compile.time.constants"));
      }
    }
  }

  @Override
  public void visitPhpNamespaceReference(PhpNamespaceReference reference) {
    super.visitPhpNamespaceReference(reference);

    // Only the first reference is checked, and the highlight goes on the first child.
    final PsiReference firstReference = ArrayUtil.getFirstElement(reference.getReferences());
    if (firstReference != null && PhpTargetElementEvaluator.getElementByReference(firstReference) != null) {
      highlightInfo(reference.getFirstChild().getNode(), PhpHighlightingData.ALIAS_REFERENCE);
    }
  }

  @Override
  public void visitPhpUseList(PhpUseList useList) {
    super.visitPhpUseList(useList);

    PsiElement parent = useList.getParent();
    PsiElement grandParent = parent != null ? parent.getParent() : null;
    // A use list is legal only in a closure (captured variables), in a class (trait imports), or
    // in a group statement whose parent is the file or a namespace. Anything nested deeper, such
    // as inside an if block, is an error.
    if (!(parent instanceof com.jetbrains.php.lang.psi.elements.Function) && !(parent instanceof PhpClass) &&
        !(parent instanceof GroupStatement && (grandParent instanceof PhpFile || grandParent instanceof PhpNamespace))) {
      createErrorAnnotation(holder, useList, PhpBundle.message("the.use.keyword.must.be.declared.in.the.outermost.scope.of.a.file" +
                                                               ".the.global.scope.or.inside.namespace.declarations"));
    }
    else if (!(parent instanceof com.jetbrains.php.lang.psi.elements.Function) && !(parent instanceof PhpClass)) {
      // A trailing comma in an import list is accepted from PHP 7.2 on, so below that level it is
      // reported.
      if (!PhpProjectConfigurationFacade.getInstance(useList.getProject()).getLanguageLevel().isAtLeast(PhpLanguageLevel.PHP720)) {
        PsiElement trailingComma = PhpUseListImpl.getTrailingComma(useList);
        if (trailingComma != null) {
          createErrorAnnotation(holder, trailingComma, PhpBundle.message("trailing.comma.is.not.allowed"));
        }
      }
    }

    if (parent instanceof com.jetbrains.php.lang.psi.elements.Function && ((com.jetbrains.php.lang.psi.elements.Function)parent).isClosure()) {
      final Set<String> usedVariableNames = new THashSet<>();
      for (Variable variable : PhpPsiUtil.<Variable>getChildren(useList, Variable.INSTANCEOF)) {
        // A set's add returns false on a repeat, so every occurrence after the first gets the
        // duplicate error and a removal fix.
        if (!usedVariableNames.add(variable.getName())) {
          createErrorAnnotation(holder, variable, PhpBundle.message("duplicate.variable.0", variable.getText()),
                                new PhpRemoveVariableIntention(variable));
        }

        // This check is independent of the duplicate check, so a repeated `$this` is reported
        // twice.
        if (!canBeUsedAsLexicalVariable(variable)) {
          createErrorAnnotation(holder, variable, PhpBundle.message("cannot.use.0.as.lexical.variable", variable.getName()));
        }
      }
    }
  }

  @Override
  public void visitPhpConstantReference(ConstantReference constant) {
    super.visitPhpConstantReference(constant);

    if (PhpLangUtil.isBuiltInConstant(constant)) {
      // Built-in constants get keyword colouring; all other constants get the constant colour on
      // their name.
      holder.newSilentAnnotation(HighlightSeverity.INFORMATION).textAttributes(PhpHighlightingData.KEYWORD).create();
    }
    else {
      highlightInfo(constant.getNameNode(), PhpHighlightingData.CONSTANT);
    }
  }


  public void checkControlFlow(PhpScopeHolder scope) {
    PhpInstruction[] instructions = scope.getControlFlow().getInstructions();
    // The identity comparison with the EMPTY sentinel means no flow was built for this scope. The
    // warning goes on the first child, stepping into a group statement so that only its first
    // token is marked rather than the whole body.
    if (instructions == PhpControlFlowImpl.EMPTY) {
      PsiElement mark = scope.getFirstChild();
      if (mark instanceof GroupStatement) mark = mark.getFirstChild();
      holder.newAnnotation(HighlightSeverity.WARNING, PhpBundle.message("inspection.message.control.flow.too.big.to.analyze"))
        .range(mark).create();
    }
    else {
      // The first definition of a label is accepted and every later one with the same name is
      // flagged. Names are compared with case.
      Set<String> labels = new THashSet<>();
      for (PhpInstruction instruction : instructions) {
        if (instruction instanceof PhpGotoLabelDefinitionInstruction) {
          PhpGotoLabel label = (((PhpGotoLabelDefinitionInstruction)instruction).getLabel());
          String labelName = label.getName();
          if (labels.contains(labelName)) {
            createErrorAnnotation(holder, label, PhpBundle.message("label.with.same.name.already.defined.in.current.scope"));
          }
          else
            labels.add(labelName);
        }
      }
    }
  }



  private static boolean isInsideHierarchy(@NotNull Field field) {
    // Private fields never count as part of a hierarchy, so neither traversal runs for them.
    if (field.getModifier().isPrivate()) {
      return false;
    }
    // A false result from either traversal makes the field count as inside a hierarchy.
    return !PhpClassHierarchyUtils.processOverridingFields(field, (overridingField, subClass, baseClass) ->
      isPrivateOverridingField(overridingField, subClass, baseClass)) ||
           !PhpClassHierarchyUtils.processSuperFields(field, (superField, subClass, baseClass) ->
             isPrivateSuperField(superField, subClass, baseClass));
  }

  /** A field overriding this one: a private one is none of its hierarchy, any other stops the walk. */
  private static boolean isPrivateOverridingField(Field overridingField, PhpClass subClass, PhpClass baseClass) {
    return overridingField.getModifier().isPrivate();
  }

  /** A field this one overrides: a private one is not inherited, any other stops the walk. */
  private static boolean isPrivateSuperField(Field superField, PhpClass subClass, PhpClass baseClass) {
    return superField.getModifier().isPrivate();
  }

  private static void createIncompatibleDefaultValueAnnotation(@NotNull AnnotationHolder holder,
                                                               @NotNull PhpType fieldType,
                                                               @NotNull PsiElement defaultValue,
                                                               IntentionAction @NotNull [] fixes) {
    PhpType globalFieldType = fieldType.global(defaultValue.getProject());
    // Only primitive type names are kept for the mismatch message. Class types drop out here.
    PhpType mustBeType = globalFieldType
      .filterOut(typeName -> !PhpType.isPrimitiveType(typeName));

    if (!mustBeType.isEmpty()) {
      // When iterable is among the primitive names, the message is narrowed to the iterable part
      // plus array.
      if (PhpType.intersects(mustBeType, PhpType.ITERABLE)) {
        mustBeType = mustBeType.filter(PhpType.ITERABLE).add(PhpType.ARRAY);
      }
      createErrorAnnotation(holder, defaultValue, PhpBundle.message("php.annotator.typed.property.type.mismatch", mustBeType), fixes);
    }
    else {
      createErrorAnnotation(holder, defaultValue, PhpBundle.message("php.annotator.typed.property.illegal.value", 0, globalFieldType), fixes);
    }
  }

  /**
   * An empty default value type is treated as compatible.
   */
  public static boolean isPropertyDefaultValueTypeCompatible(@NotNull PhpType fieldDeclaredType, @NotNull PhpType defaultValueType) {
    // This test runs before the broader clauses, so a bool default is rejected for a field
    // declared with false even if a later clause would match.
    if (falseAndBooleanNonCompatible(fieldDeclaredType, defaultValueType)) {
      return false;
    }

    // An array default fits iterable or array, and an int or float default fits float. A default
    // that is multi-typed or undefined is accepted when every declared type is primitive.
    return defaultValueType.isEmpty() || PhpType.intersects(fieldDeclaredType, defaultValueType) ||
           PhpType.intersects(fieldDeclaredType, PhpType.ITERABLE) && PhpType.isArray(defaultValueType) ||
           PhpType.intersects(fieldDeclaredType, PhpType.ARRAY) && PhpType.isArray(defaultValueType) ||
           PhpType.intersects(fieldDeclaredType, PhpType.FLOAT) && PhpType.intersects(defaultValueType, PhpType.FLOAT_INT) ||
              (defaultValueType.size() != 1 || defaultValueType.isUndefined()) &&
              fieldDeclaredType.getTypes().stream().allMatch(PhpType::isPrimitiveType);
  }

  private static boolean falseAndBooleanNonCompatible(@NotNull PhpType fieldDeclaredType, @NotNull PhpType defaultValueType) {
    return fieldDeclaredType.getTypes().contains("\\false") && defaultValueType.equals(PhpType.BOOLEAN);
  }

  @Override
  public void visitPhpBreak(@NotNull PhpBreak breakStatement) {
    super.visitPhpBreak(breakStatement);
    checkBreakOrContinue(breakStatement, holder);
  }

  @Override
  public void visitPhpContinue(PhpContinue continueStatement) {
    super.visitPhpContinue(continueStatement);
    checkBreakOrContinue(continueStatement, holder);
  }

  @Override
  public void visitPhpGotoLabel(PhpGotoLabel label) {
    super.visitPhpGotoLabel(label);
    ASTNode nameNode = label.getNameNode();
    if (nameNode != null) {
      // A silent annotation adds only colouring and no message.
      holder.newSilentAnnotation(HighlightSeverity.INFORMATION).range(nameNode).textAttributes(PhpHighlightingData.GOTO_LABEL).create();
    }
  }

  private void checkParameterTypeCompatibility(Parameter parameter, PsiElement defaultValue, PhpType notNulldefaultValueType) {
    PhpType parameterType = parameter.getDeclaredType().global(parameter.getProject());
    // A mixed declaration accepts any default.
    if (parameterType.equals(PhpType.MIXED)) return;
    // The false/bool check runs even when the declared type is empty. Otherwise the default must
    // fit at least one member of the declared type.
    if (falseAndBooleanNonCompatible(parameterType, notNulldefaultValueType) ||
        (!parameterType.isEmpty() &&
         parameterType.filterOut(t -> !isCompatible(new PhpType().add(t), notNulldefaultValueType, defaultValue)).isEmpty())) {

      PhpType neededType = new PhpType();
      // Each class type becomes \null, so a declaration made only of class types collapses to
      // null. For example, declared type \Foo with default 5 gives \null and the "can only be
      // null" message, while int|\Foo gives int|\null.
      parameterType.getTypes().stream().map((String type) -> !PhpType.isPrimitiveType(type) ? "\\null" : type).forEach(neededType::add);
      if (neededType.equals(PhpType.NULL)) {
        createErrorAnnotation(holder, defaultValue,
                              PhpBundle.message("default.value.for.parameters.with.a.class.type.can.only.be.null"));
      }
      else {
        createErrorAnnotation(holder, defaultValue,
                              PhpBundle.message("argument.passed.must.be.of.the.type.0.1.given",
                                                neededType,
                                                notNulldefaultValueType));
      }
    }
  }

  @Override
  public void visitPhpFieldTypeDeclaration(PhpFieldType fieldTypeDeclaration) {
    super.visitPhpFieldTypeDeclaration(fieldTypeDeclaration);
    checkCallablePropertyTypeDeclaration(fieldTypeDeclaration);
  }

  private void checkCallablePropertyTypeDeclaration(@Nullable PhpTypeDeclaration fieldTypeDeclaration) {
    if (fieldTypeDeclaration == null) {
      return;
    }
    // Callable is rejected as a property type. This is shared by declared fields and promoted
    // constructor parameters.
    fieldTypeDeclaration.getClassReferences()
      .stream().filter(r -> PhpLangUtil.equalsClassNames("callable", r.getText()))
      .forEach(r -> createErrorAnnotation(holder, r, PhpBundle.message("php.annotator.typed.property.callable.is.illegal")));
  }

  private static boolean isDuplicatedBy(@NotNull ClassReference reference, @NotNull ClassReference possibleDuplicate) {
    PhpType referenceFQN = reference.resolveLocalType();
    PhpType possibleDuplicateFQN = possibleDuplicate.resolveLocalType();

    return coveredBy(reference.getProject(), referenceFQN, possibleDuplicateFQN) ||
           coveredBy(reference.getProject(), possibleDuplicateFQN, referenceFQN);
  }

  private void registerDuplicatedReference(ClassReference reference, ClassReference duplicatedReference) {
    createErrorAnnotation(
      holder,
      reference,
      PhpBundle.message("is.duplicated.by.0", duplicatedReference.getText()),
      new PhpRemoveUnionTypeReference(reference, duplicatedReference)
    );
  }

  /**
   * If null is already part of the union, the only fix offered is deleting the "?". Otherwise,
   * replacing "?" with a null union member is offered as well.
   */
  private void registerInvalidNullabilityNotationError(PsiElement quest, boolean nullReferenceExists) {

    IntentionAction deleteQuestionMark = new PhpDeleteElementQuickFixLowPriority(quest, PhpBundle.message("quick.fix.delete", "?"));
    IntentionAction[] fixes = nullReferenceExists
                              ? new IntentionAction[]{deleteQuestionMark}
                              : new IntentionAction[]{deleteQuestionMark,
                                new PhpReplaceNullableNotationWithNullAsPartOfUnionType(quest)};

    createErrorAnnotation(
      holder,
      quest,
      PhpBundle.message("union.types.and.the.nullable.type.notation.cannot.be.mixed"),
      fixes
    );
  }

  /**
   * Returns the element itself if it is a type-hint node, otherwise its first such child, or null.
   */
  private static PsiElement getDeclaredTypeNode(@Nullable PsiElement element) {
    if (element == null) return null;

    if (PhpPsiUtil.isOfType(element, POSSIBLE_TYPE_HINT)) return element;

    return PhpPsiUtil.getChildOfType(element, POSSIBLE_TYPE_HINT);
  }

  /**
   * Non-primitive parameter types are never reported as compatible here, whatever the default is.
   */
  private static boolean isCompatible(@NotNull PhpType parameterType, @NotNull PhpType defaultValueType, @NotNull PsiElement defaultValue) {
    if (!parameterType.getTypes().stream().allMatch(PhpType::isPrimitiveType)) {
      return false;
    }

    boolean constantRef = defaultValue instanceof ConstantReference ||
                          defaultValue instanceof ClassConstantReference ||
                          defaultValue instanceof ArrayAccessExpression ||
                          defaultValue instanceof ArrayCreationExpression;

    // Literal defaults and true/false are matched by type intersection. A float parameter also
    // accepts an int default: float $x = 1 intersects FLOAT_INT with int.
    if (!constantRef || PhpLangUtil.isTrue(defaultValue) || PhpLangUtil.isFalse(defaultValue)) {
      boolean isFloat = PhpType.intersects(PhpType.FLOAT, parameterType);

      return PhpType.intersects(isFloat ? PhpType.FLOAT_INT : parameterType, defaultValueType);
    }

    // a string-typed constant is not accepted as the default value of a float or int parameter
    if (PhpType.intersects(PhpType.FLOAT_INT, parameterType) && PhpType.intersects(PhpType.STRING, defaultValueType)) {
      return false;
    }

    // Constant-like defaults that pass the string check fall back to a project-wide convertibility
    // test.
    return parameterType.isConvertibleFrom(defaultValueType, PhpIndex.getInstance(defaultValue.getProject()));
  }

  /**
   * No argument means one level. An argument that cannot be read as an int still looks one level
   * up, but the message then says "any" instead of a number. Example: break 2 with only one
   * enclosing loop reports 2.
   */
  private void checkBreakOrContinue(StatementWithArgument breakOrContinue, AnnotationHolder holder) {
    Integer arg;
    PsiElement argument = breakOrContinue.getArgument();
    if (argument == null) {
      arg = 1;
    }
    else {
      arg = PhpCodeInsightUtil.toInt(argument);
    }
    final Statement loopStatement;
    if (arg != null) {
      loopStatement = PhpPsiUtil.getLoopStatement(breakOrContinue, arg);
    }
    else {
      loopStatement = PhpPsiUtil.getLoopStatement(breakOrContinue, 1);
    }
    if (loopStatement == null) {
      createErrorAnnotation(holder, breakOrContinue, PhpBundle.message("annotator.cannot.break.continue", arg != null ? arg : "any"));
    }
    else {
      // The jump is legal only if the target loop is not outside the enclosing finally block.
      Finally finallyStatement = (Finally)PhpPsiUtil.getParentByCondition(breakOrContinue, true, Finally.INSTANCEOF);
      checkJumpOutOfFinallyStatement(finallyStatement, breakOrContinue, loopStatement);
    }
  }

  /**
   * Does nothing when either the finally block or the target is null. The ancestor test is strict,
   * so a target that is the finally element itself counts as outside it.
   */
  private void checkJumpOutOfFinallyStatement(@Nullable Finally finallyStatement,
                                              @Nullable PsiElement jumpFrom,
                                              @Nullable PsiElement jumpTo) {
    if (jumpTo != null &&
        finallyStatement != null &&
        !PsiTreeUtil.isAncestor(finallyStatement, jumpTo, true)) {
      createErrorAnnotation(holder, jumpFrom, PhpBundle.message("annotator.jump.out.of.finally"));
    }
  }

  @Override
  public void visitPhpYield(PhpYield element) {
    super.visitPhpYield(element);
    // For "yield from", the "from" token is highlighted as a keyword.
    LeafPsiElement from = PhpYieldImpl.getFrom(element);
    if (null != from) {
      highlightInfo(from.getNode(), PhpHighlightingData.KEYWORD);
    }
    com.jetbrains.php.lang.psi.elements.Function function = (com.jetbrains.php.lang.psi.elements.Function)PhpPsiUtil.getParentByCondition(element, com.jetbrains.php.lang.psi.elements.Function.INSTANCEOF);
    if (function == null) {
      createErrorAnnotation(holder, element, PhpBundle.message("the.yield.expression.can.only.be.used.inside.a.function"));
    }
  }

  @Override
  public void visitPhpStatement(Statement statement) {
    super.visitPhpStatement(statement);

    // A strict_types declare must be the first statement, and it cannot use block mode with a
    // braced body.
    if (statement instanceof Declare &&
        DeclareImpl.getStrictTypesDirective((Declare)statement) != null) {
      if (!allowedPlaceForStrictTypesDeclareStatement(statement)) {
        createErrorAnnotation(holder, statement, PhpBundle.message("php.annotator.strict.types.first.statement"));
      }
      else if (statement.getLastChild() instanceof GroupStatement) {
        createErrorAnnotation(holder, statement, PhpBundle.message("php.annotator.strict.types.block.mode"));
      }
    }
  }

  @Override
  public void visitPhpForeach(ForeachStatement foreach) {
    super.visitPhpForeach(foreach);
    Variable key = foreach.getKey();

    checkIsVariableAssignable(key);
    checkIsVariableAssignable(((ForeachImpl)foreach).getValueExpression());

    // The error range covers everything from the "&" to the end of the key, and the fix deletes
    // only the "&".
    PsiElement prevSibling = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(key, true);

    if (PhpPsiUtil.isOfType(prevSibling, PhpTokenTypes.opBIT_AND)) {
      holder.newAnnotation(HighlightSeverity.ERROR, PhpBundle.message("inspection.message.key.element.cannot.be.reference"))
            .range(
              TextRange.create(
                prevSibling.getTextRange().getStartOffset(),
                key.getTextRange().getEndOffset()
              )
            )
            .withFix(
              new PhpDeleteElementQuickFix(
                prevSibling,
                PhpBundle.message("remove.pass.by.ref.sign")
              )
            )
            .create();
    }
  }

  @Override
  public void visitPhpUnset(PhpUnset unsetStatement) {
    super.visitPhpUnset(unsetStatement);

    for (PhpPsiElement argument : unsetStatement.getArguments()) {
      // Static properties cannot be unset. Every other argument must be assignable.
      if (argument instanceof FieldReference && ((FieldReference)argument).isStatic()) {
        createErrorAnnotation(holder, argument, PhpBundle.message("static.property.cannot.be.unset"));
      }
      else {
        checkIsVariableAssignable(argument);
      }
    }
  }

  @Override
  public void visitPhpDocType(PhpDocType type) {
    super.visitPhpDocType(type);

    PsiElement declaredTypeNode = getDeclaredTypeNode(type);

    highlightPhpDocType(declaredTypeNode);
  }

  private void highlightPhpDocType(@Nullable PsiElement declaredTypeNode) {
    if (declaredTypeNode == null) return;

    highlightInfo(declaredTypeNode.getNode(), PhpHighlightingData.DOC_IDENTIFIER);
  }

  @Override
  public void visitPhpDocTag(final PhpDocTag tag) {
    super.visitPhpDocTag(tag);

    if (tag instanceof PhpDocParamTag) {
      final String name = tag.getName();
      final PhpDocVariable var = PsiTreeUtil.getChildOfType(tag, PhpDocVariable.class);

      if (var == null) {
        return;
      }

      // The variable is highlighted as a parameter only for a tag named "@param", in any case;
      // other names get the doc variable style.
      highlightInfo(var.getNode(), "@param".equalsIgnoreCase(name) ? PhpHighlightingData.DOC_PARAMETER : PhpHighlightingData.DOC_VAR);
    }
    else {
      final PhpDocRef[] refs = PsiTreeUtil.getChildrenOfType(tag, PhpDocRef.class);

      if (refs != null) {
        for (PhpDocRef ref : refs) {
          highlightInfo(ref.getNode(), PhpHighlightingData.DOC_IDENTIFIER);
        }
      }
      if (tag instanceof PhpDocMethodTag) {
        // For method tags, each doc method type is highlighted starting from its first child.
        for (PsiElement docMethodType : PhpPsiUtil.getChildren(tag, e -> PhpPsiUtil.isOfType(e, PhpDocElementTypes.phpDocMethodType))) {
          highlightPhpDocType(docMethodType.getFirstChild());
        }
      }
    }
  }

  @Override
  public void visitPhpClassFieldsList(PhpClassFieldsList classFieldsList) {
    // Modifiers are checked once per list, against its first field. An empty list or one with no
    // modifier list is skipped.
    final Field field = ContainerUtil.getFirstItem(classFieldsList.getFields());
    if (field == null) return;

    final PhpModifierList modifierList = classFieldsList.getModifierList();
    if (modifierList == null) return;

    checkMemberModifiers(field, modifierList, holder);
  }

  private void highlightInfo(@NotNull TextRange range, TextAttributesKey textAttributeKey) {
    @NlsSafe String name = textAttributeKey.getExternalName();
    (isUnitTestMode ? holder.newAnnotation(HighlightSeverity.INFORMATION, name) : holder.newSilentAnnotation(HighlightSeverity.INFORMATION))
      .range(range)
      .textAttributes(textAttributeKey)
      .create();
  }

  @Override
  public void visitPhpAttributesList(PhpAttributesList attributesList) {
    // The first and last children are the brackets of the list, as in "#[" and "]".
    highlightInfo(attributesList.getFirstChild().getNode(), PhpHighlightingData.ATTRIBUTE);
    highlightInfo(attributesList.getLastChild().getNode(), PhpHighlightingData.ATTRIBUTE);
    if (PhpPsiUtil.isOfType(attributesList.getParent(), PhpElementTypes.CONSTANTS)) {
      createErrorAnnotation(holder,
                            attributesList,
                            PhpBundle.message("attributes.are.inapplicable.for.constants"),
                            new PhpDeleteElementQuickFix(attributesList));
    }

    // Finds a previous sibling that is not whitespace, a comment or another attribute list. Such a
    // sibling means the list is not at the start of its parent.
    PsiElement prevInvalidSibling = PhpPsiUtil.getPrevSibling(attributesList,
                                                              PsiWhiteSpace.class::isInstance,
                                                              PsiComment.class::isInstance,
                                                              PhpAttributesList.class::isInstance);
    if (prevInvalidSibling != null) {
      createErrorAnnotation(holder,
                            attributesList,
                            PhpBundle.message("attribute.must.be.first.child.of.parent.element"),
                            new PhpMoveAttributeToStartOfElementQuickFix(attributesList));
    }
  }

  private class PhpDeclarationDuplicateCheckerVisitor extends PsiRecursiveElementWalkingVisitor {
    /**
     * Comparison ignores case, so names differing only in case count as duplicates.
     */
    final Set<String> classes = new TreeSet<>(String::compareToIgnoreCase);
    final Set<String> functions = new TreeSet<>(String::compareToIgnoreCase);
    /**
     * Namespaces are keyed ignoring case, but constant names inside one namespace are compared
     * with case.
     */
    final MultiMap<String, String> constants = new MultiMap<String, String>(new TreeMap<>(String::compareToIgnoreCase)) {
      @Override
      protected @NotNull Collection<String> createCollection() {
        return new SmartHashSet<>();
      }
    };

    @Override
    public void visitElement(@NotNull PsiElement element) {
      if (element instanceof PhpClass) visitPhpClass((PhpClass) element);
      if (element instanceof com.jetbrains.php.lang.psi.elements.Function) visitPhpFunction((com.jetbrains.php.lang.psi.elements.Function) element);
      if (element instanceof Constant) visitPhpConstant((Constant) element);
      if (element instanceof PhpUse) visitPhpUse((PhpUse) element);
      // Declarations are not descended into, so only top-level names are compared, not members or
      // nested functions.
      if (element instanceof PhpClass || element instanceof com.jetbrains.php.lang.psi.elements.Function || element instanceof Constant) {
        return;
      }
      // Only non-statements, group statements and constant lists are descended into, so
      // declarations nested in other statements are not collected.
      if (!(element instanceof Statement) || element instanceof GroupStatement || PhpPsiUtil.isOfType(element, PhpElementTypes.CONSTANTS)) {
        super.visitElement(element);
      }
    }


    public void visitPhpUse(PhpUse use) {
      if (use.isTraitImport())   {
        return;// trait imports are skipped
      }
      String name = use.getName();
      String namespace = use.getNamespaceName();
      if (PhpUseImpl.isOfFunction(use)) {
        // Function and class keys join namespace and name, while constant imports are keyed per
        // namespace.
        checkUseDupe(use, namespace + name, functions);
      } else if (PhpUseImpl.isOfConst(use)) {
        checkUseDupe(use, name, constants.getModifiable(namespace));
      }
      else {
        checkUseDupe(use, namespace + name, classes);
      }
    }

    /**
     * The first import is recorded; repeats are annotated but not added again.
     */
    private void checkUseDupe(@NotNull PhpUse use, final @NotNull String name, final Collection<String> collection) {
      if (collection.contains(name)) {
        createErrorAnnotation(holder, use, PhpBundle.message("annotator.duplicate.use.statement", use.getName()));
      }
      else {
        collection.add(name);
      }
    }

    public void visitPhpClass(PhpClass clazz) {
      checkDupe(clazz, classes);
    }

    public void visitPhpFunction(com.jetbrains.php.lang.psi.elements.Function function) {
      checkDupe(function, functions);
    }

    public void visitPhpConstant(@NotNull Constant constant) {
      ASTNode nameNode = constant.getNameNode();
      // Constant declarations are only looked up here, never added, so a clash is reported only
      // against a const import in the same namespace.
      if (nameNode != null && constants.getModifiable(constant.getNamespaceName()).contains(constant.getName())) {
        createErrorAnnotation(holder, nameNode, PhpBundle.message("another.definition.with.same.name.exists.in.this.file"));
      }
    }

    void checkDupe(PhpNamedElement e, Set<String> set) {
      // Definitions in else or elseif branches are neither recorded nor reported.
      if (PsiTreeUtil.getParentOfType(e, Else.class) != null) return; // Do not check elements which can be defined more than once.
      if (PsiTreeUtil.getParentOfType(e, ElseIf.class) != null) return;

      @NonNls String fqn = e.getFQN();
      ASTNode nameNode = e.getNameNode();
      // add returns false on a repeat, so the first definition stays unmarked and each later one
      // is flagged; an element without a name node is neither recorded nor flagged.
      if (nameNode != null && !set.add(fqn)) {
        createErrorAnnotation(holder, nameNode, PhpBundle.message("another.definition.with.same.name.exists.in.this.file"));
      }
    }
  }

  private static class PhpRemoveVariableIntention extends LocalQuickFixAndIntentionActionOnPsiElement {

    protected PhpRemoveVariableIntention(@Nullable PsiElement element) {
      super(element);
    }

    @Override
    public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
      return PhpBundle.message("remove.variable");
    }

    @Override
    public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getText() {
      Variable variable = ObjectUtils.tryCast(getStartElement(), Variable.class);
      // If the start element is not a Variable, the text falls back to the family name.
      return variable != null ? PhpBundle.message("annotator.fix.remove", variable.getText()) : getFamilyName();
    }

    @Override
    public void invoke(
      @NotNull Project project, @NotNull PsiFile file, @Nullable Editor editor, @NotNull PsiElement startElement,
      @NotNull PsiElement endElement) {
      PhpCodeEditUtil.removeStatementWithDelivery(startElement, PhpTokenTypes.opCOMMA);
    }
  }

  private static class PhpReplaceWithOpHashFix extends LocalQuickFixAndIntentionActionOnPsiElement {

    protected PhpReplaceWithOpHashFix(PsiElement quest) {
      super(quest);
    }

    @Override
    public void invoke(@NotNull Project project, @NotNull PsiFile file, @Nullable Editor editor,
                       @NotNull PsiElement startElement, @NotNull PsiElement endElement) {
      // The match snippet only supplies a parsed '=>' token of type opHASH_ARRAY, which replaces
      // the start element.
      startElement.replace(PhpPsiElementFactory.createFromText(project, PhpTokenTypes.opHASH_ARRAY,
                                                               "match(1) { true => 1 };"));
    }

    @IntentionFamilyName
    @NotNull
    @Override
    public String getFamilyName() {
      return PhpBundle.message("replace.with.01", "'=>'");
    }

    @IntentionName
    @NotNull
    @Override
    public String getText() {
      return getFamilyName();
    }
  }

  private static class PhpReplaceWithQuestionQuickFix implements IntentionAction {
    @IntentionName
    @NotNull
    @Override
    public String getText() {
      return PhpBundle.message("replace.with.quest");
    }

    @NotNull
    @IntentionFamilyName
    @Override
    public String getFamilyName() {
      return getText();
    }

    @Override
    public boolean isAvailable(@NotNull Project project, Editor editor, PsiFile file) {
      return true;
    }

    @Override
    public void invoke(@NotNull Project project, Editor editor, PsiFile file) throws IncorrectOperationException {
      PsiElement element = file.findElementAt(editor.getCaretModel().getOffset());
      MemberReference parent = (MemberReference)PhpPsiUtil.getParentByCondition(element, false, MemberReference.class::isInstance);
      PhpExpression classReference = parent != null ? parent.getClassReference() : null;
      PsiElement nextSibling = PhpPsiUtil.getNextSiblingIgnoreWhitespace(classReference, true);
      // Changes the token only when a `??` directly follows the class reference, ignoring
      // whitespace. Otherwise the file is left untouched.
      if (PhpPsiUtil.isOfType(nextSibling, PhpTokenTypes.opCOALESCE)) {
        nextSibling.replace(PhpPsiElementFactory.createQuest(project));
      }
    }

    @Override
    public boolean startInWriteAction() {
      return true;
    }

    /**
     * Kept as an array so the fix can be passed wherever a list of actions is expected.
     */
    final static IntentionAction[] INSTANCE = new IntentionAction[]{new PhpReplaceWithQuestionQuickFix()};
  }
  private static class PhpMakReferenceAbsoluteQuickFix implements IntentionAction {
    private final String myTraitName;

    private PhpMakReferenceAbsoluteQuickFix(final String traitName) {
      myTraitName = traitName;
    }

    @Override
    public @IntentionName @NotNull String getText() {
      return getFamilyName();
    }

    @Override
    public @IntentionFamilyName @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.append.absolute.trait", myTraitName);
    }

    /**
     * Always offered; invoke itself returns without changes when the caret is not inside a method
     * reference.
     */
    @Override
    public boolean isAvailable(final @NotNull Project project, final Editor editor, final PsiFile file) {
      return true;
    }

    @Override
    public void invoke(final @NotNull Project project, final Editor editor, final PsiFile file) throws IncorrectOperationException {
      final PsiElement file_element = file.findElementAt(editor.getCaretModel().getOffset());

      final PsiElement methodReference =
        PhpPsiUtil.getParentByCondition(file_element, false, MethodReference.class::isInstance);

      // A caret outside any method reference leaves the file unchanged.
      if (methodReference == null) {
        return;
      }

      // A throwaway class with a trait adaptation block is parsed so the factory can return a
      // MethodReference qualified by the trait, e.g. trait "\A\T" and reference "foo" give
      // "\A\T::foo".
      methodReference.replace(PhpPsiElementFactory.createPhpPsiFromText(project,
                                                                        MethodReference.class,
                                                                        String.format("class a { use T1 {%s::%s}}",
                                                                                      myTraitName,
                                                                                      methodReference.getText())));
    }

    /**
     * invoke edits the PSI, so it must run inside a write action.
     */
    @Override
    public boolean startInWriteAction() {
      return true;
    }
  }


  /**
   * Moves an attribute list so that it becomes the first child of its parent element.
   */
  private static class PhpMoveAttributeToStartOfElementQuickFix extends LocalQuickFixAndIntentionActionOnPsiElement {
    private PhpMoveAttributeToStartOfElementQuickFix(PhpAttributesList attribute) {
      super(attribute);
    }

    @Override
    public void invoke(@NotNull Project project,
                       @NotNull PsiFile file,
                       @Nullable Editor editor,
                       @NotNull PsiElement startElement,
                       @NotNull PsiElement endElement) {
      PsiElement param = startElement.getParent();
      PsiElement atStartOfParam = param.getFirstChild();

      // The copy is inserted before the original is deleted, because startElement is no longer
      // usable after delete().
      param.addBefore(startElement.copy(), atStartOfParam);
      startElement.delete();
    }

    @Override
    public @IntentionName @NotNull String getText() {
      return getFamilyName();
    }

    @Override
    public @IntentionFamilyName @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.move.attribute.to.start.element");
    }
  }


  /**
   * Replaces the given element with a public keyword.
   */
  private static class PhpReplaceWithPublixQuickFix extends LocalQuickFixAndIntentionActionOnPsiElement {
    protected PhpReplaceWithPublixQuickFix(@Nullable PsiElement element) {
      super(element);
    }

    @Override
    public void invoke(@NotNull Project project,
                       @NotNull PsiFile file,
                       @Nullable Editor editor,
                       @NotNull PsiElement startElement,
                       @NotNull PsiElement endElement) {
      // A whole modifier list is built only to take its public keyword token, which replaces
      // startElement.
      startElement.replace(PhpPsiUtil.getChildOfType(
        PhpPsiElementFactory.createModifierList(project, PhpModifier.PUBLIC_IMPLEMENTED_DYNAMIC),
        PhpTokenTypes.kwPUBLIC));
    }

    @Override
    public @IntentionName @NotNull String getText() {
      return getFamilyName();
    }

    @Override
    public @IntentionFamilyName @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.replace.with.public");
    }
  }

  // Reports a null passed for a @NotNull parameter (the checks above call it by index).
  private static void reportNull(int index) {
    throw new IllegalArgumentException("Argument " + index + " for @NotNull parameter must not be null");
  }
}
