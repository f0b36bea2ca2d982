/*
 * Moves a PHP class declaration into another namespace. It can rename the namespace block that
 * holds the class, wrap the rest of the class's file in a new namespace, or write the class to a
 * new file and delete the original. createUsageInfo picks the variant from the move settings.
 * secondStepProcess then collects the class's references, calls the variant's moveClass, imports
 * the references into the returned scope holder, relocates the file when a base directory and path
 * are set, and navigates to the class. Static helpers handle doc-comment deletion, namespace
 * bracing, and finding namespaces under a file's first group statement.
 */
package com.jetbrains.php.refactoring.move;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.move.moveFilesOrDirectories.MoveFilesOrDirectoriesUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpCodeUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.refactoring.PhpClassReferenceCollector;
import com.jetbrains.php.refactoring.PhpFileCreator;

import java.io.File;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Each subclass implements moveClass and returns the element that should receive imports, or null
 * when nothing was moved.
 */
public abstract class PhpMoveClassDeclarationInfo extends PhpMoveClassUsageInfo {

  /**
   * Directory that myFilePath is resolved against. secondStepProcess relocates the file only when
   * both fields are non-null, and the single-argument constructor leaves both null.
   */
  protected final PsiDirectory myBaseDirectory;
  protected final String myFilePath;

  /**
   * Parameter order here is (filePath, baseDirectory), while NewFileScopeHolderUsage takes
   * (baseDirectory, filePath).
   */
  public PhpMoveClassDeclarationInfo(@NotNull PsiElement element, @Nullable String filePath, @Nullable PsiDirectory baseDirectory) {
    super(element);
      myBaseDirectory = baseDirectory;
      myFilePath = filePath;
  }

  public PhpMoveClassDeclarationInfo(@NotNull PsiElement element) {
    super(element);
    myBaseDirectory = null;
    myFilePath = null;
  }



  /**
   * Picks the variant. A multi-file scope gets NewFileScopeHolderUsage when a new file is
   * requested, otherwise a multi-declaration info. A single-file scope gets
   * NamespaceScopeHolderUsage when scopeHolder is a namespace, and FileScopeHolderUsage on the
   * class's file otherwise, which includes a null scopeHolder.
   */
  @NotNull
  public static PhpMoveClassUsageInfo createUsageInfo(@Nullable PhpPsiElement scopeHolder,
                                                      @NotNull PhpMoveClassSettings settings) {
    final PhpClass clazz = settings.getClassForRefactoring();
    if (settings.isScopeContainsMultipleFiles()) {
      if (settings.shouldCreateNewFile()) {
        PhpMoveClassDeclarationInfo usageInfo = new NewFileScopeHolderUsage(clazz, settings.getBaseDirectory(), settings.getFilePath());
        return usageInfo;
      }
      else {
        return PhpMoveClassMultiDeclarationInfo.createMultiDeclarationUsageInfo(scopeHolder, clazz);
      }
    }

    else {
      PhpMoveClassDeclarationInfo usageInfo;
      if (scopeHolder instanceof PhpNamespace) {
        usageInfo = new NamespaceScopeHolderUsage((PhpNamespace)scopeHolder, settings.getFilePath(), settings.getBaseDirectory());
      }
      else {
        usageInfo = new FileScopeHolderUsage(clazz.getContainingFile(), settings.getFilePath(), settings.getBaseDirectory());
      }
      return usageInfo;
    }
  }

