/*
 * Builds PhpUnit run configurations from an editor or project-view context and recognises
 * configurations that match one. setupConfigurationFromContext resolves the element under the
 * caret and writes a matching scope into PhpUnitTestRunnerSettings. The element can be a data-set
 * entry in a data provider, a test method, a test class, a directory with PHP files, or a PHPUnit
 * XML file. isConfigurationFromContext repeats the resolution and compares the result with
 * existing settings. Data-set detection walks PSI parents and control-flow instructions, with
 * results cached until the next PSI change. A test method declared in an abstract class is mapped
 * to the class that PhpUnitUtil.getRealTestClass gives.
 */
package com.jetbrains.php.phpunit;

import com.intellij.execution.Location;
import com.intellij.execution.PsiLocation;
import com.intellij.execution.actions.ConfigurationContext;
import com.intellij.execution.actions.RunConfigurationProducer;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.FileTypeIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.GlobalSearchScopesCore;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.psi.xml.XmlFile;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.run.PhpRunUtil;

import org.jetbrains.annotations.Nullable;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.util.CachedValueProvider.Result;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpArrayAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInterruptScriptInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpReturnInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpThrowInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpYieldInstruction;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ArrayHashElement;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.PhpYield;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.PhpYieldImpl;
import com.jetbrains.php.lang.psi.elements.impl.StatementImpl;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpUnitDataProvidersIndex;
import com.jetbrains.php.phpunit.PhpUnitTestRunnerSettings.Scope;
import java.util.List;
import one.util.streamex.StreamEx;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import static com.intellij.util.ObjectUtils.tryCast;
import static com.jetbrains.php.lang.PhpLangUtil.equalsVariableNames;
import static com.jetbrains.php.lang.psi.PhpPsiUtil.getNextSiblingIgnoreWhitespace;
import static com.jetbrains.php.lang.psi.PhpPsiUtil.getScopeHolder;
import static com.jetbrains.php.lang.psi.PhpPsiUtil.isOfType;
import static com.jetbrains.php.lang.psi.PhpPsiUtil.unparenthesize;
import static com.jetbrains.php.lang.psi.elements.impl.ArrayCreationExpressionImpl.children;
import static com.jetbrains.php.phpunit.PhpUnitUtil.findTestClass;
import static com.jetbrains.php.phpunit.PhpUnitUtil.isPhpUnitConfigurationFile;
import static com.jetbrains.php.phpunit.PhpUnitUtil.isTestMethod;

/** This class implements run configuration creation from context. */
public class PhpUnitRuntimeConfigurationProducer extends RunConfigurationProducer<PhpUnitLocalRunConfiguration> {
  /**
   * Ties this producer to the PhpUnitLocalRunConfiguration type.
   */
  public PhpUnitRuntimeConfigurationProducer() {
    super(PhpUnitLocalRunConfigurationType.getInstance());
  }

