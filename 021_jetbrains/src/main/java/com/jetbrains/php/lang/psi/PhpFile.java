/*
 * Serves as the PSI root of a PHP file and also gives access to an embedded XML document, if the
 * tree has one. It lazily collects variable declarations written as @define doc comments into a
 * cached map, which is rebuilt after the file changes. A control flow graph is built on first
 * request and held by a soft reference. Edits clear that reference, so the next getControlFlow
 * call rebuilds the graph from the current tree.
 */
package com.jetbrains.php.lang.psi;

import com.intellij.extapi.psi.PsiFileBase;
import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiRecursiveElementVisitor;
import com.intellij.psi.impl.source.tree.CompositeElement;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.ProjectScope;
import com.intellij.psi.search.PsiElementProcessor;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.xml.XmlDocument;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.jetbrains.php.PhpPresentationUtil;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlow;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowBuilder;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import gnu.trove.THashMap;

import java.lang.ref.SoftReference;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represents a PHP file.
 *
 */
public class PhpFile extends PsiFileBase implements XmlFile, PhpPsiElement, PhpScopeHolder {

  @NonNls public static final Pattern DEFINE_DECL_PATTERN = Pattern.compile("/\\*\\*\\s+@define \"([^\"]*)\" \"([^\"]*)\".*");

  private final CachedValue<Map<String, String>> myDefinedVars = CachedValuesManager.getManager(getManager().getProject()).
    createCachedValue(createImplicitVarsProvider(), false);
  /**
   * A soft reference lets the graph be garbage collected under memory pressure; getControlFlow
   * then rebuilds it.
   */
  private SoftReference<PhpControlFlow> myControlFlowRef;

  CachedValueProvider<Map<String, String>> createImplicitVarsProvider() {
    return new CachedValueProvider<Map<String, String>>() {
      public Result<Map<String, String>> compute() {
        final Map<String, String> result = new THashMap<String, String>();
        // Descends into every element except doc comments, which are checked but not entered.
        accept(new PsiRecursiveElementVisitor() {
          @Override
          public void visitElement(final PsiElement element) {
            if (element instanceof PhpDocComment) {
              final PhpDocComment comment = (PhpDocComment)element;
              final String text = comment.getText();
              Matcher variableMatcher = DEFINE_DECL_PATTERN.matcher(text);
              // Doc comments that are not a single @define declaration are ignored.
              if (!variableMatcher.matches()) return;
              final String name = variableMatcher.group(1);
              final String value = variableMatcher.group(2);
              // The first declaration in traversal order wins; later ones with the same name are
              // dropped.
              if (!result.containsKey(name)) {
                result.put(name, value);
              }
            }
            else {
              super.visitElement(element);
            }
          }
        });
        // The map depends on this file, so any change to the file forces a fresh scan.
        return Result.create(result, PhpFile.this);
      }
    };
  }

  public PhpFile(FileViewProvider viewProvider) {
    super(viewProvider, PhpFileType.INSTANCE.getLanguage());
  }

  public PhpPsiElement getFirstPsiChild() {
    PsiElement[] children = getChildren();
    // Returns null for an empty file or when the first child is not a PHP element.
    return children.length > 0 && (children[0] instanceof PhpPsiElement) ? ((PhpPsiElement)children[0]) : null;
  }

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

  public void accept(@NotNull PsiElementVisitor visitor) {
    // push language visitor here
    if (visitor instanceof PhpElementVisitor) {
      ((PhpElementVisitor)visitor).visitPhpFile(this);
    }
    else {
      // Non-PHP visitors fall back to the base file dispatch.
      super.accept(visitor);
    }
  }

  public ItemPresentation getPresentation() {
    return PhpPresentationUtil.getFilePresentation(this);
  }

  public XmlDocument getDocument() {
    final CompositeElement treeElement = calcTreeElement();
    // child role of the XML document
    final PsiElement asPsiElement = treeElement.findChildByRoleAsPsiElement(252);
    // Returns null when the file has no child in that role or the child is not an XML document.
    return asPsiElement instanceof XmlDocument ? (XmlDocument)asPsiElement : null;
  }

  public XmlTag getRootTag() {
    XmlDocument document = getDocument();
    return document == null ? null : document.getRootTag();
  }

  public boolean processElements(PsiElementProcessor element, PsiElement place) {
    XmlDocument document = getDocument();
    // Without a document, returns true, as if processing had finished without being stopped.
    return document == null || document.processElements(element, place);
  }

  public GlobalSearchScope getFileResolveScope() {
    // Resolves against the project's all-scope, not against this file alone.
    return ProjectScope.getAllScope(getProject());
  }

  public boolean ignoreReferencedElementAccessibility() {
    return false;
  }

  @Nullable
  public String findDefinedVariableValue(String name) {
    // The first call runs the scan; returns null for names that have no declaration.
    return myDefinedVars.getValue().get(name);
  }

  @NotNull
  public PhpControlFlow getControlFlow() {
    // Returns null if the graph was never built, was cleared by an edit, or was collected.
    PhpControlFlow controlFlow = getRefValue(myControlFlowRef);
    if (controlFlow == null) {
      controlFlow = new PhpControlFlowBuilder(this).build();
      myControlFlowRef = new SoftReference<PhpControlFlow>(controlFlow);
    }
    return controlFlow;
  }

  @Nullable
  private static <T> T getRefValue(SoftReference<T> ref) {
    return ref != null ? ref.get() : null;
  }

  public void subtreeChanged() {
    super.subtreeChanged();
    if (myControlFlowRef != null) {
      // Clearing here stops getControlFlow from returning a graph built before the edit.
      myControlFlowRef.clear();
    }
  }

  @NotNull
  public Set<String> getPredefinedVariables() {
    // Returns one shared set, the same for every file.
    return PhpLangUtil.FILE_PREDEFINED_VARIABLES_SET;
  }
}
