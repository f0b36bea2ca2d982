/*
 * Builds PhpUnit run configurations from an editor or project-view context and recognises
 * configurations that match one. setupConfigurationFromContext resolves the element under the
 * caret and writes a scope into PhpUnitTestRunnerSettings. The element can be a data-set entry in
 * a data provider, a test method, a test class, a directory holding PHP files, or a PHPUnit XML
 * file. isConfigurationFromContext resolves the element the same way and compares it with an
 * existing configuration's settings. onFirstRun steps in on the first launch when the target lies
 * in an abstract class or the provider feeds several tests: it shows a multi-select popup whose
 * callback rewrites the settings and then starts the run. Data-set detection walks PSI parents and
 * control-flow instructions and caches its results until the next PSI modification.
 */
package com.jetbrains.php.phpunit;

import com.intellij.execution.Location;
import com.intellij.execution.PsiLocation;
import com.intellij.execution.actions.ConfigurationContext;
import com.intellij.execution.actions.ConfigurationFromContext;
import com.intellij.execution.actions.LazyRunConfigurationProducer;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectUtil;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileSystem;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.FileTypeIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.GlobalSearchScopesCore;
import com.intellij.psi.util.CachedValueProvider.Result;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.psi.xml.XmlFile;
import com.intellij.ui.ColoredListCellRenderer;
import com.intellij.util.Consumer;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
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
import com.jetbrains.php.composer.ComposerConfigUtils;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.findUsages.PhpGotoTargetRendererProvider.PhpNamedElementPsiElementListCellRenderer;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ArrayHashElement;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.PhpYield;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.PhpYieldImpl;
import com.jetbrains.php.lang.psi.elements.impl.StatementImpl;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpUnitDataProvidersIndex;
import com.jetbrains.php.phpunit.PhpUnitTestRunnerSettings.Scope;
import com.jetbrains.php.run.PhpRunConfigurationExtensionsManager;
import com.jetbrains.php.run.PhpRunUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import javax.swing.JList;
import javax.swing.ListSelectionModel;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.intellij.util.ObjectUtils.tryCast;
import static com.jetbrains.php.lang.PhpLangUtil.equalsVariableNames;
import static com.jetbrains.php.lang.psi.PhpPsiUtil.getNextSiblingIgnoreWhitespace;
import static com.jetbrains.php.lang.psi.PhpPsiUtil.getScopeHolder;
import static com.jetbrains.php.lang.psi.PhpPsiUtil.isOfType;
import static com.jetbrains.php.lang.psi.PhpPsiUtil.unparenthesize;
import static com.jetbrains.php.lang.psi.elements.impl.ArrayCreationExpressionImpl.children;
import static com.jetbrains.php.phpunit.PhpUnitTestRunnerConfigurationEditor.getCommonFileOrDirectory;
import static com.jetbrains.php.phpunit.PhpUnitTestRunnerConfigurationEditor.setCommonPath;
import static com.jetbrains.php.phpunit.PhpUnitUtil.findTestClass;
import static com.jetbrains.php.phpunit.PhpUnitUtil.isPhpUnitConfigurationFile;
import static com.jetbrains.php.phpunit.PhpUnitUtil.isRunnableTestClass;
import static com.jetbrains.php.phpunit.PhpUnitUtil.isTestMethod;

/**
 * Every configuration this producer handles is a PhpUnitLocalRunConfiguration, so the casts to
 * that type below hold.
 */
public class PhpUnitRuntimeConfigurationProducer extends LazyRunConfigurationProducer<PhpUnitLocalRunConfiguration> {
  /**
   * Name of the executable that findParaTestExePath looks for among the Composer vendor
   * executables when the PhpUnit settings give no ParaTest path.
   */
  static final String PARATEST_EXE = "paratest_for_phpstorm";

  @NotNull
  @Override
  public ConfigurationFactory getConfigurationFactory() {
    // Always takes the first factory of the type, so each configuration produced here comes from
    // that one factory.
    return PhpUnitLocalRunConfigurationType.getInstance().getConfigurationFactories()[0];
  }

  @Override
  public void onFirstRun(@NotNull ConfigurationFromContext configuration,
                         @NotNull ConfigurationContext context,
                         @NotNull Runnable startRunnable) {
    // setupConfigurationFromContext has already filled these settings; the branches below may
    // overwrite them before the run starts.
    PhpUnitLocalRunConfiguration phpUnitLocalRunConfiguration = (PhpUnitLocalRunConfiguration)configuration.getConfiguration();
    PhpUnitTestRunnerSettings testRunnerSettings = phpUnitLocalRunConfiguration.getSettings().getTestRunnerSettings();
    Location location = context.getLocation();
    if (location instanceof PsiLocation) {
      // tryCast gives null for a directory or an XML file, so those targets skip the
      // abstract-class handling and run directly.
      PhpNamedElement element = tryCast(findTestElement(location.getPsiElement()), PhpNamedElement.class);
      // The uncached extraction is used here; when the caret is on a data-set entry, its PSI
      // element is the provider method, and the index lists every test method that uses that
      // provider.
      PhpMethodLocation dataSet = extractDataSetFromDataProvider(location.getPsiElement());
      List<Method> dataSetUsages = dataSet != null ? PhpUnitDataProvidersIndex.getDataProviderUsages((Method)dataSet.getPsiElement()).toList() : Collections.emptyList();
      // When two or more test methods share the provider, the user picks which to run, and
      // starting the run is left to the popup callback, so super.onFirstRun must not also be
      // called.
      if (dataSet != null && dataSetUsages.size() > 1) {
        showDataSetUsageChooser(dataSet, dataSetUsages, context, testRunnerSettings, startRunnable, phpUnitLocalRunConfiguration);
        return;
      }
      else if (tryRunAbstract(element, context.getDataContext(), testRunnerSettings, startRunnable, phpUnitLocalRunConfiguration, location)) {
        return;
      }
    }
    super.onFirstRun(configuration, context, startRunnable);
  }

