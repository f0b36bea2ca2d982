/*
 * Implements the PHP PSI file root and caches data derived from its tree. One cached map holds
 * name-value pairs from @define doc comments, and a second holds the file's top-level definitions.
 * Both are built by TopLevelDefsProvider or an inner provider and recomputed when the file
 * changes. A lazily created scope supplies the control flow and stores the main namespace name.
 * The scope is cleared on every subtree change.
 */
package com.jetbrains.php.lang.psi;

import com.intellij.extapi.psi.PsiFileBase;
import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiRecursiveElementVisitor;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.PhpPresentationUtil;
import com.jetbrains.php.codeInsight.PhpScopeImpl;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlow;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import gnu.trove.THashMap;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpFileImpl extends PsiFileBase implements PhpFile {

  @NonNls public static final Pattern DEFINE_DECL_PATTERN = Pattern.compile("/\\*\\*\\s+@define \"([^\"]*)\" \"([^\"]*)\".*");

  /**
   * Each result is created with this file as its dependency, so the map is computed again after
   * the file is modified.
   */
  private final CachedValue<Map<String, String>> myDefinedVars = CachedValuesManager.getManager(getProject()).createCachedValue(createImplicitVarsProvider(), false);
  private final CachedValue<MultiMap<String, PhpNamedElement>> myTopLevelDefs = CachedValuesManager.getManager(getProject()).createCachedValue(createTopLevelDefsProvider(), false);

  @Nullable
  private PhpScopeImpl myScope;

  CachedValueProvider<Map<String, String>> createImplicitVarsProvider() {
    return new CachedValueProvider<Map<String, String>>() {
        @Override
        public Result<Map<String, String>> compute() {
          final Map<String, String> result = new THashMap<>();
          accept(new PsiRecursiveElementVisitor() {
            @Override
            public void visitElement(PsiElement o) {
              // Doc comments are matched but not descended into, and every other element is walked
              // recursively.
              if (o instanceof PhpDocComment) {
                PhpDocComment docComment = (PhpDocComment)o;
                String text = docComment.getText();
                Matcher variableMatcher = DEFINE_DECL_PATTERN.matcher(text);
                if (variableMatcher.matches()) {
                  String name = variableMatcher.group(1);
                  String value = variableMatcher.group(2);
                  // When a name is defined more than once, the first occurrence in tree order
                  // wins.
                  if (!result.containsKey(name)) {
                    result.put(name, value);
                  }
                }
              } else {
                super.visitElement(o);
              }
            }
          });
          return Result.create(result, PhpFileImpl.this);
        }
      };
  }

  CachedValueProvider<MultiMap<String, PhpNamedElement>> createTopLevelDefsProvider() {
    return new TopLevelDefsProvider(this);
  }

  public PhpFileImpl(FileViewProvider viewProvider) {
    super(viewProvider, PhpFileType.INSTANCE.getLanguage());
  }

  @Override
  public PhpPsiElement getFirstPsiChild() {
    final PsiElement[] rawChildren = getChildren();
    // Returns null when the file is empty or its first child is not a PHP PSI element.
    return rawChildren.length > 0 && rawChildren[0] instanceof PhpPsiElement ? (PhpPsiElement) rawChildren[0] : null;
  }

  @Override
  public PhpPsiElement getNextPsiSibling() {
    return null;
  }

  @Override
  public PhpPsiElement getPrevPsiSibling() {
    return null;
  }

  @NotNull
  @Override
  public FileType getFileType() {
    return PhpFileType.INSTANCE;
  }

  @Override
  public String toString() {
    return "PHP file";
  }

  @Override
  public void accept(@NotNull final PsiElementVisitor visitor) {
    // PHP visitors get a dedicated callback for the file, and other visitors fall back to the
    // generic dispatch.
    if (visitor instanceof PhpElementVisitor) {
      ((PhpElementVisitor)visitor).visitPhpFile(this);
    }
    else {
      super.accept(visitor);
    }
  }

  @Override
  public ItemPresentation getPresentation() {
    return PhpPresentationUtil.getFilePresentation(this);
  }

  @Nullable
  public String findDefinedVariableValue(String variableName) {
    return myDefinedVars.getValue().get(variableName);
  }

  @Override
  @NotNull
  public MultiMap<String, PhpNamedElement> getTopLevelDefs() {
    return myTopLevelDefs.getValue();
  }

  @Override
  @NotNull
  public PhpControlFlow getControlFlow() {
    return getScope().getControlFlow();
  }


  @Override
  @NotNull
  public PhpScopeImpl getScope() {
    // The scope is built on first use and then reused, so the control flow and namespace name it
    // holds live as long as this file object.
    if (myScope == null) {
      myScope = new PhpScopeImpl(this);
    }
    return myScope;
  }

  @Override
  public void subtreeChanged() {
    super.subtreeChanged();
    if (myScope != null) {
      // The scope object is kept but cleared, so data computed from the old tree is not reused
      // after an edit.
      myScope.clear();
    }
  }

  @Override
  @NotNull
  public Set<CharSequence> getPredefinedVariables() {
    return PhpLangUtil.getPredefinedVariables(this);
  }

  @Override
  @Nullable
  public String getMainNamespaceName() {
    // The sentinel text marks a namespace name that has not been computed yet for the current
    // scope.
    if (getScope().namespaceName == "$ NOT INITIALISED $") {
      final StubElement stub = getGreenStub();
      List<StubElement> stubs = stub != null ? stub.getChildrenStubs() : Collections.emptyList();
      // With a stub, the candidates are the stub's direct children turned back into PSI.
      Stream<PsiElement> glob = stubs.stream().map(e -> e.getPsi());
      // Without a stub, the candidates are only the named elements directly inside the first group
      // statement, and a file not starting with one has an empty namespace name.
      if (stub == null) {
        final PhpPsiElement firstPsiChild = getFirstPsiChild();
        if(!(firstPsiChild instanceof GroupStatement)) {
          return "";
        }else {
          List<PsiElement> elements = PhpPsiUtil.getChildren(firstPsiChild, e -> e instanceof PhpNamedElement);
          glob = elements.stream();
        }
      }
      Map<Boolean, List<PsiElement>> byTypes = glob.collect(Collectors.partitioningBy(e -> e instanceof PhpNamespace));
      int nsCnt = byTypes.get(true).size();
      int othersCnt = byTypes.get(false).size();
      // No namespace gives "". Exactly one namespace and nothing else gives its FQN. Two
      // namespaces, or one namespace next to a class, gives null.
      if(nsCnt == 0) {
        getScope().namespaceName = "";
      }else if(nsCnt == 1 && othersCnt == 0) {
        getScope().namespaceName = ((PhpNamespace) byTypes.get(true).get(0)).getFQN();
      }else {
        getScope().namespaceName = null;
      }
    }
    return getScope().namespaceName;
  }
}
