/*
 * Compares a before and an after version of a PHP file to feed a UML diagram of changes. Classes
 * are the nodes, their fields and methods are the node content, and class references inside
 * extends and implements lists are the relationships. Each kind is matched across the two versions
 * by a PsiFilter whose equivalence compares fully qualified names. getNodeElements computes the
 * changed classes once and caches them, while getRelationships recomputes on every call, pairing
 * each changed reference with its enclosing class and an edge type taken from the filter that
 * found it.
 */
package com.jetbrains.php.uml;

import com.intellij.diagram.ChangeTracker;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.FileStatus;
import com.intellij.openapi.vcs.changes.PsiChangeTracker;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiFilter;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class PhpUmlChangeTracker extends ChangeTracker<PhpClass, PsiNamedElement, ClassReference> {


  // Shared by the method, field and class filters: elements are equivalent when their FQNs match
  private static boolean namedAreEquivalent(PhpNamedElement e1, PhpNamedElement e2) {
    // Any NullPointerException or ClassCastException while reading the names makes the pair
    // non-equivalent instead of aborting the comparison.
    try {
      return e1.getFQN().equals(e2.getFQN());
    }
    catch(NullPointerException e) {
      return false;
    }
    catch(ClassCastException cce) {
      return false;
    }
  }


  /**
   * Accepts every method; matching across versions depends only on areEquivalent.
   */
  private static final PsiFilter<Method> METHOD_FILTER = new PsiFilter<Method>(Method.class) {
    @Override
    public boolean accept(Method element) {
      return true;
    }

    @Override
    public boolean areEquivalent(Method e1, Method e2) {
      return namedAreEquivalent(e1, e2);
    }
  };

  private static final PsiFilter<Field> FIELD_FILTER = new PsiFilter<Field>(Field.class) {
    @Override
    public boolean accept(Field element) {
      return true;
    }

    @Override
    public boolean areEquivalent(Field e1, Field e2) {
      return namedAreEquivalent(e1, e2);
    }
  };

  private static final PsiFilter<PhpClass> CLASS_FILTER = new PsiFilter<PhpClass>(PhpClass.class) {
    @Override
    public boolean accept(PhpClass element) {
      return true;
    }

    @Override
    public boolean areEquivalent(PhpClass e1, PhpClass e2) {
      return namedAreEquivalent(e1, e2);
    }
  };

  private static final PsiFilter<PhpClass>[] NODE_FILTERS = new PsiFilter[]{CLASS_FILTER};

  private static final PsiFilter[] CONTENT_FILTERS = new PsiFilter[]{FIELD_FILTER, METHOD_FILTER};

  /**
   * The two relationship filters differ only in the parent element type a reference must sit in.
   */
  private static final PhpRefFilter EXTENDS_FILTER = new PhpRefFilter(PhpElementTypes.EXTENDS_LIST);
  private static final PhpRefFilter IMPLEMENTS_FILTER = new PhpRefFilter(PhpElementTypes.IMPLEMENTS_LIST);

  private static final PhpRefFilter[] REL_FILTERS = new PhpRefFilter[]{EXTENDS_FILTER, IMPLEMENTS_FILTER};

  public PhpUmlChangeTracker(Project project, PsiFile before, PsiFile after) {
    super(project, before, after);
  }

  /**
   * These return the shared static arrays directly, so callers must not modify them.
   */
  @SuppressWarnings({"ReturnOfCollectionOrArrayField"})
  public PsiFilter<PhpClass>[] getNodeFilters() {
    return NODE_FILTERS;
  }

  @SuppressWarnings({"ReturnOfCollectionOrArrayField"})
  public PsiFilter<PsiNamedElement>[] getNodeContentFilters() {
    return CONTENT_FILTERS;
  }

  @SuppressWarnings({"ReturnOfCollectionOrArrayField"})
  public PsiFilter<ClassReference>[] getRelationshipFilters() {
    return REL_FILTERS;
  }

  @Override
  public String getPresentableName(PsiNamedElement e) {
    return super.getPresentableName(e);
  }

  @Override
  public String getQualifiedName(PhpClass psiClass, VirtualFile containingFile) {
    // The FQN alone identifies the class, whatever file it is in.
    return psiClass.getFQN();
  }

  /**
   * Methods and fields report their PHP type resolved against the whole project and written as a
   * string; any other member, or a null type, falls back to the superclass.
   */
  public String getType(PsiNamedElement member) {
    PhpType type = null;
    if (member instanceof Method) {
      type = ((Method) member).getType();
    }
    else if (member instanceof Field) {
      type = ((Field) member).getType();
    }

    return type == null ? super.getType(member) : type.global(member.getProject()).toStringResolved();
  }

  /**
   * Filled on the first getNodeElements call and never cleared, so later calls return the same
   * map.
   */
  private Map<PhpClass, FileStatus> map = null;

  public Map<PhpClass, FileStatus> getNodeElements() {
    if (map == null) {
      map = new HashMap<PhpClass, FileStatus>();
      for (PsiFilter<PhpClass> filter : getNodeFilters()) {
        // Each node filter's result is merged into one map; a class found by more than one filter
        // keeps the status from the last filter.
        map.putAll(PsiChangeTracker.getElementsChanged(getAfter(), getBefore(), filter));
      }
    }
    return map;
  }

  public RelationshipInfo[] getRelationships() {
    final List<RelationshipInfo> result = new ArrayList<RelationshipInfo>();
    for (PsiFilter<ClassReference> filter : getRelationshipFilters()) {
      final Map<ClassReference, FileStatus> map = PsiChangeTracker
          .getElementsChanged(getAfter(), getBefore(), filter);
      // The edge type is chosen by identity with EXTENDS_FILTER, so any other filter in
      // REL_FILTERS is treated as implements.
      EdgeType type = filter == EXTENDS_FILTER ? EdgeType.EXTENDS : EdgeType.IMPLEMENTS;
      for (ClassReference key : map.keySet()) {
        final PhpClass cls = getContainingClass(key);
        // References whose grandparent is not a class are skipped.
        if(cls != null) {
          result.add(new RelationshipInfo(cls.getFQN(), key.getFQN(), type, map.get(key)));
        }
      }
    }
    return result.toArray(new RelationshipInfo[result.size()]);
  }

  // Get the class that contains this element
  @Nullable
  private static PhpClass getContainingClass(PhpPsiElement ref) {
    // Walks two levels up, from the reference to its extends or implements list and then to the
    // class that declares it.
    final PsiElement p = ref.getParent();
    if(p != null) {
      final PsiElement cls = p.getParent();
      if(cls instanceof PhpClass) {
        return (PhpClass)cls;
      }
    }
    return null;
  }

  public PsiNamedElement findElementByFQN(Project project, String fqn) {
    // If several classes share the FQN, the first one the index returns is used; null when there
    // is none.
    final Collection<PhpClass> classes = PhpIndex.getInstance(project).getClassesByFQN(fqn);
    return !classes.isEmpty() ? classes.iterator().next() : null;
  }

  private static class PhpRefFilter extends PsiFilter<ClassReference> {
    private final IElementType myRole;

    public PhpRefFilter(IElementType role) {
      super(ClassReference.class);
      myRole = role;
    }

    @Override
    public boolean accept(ClassReference element) {
      final PsiElement parent = element.getParent();
      // Accepts a reference only when its direct parent has this filter's element type.
      return PhpPsiUtil.isOfType(parent, myRole);
    }

    @Override
    public boolean areEquivalent(ClassReference e1, ClassReference e2) {
      // Two references match only when both the referenced name and the enclosing class's FQN
      // agree; a reference with no enclosing class makes the pair non-equivalent through the
      // caught exception.
      try {
        return e1.getFQN().equals(e2.getFQN()) &&
               getContainingClass(e1).getFQN().equals(getContainingClass(e2).getFQN());
      }
      catch(NullPointerException e) {
        return false;
      }
      catch(ClassCastException cce) {
        return false;
      }
    }
  }

}