  private static boolean tryRunAbstract(@Nullable PhpNamedElement testTarget,
                                        @NotNull DataContext context,
                                        @NotNull PhpUnitTestRunnerSettings testRunnerSettings,
                                        @NotNull Runnable startRunnable,
                                        @NotNull PhpUnitLocalRunConfiguration configuration,
                                        @NotNull Location location) {
    // The class is the target itself. For a method it is the class recorded in a
    // PhpMethodLocation, falling back to the method's declaring class.
    PhpClass testClass = testTarget != null ?
                         testTarget instanceof PhpClass ? (PhpClass)testTarget : getContainingClass(location, (Method)testTarget) :
                         null;
    if (testClass != null && testClass.isAbstract()) {
      // Only subclasses that pass isTestClass are candidates. With none, this returns false and
      // the abstract target runs unchanged.
      List<PhpClass> testSubClasses = ContainerUtil.filter(
        PhpIndex.getInstance(testClass.getProject()).getAllSubclasses(testClass.getFQN()), PhpUnitUtil::isTestClass);
      if (testSubClasses.size() > 1) {
        // Several candidates: a chooser popup is shown, and its callback configures the run and
        // starts it.
        showInheritorChooses(testTarget, context, testRunnerSettings, startRunnable, configuration, location, testSubClasses);

        return true;
      }
      else if (testSubClasses.size() == 1) {
        // Exactly one candidate: it is used without asking, and the run starts at once.
        configureByAbstractClass(testTarget, testRunnerSettings, startRunnable, configuration, location, testSubClasses.get(0));
        updateNameAndRun(configuration, startRunnable);

        return true;
      }
    }

    return false;
  }

  @Nullable
  private static PhpClass getContainingClass(@NotNull Location location,
                                             @NotNull Method method) {
    // A PhpMethodLocation carries its own class, which need not be the class that declares the
    // method.
    return location instanceof PhpMethodLocation ? ((PhpMethodLocation)location).getContainingClass() :
           method.getContainingClass();
  }

  private static void showInheritorChooses(@NotNull PhpNamedElement testTarget,
                                           @NotNull DataContext context,
                                           @NotNull PhpUnitTestRunnerSettings testRunnerSettings,
                                           @NotNull Runnable startRunnable,
                                           @NotNull PhpUnitLocalRunConfiguration configuration,
                                           @NotNull Location location,
                                           @NotNull List<PhpClass> testSubClasses) {
    // The target's name reaches the callback, which pairs it with each chosen subclass when the
    // target is a method.
    String name = testTarget.getName();
    Consumer<Set<?>> callback = getRunInheritorsCallback(testTarget, testRunnerSettings, startRunnable, configuration, location,
                                                         testSubClasses, name);
    // showMethodName is false because every list entry is a class.
    createChooserPopup(testSubClasses, PhpBundle.message("choose.executable.class.to.run.0", name), false, callback)
      .showInBestPositionFor(context);
  }

  private static void showDataSetUsageChooser(@NotNull PhpMethodLocation dataSet,
                                              @NotNull List<Method> dataSetUsages,
                                              @NotNull ConfigurationContext context,
                                              @NotNull PhpUnitTestRunnerSettings testRunnerSettings,
                                              @NotNull Runnable startRunnable,
                                              @NotNull PhpUnitLocalRunConfiguration configuration) {
    // requireNonNull holds because extractDataSetFromDataProvider builds a PhpMethodLocation only
    // with a non-null data-set name.
    String name = Objects.requireNonNull(dataSet.getDataSet());
    Consumer<Set<?>> callback = getRunDataSetUsagesCallback(testRunnerSettings, startRunnable, configuration, dataSetUsages, name);
    // The entries are test methods, possibly from several classes, so the renderer shows method
    // names.
    createChooserPopup(dataSetUsages, PhpBundle.message("choose.test.method.to.run.dataset.0", name), true, callback).showInBestPositionFor(context.getDataContext());
  }

