// Stand-in for the SQL plug-in's SqlCodeFragmentImpl: an SQL code fragment of a given element type; it keeps its text and context, unparsed.
package com.intellij.sql.psi.fragments;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiCodeFragment;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.tree.IElementType;
import com.intellij.sql.dialects.SqlLanguageDialect;

import javax.swing.Icon;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SqlCodeFragmentImpl implements PsiCodeFragment {
  private final Project myProject;
  private final SqlLanguageDialect myDialect;
  private final IElementType myContentType;
  private final String myName;
  private final String myText;
  private final Map<Key<?>, Object> myUserData = new ConcurrentHashMap<>();
  private PsiElement myContext;

  /**
   * The physical flag is ignored in this stub, and the text is stored as a plain string.
   */
  public SqlCodeFragmentImpl(Project project, SqlLanguageDialect dialect, IElementType contentType, String name, CharSequence text,
                             boolean physical) {
    myProject = project;
    myDialect = dialect;
    myContentType = contentType;
    myName = name;
    myText = text.toString();
  }

  public IElementType getContentElementType() {
    return myContentType;
  }

  public void setContext(PsiElement context) {
    myContext = context;
  }

  public PsiElement getContext() {
    return myContext;
  }

  public Project getProject() { return myProject; }
  public Language getLanguage() { return myDialect; }
  public String getName() { return myName; }
  public String getText() { return myText; }
  public int getTextLength() { return myText.length(); }
  public TextRange getTextRange() { return new TextRange(0, myText.length()); }
  public int getStartOffsetInParent() { return 0; }
  public int getTextOffset() { return 0; }
  /**
   * This stub always reports the fragment as valid.
   */
  public boolean isValid() { return true; }
  public PsiManager getManager() { return PsiManager.getInstance(myProject); }
  /**
   * The text is never parsed in this stub: there are no children, getNode gives null and
   * findElementAt gives null for every offset. The SQL plug-in's fragment parses its text as the
   * content element type.
   */
  public PsiElement[] getChildren() { return PsiElement.EMPTY_ARRAY; }
  public PsiDirectory getParent() { return null; }
  public PsiElement getFirstChild() { return null; }
  public PsiElement getLastChild() { return null; }
  public PsiElement getNextSibling() { return null; }
  public PsiElement getPrevSibling() { return null; }
  public PsiFile getContainingFile() { return this; }
  public PsiElement findElementAt(int offset) { return null; }
  public void accept(PsiElementVisitor visitor) { visitor.visitFile(this); }
  public void acceptChildren(PsiElementVisitor visitor) { }
  public ASTNode getNode() { return null; }
  /**
   * This stub has no virtual file, view provider or file type, and each of these getters returns
   * null.
   */
  public VirtualFile getVirtualFile() { return null; }
  public PsiDirectory getContainingDirectory() { return null; }
  public FileType getFileType() { return null; }
  public FileViewProvider getViewProvider() { return null; }
  public Icon getIcon(int flags) { return null; }
  public PsiElement setName(String name) { throw new UnsupportedOperationException(); }

  @SuppressWarnings("unchecked")
  public <T> T getUserData(Key<T> key) { return (T)myUserData.get(key); }

  public <T> void putUserData(Key<T> key, T value) {
    if (value == null) myUserData.remove(key);
    else myUserData.put(key, value);
  }
}