  @Override
  public void secondStepProcess(@NotNull Project project, @NotNull String newNamespaceName, @NotNull PhpClass clazz) {
    // References are collected before moveClass runs, so the collector reads the class while it
    // still sits in its old context.
    PhpClassReferenceCollector referenceCollector = new PhpClassReferenceCollector();
    referenceCollector.processElement(clazz);
    PhpPsiElement scopeHolder = moveClass(project, newNamespaceName, clazz);

    // A null scope holder ends the step early, skipping imports, relocation and navigation.
    if (scopeHolder == null) return;

    referenceCollector.importReferences(scopeHolder);
    if (myBaseDirectory != null && myFilePath != null) {
      // The relative path is normalised to forward slashes and split into segments, so "a\b" on
      // Windows becomes ["a", "b"]. PhpFileCreator.createDirectory turns the segments into the
      // file's new parent directory under myBaseDirectory.
      List<String> path = StringUtil.split(myFilePath.replace(File.separator, "/"), "/");
      PsiDirectory parentDir = PhpFileCreator.createDirectory(path, myBaseDirectory);
      MoveFilesOrDirectoriesUtil.doMoveFile(scopeHolder.getContainingFile(), parentDir);
      PhpCodeUtil.openRelatedFile(project, scopeHolder);
    }

    this.navigateToClassByName(scopeHolder.getContainingFile(), clazz.getNameCS());
  }


  /**
   * Contract for subclasses: perform the textual move and return the namespace or file into which
   * the collected references are imported; null tells secondStepProcess to stop.
   */
  @Nullable
  protected abstract PhpPsiElement moveClass(@NotNull Project project, @NotNull String newNamespaceName, @NotNull PhpClass clazz);

  /**
   * Runs the info's own move of the class, for the move-class family of package clazz that wraps these infos.
   */
  @Nullable
  public static PhpPsiElement moveClass(@NotNull PhpMoveClassDeclarationInfo info, @NotNull Project project,
                                        @NotNull String newNamespaceName, @NotNull PhpClass clazz) {
    return info.moveClass(project, newNamespaceName, clazz);
  }

  /**
   * When the doc comment shares the class's parent, a single range from the comment through the
   * class is deleted, which also drops the whitespace between them. Otherwise the class and the
   * comment are each deleted from their own parent. A class without a stub or PSI parent fails the
   * assertion.
   */
  public static void deleteClassWithPhpDoc(@NotNull PhpClass clazz) {
    PsiElement parent = PsiTreeUtil.getStubOrPsiParent(clazz);
    assert (parent != null);

    PhpDocComment comment = clazz.getDocComment();

    PsiElement phpDocParent = comment == null ? null : comment.getParent();
    if (comment != null && phpDocParent != parent) {
      //comment and class have different parents
      parent.deleteChildRange(clazz, clazz);
      phpDocParent.deleteChildRange(comment, comment);
    }
    else {
      parent.deleteChildRange(comment == null ? clazz : comment, clazz);
    }
  }

  /**
   * Asserts that at least one GroupStatement child exists, so callers must pass a file or
   * namespace that has a body.
   */
  @NotNull
  protected static GroupStatement getFirstChildGroupStatement(@NotNull PsiElement element) {
    List<GroupStatement> groupStatements = PhpPsiUtil.getChildren(element, GroupStatement.INSTANCEOF);
    assert (groupStatements != null && groupStatements.size() > 0);

    GroupStatement statement = groupStatements.get(0);

    return statement;
  }

  /**
   * Rebuilds an unbraced namespace as a braced one. It concatenates the text of each child from
   * the first content element up to, but excluding, the group statement, then appends the group
   * statement's text. The result replaces the old namespace, and the replacement element is
   * returned.
   */
  @Nullable
  private static PsiElement makeNamespaceBraced(@NotNull Project project, @NotNull final String namespaceName,
                                                @NotNull final PhpPsiElement oldNamespace) {
    final GroupStatement parent = getFirstChildGroupStatement(oldNamespace);


    StringBuilder namespaceContent = new StringBuilder();
    for (PsiElement child = getFirstContentElementInNamespace(oldNamespace); child != parent && child != null; child = child.getNextSibling()) {
      namespaceContent.append(child.getText());
    }
    namespaceContent.append(parent.getText());
    PhpNamespace bracedNamespace = constructNamespaceByContent(project, namespaceName, namespaceContent.toString(), true);

    return oldNamespace.replace(bracedNamespace);
  }