  @NotNull
  private static JBPopup createChooserPopup(@NotNull List<?> elements,
                                            @Nls @NotNull String title,
                                            boolean showMethodName,
                                            @NotNull Consumer<Set<?>> chosenCallback) {
    // The list is copied so that the caller's list is not changed. A null inserted at index 0
    // stands for an "All" row: the renderer draws it with the element count, and both callbacks
    // read a selection that contains null as every element.
    List<?> jbListItems = new ArrayList<>(elements);
    jbListItems.add(0, null);
    // Multiple-interval selection lets the user pick any subset of the rows, in addition to the
    // "All" row.
    JBPopup popup = JBPopupFactory.getInstance().createPopupChooserBuilder(jbListItems)
      .setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION)
      .setRenderer(new PhpRunInheritorsListCellRenderer(elements.size(), showMethodName))
      .setTitle(title)
      .setMovable(false)
      .setResizable(false)
      .setRequestFocus(true)
      .setItemsChosenCallback(chosenCallback)
      .createPopup();
    return popup;
  }

  @NotNull
  private static Consumer<Set<?>> getRunDataSetUsagesCallback(@NotNull PhpUnitTestRunnerSettings testRunnerSettings,
                                                              @NotNull Runnable startRunnable,
                                                              @NotNull PhpUnitLocalRunConfiguration configuration,
                                                              @NotNull List<Method> values,
                                                              @NotNull String dataSetName) {
    return selected -> {
      // If the "All" row is among the picks, every consumer method runs, whatever else is
      // selected. Otherwise only the picked methods run, and select(Method.class) keeps just
      // those.
      Collection<?> valuesToRun = ContainerUtil.exists(selected, Objects::isNull) ? values : selected;
      // Each method becomes one pattern carrying the same data-set name. Picking two test methods
      // for data set "#1" gives two patterns, both with "#1".
      configurePattern(testRunnerSettings, buildPatterns(StreamEx.of(valuesToRun).select(Method.class), dataSetName));
      updateNameAndRun(configuration, startRunnable);
    };
  }

  @NotNull
  private static Consumer<Set<?>> getRunInheritorsCallback(@NotNull PhpNamedElement testTarget,
                                                           @NotNull PhpUnitTestRunnerSettings testRunnerSettings,
                                                           @NotNull Runnable startRunnable,
                                                           @NotNull PhpUnitLocalRunConfiguration configuration,
                                                           @NotNull Location location,
                                                           @NotNull List<PhpClass> testSubClasses,
                                                           @NotNull String targetName) {
    return selected -> {
      // Same "All" rule as for data sets: a null in the selection means every candidate subclass.
      List<PhpClass> valuesToRun = ContainerUtil.exists(selected, Objects::isNull) ?
                                   testSubClasses :
                                   ContainerUtil.filterIsInstance(selected, PhpClass.class);
      // A single class gets an ordinary class or method scope in that concrete class, not a
      // pattern list.
      if (valuesToRun.size() == 1) {
        configureByAbstractClass(testTarget, testRunnerSettings, startRunnable, configuration, location, valuesToRun.get(0));
      }
      else {
        // For a class target, each chosen subclass becomes a class-level pattern. For a method
        // target, the list is replaced below by one pattern per subclass.
        List<PhpUnitTestPattern> testPatterns = testTarget instanceof PhpClass
                                                ?
                                                ContainerUtil.map(valuesToRun,
                                                                  (value) -> PhpUnitTestPattern.create((PhpNamedElement)value))
                                                : Collections.emptyList();
        if (testTarget instanceof Method) {
          testPatterns = new SmartList<>();

          for (PhpClass phpClass : valuesToRun) {
            // Each pattern takes the subclass's own file path and FQN together with the method
            // name, so the method runs in each chosen subclass.
            String path = phpClass.getContainingFile().getVirtualFile().getPath();
            testPatterns.add(new PhpUnitTestPattern(phpClass.getPresentableFQN(), targetName, path));
          }
        }


        // All patterns go into a single Pattern-scope configuration.
        configurePattern(testRunnerSettings, testPatterns);
      }

      // Both branches end here, so the name is refreshed and the run starts once the settings have
      // been rewritten.
      updateNameAndRun(configuration, startRunnable);
    };
  }

  private static void updateNameAndRun(@NotNull PhpUnitLocalRunConfiguration configuration, @NotNull Runnable startRunnable) {
    // The scope may have changed since setup, so the name is suggested again before the run
    // starts.
    configuration.setName(configuration.suggestedName());
    startRunnable.run();
  }

  private static void configureByAbstractClass(@NotNull PhpNamedElement testTarget,
                                               @NotNull PhpUnitTestRunnerSettings testRunnerSettings,
                                               @NotNull Runnable startRunnable,
                                               @NotNull PhpUnitLocalRunConfiguration configuration,
                                               @NotNull Location location, @Nullable PhpClass realTestClass) {
    if (realTestClass != null) {
      // The assertion requires a concrete class.
      assert !realTestClass.isAbstract();

      // Without a backing file, nothing is rewritten and the settings keep what setup wrote.
      VirtualFile virtualFile = PsiUtilCore.getVirtualFile(realTestClass);
      if (virtualFile != null) {
        if (testTarget instanceof Method) {
          // For a method target, the method scope points at the concrete class and its file
          // instead of the abstract declaring class.
          configureMethodScope(location, virtualFile, testRunnerSettings, realTestClass, testTarget.getName());
        }
        else {
          configureClassScope(realTestClass, virtualFile, testRunnerSettings);
        }
      }
    }
  }

  @Override
  protected boolean setupConfigurationFromContext(@NotNull PhpUnitLocalRunConfiguration configuration,
                                                  @NotNull ConfigurationContext context,
                                                  @NotNull Ref<PsiElement> sourceElement) {
    Location location = context.getLocation();
    // Only PSI-backed locations can be turned into a test element.
    if (!(location instanceof PsiLocation)) return false;
    final PsiElement originalElement = location.getPsiElement();
    // Cached lookup. It is non-null only when the caret is on the opening bracket or the array
    // keyword of a data-set entry in a data provider.
    final PhpMethodLocation dataSet = getDataSetFromDataProvider(location.getPsiElement());
    // For a data set the configured element is the provider method; otherwise it is whatever
    // findTestElement resolves.
    final PsiElement element = dataSet != null ? dataSet.getPsiElement() : findTestElement(originalElement);
    if (element == null) return false;

    final VirtualFile virtualFile = PsiUtilCore.getVirtualFile(element);
    if (virtualFile == null) return false;

    PhpUnitRunConfigurationSettings settings = configuration.getSettings();
    PhpUnitTestRunnerSettings testRunnerSettings = settings.getTestRunnerSettings();
    // A multiple selection, such as several methods in a tree, becomes a pattern list. When that
    // list is non-empty it takes precedence over the single element.
    List<PhpUnitTestPattern> patterns = context.containsMultipleSelection() ? getTestPatterns(context.getDataContext()) : Collections.emptyList();
    if (!patterns.isEmpty()) {
      configurePattern(testRunnerSettings, patterns);
    }
    else if (dataSet != null) {
      // A data set becomes one pattern per test method that uses the provider, each carrying the
      // data-set name.
      configurePattern(testRunnerSettings, buildPatterns(dataSet));
    }
    else if (element instanceof PhpClass) {
      configureClassScope((PhpClass)element, virtualFile, testRunnerSettings);
    }
    else if (element instanceof PsiDirectory) {
      testRunnerSettings.setScope(PhpUnitTestRunnerSettings.Scope.Directory);
      // The directory scope stores the presentable URL of the directory.
      testRunnerSettings.setDirectoryPath(virtualFile.getPresentableUrl());
    }
    else if (element instanceof Method) {
      PhpClass containingClass = ((Method)element).getContainingClass();
      if (containingClass != null) {
        final String methodName = ((Method)element).getName();
        // A location that already carries a data-set name narrows the method to that data set
        // through a single pattern.
        final String dataSetName = getDataSetName(location);
        if (dataSetName != null) {
          configurePattern(testRunnerSettings, Collections
            .singletonList(new PhpUnitTestPattern(containingClass.getPresentableFQN(), methodName, virtualFile.getPath(), dataSetName)));
        }
        else {
          configureMethodScope(location, virtualFile, testRunnerSettings, containingClass, methodName);
        }
      }
    }
    else if (element instanceof PsiFile) {
      // The XML scope stores the file path and switches on the alternative-configuration-file
      // flag.
      if (PhpUnitUtil.isPhpUnitConfigurationFile((PsiFile)element)) {
        testRunnerSettings.setScope(PhpUnitTestRunnerSettings.Scope.XML);
        testRunnerSettings.setConfigurationFilePath(virtualFile.getPath());
        testRunnerSettings.setUseAlternativeConfigurationFile(true);
      }
    }
    else {
      // Any other kind of element means this producer does not apply.
      return false;
    }

    // A ParaTest path from the interpreter's PhpUnit settings wins. When none is set, the vendor
    // directory is searched from this element's file, and the search may give an empty string.
    String defaultParaTestPath = getDefaultParaTestPath(configuration, settings);
    if (StringUtil.isEmpty(defaultParaTestPath)) {
      String paraTestExe = findParaTestExePath(element.getProject(), virtualFile);
      testRunnerSettings.setParaTestPath(paraTestExe);
    }
    else {
      testRunnerSettings.setParaTestPath(defaultParaTestPath);
    }
    // Records the element as the configuration's source element.
    sourceElement.set(element);
    configuration.setName(configuration.suggestedName());
    // Registered run-configuration extensions get a chance to adjust the new configuration for
    // this location.
    PhpRunConfigurationExtensionsManager.getInstance().extendCreatedConfiguration(configuration, location);
    return true;
  }

  @NotNull
  private static List<PhpUnitTestPattern> buildPatterns(@NotNull PhpMethodLocation dataSet) {
    // The provider's PSI element is always a Method, since extractDataSetFromDataProvider builds
    // the location from one.
    return buildPatterns(PhpUnitDataProvidersIndex.getDataProviderUsages((Method)dataSet.getPsiElement()), dataSet.getDataSet());
  }

  @NotNull
  private static List<PhpUnitTestPattern> buildPatterns(Stream<Method> dataSetUsages, @Nullable String dataSetName) {
    // Usages outside a class are dropped, because a pattern needs a class name. Each remaining
    // usage yields class FQN, method name, file path and data-set name.
    return dataSetUsages
      .filter(m -> m.getContainingClass() != null)
      .map(m -> new PhpUnitTestPattern(m.getContainingClass().getPresentableFQN(), m.getName(), m.getContainingFile().getVirtualFile().getPath(), dataSetName))
      .toList();
  }

  @NotNull
  static String findParaTestExePath(Project project, @Nullable VirtualFile context) {
    // The lookup starts from the context file's path, or passes no base path when the context is
    // null.
    String basePath = context != null? context.getPath() : null;
    String exePath = ComposerConfigUtils.findVendorExecutablePath(project, basePath, PARATEST_EXE);
    VirtualFileSystem fileSystem = context != null? context.getFileSystem() :
                                   ProjectUtil.guessProjectDir(project).getFileSystem();
    // The path is returned only if the file system resolves it; otherwise the result is an empty
    // string, which callers store as it is.
    return (fileSystem.findFileByPath(exePath) != null? exePath : "");
  }

  @Nullable
  private static String getDefaultParaTestPath(@NotNull PhpUnitLocalRunConfiguration configuration, PhpUnitRunConfigurationSettings settings) {
    PhpInterpreter interpreter = configuration.getInterpreter();
    PhpUnitSettingsManager settingsManager = PhpUnitSettingsManager.getInstance(configuration.getProject());
    // The settings come from the configuration's interpreter when one is set, otherwise from the
    // local settings. The result is null when no settings exist for that interpreter.
    PhpUnitSettings phpUnitSettings = interpreter != null ? settingsManager.getSettingsByInterpreter(interpreter) :
                                      settingsManager.getLocalSettings();

    if (phpUnitSettings == null) return null;
    return phpUnitSettings.getParaTestPath();
  }

  public static void configurePattern(PhpUnitTestRunnerSettings testRunnerSettings, List<PhpUnitTestPattern> patterns) {
    // The scope is set first, and then the common path is derived from the stored patterns.
    // Callers therefore only supply the list.
    testRunnerSettings.setScope(Scope.Pattern);
    testRunnerSettings.setTestPatterns(patterns);
    setCommonPath(testRunnerSettings, getCommonFileOrDirectory(testRunnerSettings.getTestPatterns()));
  }

  private static void configureMethodScope(Location location,
                                           VirtualFile virtualFile,
                                           PhpUnitTestRunnerSettings testRunnerSettings,
                                           PhpClass containingClass,
                                           String methodName) {
    // When the declaring class is abstract, a PhpMethodLocation supplies its own class, and that
    // class's file replaces the one passed in. Other locations keep the abstract class.
    if (containingClass.isAbstract() && location instanceof PhpMethodLocation) {
      containingClass = ((PhpMethodLocation)location).getContainingClass();

      virtualFile = containingClass.getContainingFile().getVirtualFile();
    }

    assert virtualFile != null;
    // Method scope needs file, method name and class all set together.
    testRunnerSettings.setScope(PhpUnitTestRunnerSettings.Scope.Method);
    testRunnerSettings.setFilePath(virtualFile.getPresentableUrl());

    testRunnerSettings.setMethodName(methodName);
    testRunnerSettings.setClassName(containingClass.getPresentableFQN());
  }

  private static void configureClassScope(PhpClass element, VirtualFile virtualFile, PhpUnitTestRunnerSettings testRunnerSettings) {
    // Class scope stores the file's presentable URL and the class's presentable FQN.
    testRunnerSettings.setScope(PhpUnitTestRunnerSettings.Scope.Class);
    testRunnerSettings.setFilePath(virtualFile.getPresentableUrl());
    testRunnerSettings.setClassName(element.getPresentableFQN());
  }

  @NotNull
  public static List<PhpUnitTestPattern> getTestPatterns(DataContext dataContext) {
    // Each selected location becomes a pattern; nonNull drops the locations for which
    // PhpUnitTestPattern.create gives no pattern.
    return getSelectedLocations(dataContext)
      .map(l -> PhpUnitTestPattern.create(l.getPsiElement(), l.getDataSet()))
      .nonNull()
      .toList();
  }

  @NotNull
  private static StreamEx<? extends PhpPsiLocationWithDataSet> getSelectedLocations(@NotNull DataContext context) {
    // Locations supplied by the view, which may carry data sets, are preferred. Otherwise the
    // selected PSI elements that are named PHP elements are wrapped without data sets. If neither
    // is present, the stream is empty.
    final Location<?>[] locations = Location.DATA_KEYS.getData(context);
    if (locations != null) {
      return StreamEx.of(locations).select(PhpPsiLocationWithDataSet.class);
    }
    final PsiElement[] elements = LangDataKeys.PSI_ELEMENT_ARRAY.getData(context);
    if (elements != null) {
      return StreamEx.of(elements).select(PhpNamedElement.class).map(PhpUnitRuntimeConfigurationProducer::createLocation);
    }

    return StreamEx.empty();
  }

  @NotNull
  private static PhpPsiLocationWithDataSet<? extends PsiElement> createLocation(@NotNull PhpNamedElement element) {
    // A method with a class gets a PhpMethodLocation tied to its declaring class. Any other named
    // element, including a method with no class, gets a generic location. Both locations carry a
    // null data set.
    if (element instanceof Method) {
      final PhpClass containingClass = ((Method)element).getContainingClass();
      if (containingClass != null) {
        return new PhpMethodLocation(element.getProject(), (Method)element, containingClass, null);
      }
    }

    return new PhpPsiLocationWithDataSet<>(element.getProject(), element, null);
  }

  @Override
  public boolean isConfigurationFromContext(@NotNull PhpUnitLocalRunConfiguration configuration, @NotNull ConfigurationContext context) {
    Location location = context.getLocation();
    if (location == null) return false;

    // A data-set context matches only a Pattern-scope configuration whose pattern list equals the
    // freshly built one.
    final PhpMethodLocation dataSet = getDataSetFromDataProvider(location.getPsiElement());
    if (dataSet != null) {
      return isConfigurationWithPatterns(configuration, buildPatterns(dataSet));
    }

    final PsiElement psiElement = findTestElement(location.getPsiElement());

    // A multiple selection is compared as a pattern list, just as setup would build it.
    List<PhpUnitTestPattern> patterns = context.containsMultipleSelection() ? getTestPatterns(context.getDataContext()) : Collections.emptyList();
    if (!patterns.isEmpty()) {
      return isConfigurationWithPatterns(configuration, patterns);
    }
    if (psiElement instanceof PsiDirectory) {
      VirtualFile directory = ((PsiDirectory)psiElement).getVirtualFile();
      PhpUnitRunConfigurationSettings settings = configuration.getSettings();
      PhpUnitTestRunnerSettings testRunnerSettings = settings.getTestRunnerSettings();
      String path = testRunnerSettings.getDirectoryPath();
      // A match needs Directory scope and a stored path that, after conversion to forward slashes,
      // names the same directory.
      return testRunnerSettings.getScope() == PhpUnitTestRunnerSettings.Scope.Directory && path != null &&
             VfsUtilCore.pathEqualsTo(directory, FileUtil.toSystemIndependentName(path));
    }
    else if (psiElement instanceof PsiFile) {
      if (PhpUnitUtil.isPhpUnitConfigurationFile((PsiFile)psiElement)) {
        VirtualFile virtualFile = ((PsiFile)psiElement).getVirtualFile();
        if (virtualFile != null) {
          PhpUnitRunConfigurationSettings settings = configuration.getSettings();
          PhpUnitTestRunnerSettings testRunnerSettings = settings.getTestRunnerSettings();
          String configFileName = testRunnerSettings.getConfigurationFilePath();
          // A match needs XML scope and a stored configuration path that names this same file.
          return testRunnerSettings.getScope() == PhpUnitTestRunnerSettings.Scope.XML && configFileName != null &&
                 VfsUtilCore.pathEqualsTo(virtualFile, FileUtil.toSystemIndependentName(configFileName));
        }
      }
    }
    else if (psiElement instanceof Method) {
      final PhpClass containingClass = getContainingClass(location, (Method)psiElement);
      if (containingClass == null) return false;
      // An abstract class never matches.
      if (containingClass.isAbstract()) return false;

      PsiFile containingFile = containingClass.getContainingFile();
      if (containingFile != null) {
        VirtualFile virtualFile = containingFile.getVirtualFile();
        if (virtualFile == null) return false;

        String filePath = virtualFile.getPath();
        String classFQN = containingClass.getFQN();
        String methodName = ((Method)psiElement).getName();

        PhpUnitTestRunnerSettings testRunnerSettings = configuration.getSettings().getTestRunnerSettings();
        final String dataSetName = getDataSetName(location);
        // In Method scope, a location carrying a data set never matches. Otherwise file path,
        // class name (compared as FQNs) and method name must all match.
        if (testRunnerSettings.getScope() == PhpUnitTestRunnerSettings.Scope.Method) {
          String className = testRunnerSettings.getClassName();
          return dataSetName == null &&
                 PhpRunUtil.isFilePathEquals(filePath, testRunnerSettings.getFilePath()) &&
                 className != null &&
                 PhpLangUtil.equalsClassNames(classFQN, PhpLangUtil.toFQN(className)) &&
                 PhpLangUtil.equalsMethodNames(methodName, testRunnerSettings.getMethodName());
        }
        else if (dataSetName != null) {
          // Outside Method scope, a data-set location matches only a Pattern-scope configuration
          // that holds exactly this one pattern.
          return isConfigurationWithPatterns(configuration,
                                             Collections.singletonList(new PhpUnitTestPattern(containingClass.getPresentableFQN(),
                                                                                              methodName,
                                                                                              filePath,
                                                                                              dataSetName)));
        }
      }
    }
    else if (psiElement instanceof PhpClass) {
      PsiFile containingFile = ((PhpClass)psiElement).getContainingFile();
      if (containingFile != null) {
        VirtualFile virtualFile = containingFile.getVirtualFile();
        if (virtualFile == null) return false;

        String filePath = virtualFile.getPath();
        String classFQN = ((PhpClass)psiElement).getFQN();

        PhpUnitTestRunnerSettings testRunnerSettings = configuration.getSettings().getTestRunnerSettings();
        // Only Class scope is compared here; file path and class FQN must both match.
        if (testRunnerSettings.getScope() == PhpUnitTestRunnerSettings.Scope.Class) {
          String className = testRunnerSettings.getClassName();
          return PhpRunUtil.isFilePathEquals(filePath, testRunnerSettings.getFilePath()) &&
                 className != null &&
                 PhpLangUtil.equalsClassNames(classFQN, PhpLangUtil.toFQN(className));
        }
      }
    }

    return false;
  }

  protected boolean isConfigurationWithPatterns(PhpUnitLocalRunConfiguration configuration, final List<PhpUnitTestPattern> patterns) {
    final PhpUnitTestRunnerSettings testRunnerSettings = configuration.getSettings().getTestRunnerSettings();
    // List equality is used, so the same patterns in a different order do not match.
    return testRunnerSettings.getScope() == Scope.Pattern && testRunnerSettings.getTestPatterns().equals(patterns);
  }

  @Nullable
  static PhpMethodLocation getDataSetFromDataProvider(final PsiElement element) {
    // Cheap token checks come before the cache lookup, so only a "[" or "array" token whose parent
    // is an array literal gets a cache entry.
    if (!(isOfType(element, PhpTokenTypes.chLBRACKET) || isOfType(element, PhpTokenTypes.kwARRAY))) return null;

    final ArrayCreationExpression array = tryCast(element.getParent(), ArrayCreationExpression.class);
    if (array == null) return null;

    // The result is cached on the token and dropped on any PSI modification.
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

    // An array that is a yield's argument is handled by the generator path, which names the entry
    // by counting yields.
    if (parent instanceof PhpYield) return extractDataSetInfoFromYield((PhpYield)parent);

    // For 'key' => [...], the array sits in a value element inside an ArrayHashElement. The entry
    // used for naming and indexing is then the hash element; otherwise it is the array's direct
    // parent.
    ArrayHashElement hashElement = tryCast(parent.getParent(), ArrayHashElement.class);
    parent = hashElement != null ? hashElement : parent;

    // The entry must itself be an element of an outer array literal, which is the data-set list.
    ArrayCreationExpression dataSetArray = tryCast(parent.getParent(), ArrayCreationExpression.class);
    if (dataSetArray == null) return null;

    Method method = PsiTreeUtil.getParentOfType(dataSetArray, Method.class);
    // The enclosing method must be used as a data provider by some test, and the outer array must
    // be the value the provider returns.
    if (method != null && isDataProvider(method)) {
      if (!isReturnedValue(dataSetArray)) return null;

      PhpClass containingClass = method.getContainingClass();
      if (containingClass == null) return null;

      final PsiElement hashElementKey = hashElement != null ? hashElement.getKey() : null;
      // A string key gives the name. No key or a numeric key gives "#" plus the position among
      // unkeyed or numeric-keyed entries. In ['a' => [..], [..], [..]] the third entry is "#1".
      String dataSetName = extractDataSetName(hashElementKey, getDataSetIndex(dataSetArray, parent));
      if (dataSetName == null) return null;

      return new PhpMethodLocation(method.getProject(), method, containingClass, dataSetName);
    }
    return null;
  }

  @Nullable
  private static PhpMethodLocation extractDataSetInfoFromYield(@NotNull PhpYield yield) {
    // Only a plain yield that stands directly in the method body is handled. A yield from, or a
    // yield nested in a loop or branch, gives null.
    if (isPotentiallyConditionalYield(yield) || yield.getArgument() == null) return null;

    final Method method = PsiTreeUtil.getParentOfType(yield, Method.class);
    if (method != null && isDataProvider(method)) {
      // Data sets are only worked out for providers with no return, throw or script-interrupting
      // instruction.
      if (hasHaltInstructions(method)) return null;

      // The yield's control-flow instruction is the starting point for the backward walk below.
      PhpYieldInstruction yieldInstruction = PhpControlFlowUtil.getInstruction(yield.getArgument(), PhpYieldInstruction.class);
      if (yieldInstruction == null) return null;

      Ref<Integer> yieldsCount = new Ref<>(0);
      Ref<Boolean> hasUnsupportedYields = new Ref<>(false);
      // Walks the control-flow predecessors of this yield and counts the yields that have no
      // string key. Finding a conditional yield halts the walk and cancels detection.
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

      // A yield with a string key uses that key as the name. Otherwise the name is "#" plus the
      // count gathered above.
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
    // Cached per method until the next PSI modification.
    return CachedValuesManager.getCachedValue(method, () ->
      Result.create(ContainerUtil.exists(method.getControlFlow().getInstructions(), instruction -> instruction instanceof PhpReturnInstruction ||
                                                                                                  instruction instanceof PhpThrowInstruction ||
                                                                                                  instruction instanceof PhpInterruptScriptInstruction),
                    PsiModificationTracker.MODIFICATION_COUNT));
  }

  private static boolean isNamedYield(@NotNull PhpYield yield) {
    PsiElement argument = yield.getArgument();
    // A yield is named when its argument is followed by "=>" and the key is not numeric. A numeric
    // key is treated like no key and named by position.
    return isOfType(getNextSiblingIgnoreWhitespace(argument, true), PhpTokenTypes.opHASH_ARRAY) && !isNumericKey(argument);
  }

  private static boolean isNumericKey(@Nullable PsiElement element) {
    // An integer literal counts as numeric.
    if (PhpCodeInsightUtil.toInt(element) != null) return true;

    StringLiteralExpression stringLiteralExpression = tryCast(element, StringLiteralExpression.class);
    // A string literal with children, such as an interpolated one, is never numeric. A plain one
    // is numeric only if it is non-empty and made only of digits, so "12" counts but "-1" and
    // "1.5" do not.
    if (stringLiteralExpression != null && stringLiteralExpression.getChildren().length <= 0) {
      String contents = stringLiteralExpression.getContents();
      return StringUtil.isNotEmpty(contents) && StringUtils.isNumeric(contents);
    }

    return false;
  }

  private static boolean isPotentiallyConditionalYield(@NotNull PsiElement element) {
    if (element instanceof PhpYield) {
      PhpYield phpYield = (PhpYield)element;

      // A yield from is always treated as conditional.
      if (PhpYieldImpl.getFrom(phpYield) != null) {
        return true;
      }

      // A yield is unconditional only when its statement's parent is a group statement whose
      // parent is the method itself. A yield inside an if or a foreach has another construct in
      // between.
      return !(phpYield.getParent() instanceof StatementImpl &&
               ((StatementImpl)phpYield.getParent()).getParent() instanceof GroupStatement &&
               ((GroupStatement)((StatementImpl)phpYield.getParent()).getParent()).getParent() instanceof Method);
    }
    return false;
  }

  private static boolean isReturnedValue(ArrayCreationExpression expression) {
    // The array must reach the scope's single return, either directly as return [...] or through
    // $var = [...] with $var returned later.
    final PsiElement parent = unparenthesize(expression.getParent());

    PhpScopeHolder scope = getScopeHolder(expression);
    if (scope == null) return false;

    // A scope with no return, or with two or more, is rejected.
    final PhpReturnInstruction returnInstruction = getSingleOrNullReturnInstruction(scope);
    if (returnInstruction == null) return false;

    if (parent instanceof PhpReturn) {
      // For a direct return, the array must be the argument of that single return instruction.
      return expression.equals(returnInstruction.getArgument());
    }

    AssignmentExpression assignmentExpression = tryCast(parent, AssignmentExpression.class);
    if (assignmentExpression == null) return false;

    final PhpPsiElement variable = assignmentExpression.getVariable();
    if (variable == null) return false;

    // The walk starts from the assignment's write of the variable.
    PhpAccessVariableInstruction varInstruction = PhpControlFlowUtil.getAccessInstruction(variable, PhpAccessVariableInstruction.class);
    if (varInstruction == null) return false;

    Ref<Boolean> isReturned = new Ref<>(false);
    Ref<Boolean> ambiguous = new Ref<>(false);
    // Follows the successors of the assignment. A return of the same variable sets isReturned; a
    // later write to it or unset of it marks the result ambiguous and halts the walk.
    PhpControlFlowUtil.processSuccessors(varInstruction, false, new PhpInstructionProcessor() {
      @Override
      public boolean processReturnInstruction(PhpReturnInstruction instruction) {
        Variable returnVar = tryCast(instruction.getArgument(), Variable.class);
        // Variable names are compared with equalsVariableNames, so both the return and the access
        // check below treat names the same way.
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

    // True only if some path returns the variable and no path rewrites it first.
    return !ambiguous.get() && isReturned.get();
  }

  @Nullable
  private static PhpReturnInstruction getSingleOrNullReturnInstruction(PhpScopeHolder scope) {
    // Cached per scope. It gives the instruction only when exactly one return exists, and null for
    // zero or several.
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
    // Only unkeyed and numeric-keyed children advance the position; string-keyed children are
    // skipped without counting. The result is null when the element is not a counted child, for
    // example when it has a string key.
    int testIndex = 0;
    for (PhpPsiElement child : children(array)) {
      if (child instanceof ArrayHashElement && !isNumericKey(((ArrayHashElement)child).getKey())) continue;

      if (element.equals(child)) return testIndex;

      testIndex++;
    }
    return null;
  }

  @Nullable
  private static String extractDataSetName(@Nullable PsiElement element, @Nullable Integer index) {
    // With no key or a numeric key, the entry is named by its position.
    if (element == null || isNumericKey(element)) return getIndexName(index);

    final StringLiteralExpression stringLiteralExpression = tryCast(element, StringLiteralExpression.class);
    // A non-literal key or an interpolated string key gives null, and then no data set is
    // reported.
    if (stringLiteralExpression != null && stringLiteralExpression.getChildren().length <= 0) {
      return stringLiteralExpression.getContents();
    }

    return null;
  }

  @Nullable
  private static String getIndexName(@Nullable Integer index) {
    // Position 0 becomes "#0", position 1 becomes "#1"; a null index gives no name.
    return index != null ? "#" + index : null;
  }

  private static boolean isDataProvider(final Method method) {
    // True when at least one test method is recorded in the index as using this method as its data
    // provider.
    return PhpUnitDataProvidersIndex.getDataProviderUsages(method).findAny().isPresent();
  }

  @Nullable
  private static String getDataSetName(@NotNull final Location location) {
    // Only locations of this kind carry a data-set name; any other location gives null.
    return location instanceof PhpPsiLocationWithDataSet ? ((PhpPsiLocationWithDataSet)location).getDataSet() : null;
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
      return checkDirectoryContainsPhpFiles(((PsiDirectory)element).getVirtualFile(), element.getProject()) ? element : null;
    }
    // The search runs in order: an enclosing test method, then an enclosing runnable test class,
    // then the test class found in the PHP file, then a PHPUnit XML configuration file itself.
    final Method method = (Method)PsiTreeUtil.getNonStrictParentOfType(element, Method.class);
    if (method != null && isTestMethod(method)) {
      return method;
    }
    final PhpClass aClass = (PhpClass)PsiTreeUtil.getNonStrictParentOfType(element, PhpClass.class);
    if (aClass != null && isRunnableTestClass(aClass)) {
      return aClass;
    }
    PsiFile psiFile = (PsiFile)PsiTreeUtil.getNonStrictParentOfType(element, PsiFile.class);
    if (psiFile instanceof PhpFile) {
      return findTestClass((PhpFile)psiFile);
    } else if (psiFile instanceof XmlFile && isPhpUnitConfigurationFile(psiFile)) {
      return psiFile;
    } else {
      return null;
    }
  }

  public static boolean checkDirectoryContainsPhpFiles(VirtualFile directory, Project project) {
    // A directory outside any module never qualifies. Inside a module, the directory's subtree,
    // limited to the module content and its dependencies, must contain at least one PHP file.
    Module module = ProjectRootManager.getInstance(project).getFileIndex().getModuleForFile(directory);
    if (module != null) {
      GlobalSearchScope scope = module.getModuleContentWithDependenciesScope()
                                      .intersectWith(GlobalSearchScopesCore.directoryScope(project, directory, true));
      return FileTypeIndex.getFiles(PhpFileType.INSTANCE, scope).size() > 0;
    }
    return false;
  }

  private static final class PhpRunInheritorsListCellRenderer
    extends PhpNamedElementPsiElementListCellRenderer {
    /**
     * The number of real entries, shown in the "All" row.
     */
    private final int myNumberOfInheritors;

    private PhpRunInheritorsListCellRenderer(int numberOfInheritors, boolean showMethodNames) {
      super(showMethodNames);
      myNumberOfInheritors = numberOfInheritors;
    }

    @Override
    protected boolean customizeNonPsiElementLeftRenderer(ColoredListCellRenderer renderer, JList list, Object value, int index, boolean selected, boolean hasFocus) {
      // The null at index 0 is drawn as "All" with the entry count; every other value is rendered
      // by the parent class.
      if (value == null) {
        renderer.append(PhpBundle.message("all.0", myNumberOfInheritors));
        return true;
      }
      return super.customizeNonPsiElementLeftRenderer(renderer, list, value, index, selected, hasFocus);
    }
  }
}
