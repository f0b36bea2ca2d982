package com.jetbrains.php.refactoring.move.clazz;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.formatter.PhpFormatterUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Declare;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.refactoring.PhpClassReferenceCollector;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The usage that moves the class declaration itself. Declarations alone in their namespace or file, and classes
 * extracted to a new file, move as the declaration infos of package refactoring.move move them; a class that shares
 * its scope with others is taken out by {@link PhpMoveClassMultiDeclarationInfo}.
 */
public abstract class PhpMoveClassDeclarationInfo extends PhpMoveClassUsageInfo {
  protected PhpMoveClassDeclarationInfo(@NotNull PsiElement element) {
    super(element);
  }

  /**
   * Moves the class into the namespace; gives the scope holder it now stands in, or null when nothing moved.
   */
  @Nullable
  protected abstract PsiElement moveClass(@NotNull Project project, @NotNull String namespaceName, @NotNull PhpClass clazz);

  /**
   * The classes the moved class names are imported into its new scope.
   */
  @Override
  protected @Nullable PsiFile secondStepProcess(@NotNull Project project, @NotNull String namespaceName, @NotNull PhpClass clazz) {
    PhpClassReferenceCollector referenceCollector = new PhpClassReferenceCollector();
    referenceCollector.processElement(clazz);
    PsiElement scopeHolder = moveClass(project, namespaceName, clazz);
    if (!(scopeHolder instanceof PhpPsiElement)) return null;
    referenceCollector.importReferences((PhpPsiElement)scopeHolder);
    return scopeHolder.getContainingFile();
  }

  /**
   * The text of a namespace declaration holding the class (with its PhpDoc when withPhpDoc), e.g.
   * "namespace A\B {\nclass C {}\n}\n\n", or "namespace A\B;\n\nclass C {}\n\n" when not braced.
   */
  @NotNull
  protected static String createNamespaceContent(@NotNull String namespaceName, @NotNull PhpClass clazz, boolean braced,
                                                 boolean withPhpDoc) {
    PhpDocComment comment = clazz.getDocComment();
    String classText = (withPhpDoc && comment != null ? comment.getText() + "\n" : "") + clazz.getText();
    String name = PhpLangUtil.isGlobalNamespaceName(namespaceName) ? "" : PhpLangUtil.toName(namespaceName);
    return braced
           ? "namespace " + (name.isEmpty() ? "" : name + " ") + "{\n" + classText + "\n}\n\n"
           : "namespace " + name + ";\n\n" + classText + "\n\n";
  }

  protected static void deleteClassWithPhpDoc(@NotNull PhpClass clazz) {
    com.jetbrains.php.refactoring.move.PhpMoveClassDeclarationInfo.deleteClassWithPhpDoc(clazz);
  }

  /**
   * The file's namespace of that name (the global one for an empty name), or null.
   */
  @Nullable
  protected static PhpNamespace getNamespaceByFqn(@NotNull PsiFile file, @NotNull String fqn) {
    for (PhpNamespace namespace : PhpCodeInsightUtil.collectNamespaces(file)) {
      if (PhpLangUtil.isGlobalNamespaceName(fqn) ? PhpLangUtil.isGlobalNamespaceName(namespace.getFQN())
                                                 : PhpLangUtil.equalsNamespaceNames(namespace.getFQN(), fqn)) {
        return namespace;
      }
    }
    return null;
  }

  /**
   * A namespace may open before the element unless the element has to stay first in the file: the file's header
   * comment (not the class's own PhpDoc) or a declare statement.
   */
  static boolean canInsertNamespaceBefore(@NotNull PsiElement element, @Nullable PhpClass phpClass) {
    if (element instanceof PsiComment) {
      return (phpClass != null && element == phpClass.getDocComment()) || !PhpFormatterUtil.isFileHeader(element);
    }
    return !(element instanceof Declare) && PhpPsiUtil.getChildByCondition(element, Declare.INSTANCEOF) == null;
  }

  /**
   * Runs a declaration info of package refactoring.move, which does the whole second step (the move, imports, the
   * file's new place and navigation) itself.
   */
  private abstract static class Delegating extends PhpMoveClassDeclarationInfo {
    private final com.jetbrains.php.refactoring.move.PhpMoveClassDeclarationInfo myDelegate;

    Delegating(@NotNull PsiElement element, @NotNull com.jetbrains.php.refactoring.move.PhpMoveClassDeclarationInfo delegate) {
      super(element);
      myDelegate = delegate;
    }

    @Override
    protected @Nullable PsiElement moveClass(@NotNull Project project, @NotNull String namespaceName, @NotNull PhpClass clazz) {
      return com.jetbrains.php.refactoring.move.PhpMoveClassDeclarationInfo.moveClass(myDelegate, project, namespaceName, clazz);
    }

    @Override
    protected @Nullable PsiFile secondStepProcess(@NotNull Project project, @NotNull String namespaceName, @NotNull PhpClass clazz) {
      myDelegate.secondStepProcess(project, namespaceName, clazz);
      // The namespace or file that held the class stays; a class gone to a new file leaves nothing here.
      PsiElement element = getElement();
      return element != null && element.isValid() ? element.getContainingFile() : null;
    }
  }

  /** The class goes to a new file of its own. */
  public static class NewFileScopeHolderUsage extends Delegating {
    public NewFileScopeHolderUsage(@NotNull PhpClass clazz, @NotNull PsiDirectory baseDirectory, @NotNull String filePath) {
      super(clazz, new com.jetbrains.php.refactoring.move.PhpMoveClassDeclarationInfo.NewFileScopeHolderUsage(clazz, baseDirectory, filePath));
    }
  }

  /** The class's namespace is renamed (and its file moved when a path is given). */
  public static class NamespaceScopeHolderUsage extends Delegating {
    public NamespaceScopeHolderUsage(@NotNull PhpNamespace namespace, @Nullable String filePath, @Nullable PsiDirectory baseDirectory) {
      super(namespace, new com.jetbrains.php.refactoring.move.PhpMoveClassDeclarationInfo.NamespaceScopeHolderUsage(namespace, filePath, baseDirectory));
    }
  }

  /** The file's content is put into the namespace (and the file moved when a path is given). */
  public static class FileScopeHolderUsage extends Delegating {
    public FileScopeHolderUsage(@NotNull PsiFile file, @Nullable String filePath, @Nullable PsiDirectory baseDirectory) {
      super(file, new com.jetbrains.php.refactoring.move.PhpMoveClassDeclarationInfo.FileScopeHolderUsage(file, filePath, baseDirectory));
    }
  }
}