  /**
   * PHP does not allow braced and unbraced namespace declarations in one file, so every unbraced
   * namespace here is rebuilt as braced. The target namespace takes newNamespaceName and the
   * others keep their own FQN. An already braced target is returned unchanged, not renamed. The
   * assertion requires targetNamespace to be one of the file's top-level namespaces.
   */
  @NotNull
  protected static PsiElement unifyNamespacesInFile(@NotNull Project project, @NotNull PsiFile file,
                                          @NotNull PhpNamespace targetNamespace, @NotNull String newNamespaceName) {
    final PhpNamespace[] fileNamespaces = getAllNamespacesInFile(file);
    PsiElement newNamespace = null;
    if (fileNamespaces != null) {
      for (PhpNamespace namespace : fileNamespaces) {
        PsiElement updatedNamespace = namespace;

        if (!namespace.isBraced()) {
          String fqn = prepareFqnToNamespaceCreation(
            namespace == targetNamespace ? newNamespaceName : namespace.getFQN());
          assert fqn != null;
          // makeNamespaceBraced replaces the PSI element, so newNamespace has to record the
          // replacement rather than the stale original.
          updatedNamespace = makeNamespaceBraced(project, fqn, namespace);
        }

        if (namespace == targetNamespace) {
          newNamespace = updatedNamespace;
        }
      }
    }

    assert newNamespace != null;

    return newNamespace;
  }

  protected static boolean shouldBracedNamespaces(@NotNull PsiFile file, @NotNull String newNamespaceName) {
    return shouldBracedNamespaces(getAllNamespacesInFile(file), newNamespaceName);
  }

  /**
   * Braced syntax is needed when the target is the global namespace (empty name) or any namespace
   * is already braced. For example, unbraced ["A"] with "" gives true, braced ["A"] with "B" gives
   * true, and unbraced ["A"] with "B" gives false. A null array counts as having no braced
   * namespace.
   */
  protected static boolean shouldBracedNamespaces(@Nullable PhpNamespace[] namespaces, @NotNull String newNamespaceName) {
    return StringUtil.isEmpty(newNamespaceName) || hasBracedNamespace(namespaces);
  }

  protected static boolean hasBracedNamespace(@Nullable PhpNamespace[] namespaces) {
    if (namespaces != null) {
      for (PhpNamespace namespace : namespaces) {
        if (namespace.isBraced()) return true;
      }
    }
    return false;
  }

  /**
   * Only namespaces that are direct children of the file's first group statement are returned.
   * Null comes back if getChildren yields null.
   */
  @Nullable
  protected static PhpNamespace[] getAllNamespacesInFile(@NotNull PsiFile file) {
    GroupStatement groupStatement = getFirstChildGroupStatement(file);
    List<PhpNamespace> elements = PhpPsiUtil.getChildren(groupStatement, PhpNamespace.INSTANCEOF);
    return elements != null ? elements.toArray(new PhpNamespace[elements.size()]) : null;
  }

  protected static PhpNamespace constructNamespaceByClass(@NotNull Project project, @NotNull String namespaceName,
                                                          @NotNull PhpClass clazz, boolean isBraced) {
    PhpDocComment comment = clazz.getDocComment();
    // A class without a doc comment still gets a leading newline, because the empty string is
    // followed by "\n".
    String content = (comment == null ? "" : comment.getText()) + "\n" + clazz.getText();
    return constructNamespaceByContent(project, namespaceName, content, isBraced);
  }


  /**
   * A comment counts as a file header when the nearest non-whitespace sibling before it is the PHP
   * opening tag.
   */
  protected static boolean isFileHeader(@NotNull PsiComment comment) {
    PsiElement prevSibling = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(comment, true);
    return (prevSibling != null && PhpPsiUtil.isOfType(prevSibling, PhpTokenTypes.PHP_OPENING_TAG));
  }

