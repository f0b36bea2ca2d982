// Stand-in for the IDE platform's PsiFileImpl: a file's PSI; its tree is built on first access by the parser
// definition of its language.
package com.intellij.psi.impl.source;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.lang.LanguageParserDefinitions;
import com.intellij.lang.ParserDefinition;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiBuilderFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.IncorrectOperationException;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.source.tree.FileElement;
import com.intellij.psi.impl.source.tree.NodeBackedPsi;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubTree;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PsiFileImpl extends UserDataHolderBase implements PsiFile, NodeBackedPsi {
  private final FileViewProvider myViewProvider;
  private IElementType myElementType;
  private volatile FileElement myTreeElement;

  protected PsiFileImpl(@NotNull IElementType elementType, IElementType contentElementType, @NotNull FileViewProvider provider) {
    myElementType = elementType;
    myViewProvider = provider;
  }

  protected PsiFileImpl(@NotNull FileViewProvider provider) {
    myViewProvider = provider;
  }

  /** The root type that the file's text is parsed with (a template's data layer parses with its own type, in its file's language). */
  public void setContentElementType(@NotNull IElementType contentElementType) {
    myContentElementType = contentElementType;
  }

  protected void init(@NotNull IElementType elementType, IElementType contentElementType) {
    myElementType = elementType;
    myContentElementType = contentElementType;
  }

  private IElementType myContentElementType;

  /** The root type the text is parsed with: the one given to init, else the file's own type. */
  public IElementType getContentElementType() {
    return myContentElementType != null ? myContentElementType : myElementType;
  }

  @Override
  public @NotNull FileViewProvider getViewProvider() {
    return myViewProvider;
  }

  @Override
  public @NotNull Project getProject() {
    return getManager().getProject();
  }

  @Override
  public PsiManager getManager() {
    return myViewProvider.getManager();
  }

  @Override
  public VirtualFile getVirtualFile() {
    return myViewProvider.getVirtualFile();
  }

  @Override
  public String getName() {
    VirtualFile file = getVirtualFile();
    return file == null ? "" : file.getName();
  }

  /** Renames the file's virtual file, as the IDE renames a file; the PSI stays this file. */
  @Override
  public PsiElement setName(String name) {
    try {
      getVirtualFile().rename(getManager(), name);
    }
    catch (java.io.IOException e) {
      throw new IncorrectOperationException(e.getMessage(), e);
    }
    return this;
  }

  @Override
  public PsiDirectory getContainingDirectory() {
    com.intellij.openapi.vfs.VirtualFile file = getViewProvider().getVirtualFile();
    return file == null || file.getParent() == null ? null : getManager().findDirectory(file.getParent());
  }

  @Override
  public PsiDirectory getParent() {
    return getContainingDirectory();
  }

  @Override
  public PsiFile getContainingFile() {
    return this;
  }

  @Override
  public PsiElement getNextSibling() {
    return null;
  }

  @Override
  public PsiElement getPrevSibling() {
    return null;
  }

  @Override
  public int getStartOffsetInParent() {
    return 0;
  }

  @Override
  public @NotNull Language getLanguage() {
    return myElementType.getLanguage();
  }

  public @Nullable IElementType getElementType() {
    return myElementType;
  }

  public FileElement getTreeElement() {
    return (FileElement)getNode();
  }

  /** The file's tree, parsed from the view provider's text the first time it is asked for. */
  @Override
  public ASTNode getNode() {
    FileElement tree = myTreeElement;
    if (tree == null) {
      synchronized (this) {
        tree = myTreeElement;
        if (tree == null) {
          tree = parse();
          tree.setPsi(this);
          myTreeElement = tree;
        }
      }
    }
    return tree;
  }

  private FileElement parse() {
    ParserDefinition definition = LanguageParserDefinitions.INSTANCE.forLanguage(getLanguage());
    if (definition == null) throw new IllegalStateException("No parser definition for " + getLanguage());
    Project project = getProject();
    PsiBuilder builder = PsiBuilderFactory.getInstance().createBuilder(project, definition, definition.createLexer(project), myViewProvider.getContents());
    IElementType root = getContentElementType() != null ? getContentElementType() : definition.getFileNodeType();
    ASTNode node = definition.createParser(project).parse(root, builder);
    if (!(node instanceof FileElement)) throw new IllegalStateException("The parser built no file root: " + node);
    return (FileElement)node;
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    visitor.visitFile(this);
  }

  @Override
  public String toString() {
    return getClass().getSimpleName();
  }

  /** Files here are always parsed from text; none keeps a stub tree, so there is none to give. */
  public @Nullable StubElement<?> getGreenStub() {
    return null;
  }

  public @Nullable StubTree getGreenStubTree() {
    return null;
  }

  /** The element the file's code stands in: none for a file of its own (only a fragment injected in a host has one). */
  @Override
  public com.intellij.psi.PsiElement getContext() {
    return null;
  }
}
