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
import com.intellij.util.text.CaseInsensitiveStringHashingStrategy;
import com.jetbrains.php.PhpPresentationUtil;
import com.jetbrains.php.codeInsight.PhpScope;
import com.jetbrains.php.codeInsight.PhpScopeImpl;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlow;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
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
  @NonNls
  public static final Pattern DEFINE_DECL_PATTERN = Pattern.compile("/\\*\\*\\s+@define \"([^\"]*)\" \"([^\"]*)\".*");

  private final CachedValue<Map<String, String>> myDefinedVars = CachedValuesManager.getManager(getProject()).createCachedValue(createImplicitVarsProvider(), false);
  private final CachedValue<Map<String, PhpNamedElement>> myTopLevelDefs = CachedValuesManager.getManager(getProject()).createCachedValue(createTopLevelDefsProvider(), false);
  /**
   * Created on first call to `getScope` and then kept for the life of the file; changes only clear
   * its contents.
   */
  private PhpScope myScope;

  CachedValueProvider<Map<String, String>> createImplicitVarsProvider() {
    return new CachedValueProvider<Map<String, String>>(){
      public CachedValueProvider.Result<Map<String, String>> compute() {
        final Map<String, String> result = new THashMap<String, String>();
        PhpFileImpl.this.accept(new PsiRecursiveElementVisitor() {
          @Override
          public void visitElement(PsiElement element) {
            if (element instanceof PhpDocComment) {
              PhpDocComment comment = (PhpDocComment) element;
              String text = comment.getText();
              Matcher variableMatcher = DEFINE_DECL_PATTERN.matcher(text);
              if (variableMatcher.matches()) {
                String name = variableMatcher.group(1);
                String value = variableMatcher.group(2);

                // The walk runs in document order, so the earliest `@define` for a name wins and
                // later duplicates are ignored.
                if (!result.containsKey(name)) {
                  result.put(name, value);
                }
              }
            } else {
              // Only non-doc-comment elements are descended into; a doc comment's children are
              // never searched.
              super.visitElement(element);
            }
          }
        });
        return com.intellij.psi.util.CachedValueProvider.Result.create(result, PhpFileImpl.this);
      }
    };
  }

  CachedValueProvider<Map<String, PhpNamedElement>> createTopLevelDefsProvider() {
    return new CachedValueProvider<Map<String, PhpNamedElement>>(){
      public CachedValueProvider.Result<Map<String, PhpNamedElement>> compute() {
        // Keys compare case-insensitively, so `\Foo` and `\foo` share one entry, and a later `put`
        // replaces the earlier element.
        final Map<String, PhpNamedElement> map = new THashMap<String, PhpNamedElement>(CaseInsensitiveStringHashingStrategy.INSTANCE);
        PhpFileImpl.this.accept(new PsiRecursiveElementWalkingVisitor() {
          @Override
          public void visitElement(PsiElement element) {
            if (element instanceof PhpClass) {
              map.put(((PhpClass)element).getFQN(), (PhpClass)element);
            }
            if (element instanceof Function) {
              map.put(((Function)element).getFQN(), (Function)element);
            }
            if (element instanceof PhpUse) {
              // The key is the namespace name and the name joined with no separator between them.
              map.put(((PhpUse) element).getNamespaceName() + ((PhpUse) element).getName(), (PhpUse) element);
            }
            // do not descend into declarations, expressions or non-group statements
            if (element instanceof PhpExpression ||
                element instanceof PhpClass ||
                element instanceof PhpDocComment ||
                element instanceof Function ||
                (element instanceof Statement && !(element instanceof GroupStatement))
            ) {
              // The element itself was already recorded above; returning here skips only its
              // children. So declarations nested in classes, functions, expressions or ordinary
              // statements never enter the map.
              return;
            }
            // Reached for the file itself and for group statements, so declarations inside
            // top-level braced groups are still found.
            super.visitElement(element);
          }
        });
        return CachedValueProvider.Result.create(map, PhpFileImpl.this);
      }
    };
  }

  public PhpFileImpl(FileViewProvider viewProvider) {
    super(viewProvider, PhpFileType.INSTANCE.getLanguage());
  }

  @Override
  public PhpPsiElement getFirstPsiChild() {
    PsiElement[] children = getChildren();
    // Returns null when the first child is not a PHP element, or when the file is empty.
    if (children.length > 0 && children[0] instanceof PhpPsiElement) {
      return (PhpPsiElement)children[0];
    }
    return null;
  }

  @Override
  public PhpPsiElement getNextPsiSibling() {
    // A file root has no PSI siblings.
    return null;
  }

  @Override
  public PhpPsiElement getPrevPsiSibling() {
    return null;
  }

  @Override
  @NotNull
  public FileType getFileType() {
    PhpFileType type = PhpFileType.INSTANCE;
    return type;
  }

  @Override
  public String toString() {
    return "PHP file";
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // PHP visitors get the file-specific callback; any other visitor gets the base dispatch.
    if (visitor instanceof PhpElementVisitor) {
      ((PhpElementVisitor) visitor).visitPhpFile(this);
    } else {
      super.accept(visitor);
    }
  }

  @Override
  public ItemPresentation getPresentation() {
    return PhpPresentationUtil.getFilePresentation(this);
  }

  @Nullable
  public String findDefinedVariableValue(String name) {
    // The first call builds the whole `@define` map. Returns null when no comment defines the
    // name.
    return myDefinedVars.getValue().get(name);
  }

  @Nullable
  @Override
  public Map<String, PhpNamedElement> getTopLevelDefs() {
    // Lookups into the returned map ignore case in the qualified name.
    return myTopLevelDefs.getValue();
  }

  @NotNull
  @Override
  public PhpControlFlow getControlFlow() {
    // Builds the scope if it does not exist yet.
    PhpControlFlow controlFlow = getScope().getControlFlow();
    return controlFlow;
  }

  @NotNull
  public PhpScope getScope() {
    if (myScope == null) {
      myScope = new PhpScopeImpl(this);
    }
    return myScope;
  }

  @Override
  public void subtreeChanged() {
    super.subtreeChanged();
    // The scope is cleared, not discarded, so its cached control flow is rebuilt on the next
    // request after any edit.
    if (myScope != null) {
      myScope.clear();
    }
  }

  @NotNull
  @Override
  public Set<CharSequence> getPredefinedVariables() {
    Set<CharSequence> set = PhpLangUtil.FILE_PREDEFINED_VARIABLES_SET;
    return set;
  }
}