  /**
   * Does nothing for non-PHP files or when no class is found. navigate(true) asks for focus.
   */
  protected static void navigateToClassByName(@NotNull PsiFile file, @NotNull CharSequence className) {
    if (file instanceof PhpFile) {
      Collection<PhpClass> classes = PhpPsiUtil.findAllClasses((PhpFile)file);
      PhpClass clazz = getClassToNavigate(classes, className);
      if (clazz != null) {
        clazz.navigate(true);
      }
    }
  }

  /**
   * Falls back to the first class in the file when no name matches, and to null when the
   * collection is empty.
   */
  private static PhpClass getClassToNavigate(@NotNull Collection<PhpClass> classes, @NotNull CharSequence className) {
    for(PhpClass clazz : classes) {
      if (PhpLangUtil.equalsClassNames(clazz.getNameCS(), className)) return clazz;
    }
    return ContainerUtil.getFirstItem(classes);
  }


  /**
   * Used when the class sits at file level without a namespace. From the first relevant element
   * onward, everything in the file is wrapped into a new unbraced namespace. An empty target name
   * moves nothing and returns null.
   */
  public static class FileScopeHolderUsage extends PhpMoveClassDeclarationInfo {
    public FileScopeHolderUsage(@NotNull PsiElement element, @Nullable String filePath, @Nullable PsiDirectory baseDirectory) {
      super(element, filePath, baseDirectory);
    }

    protected PhpPsiElement moveClass(@NotNull Project project, @NotNull String namespaceName, @NotNull PhpClass clazz) {
      if (StringUtil.isNotEmpty(namespaceName)) {
        PsiFile file = clazz.getContainingFile();

        GroupStatement groupStatement = getFirstChildGroupStatement(file);
        // A leading doc comment that is not the class's own is skipped, so a file-level doc block
        // stays outside the new namespace.
        PsiElement firstElement = getFirstElementInFile(groupStatement, clazz);

        // The content text must be captured before the following siblings are deleted; otherwise
        // the deletion would lose it. Example: children [header doc, use, class] give firstElement
        // = use, and the text of use, whitespace and class goes into the namespace.
        String content = constructFileContent(firstElement);
        PhpNamespace namespace = constructNamespaceByContent(project, namespaceName, content, false);

        if (firstElement.getNextSibling() != null) {
          groupStatement.deleteChildRange(firstElement.getNextSibling(), groupStatement.getLastChild());
        }
        // firstElement is kept alive through the deletion so it can serve as the anchor that the
        // namespace replaces.
        PsiElement insertedNamespace = firstElement.replace(namespace);
        assert (insertedNamespace instanceof PhpPsiElement);

        reformatFile(project, file);

        return (PhpPsiElement)insertedNamespace;
      }
      return null;
    }

    @NotNull
    private static String constructFileContent(@NotNull PsiElement firstElement) {
      StringBuilder content = new StringBuilder();
      // Whitespace and comment siblings are included, so the original layout is preserved inside
      // the namespace.
      for (PsiElement next = firstElement; next != null; next = next.getNextSibling()) {
        content.append(next.getText());
      }

      return content.toString();
    }


    private static PsiElement getFirstElementInFile(@NotNull GroupStatement groupStatement, @NotNull PhpClass clazz) {
      PhpPsiElement firstChild = groupStatement.getFirstPsiChild();
      PhpDocComment comment = clazz.getDocComment();
      return firstChild instanceof PhpDocComment && firstChild != comment ? firstChild.getNextPsiSibling() : firstChild;
    }
  }

  /**
   * Writes the class to a new file at myBaseDirectory/myFilePath and deletes it from its old
   * location.
   */
  public static class NewFileScopeHolderUsage extends PhpMoveClassDeclarationInfo {
    public NewFileScopeHolderUsage(@NotNull PsiElement element, PsiDirectory baseDirectory, String filePath) {
      super(element, filePath, baseDirectory);
    }