  @Override
  protected boolean setupConfigurationFromContext(PhpUnitLocalRunConfiguration configuration, ConfigurationContext context,
                                                  Ref<PsiElement> sourceElement) {
    final Location location = context.getLocation();
    // Only PSI-backed locations can be turned into a test element.
    if (!(location instanceof PsiLocation)) {
      return false;
    }

    final PsiElement originalElement = location.getPsiElement();
    // Cached lookup. It is non-null only when the caret is on the opening bracket or array keyword
    // of a data-set entry in a provider.
    final PhpMethodLocation dataSet = getDataSetFromDataProvider(originalElement);
    // For a data set the configured element is the provider method; otherwise it is whatever
    // findTestElement resolves.
    PsiElement element = dataSet != null ? dataSet.getPsiElement() : findTestElement(originalElement);
    if (element == null) {
      return false;
    }

    VirtualFile virtualFile = PsiUtilCore.getVirtualFile(element);
    if (virtualFile == null) {
      return false;
    }

    final PhpUnitLocalRunConfiguration.Settings settings = configuration.getSettings();
    final PhpUnitTestRunnerSettings testRunnerSettings = settings.getTestRunnerSettings();
    if (dataSet != null) {
      // A data set becomes one pattern per test method that uses the provider.
      configurePattern(testRunnerSettings, buildPatterns(dataSet));
    } else if (element instanceof PhpClass) {
      // Class scope stores the file's presentable URL and the class's presentable FQN.
      testRunnerSettings.setScope(PhpUnitTestRunnerSettings.Scope.Class);
      testRunnerSettings.setFilePath(virtualFile.getPresentableUrl());
      testRunnerSettings.setClassName(((PhpClass)element).getPresentableFQN());
    } else if (element instanceof PsiDirectory) {
      testRunnerSettings.setScope(PhpUnitTestRunnerSettings.Scope.Directory);
      testRunnerSettings.setDirectoryPath(virtualFile.getPresentableUrl());
    } else if (element instanceof Method) {
      PhpClass phpClass = ((Method)element).getContainingClass();
      if (phpClass != null) {
        // An abstract declaring class is replaced by the class that getRealTestClass gives, and
        // the file comes from that class. The assertion requires such a class to exist.
        if (phpClass.isAbstract()) {
          phpClass = PhpUnitUtil.getRealTestClass(phpClass);
          assert phpClass != null;
          virtualFile = phpClass.getContainingFile().getVirtualFile();
        }
        assert virtualFile != null;
        // Method scope needs file, method name and class all set together.
        testRunnerSettings.setScope(PhpUnitTestRunnerSettings.Scope.Method);
        testRunnerSettings.setFilePath(virtualFile.getPresentableUrl());
        testRunnerSettings.setMethodName(((Method)element).getName());
        testRunnerSettings.setClassName(phpClass.getPresentableFQN());
      }
    } else if (element instanceof PsiFile) {
      final PsiFile psiFile = (PsiFile)element;
      if (PhpUnitUtil.isPhpUnitConfigurationFile(psiFile)) {
        // The XML scope stores the path and switches on the alternative-configuration-file flag.
        testRunnerSettings.setScope(PhpUnitTestRunnerSettings.Scope.XML);
        testRunnerSettings.setConfigurationFilePath(virtualFile.getPath());
        testRunnerSettings.setUseAlternativeConfigurationFile(true);
      }
    } else {
      // Any other kind of element means this producer does not apply.
      return false;
    }

    // The element becomes the source element, and the name is suggested from the scope just
    // written.
    sourceElement.set(element);
    configuration.setName(configuration.suggestedName());
    return true;
  }

  @NotNull
  private static List<PhpUnitTestPattern> buildPatterns(@NotNull PhpMethodLocation dataSet) {
    // The index gives each test method that uses the provider. Those without a class are dropped,
    // and each remaining one becomes a pattern carrying the data-set name.
    return PhpUnitDataProvidersIndex.getDataProviderUsages(dataSet.getPsiElement())
      .filter(m -> m.getContainingClass() != null)
      .map(m -> new PhpUnitTestPattern(m.getContainingClass().getPresentableFQN(), m.getName(), m.getContainingFile().getVirtualFile().getPath(), dataSet.getDataSet()))
      .toList();
  }

  public static void configurePattern(PhpUnitTestRunnerSettings testRunnerSettings, List<PhpUnitTestPattern> patterns) {
    testRunnerSettings.setScope(Scope.Pattern);
    testRunnerSettings.setTestPatterns(patterns);
    // The patterns' one file is run; patterns in several files run in the suite of the configuration file.
    List<String> files = StreamEx.of(patterns).map(PhpUnitTestPattern::getContainingFileAbsolutePath).distinct().toList();
    // Patterns in A.php and A.php give one distinct path, so the file path is A.php. Patterns in
    // A.php and B.php give two distinct paths, so the file path is null.
    testRunnerSettings.setFilePath(files.size() == 1 ? files.get(0) : null);
  }

