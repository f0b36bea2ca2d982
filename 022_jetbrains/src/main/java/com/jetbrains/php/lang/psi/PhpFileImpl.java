package com.jetbrains.php.lang.psi;

import com.intellij.extapi.psi.PsiFileBase;
import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiRecursiveElementVisitor;
import com.intellij.psi.PsiRecursiveElementWalkingVisitor;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.util.containers.MultiMap;
import com.intellij.util.text.CaseInsensitiveStringHashingStrategy;
import com.jetbrains.php.PhpPresentationUtil;
import com.jetbrains.php.codeInsight.PhpScope;
import com.jetbrains.php.codeInsight.PhpScopeImpl;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlow;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.ControlStatement;
import com.jetbrains.php.lang.psi.elements.Else;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpSwitch;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import gnu.trove.THashMap;

import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpFileImpl extends PsiFileBase implements PhpFile {
  /**
   * Matched against the whole doc comment text. Group 1 is the name and group 2 is the value, and
   * neither may contain a double quote. The final `.*` does not cross line breaks, so anything
   * after the second quoted value must stay on the same line for the comment to match.
   */
  @NonNls public static final Pattern DEFINE_DECL_PATTERN = Pattern.compile("/\\*\\*\\s+@define \"([^\"]*)\" \"([^\"]*)\".*");
  private final CachedValue<Map<String, String>> myDefinedVars = CachedValuesManager.getManager(getProject()).createCachedValue(createImplicitVarsProvider(), false);
  /**
   * Top-level declarations grouped under case-insensitive names, computed by
   * createTopLevelDefsProvider.
   */
  private final CachedValue<MultiMap<String, PhpNamedElement>> myTopLevelDefs = CachedValuesManager.getManager(getProject()).createCachedValue(createTopLevelDefsProvider(), false);
  /**
   * Null until getScope first builds it.
   */
  private PhpScope myScope;

  CachedValueProvider<Map<String, String>> createImplicitVarsProvider() {
    return new CachedValueProvider<Map<String, String>>() {
      public CachedValueProvider.Result<Map<String, String>> compute() {
        final Map<String, String> result = new THashMap<String, String>();
        // A PsiRecursiveElementVisitor is not a PhpElementVisitor, so accept below passes it to
        // the base class walk instead of visitPhpFile.
        accept(new PsiRecursiveElementVisitor() {
          @Override
          public void visitElement(PsiElement element) {
            // Doc comments are matched and never descended into; every other element is walked
            // recursively.
            if (element instanceof PhpDocComment) {
              PhpDocComment comment = (PhpDocComment)element;
              String text = comment.getText();
              Matcher variableMatcher = DEFINE_DECL_PATTERN.matcher(text);
              if (variableMatcher.matches()) {
                String name = variableMatcher.group(1);
                String value = variableMatcher.group(2);
                // When a name is defined twice, the first one reached in the walk keeps its value.
                if (!result.containsKey(name))
                  result.put(name, value);
              }
            }
            else {
              super.visitElement(element);
            }
          }
        });
        // The file itself is the dependency, so any change to it invalidates the map.
        return CachedValueProvider.Result.create(result, PhpFileImpl.this);
      }
    };
  }

  CachedValueProvider<MultiMap<String, PhpNamedElement>> createTopLevelDefsProvider() {
    return new CachedValueProvider<MultiMap<String, PhpNamedElement>>() {
      public CachedValueProvider.Result<MultiMap<String, PhpNamedElement>> compute() {
        // Keys hash and compare ignoring case, so the fully qualified names `\A\foo` and `\a\FOO`
        // fall under one key with two values.
        final MultiMap<String, PhpNamedElement> map = MultiMap.create(CaseInsensitiveStringHashingStrategy.INSTANCE);
        accept(new PsiRecursiveElementWalkingVisitor() {
          @Override
          public void visitElement(PsiElement element) {
            if (element instanceof PhpNamespace)
              map.putValue(((PhpNamespace)element).getName(), ((PhpNamespace)element));
            if (element instanceof Function)
              map.putValue(((Function)element).getFQN(), ((Function)element));
            if (element instanceof PhpClass)
              map.putValue(((PhpClass)element).getFQN(), ((PhpClass)element));
            if (element instanceof PhpUse)
              map.putValue(((PhpUse)element).getNamespaceName() + ((PhpUse)element).getName(), ((PhpUse)element));
            if (element instanceof Constant)
              map.putValue(((Constant)element).getFQN(), ((Constant)element));

            // Each element is registered before this check, so a class or function is itself
            // recorded but nothing inside it is. The walk goes into group, control, switch and
            // else statements, and into statements that start with a Constant. For example, a
            // function declared inside an `if` block is found, but a function declared inside
            // another function's body is not.
            if (element instanceof PhpExpression || element instanceof PhpClass || element instanceof PhpDocComment ||
                element instanceof Function ||
                (element instanceof Statement && !(element instanceof GroupStatement || element instanceof ControlStatement ||
                                                   element instanceof PhpSwitch || element instanceof Else
                                                   || ((Statement)element).getFirstPsiChild() instanceof Constant))) {
              // do not descend: no top-level definitions are collected below these elements
            }
            else {
              super.visitElement(element);
            }
          }
        });
        // As with the other cache, the map depends on the file and is dropped on the next edit.
        return CachedValueProvider.Result.create(map, PhpFileImpl.this);
      }
    };
  }

  public PhpFileImpl(FileViewProvider viewProvider) {
    super(viewProvider, PhpFileType.INSTANCE.getLanguage());
  }

  @Override
  public PhpPsiElement getFirstPsiChild() {
    final PsiElement[] children = getChildren();
    // Returns null when the file is empty or its first child is not a PHP PSI element.
    if (children.length > 0 && children[0] instanceof PhpPsiElement) {
      return (PhpPsiElement)children[0];
    }
    return null;
  }

  @Override
  public PhpPsiElement getNextPsiSibling() {
    // The file is the root of the tree, so it has no PSI siblings in either direction.
    return null;
  }

  @Override
  public PhpPsiElement getPrevPsiSibling() {
    return null;
  }

  @Override
  @NotNull
  public FileType getFileType() {
    return PhpFileType.INSTANCE;
  }

  @Override
  public String toString() {
    return "PHP file";
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // PHP-aware visitors receive the whole file through visitPhpFile. Any other visitor goes
    // through the base file handling.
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
  public String findDefinedVariableValue(String varName) {
    // Returns null when no `@define` comment names varName. The lookup is exact and
    // case-sensitive, unlike the top-level definitions map.
    return myDefinedVars.getValue().get(varName);
  }

  @Override
  @Nullable
  public MultiMap<String, PhpNamedElement> getTopLevelDefs() {
    return myTopLevelDefs.getValue();
  }

  @Override
  @NotNull
  public PhpControlFlow getControlFlow() {
    return getScope().getControlFlow();
  }

  @NotNull
  public PhpScope getScope() {
    // Created once per file object and then reused. Edits clear its contents through
    // subtreeChanged instead of replacing the object.
    if (myScope == null) {
      myScope = new PhpScopeImpl(this);
    }
    return myScope;
  }

  @Override
  public void subtreeChanged() {
    super.subtreeChanged();
    // If the scope was never built, there is nothing to clear.
    if (myScope != null) {
      myScope.clear();
    }
  }

  @Override
  @NotNull
  public Set<CharSequence> getPredefinedVariables() {
    return PhpLangUtil.FILE_PREDEFINED_VARIABLES_SET;
  }

}