    protected PhpPsiElement moveClass(@NotNull Project project, @NotNull String namespaceName, @NotNull PhpClass clazz) {
      // The content can be the original clazz itself (empty namespace name with an existing doc
      // comment). For that reason, the class is deleted only after the new file has been created
      // from it.
      PsiElement content = constructNewFileContent(project, namespaceName, clazz);

      PsiFile file = PhpFileCreator.createPhpFileWithContent(project, myBaseDirectory, myFilePath, content);
      // If the file cannot be created, the original class is left in place.
      if (file == null) {
        return null;
      }
      deleteClassWithPhpDoc(clazz);

      PhpFile phpFile = (PhpFile)file;

      reformatFile(project, phpFile);
      PsiElement firstClass = getFirstClassInFile(phpFile);
      PhpCodeUtil.openRelatedFile(project, firstClass);
      // Returns the file itself for the global namespace, or else its first namespace, which may
      // be null.
      return StringUtil.isEmpty(namespaceName) ? phpFile : getFirstNamespace(phpFile);
    }

    /**
     * Unlike the base version, this skips directory relocation because the file was already
     * created at its target. When the class had no doc comment and went to the global namespace,
     * the placeholder doc comment added by constructNewFileContent is removed after imports are
     * done. The new file must contain exactly one class.
     */
    @Override
    public void secondStepProcess(@NotNull Project project, @NotNull String newNamespaceName, @NotNull PhpClass clazz) {
      PhpClassReferenceCollector referenceCollector = new PhpClassReferenceCollector();
      referenceCollector.processElement(clazz);
      PhpPsiElement scopeHolder = moveClass(project, newNamespaceName, clazz);
      if (scopeHolder == null) return;

      referenceCollector.importReferences(scopeHolder);

      if (scopeHolder instanceof PhpFile && clazz.getDocComment() == null) {
        Collection<PhpClass> classes = PhpPsiUtil.findAllClasses((PhpFile)scopeHolder);
        assert classes.size() == 1;
        PhpDocComment comment = classes.iterator().next().getDocComment();
        if (comment != null) {
          comment.delete();
        }
      }
      this.navigateToClassByName(scopeHolder.getContainingFile(), clazz.getNameCS());
      PhpCodeUtil.openRelatedFile(project, scopeHolder);
    }

    private static PsiElement constructNewFileContent(@NotNull Project project, @NotNull String namespaceName, @NotNull PhpClass clazz) {
      // For the global namespace with no doc comment, the class is copied and a placeholder doc
      // comment, taken from a small parsed class, is inserted before the copy.
      if (StringUtil.isEmpty(namespaceName) && clazz.getDocComment() == null) {
        PsiElement newClass = clazz.copy();

        PhpClass fileWithComment = PhpPsiElementFactory.createPhpPsiFromText(project, PhpClass.class, "/** empty */\n class C {}");
        PhpDocComment comment = fileWithComment.getDocComment();
        assert (comment != null);
        PsiElement parent = newClass.getParent();
        parent.addBefore(comment, newClass);
        return newClass;
      }
      else {
        // With a doc comment and an empty name, the original class is returned as the content.
        // Otherwise the class is wrapped in an unbraced namespace.
        return StringUtil.isEmpty(namespaceName) ? clazz : constructNamespaceByClass(project, namespaceName, clazz, false);
      }
    }


    @Nullable
    private static PhpNamespace getFirstNamespace(@NotNull PhpFile file) {
      PhpNamespace[] namespaces = getAllNamespacesInFile(file);

      return (namespaces == null || namespaces.length == 0 ? null : namespaces[0]);
    }


    @NotNull
    private static PsiElement getFirstClassInFile(@NotNull PhpFile file) {
      Collection<PhpClass> classes = PhpPsiUtil.findAllClasses(file);

      // Falls back to the file's first child, so openRelatedFile always receives an element.
      return classes.isEmpty() ? file.getFirstChild() : classes.iterator().next();
    }
  }

  /**
   * Renames the namespace that contains the class in place by swapping the name tokens after the
   * namespace keyword.
   */
  public static class NamespaceScopeHolderUsage extends PhpMoveClassDeclarationInfo {
    public NamespaceScopeHolderUsage(@NotNull PhpNamespace namespace, @Nullable String filePath, @Nullable PsiDirectory baseDirectory) {
      super(namespace, filePath, baseDirectory);
    }