  @Override
  public boolean isConfigurationFromContext(PhpUnitLocalRunConfiguration configuration, ConfigurationContext context) {
    final Location location = context.getLocation();
    if (location == null) {
      return false;
    }
    final PhpMethodLocation dataSet = getDataSetFromDataProvider(location.getPsiElement());
    // A data-set context matches only a Pattern-scope configuration whose list equals the freshly
    // built one, in the same order.
    if (dataSet != null) {
      final PhpUnitTestRunnerSettings testRunnerSettings = configuration.getSettings().getTestRunnerSettings();
      return testRunnerSettings.getScope() == Scope.Pattern && testRunnerSettings.getTestPatterns().equals(buildPatterns(dataSet));
    }
    PsiElement psiElement = findTestElement(location.getPsiElement());
    if (psiElement instanceof PsiDirectory) {
      final String directoryPath = ((PsiDirectory)psiElement).getVirtualFile().getPath();
      final PhpUnitLocalRunConfiguration.Settings settings = configuration.getSettings();
      final PhpUnitTestRunnerSettings testRunnerSettings = settings.getTestRunnerSettings();
      final String path = testRunnerSettings.getDirectoryPath();
      // A match needs Directory scope. The stored path is converted to forward slashes and must
      // compare equal to the directory's path, with comparePaths returning 0.
      return testRunnerSettings.getScope() == PhpUnitTestRunnerSettings.Scope.Directory && path != null &&
             FileUtil.comparePaths(directoryPath, FileUtil.toSystemIndependentName(path)) == 0;
    }
    if (psiElement instanceof PsiFile) {
      PsiFile psiFile = (PsiFile) psiElement;
      if (PhpUnitUtil.isPhpUnitConfigurationFile(psiFile)) {
        final VirtualFile virtualFile = psiFile.getVirtualFile();
        if (virtualFile != null) {
          final String xmlFilePath = virtualFile.getPath();
          final PhpUnitLocalRunConfiguration.Settings settings = configuration.getSettings();
          final PhpUnitTestRunnerSettings testRunnerSettings = settings.getTestRunnerSettings();
          final String configFileName = testRunnerSettings.getConfigurationFilePath();
          // A match needs XML scope and a stored configuration path that compares equal to this
          // file's path.
          return testRunnerSettings.getScope() == PhpUnitTestRunnerSettings.Scope.XML && configFileName != null &&
                 FileUtil.comparePaths(xmlFilePath, FileUtil.toSystemIndependentName(configFileName)) == 0;
        }
      }
    } else if (psiElement instanceof Method) {
      final Method method = (Method)psiElement;
      PhpClass phpClass = method.getContainingClass();
      if (phpClass == null) return false;
      // Follows setup: an abstract class is replaced by the class getRealTestClass gives, so the
      // comparison uses the same class and file that setup stored. If there is no such class, the
      // check below returns false.
      if (phpClass.isAbstract()) {
        phpClass = PhpUnitUtil.getRealTestClass(phpClass);
      }
      final PsiFile psiFile = phpClass == null ? null : phpClass.getContainingFile();
      if (psiFile == null) return false;
      final VirtualFile virtualFile = psiFile.getVirtualFile();
      if (virtualFile == null) return false;
      final String filePath = virtualFile.getPath();
      final String classFQN = phpClass.getFQN();
      if (classFQN == null) return false;
      final String methodName = method.getName();
      final PhpUnitTestRunnerSettings testRunnerSettings = configuration.getSettings().getTestRunnerSettings();
      // Only Method scope is compared. File path, class name (compared as FQNs) and method name
      // must all match.
      if (testRunnerSettings.getScope() == PhpUnitTestRunnerSettings.Scope.Method) {
        String className = testRunnerSettings.getClassName();
        return PhpRunUtil.isFilePathEquals(filePath, testRunnerSettings.getFilePath()) && className != null &&
               PhpLangUtil.equalsClassNames(classFQN, PhpLangUtil.toFQN(className)) &&
               PhpLangUtil.equalsMethodNames(methodName, testRunnerSettings.getMethodName());
      }
    } else if (psiElement instanceof PhpClass) {
      final PhpClass phpClass = (PhpClass)psiElement;
      final PsiFile psiFile = phpClass.getContainingFile();
      if (psiFile == null) return false;
      VirtualFile virtualFile = psiFile.getVirtualFile();
      if (virtualFile == null) return false;
      final String filePath = virtualFile.getPath();
      final String classFQN = phpClass.getFQN();
      if (classFQN == null) return false;
      final PhpUnitTestRunnerSettings testRunnerSettings = configuration.getSettings().getTestRunnerSettings();
      // Only Class scope is compared; file path and class FQN must both match.
      if (testRunnerSettings.getScope() == PhpUnitTestRunnerSettings.Scope.Class) {
        String className = testRunnerSettings.getClassName();
        return PhpRunUtil.isFilePathEquals(filePath, testRunnerSettings.getFilePath()) && className != null &&
               PhpLangUtil.equalsClassNames(classFQN, PhpLangUtil.toFQN(className));
      }
    }
    return false;
  }

