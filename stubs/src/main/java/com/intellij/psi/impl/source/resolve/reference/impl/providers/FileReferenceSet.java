// Stand-in for the IDE platform's FileReferenceSet: the references of the segments of a path in an element.
package com.intellij.psi.impl.source.resolve.reference.impl.providers;

import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.TextRange;
import com.intellij.util.Function;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiReferenceProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileReferenceSet {
  private final String myPathString;
  private final PsiElement myElement;
  private final int myStartInElement;
  private FileReference[] myReferences;
  private final Map<Key<?>, Object> myOptions = new HashMap<>();

  /** Option: the function that gives the folders a path is resolved from, in place of the default contexts. */
  public static final Key<Function<PsiFile, Collection<PsiFileSystemItem>>> DEFAULT_PATH_EVALUATOR_OPTION =
    Key.create("DEFAULT_PATH_EVALUATOR_OPTION");

  public FileReferenceSet(String str, PsiElement element, int startInElement, Object provider, boolean caseSensitive) {
    myPathString = str;
    myElement = element;
    myStartInElement = startInElement;
  }

  public FileReferenceSet(String str, PsiElement element, int startInElement, PsiReferenceProvider provider, boolean caseSensitive,
                          boolean endingSlashNotAllowed) {
    this(str, element, startInElement, provider, caseSensitive);
  }

  public FileReferenceSet(String str, PsiElement element, int startInElement, PsiReferenceProvider provider, boolean caseSensitive,
                          boolean endingSlashNotAllowed, FileType[] suitableFileTypes) {
    this(str, element, startInElement, provider, caseSensitive);
  }

  public PsiElement getElement() {
    return myElement;
  }

  public String getPathString() {
    return myPathString;
  }

  protected boolean isSoft() {
    return false;
  }

  public boolean isAbsolutePathReference() {
    return getPathString().startsWith("/");
  }

  public FileReference createFileReference(TextRange range, int index, String text) {
    return new FileReference(this, range, index, text);
  }

  /** One reference per slash-separated segment of the path, made once. */
  public FileReference[] getAllReferences() {
    if (myReferences == null) myReferences = createReferences();
    return myReferences;
  }

  /** Makes the references again (a subclass whose fields were not set when they were first made). */
  protected void reparse() {
    myReferences = createReferences();
  }

  public FileReference getReference(int index) {
    FileReference[] references = getAllReferences();
    return index >= 0 && index < references.length ? references[index] : null;
  }

  private FileReference[] createReferences() {
    List<FileReference> result = new ArrayList<>();
    // The leading slash of an absolute path makes no segment of its own.
    int start = myPathString.startsWith("/") ? 1 : 0;
    String[] segments = myPathString.substring(start).split("/", -1);
    for (int i = 0; i < segments.length; i++) {
      int offset = myStartInElement + start;
      result.add(createFileReference(new TextRange(offset, offset + segments[i].length()), i, segments[i]));
      start += segments[i].length() + 1;
    }
    return result.toArray(new FileReference[0]);
  }

  public <T> void addCustomization(Key<T> key, T value) {
    myOptions.put(key, value);
  }

  /** A relative path starts in the folder of the file that holds the element, or where the path evaluator option says. */
  public Collection<PsiFileSystemItem> computeDefaultContexts() {
    @SuppressWarnings("unchecked")
    Function<PsiFile, Collection<PsiFileSystemItem>> evaluator =
      (Function<PsiFile, Collection<PsiFileSystemItem>>)myOptions.get(DEFAULT_PATH_EVALUATOR_OPTION);
    if (evaluator != null) return evaluator.fun(myElement.getContainingFile());
    PsiFile file = myElement.getContainingFile();
    PsiDirectory directory = file == null ? null : file.getOriginalFile().getContainingDirectory();
    return directory == null ? Collections.emptyList() : Collections.singletonList(directory);
  }

  protected Collection<PsiFileSystemItem> toFileSystemItems(Collection<? extends VirtualFile> files) {
    return toFileSystemItems(files.toArray(new VirtualFile[0]));
  }

  protected Collection<PsiFileSystemItem> toFileSystemItems(VirtualFile... files) {
    List<PsiFileSystemItem> result = new ArrayList<>();
    PsiManager manager = PsiManager.getInstance(myElement.getProject());
    for (VirtualFile file : files) {
      if (file == null) continue;
      PsiFileSystemItem item = file.isDirectory() ? manager.findDirectory(file) : manager.findFile(file);
      if (item != null) result.add(item);
    }
    return result;
  }
}