    protected PhpPsiElement moveClass(@NotNull Project project, @NotNull String newNamespaceName, @NotNull PhpClass clazz) {
      PsiElement element = getElement();
      assert (element instanceof PhpNamespace);
      PhpNamespace namespace = (PhpNamespace)element;

      PsiElement oldReference = getNamespaceReference(namespace);
      PsiElement oldIdentifier = getElementIdentifier(namespace);

      // Moving an unbraced, named namespace to the global namespace removes the declaration
      // entirely instead of leaving an empty name.
      if (oldIdentifier != null && StringUtil.isEmpty(newNamespaceName) && !namespace.isBraced()) {
        removeNamespaceDeclaration(project, namespace, oldIdentifier);
        return PhpCodeInsightUtil.findScopeForUseOperator(clazz);
      }

      // A throwaway braced namespace with the new name is built only to supply the reference and
      // identifier tokens that get copied in.
      PhpNamespace newNamespace = constructNamespaceByContent(project, newNamespaceName, "", true);

      PsiElement newReference = getNamespaceReference(newNamespace);
      PsiElement newIdentifier = getElementIdentifier(newNamespace);

      // The old name is an optional reference element followed by the identifier. Deleting from
      // the reference through the identifier removes the whole name.
      if (oldIdentifier != null) {
        if (oldReference != null) {
          namespace.deleteChildRange(oldReference, oldIdentifier);
        }
        else {
          namespace.deleteChildRange(oldIdentifier, oldIdentifier);
        }
      }

      // If the new namespace has no identifier, the old name is only removed and the keyword stays
      // without a name.
      if (newIdentifier != null) {
        PsiElement keywordNamespace = PhpPsiUtil.getChildOfType(namespace, PhpTokenTypes.kwNAMESPACE);
        if (newReference != null) {
          namespace.addRangeAfter(newReference, newIdentifier, keywordNamespace);
        }
        else {
          namespace.addRangeAfter(newIdentifier, newIdentifier, keywordNamespace);
        }
      }

      return PhpCodeInsightUtil.findScopeForUseOperator(clazz);
    }

    /**
     * When the file holds more than one namespace, the namespaces are unified into braced form,
     * with this one getting the empty (global) name. Otherwise the declaration is deleted from the
     * keyword through its end.
     */
    private static void removeNamespaceDeclaration(@NotNull Project project, @NotNull PhpNamespace namespace,
                                                   @NotNull PsiElement oldIdentifier) {
      PsiFile file = namespace.getContainingFile();

      GroupStatement groupStatement = getFirstChildGroupStatement(file);
      List<PhpNamespace> fileNamespaces = PhpPsiUtil.getChildren(groupStatement, PhpNamespace.INSTANCEOF);
      if (fileNamespaces != null && fileNamespaces.size() > 1) {
        unifyNamespacesInFile(project, file, namespace, "");
      }
      else {
        PsiElement keywordNamespace = getNamespaceKeywordElement(namespace);
        PsiElement endOfDeclaration = oldIdentifier;
        PsiElement nextElement = endOfDeclaration.getNextSibling();

        // Scans forward from the identifier until the current element is whitespace, or the next
        // one is a comment, the namespace's first PSI child, or missing. For "namespace Foo;\n",
        // the scan goes Foo, then ";", then the newline, and the whole "namespace Foo;\n" is
        // deleted.
        while (!(endOfDeclaration instanceof PsiWhiteSpace)
               && nextElement != null
               && !(nextElement instanceof PsiComment)
               && nextElement != namespace.getFirstPsiChild()) {

          endOfDeclaration = nextElement;
          nextElement = nextElement.getNextSibling();
        }
        namespace.deleteChildRange(keywordNamespace, endOfDeclaration);
      }
    }
  }
}