  @Nullable
  public static PsiElement findTestElement(@Nullable PsiElement element) {
    // While indexes are being built, nothing is resolved, because the checks below rely on
    // indexes.
    if (element == null || DumbService.getInstance(element.getProject()).isDumb()) {
      return null;
    }

    if (element instanceof PsiDirectory) {
      // A directory qualifies only if it holds PHP files.
      return checkDirectoryContainsPhpFiles(((PsiDirectory) element).getVirtualFile(),
                                            element.getProject()) ? element : null;
    }

    // The search runs in order: an enclosing test method, then an enclosing test class, then the
    // test class found in the PHP file, then a PHPUnit XML file itself.
    Method method = PsiTreeUtil.getNonStrictParentOfType(element, Method.class);
    if (method != null && PhpUnitUtil.isTestMethod(method)) {
      return method;
    }

    PhpClass testClass = PsiTreeUtil.getNonStrictParentOfType(element, PhpClass.class);
    if (testClass != null && PhpUnitUtil.isTestClass(testClass)) {
      return testClass;
    }

    PsiFile phpFile = PsiTreeUtil.getNonStrictParentOfType(element, PsiFile.class);
    if (phpFile instanceof PhpFile) {
      return PhpUnitUtil.findTestClass((PhpFile) phpFile);
    }
    if (phpFile instanceof XmlFile && PhpUnitUtil.isPhpUnitConfigurationFile(phpFile)) {
      return phpFile;
    }
    return null;
  }

  public static boolean checkDirectoryContainsPhpFiles(VirtualFile dir, Project project) {
    // A directory outside any module never qualifies. Inside a module, its subtree, limited to the
    // module content and dependencies, must contain at least one PHP file.
    final Module module = ProjectRootManager.getInstance(project).getFileIndex().getModuleForFile(dir);
    if (module != null) {
      final GlobalSearchScope moduleScope = module.getModuleContentWithDependenciesScope()
        .intersectWith(GlobalSearchScopesCore.directoryScope(project, dir, true));

      return FileTypeIndex.getFiles(PhpFileType.INSTANCE, moduleScope).size() > 0;
    }
    return false;
  }

  @Nullable
  static PhpMethodLocation getDataSetFromDataProvider(final PsiElement element) {
    // Cheap token checks come before the cache lookup, so only "[" or "array" tokens of an array
    // literal get a cache entry, which is dropped on any PSI change.
    if (!(isOfType(element, PhpTokenTypes.chLBRACKET) || isOfType(element, PhpTokenTypes.kwARRAY))) return null;

    final ArrayCreationExpression array = tryCast(element.getParent(), ArrayCreationExpression.class);
    if (array == null) return null;

    return CachedValuesManager.getCachedValue(element, () ->
      Result.create(extractDataSetFromDataProvider(element), PsiModificationTracker.MODIFICATION_COUNT));
  }

