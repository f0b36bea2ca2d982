// Stand-in for the IDE platform's ChangeTracker: what changed in the nodes, members and relationships of a file between two versions.
package com.intellij.diagram;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.FileStatus;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.util.PsiFilter;

import java.util.Map;

/**
 * Holds the project and both file versions; subclasses supply filters, changed nodes,
 * relationships and name lookups, while an unnamed member's presentable name is its text and its
 * type is null by default.
 */
public abstract class ChangeTracker<T extends PsiElement, E extends PsiElement, R extends PsiElement> {
  /** The kind of a changed relationship. */
  public enum EdgeType {EXTENDS, IMPLEMENTS}

  /** A relationship that changed: from one qualified name to another. */
  public static class RelationshipInfo {
    private final String myFrom;
    private final String myTo;
    private final EdgeType myType;
    private final FileStatus myStatus;

    public RelationshipInfo(String from, String to, EdgeType type, FileStatus status) {
      myFrom = from;
      myTo = to;
      myType = type;
      myStatus = status;
    }

    public String getFrom() {
      return myFrom;
    }

    public String getTo() {
      return myTo;
    }

    public EdgeType getType() {
      return myType;
    }

    public FileStatus getStatus() {
      return myStatus;
    }
  }

  private final Project myProject;
  private final PsiFile myBefore;
  private final PsiFile myAfter;

  protected ChangeTracker(Project project, PsiFile before, PsiFile after) {
    myProject = project;
    myBefore = before;
    myAfter = after;
  }

  public Project getProject() {
    return myProject;
  }

  public PsiFile getBefore() {
    return myBefore;
  }

  public PsiFile getAfter() {
    return myAfter;
  }

  public abstract PsiFilter<T>[] getNodeFilters();

  public abstract PsiFilter<E>[] getNodeContentFilters();

  public abstract PsiFilter<R>[] getRelationshipFilters();

  public abstract Map<T, FileStatus> getNodeElements();

  public abstract RelationshipInfo[] getRelationships();

  public abstract String getQualifiedName(T element, VirtualFile containingFile);

  public abstract PsiNamedElement findElementByFQN(Project project, String fqn);

  public String getPresentableName(E element) {
    return element instanceof PsiNamedElement ? ((PsiNamedElement)element).getName() : element.getText();
  }

  public String getType(E member) {
    return null;
  }
}
