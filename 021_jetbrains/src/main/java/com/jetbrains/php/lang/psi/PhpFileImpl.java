/*
 * Implements the PSI root of a PHP file and derives per-file data from its tree. Two cached values
 * are built lazily from providers that walk the file. One is a map of names declared by @define
 * doc comments. The other is a case-insensitive map of top-level classes, functions and use
 * clauses, keyed by qualified name. Both list the file itself as their dependency, so an edit to
 * the file makes them recompute on the next read. The scope that yields the control flow is
 * created on first request and cleared, not replaced, whenever the subtree changes.
 */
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
  public final static Pattern DEFINE_DECL_PATTERN = Pattern.compile("/\\*\\*\\s+@define \"([^\"]*)\" \"([^\"]*)\".*");

  private final CachedValue<Map<String, String>> myDefinedVars;
  private final CachedValue<Map<String, PhpNamedElement>> myTopLevelDefs;
  /**
   * Created on the first getScope call; subtreeChanged clears it but keeps the same object.
   */
  private PhpScope myScope;

  CachedValueProvider<Map<String, String>> createImplicitVarsProvider() {
    return new CachedValueProvider<Map<String, String>>() {
      public Result<Map<String, String>> compute() {
        final Map<String, String> result = new THashMap<String, String>();
        // Walks the whole file but does not descend into doc comments; each one is matched against
        // the pattern instead.
        accept(new PsiRecursiveElementVisitor() {
          @Override
          public void visitElement(PsiElement element) {
            if (element instanceof PhpDocComment) {
              PhpDocComment comment = (PhpDocComment) element;
              String text = comment.getText();
              final Matcher variableMatcher = DEFINE_DECL_PATTERN.matcher(text);
              if (variableMatcher.matches()) {
                String name = variableMatcher.group(1);
                String value = variableMatcher.group(2);
                // The first definition of a name in document order wins, and later duplicates are
                // ignored.
                if (!result.containsKey(name)) result.put(name, value);
              }
            } else {
              super.visitElement(element);
            }
          }
        });
        return Result.create(result, PhpFileImpl.this);
      }
    };
  }

  CachedValueProvider<Map<String, PhpNamedElement>> createTopLevelDefsProvider() {
    return new CachedValueProvider<Map<String, PhpNamedElement>>() {
      public Result<Map<String, PhpNamedElement>> compute() {
        // Keys compare case-insensitively, so Foo and foo share one entry, and a later definition
        // replaces an earlier one.
        final Map<String, PhpNamedElement> map = new THashMap<String, PhpNamedElement>(CaseInsensitiveStringHashingStrategy.INSTANCE);
        accept(new PsiRecursiveElementWalkingVisitor() {
          @Override
          public void visitElement(PsiElement element) {
            if (element instanceof PhpClass)
              map.put(((PhpClass) element).getFQN(), (PhpClass) element);
            if (element instanceof Function)
              map.put(((Function) element).getFQN(), ((Function) element));
            if (element instanceof PhpUse)
              map.put(((PhpUse) element).getNamespaceName() + ((PhpUse) element).getName(), ((PhpUse) element));

            // Elements are recorded before this check, so a class or function is added but its
            // body is never entered. Members, nested functions and anything inside a statement
            // other than a group statement are left out.
            if (element instanceof PhpExpression ||
                element instanceof PhpClass ||
                element instanceof PhpDocComment ||
                element instanceof Function ||
                element instanceof Statement && !(element instanceof GroupStatement)) {
              return;
            }
            super.visitElement(element);
          }
        });
        return Result.create(map, PhpFileImpl.this);
      }
    };
  }


  public PhpFileImpl(FileViewProvider viewProvider) {
    super(viewProvider, PhpFileType.INSTANCE.getLanguage());
    // createCachedValue only wraps the providers; nothing is computed until the first getValue
    // call.
    myDefinedVars = CachedValuesManager.getManager(getProject()).createCachedValue(createImplicitVarsProvider(), false);
    myTopLevelDefs = CachedValuesManager.getManager(getProject()).createCachedValue(createTopLevelDefsProvider(), false);
  }

  public PhpPsiElement getFirstPsiChild() {
    PsiElement[] children = getChildren();
    if (children.length > 0) {
      // Only the very first child is checked; if it is not a PHP element the result is null, even
      // when a later child is one.
      if (children[0] instanceof PhpPsiElement)
        return (PhpPsiElement) children[0];
      else return null;
    }
    return null;
  }

  /**
   * The file has no PHP-element siblings, so both sibling accessors return null.
   */
  public PhpPsiElement getNextPsiSibling() {
    return null;
  }

  public PhpPsiElement getPrevPsiSibling() {
    return null;
  }

  @NotNull
  public FileType getFileType() {
    return PhpFileType.INSTANCE;
  }

  public String toString() {
    return "PHP file";
  }

  /**
   * A PHP visitor gets only visitPhpFile. Any other visitor, including the recursive ones used by
   * the cache providers, takes the base dispatch.
   */
  public void accept(@NotNull final PsiElementVisitor visitor) {
    if (visitor instanceof PhpElementVisitor)
      ((PhpElementVisitor)visitor).visitPhpFile(this);
    else
      super.accept(visitor);
  }

  @Override
  public ItemPresentation getPresentation() {
    return PhpPresentationUtil.getFilePresentation(this);
  }

  @Nullable
  public String findDefinedVariableValue(String name) {
    // Null when no @define comment names this key, and unlike getTopLevelDefs the lookup is
    // case-sensitive.
    return myDefinedVars.getValue().get(name);
  }

  @Override
  @Nullable
  public Map<String,PhpNamedElement> getTopLevelDefs() {
    return myTopLevelDefs.getValue();
  }

  @NotNull
  public PhpControlFlow getControlFlow() {
    return getScope().getControlFlow();
  }

  @NotNull
  public PhpScope getScope() {
    if (myScope == null)
      myScope = new PhpScopeImpl(this);
    return myScope;
  }

  @Override
  public void subtreeChanged() {
    super.subtreeChanged();
    // A scope is cleared only if one was already created. The cached maps need no step here
    // because they depend on the file itself.
    if (myScope != null) {
      myScope.clear();
    }
  }

  @Override
  public @NotNull Set<CharSequence> getPredefinedVariables() {
    // Every PHP file returns the same shared predefined-variable set.
    return PhpLangUtil.FILE_PREDEFINED_VARIABLES_SET;
  }
}