  @Nullable
  private static PhpMethodLocation extractDataSetFromDataProvider(final PsiElement element) {
    if (!(isOfType(element, PhpTokenTypes.chLBRACKET) || isOfType(element, PhpTokenTypes.kwARRAY))) return null;

    final ArrayCreationExpression array = tryCast(element.getParent(), ArrayCreationExpression.class);
    if (array == null) return null;

    PsiElement parent = array.getParent();
    if (parent == null) return null;

    // An array that is a yield's argument is named by counting yields instead of by its position
    // in an array.
    if (parent instanceof PhpYield) return extractDataSetInfoFromYield((PhpYield)parent);

    // For 'key' => [...], the entry used for naming and indexing is the ArrayHashElement;
    // otherwise it is the array's direct parent.
    ArrayHashElement hashElement = tryCast(parent.getParent(), ArrayHashElement.class);
    parent = hashElement != null ? hashElement : parent;

    ArrayCreationExpression dataSetArray = tryCast(parent.getParent(), ArrayCreationExpression.class);
    if (dataSetArray == null) return null;

    Method method = PsiTreeUtil.getParentOfType(dataSetArray, Method.class);
    // The method must be used as a data provider, and the outer array must be what it returns.
    if (method != null && isDataProvider(method)) {
      if (!isReturnedValue(dataSetArray)) return null;

      PhpClass containingClass = method.getContainingClass();
      if (containingClass == null) return null;

      final PsiElement hashElementKey = hashElement != null ? hashElement.getKey() : null;
      // A string key gives the name. Otherwise the name is "#" plus the position among unkeyed or
      // numeric-keyed entries: in ['a' => [..], [..], [..]] the third entry is "#1".
      String dataSetName = extractDataSetName(hashElementKey, getDataSetIndex(dataSetArray, parent));
      if (dataSetName == null) return null;

      return new PhpMethodLocation(method.getProject(), method, containingClass, dataSetName);
    }
    return null;
  }

  @Nullable
  public static PhpMethodLocation extractDataSetInfoFromYield(@NotNull PhpYield yield) {
    // Only a plain yield directly in the method body is handled; a yield from or a nested yield
    // gives null.
    if (isPotentiallyConditionalYield(yield) || yield.getArgument() == null) return null;

    final Method method = PsiTreeUtil.getParentOfType(yield, Method.class);
    if (method != null && isDataProvider(method)) {
      // Data sets are only worked out for providers with no return, throw or script-interrupting
      // instruction.
      if (hasHaltInstructions(method)) return null;

      PhpYieldInstruction yieldInstruction = PhpControlFlowUtil.getInstruction(yield.getArgument(), PhpYieldInstruction.class);
      if (yieldInstruction == null) return null;

      Ref<Integer> yieldsCount = new Ref<>(0);
      Ref<Boolean> hasUnsupportedYields = new Ref<>(false);
      // Walks the predecessors of this yield and counts the yields without a string key. A
      // conditional yield halts the walk and cancels detection.
      PhpControlFlowUtil.processPredecessors(yieldInstruction, false, new PhpInstructionProcessor() {
        @Override
        public boolean processYieldInstruction(PhpYieldInstruction instruction) {
          PhpYield yield = PsiTreeUtil.getParentOfType(instruction.getAnchor(), PhpYield.class, false);
          if (yield != null && isPotentiallyConditionalYield(yield)) {
            hasUnsupportedYields.set(true);
            haltTraversal();
            return false;
          }

          if (yield != null && !isNamedYield(yield)) {
            yieldsCount.set(yieldsCount.get() + 1);
          }
          return true;
        }
      });
      if (hasUnsupportedYields.get()) return null;

      // A string-keyed yield is named by its key; otherwise the name is "#" plus the count
      // gathered above.
      PsiElement yieldNamedArgument = isNamedYield(yield) ? yield.getArgument() : null;
      String dataSetName = extractDataSetName(yieldNamedArgument, yieldsCount.get());
      if (dataSetName == null) return null;

      PhpClass containingClass = method.getContainingClass();
      if (containingClass == null) return null;

      return new PhpMethodLocation(method.getProject(), method, containingClass, dataSetName);
    }

    return null;
  }

