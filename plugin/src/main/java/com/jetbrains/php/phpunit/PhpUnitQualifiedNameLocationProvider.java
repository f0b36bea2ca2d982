/*
 * Resolves "php_qn" test links of the form file::class::method to PSI elements, so that the test
 * runner can navigate to a test file, class, method or single data set entry. The public
 * getLocation parses the link with getLocationInfo, which maps the remote file path to a local
 * file through the path mapper. findElement then separates the method name from any data set
 * suffix. The protected getLocation walks from file to class to method, and processMethod tries to
 * narrow the result to the matching entry in a @dataProvider method. The matched element is
 * wrapped as a method location when it is a Method, and as a generic location with data set
 * otherwise.
 */
package com.jetbrains.php.phpunit;

import com.intellij.execution.Location;
import com.intellij.execution.testframework.sm.runner.SMTestLocator;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.IntRef;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.servers.PhpServer;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocRef;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ArrayHashElement;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.PhpYield;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.ArrayCreationExpressionImpl;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpUnitQualifiedNameLocationProvider implements SMTestLocator {
  private static final String PROTOCOL_ID = "php_qn";
  /**
   * Split limit for "name with data set X": the four leading words fill the first four slots, and
   * everything after them stays in the fifth. For example, `testAdd with data set "a b"` keeps `"a
   * b"` whole.
   */
  public static final int WORDS_COUNT_IN_METHOD_WITH_DATASET = 5;

  @NotNull
  protected final PhpPathMapper myPathMapper;

  protected PhpUnitQualifiedNameLocationProvider(@NotNull PhpPathMapper pathMapper) {
    myPathMapper = pathMapper;
  }

  /**
   * An unknown server name does not fail; it falls back to a path mapper built without server
   * mappings.
   */
  public static PhpUnitQualifiedNameLocationProvider create(@NotNull Project project, @NotNull String serverName) {
    PhpServer server = PhpProjectConfigurationFacade.getInstance(project).findServer(serverName);

    if (server == null) {
      return new PhpUnitQualifiedNameLocationProvider(PhpPathMapper.create());
    }

    return new PhpUnitQualifiedNameLocationProvider(PhpPathMapper.create(server));
  }

  public static PhpUnitQualifiedNameLocationProvider create(@NotNull PhpPathMapper pathMapper) {
    return new PhpUnitQualifiedNameLocationProvider(pathMapper);
  }

  @NotNull
  public PhpPathMapper getPathMapper() {
    return myPathMapper;
  }

  @Override
  @NotNull
  public List<Location> getLocation(@NotNull String protocol,
                                    @NotNull String path,
                                    @NotNull Project project,
                                    @NotNull GlobalSearchScope scope) {
    // Links with any other protocol resolve to an empty list.
    if (PROTOCOL_ID.equals(protocol)) {
      final LocationInfo locationInfo = getLocationInfo(path);
      final PsiElement element = findElement(locationInfo, project);

      if (element != null) {
        if (element instanceof Method) {
          // The class is looked up again by its name from the link, and the first index hit is
          // used. If nothing is found, the method falls through to the generic location below.
          final PhpClass containingClass = ContainerUtil.getFirstItem(PhpIndex.getInstance(project).getClassesByFQN(locationInfo.getClassName()));

          if (containingClass != null) {
            return Collections.singletonList(new PhpMethodLocation(project, (Method)element, containingClass, getDataSet(locationInfo)));
          }
        }

        return Collections.singletonList(new PhpPsiLocationWithDataSet<>(project, element, getDataSet(locationInfo)));
      }
    }

    return Collections.emptyList();
  }

  @Nullable
  private static String getDataSet(@Nullable LocationInfo locationInfo) {
    final String methodName = locationInfo != null ? locationInfo.getMethodName() : null;
    final String[] parts =
      methodName != null ? methodName.split(" ", WORDS_COUNT_IN_METHOD_WITH_DATASET) : ArrayUtilRt.EMPTY_STRING_ARRAY;
    return parts.length > 1 ? ArrayUtil.getLastElement(parts) : null;
  }

  @Nullable
  protected LocationInfo getLocationInfo(@NotNull String link) {
    // For example, `/app/tests/FooTest.php::\App\FooTest::testBar` gives three tokens. Trailing
    // empty tokens are dropped by String.split, so `file::` counts as one token, while
    // `file::::testBar` gives an empty class name.
    final String[] location = link.split("::");
    final int tokensNumber = location.length;
    if (tokensNumber <= 0 || tokensNumber > 3) {
      return null;
    }
    final String filePath = location[0];

    if (filePath == null) {
      return null;
    }
    final String className = tokensNumber > 1 ? location[1] : null;
    final String methodName = tokensNumber > 2 ? location[2] : null;

    // The mapped local file may be null; the file-based getLocation then returns null.
    return new LocationInfo(className, methodName, myPathMapper.getLocalFile(filePath));
  }

  @Nullable
  @Contract("null, _ -> null")
  protected PsiElement findElement(@Nullable LocationInfo locationInfo, Project project) {
    if (locationInfo == null) {
      return null;
    }

    // For a null method name, both halves of the pair are null.
    final Pair<String, String> methodAndDataSet = splitMethodAndDataSet(locationInfo.getMethodName());
    
    return getLocation(project,
                       locationInfo.getFile(),
                       locationInfo.getClassName(),
                       methodAndDataSet.first, methodAndDataSet.second);
  }

  @NotNull
  private static Pair<String, String> splitMethodAndDataSet(@Nullable final String methodWithDataSet) {
    if (methodWithDataSet == null) {
      return Pair.create(null, null);
    }

    // For example, `testAdd with data set "two words"` gives method `testAdd` and data set `two
    // words` with its quotes removed.
    if (methodWithDataSet.contains("with data set")) {
      final String[] parts = methodWithDataSet.split(" ", WORDS_COUNT_IN_METHOD_WITH_DATASET);
      final String methodName = parts[0];
      final String dataSet = parts[parts.length - 1];
      final String trimmedDataSet = StringUtil.unquoteString(dataSet);

      return Pair.create(methodName, trimmedDataSet);
    }
    else {
      // Without the phrase, only the text before the first space is kept. substringBefore returns
      // null when there is no space, so a bare `testAdd` is returned whole.
      final String result = StringUtil.substringBefore(methodWithDataSet, " ");

      if (result == null) {
        return Pair.create(methodWithDataSet, null);
      }
      else {
        return Pair.create(result, null);
      }
    }
  }

  @Nullable
  protected PsiElement getLocation(@NotNull Project project,
                                   @Nullable VirtualFile virtualFile,
                                   @Nullable String className,
                                   @Nullable String methodName,
                                   @Nullable String dataSet) {
    if (virtualFile == null) {
      return null;
    }

    final PhpFile file = ObjectUtils.tryCast(PsiManager.getInstance(project).findFile(virtualFile), PhpFile.class);
    if (file == null) {
      return null;
    }

    // With a null class name, the file itself is the location.
    if (className != null) {
      // An empty class name means the test class is inferred from the file. Without a method name,
      // or during indexing, this branch yields null rather than the file.
      if (StringUtil.isEmpty(className)) {
        if (methodName != null && !DumbService.isDumb(project)) {

          final PhpClass testClass = PhpUnitUtil.findTestClass(file);
          if (testClass != null) {

            final Method method = testClass.findOwnMethodByName(methodName);
            if (method != null) {
              return processMethod(dataSet, method);
            }

            return testClass;
          }
        }

        return null;
      }

      // While indices are being built, the class search is skipped and the file is returned
      // instead.
      if (!DumbService.isDumb(project)) {
        final PhpClass phpClass = PhpPsiUtil.findClass(file, phpClass1 -> PhpLangUtil.equalsClassNames(phpClass1.getFQN(), className));
        if (phpClass != null) {
          if (methodName != null) {
            final Method method = phpClass.findOwnMethodByName(methodName);
            if (method != null) {
              return processMethod(dataSet, method);
            }

            return phpClass;
          }

          return phpClass;
        }
      }
    }

    return file;
  }

  @NotNull
  private static PhpPsiElement processMethod(@Nullable final String dataSet, @NotNull final Method method) {
    final PhpDocComment comment = method.getDocComment();

    // The method itself is the fallback whenever there is no doc comment, no data set name or no
    // matching provider entry.
    if (comment != null && dataSet != null) {
      final PhpPsiElement dataProviderKey = tryFindDataProviderKey(dataSet, comment);

      if (dataProviderKey != null) {
        return dataProviderKey;
      }
    }

    return method;
  }

  @Nullable
  private static PhpPsiElement tryFindDataProviderKey(final String dataSet, @NotNull final PhpDocComment comment) {
    final PhpDocTag[] dataProviderTags = comment.getTagElementsByName("@dataProvider");
    // Shared by every @dataProvider tag and by both the yield and the return handlers.
    // Auto-numbered names from a later provider are offset by the count of entries seen in earlier
    // ones.
    final IntRef seenDatasets = new IntRef(0);

    for (final PhpDocTag tag : dataProviderTags) {
      final Collection<PhpDocRef> docRefs = PsiTreeUtil.findChildrenOfType(tag, PhpDocRef.class);

      if (!docRefs.isEmpty()) {
        // Only the first doc reference of each tag is used, and its last reference is resolved.
        // Tags that do not resolve to a Method are skipped.
        final PsiReference[] references = docRefs.iterator().next().getReferences();

        if (references.length != 0) {
          final Method dataProviderMethod = ObjectUtils.tryCast(references[references.length - 1].resolve(), Method.class);

          if (dataProviderMethod == null) {
            continue;
          }

          // Yields are checked before returns, so a provider with yields advances the counter
          // before its return is examined.
          final PhpPsiElement yieldsCandidate = handleYields(dataSet, seenDatasets, dataProviderMethod);

          if (yieldsCandidate != null) {
            return yieldsCandidate;
          }

          final PhpPsiElement returnsCandidate = handleReturns(dataSet, seenDatasets, dataProviderMethod);

          if (returnsCandidate != null) {
            return returnsCandidate;
          }
        }
      }
    }

    return null;
  }

  @Nullable
  private static PhpPsiElement handleYields(@NotNull String dataSet, IntRef seenDatasets, final Method dataProviderMethod) {
    final Collection<PhpYield> yields = PsiTreeUtil.findChildrenOfType(dataProviderMethod, PhpYield.class);

    if (!yields.isEmpty()) {
      for (PhpYield yield : yields) {
        final PhpMethodLocation dataSetLoc = PhpUnitRuntimeConfigurationProducer.extractDataSetInfoFromYield(yield);

        if (dataSetLoc == null) {
          continue;
        }

        String dataSetName = dataSetLoc.getDataSet();

        if (dataSetName == null) {
          continue;
        }

        // The name is compared both as is and after offsetting. For example, with three entries
        // already seen, a yield named "#0" is also tried as "#3".
        if (dataSetName.equals(dataSet)) {
          return yield;
        }

        dataSetName = increaseIndex(dataSetName, seenDatasets.get());

        if (dataSetName.equals(dataSet)) {
          return yield;
        }
      }

      // The counter is advanced by the number of yields only when none of them matched.
      seenDatasets.set(seenDatasets.get() + yields.size());
    }

    return null;
  }

  @Nullable
  private static PhpPsiElement handleReturns(@NotNull String dataSet, IntRef seenDatasets, final Method dataProviderMethod) {
    final Collection<PhpReturn> returns = PsiTreeUtil.findChildrenOfType(dataProviderMethod, PhpReturn.class);

    // Providers with zero or several return statements are not analysed.
    if (returns.size() != 1) {
      return null;
    }

    final PhpReturn returnStatement = returns.iterator().next();
    final PsiElement expr = returnStatement.getArgument();

    ArrayCreationExpression array = null;

    if (expr instanceof ArrayCreationExpression) {
      // return [];
      array = (ArrayCreationExpression)expr;
    }
    else if (expr instanceof Variable) {
      // $arr = [];
      // return $arr;
      final PsiElement definition = ((Variable)expr).resolve();
  
      if (definition == null) {
        return null;
      }
  
      final PsiElement parent = definition.getParent();
    
      if (!(parent instanceof AssignmentExpression)) {
        return null;
      }
      
      final PhpPsiElement value = ((AssignmentExpression)parent).getValue();
  
      // The variable's definition must be an assignment of an array literal that isReturnedValue
      // accepts; otherwise array stays null.
      if (value instanceof ArrayCreationExpression && PhpUnitRuntimeConfigurationProducer.isReturnedValue((ArrayCreationExpression)value)) {
        array = (ArrayCreationExpression)value;
      }
    }
    else {
      return null;
    }

    if (array == null) {
      return null;
    }

    final List<PhpPsiElement> children = new ArrayList<>();
    // The children are collected into a list so that their total count can advance the shared
    // counter afterwards.
    ArrayCreationExpressionImpl.children(array).forEach(children::add);

    for (PhpPsiElement child : children) {
      PsiElement key = null;

      // Plain values have no key, so extractDataSetName receives null for them and works from the
      // array and the element instead.
      if (child instanceof ArrayHashElement) {
        key = ((ArrayHashElement)child).getKey();
      }

      final String dataSetName = PhpUnitRuntimeConfigurationProducer.extractDataSetName(key, array, child);

      if (dataSetName == null) {
        continue;
      }

      // Every name is offset before comparison. A name that does not start with "#", or a zero
      // counter, leaves the name unchanged.
      final String index = increaseIndex(dataSetName, seenDatasets.get());

      if (index.equals(dataSet)) {
        // For a keyed entry, the key is the navigation target; otherwise it is the value element
        // itself.
        return child instanceof ArrayHashElement ? ((ArrayHashElement)child).getKey() : child;
      }
    }

    seenDatasets.set(seenDatasets.get() + children.size());
    return null;
  }

  private static String increaseIndex(String dataSet, int nLocations) {
    // keys is integer and autonumbered
    
    if (nLocations > 0 && StringUtil.startsWith(dataSet, "#")) {
      // For example, "#2" with three earlier entries becomes "#5". The text after "#" must parse
      // as an int for this step to succeed.
      return "#" + (Integer.parseInt(dataSet.substring(1)) + nLocations);
    }

    return dataSet;
  }
}