  private static boolean hasHaltInstructions(Method method) {
    return CachedValuesManager.getCachedValue(method, () ->
      Result.create(ContainerUtil.exists(method.getControlFlow().getInstructions(), instruction -> instruction instanceof PhpReturnInstruction ||
                                                                                                  instruction instanceof PhpThrowInstruction ||
                                                                                                  instruction instanceof PhpInterruptScriptInstruction),
                    PsiModificationTracker.MODIFICATION_COUNT));
  }

  private static boolean isNamedYield(@NotNull PhpYield yield) {
    PsiElement argument = yield.getArgument();
    // A yield is named when "=>" follows its argument and the key is not numeric; a numeric key is
    // named by position.
    return isOfType(getNextSiblingIgnoreWhitespace(argument, true), PhpTokenTypes.opHASH_ARRAY) && !isNumericKey(argument);
  }

  private static boolean isNumericKey(@Nullable PsiElement element) {
    if (PhpCodeInsightUtil.toInt(element) != null) return true;

    StringLiteralExpression stringLiteralExpression = tryCast(element, StringLiteralExpression.class);
    // An interpolated string is never numeric. A plain one is numeric only if non-empty and all
    // digits, so "12" counts and "-1" does not.
    if (stringLiteralExpression != null && stringLiteralExpression.getChildren().length <= 0) {
      String contents = stringLiteralExpression.getContents();
      return StringUtil.isNotEmpty(contents) && StringUtils.isNumeric(contents);
    }

    return false;
  }

  private static boolean isPotentiallyConditionalYield(@NotNull PsiElement element) {
    if (element instanceof PhpYield) {
      PhpYield phpYield = (PhpYield)element;

      if (PhpYieldImpl.getFrom(phpYield) != null) {
        return true;
      }

      // A yield is unconditional only when its statement sits in a group statement that belongs
      // directly to the method.
      return !(phpYield.getParent() instanceof StatementImpl &&
               ((StatementImpl)phpYield.getParent()).getParent() instanceof GroupStatement &&
               ((GroupStatement)((StatementImpl)phpYield.getParent()).getParent()).getParent() instanceof Method);
    }
    return false;
  }

  public static boolean isReturnedValue(ArrayCreationExpression expression) {
    // The array must reach the scope's single return, either directly or through $var = [...] with
    // $var returned and not rewritten on any path.
    final PsiElement parent = unparenthesize(expression.getParent());

    PhpScopeHolder scope = getScopeHolder(expression);
    if (scope == null) return false;

    // A scope with no return, or with two or more, is rejected.
    final PhpReturnInstruction returnInstruction = getSingleOrNullReturnInstruction(scope);
    if (returnInstruction == null) return false;

    if (parent instanceof PhpReturn) {
      return expression.equals(returnInstruction.getArgument());
    }

    AssignmentExpression assignmentExpression = tryCast(parent, AssignmentExpression.class);
    if (assignmentExpression == null) return false;

    final PhpPsiElement variable = assignmentExpression.getVariable();
    if (variable == null) return false;

    PhpAccessVariableInstruction varInstruction = PhpControlFlowUtil.getAccessInstruction(variable, PhpAccessVariableInstruction.class);
    if (varInstruction == null) return false;

    Ref<Boolean> isReturned = new Ref<>(false);
    Ref<Boolean> ambiguous = new Ref<>(false);
    // Follows the successors of the assignment. A return of the variable sets isReturned; a write
    // to it or unset of it marks the result ambiguous and halts the walk.
    PhpControlFlowUtil.processSuccessors(varInstruction, false, new PhpInstructionProcessor() {
      @Override
      public boolean processReturnInstruction(PhpReturnInstruction instruction) {
        Variable returnVar = tryCast(instruction.getArgument(), Variable.class);
        if (returnVar != null && equalsVariableNames(returnVar.getName(), variable.getName())) {
          isReturned.set(true);
        }
        return true;
      }

      @Override
      public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
        return processAccessInstruction(instruction, instruction.getVariableName());
      }

      @Override
      public boolean processArrayAccessInstruction(PhpArrayAccessInstruction instruction) {
        return processAccessInstruction(instruction, instruction.getVariableName());
      }

      private boolean processAccessInstruction(PhpAccessInstruction instruction, @Nullable CharSequence variableName) {
        if (!equalsVariableNames(variableName, variable.getName())) return true;
        //is write access?
        if (instruction.getAccess().isUnset() || (!instruction.getAccess().isRead() && !instruction.getAccess().isLightRead())) {
          ambiguous.set(true);
          haltTraversal();
          return false;
        }
        return true;
      }
    });

    return !ambiguous.get() && isReturned.get();
  }

  @Nullable
  private static PhpReturnInstruction getSingleOrNullReturnInstruction(PhpScopeHolder scope) {
    // Cached per scope. It gives the instruction only when exactly one return exists.
    return CachedValuesManager.getCachedValue(scope, () -> {
      final List<PhpReturnInstruction> returnInstructions = StreamEx.of(scope.getControlFlow().getInstructions())
        .select(PhpReturnInstruction.class)
        .limit(2) // "0", "1" or "2 or more"
        .toList();

      return Result.create(returnInstructions.size() == 1 ? returnInstructions.get(0) : null, PsiModificationTracker.MODIFICATION_COUNT);
    });
  }

  @Nullable
  private static Integer getDataSetIndex(@NotNull ArrayCreationExpression array, @NotNull PsiElement element) {
    int testIndex = 0;
    // Only unkeyed and numeric-keyed children advance the position. The result is null when the
    // element is not a counted child.
    for (PhpPsiElement child : children(array)) {
      if (child instanceof ArrayHashElement && !isNumericKey(((ArrayHashElement)child).getKey())) continue;

      if (element.equals(child)) return testIndex;

      testIndex++;
    }
    return null;
  }

  @Nullable
  private static String extractDataSetName(@Nullable PsiElement element, @Nullable Integer index) {
    // With no key or a numeric key, the entry is named by its position; a non-literal or
    // interpolated key gives null.
    if (element == null || isNumericKey(element)) return getIndexName(index);

    final StringLiteralExpression stringLiteralExpression = tryCast(element, StringLiteralExpression.class);
    if (stringLiteralExpression != null && stringLiteralExpression.getChildren().length <= 0) {
      return stringLiteralExpression.getContents();
    }

    return null;
  }

  @Nullable
  private static String getIndexName(@Nullable Integer index) {
    // Position 0 becomes "#0"; a null index gives no name.
    return index != null ? "#" + index : null;
  }

  private static boolean isDataProvider(final Method method) {
    // True when at least one test method is recorded in the index as using this provider.
    return PhpUnitDataProvidersIndex.getDataProviderUsages(method).findAny().isPresent();
  }

  /**
   * The data-set name of an element of a provider's returned array: its string key, else "#" and its
   * position in the array.
   */
  @Nullable
  public static String extractDataSetName(@Nullable PsiElement key, @NotNull ArrayCreationExpression array, @NotNull PsiElement element) {
    // The position is looked up in the array, then named: the key wins unless it is absent or
    // numeric.
    return extractDataSetName(key, getDataSetIndex(array, element));
  }

}
