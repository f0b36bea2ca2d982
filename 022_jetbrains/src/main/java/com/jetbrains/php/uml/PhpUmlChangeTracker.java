/*
 * Works out what changed in a PHP file between a before and an after version, for a diagram of
 * changes. Classes are the nodes, their fields and methods are the content, and extends and
 * implements references are the edges. Each kind of element is found through a PsiFilter passed to
 * PsiChangeTracker.getElementsChanged, which compares the two files. The filters match elements
 * across versions by fully qualified name, and relationship filters also require the same
 * containing class. Node results are computed once and cached for the tracker's lifetime, while
 * relationships are recomputed on every call.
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

    /**
     * Two elements match only when their fully qualified names are equal. A NullPointerException
     * or ClassCastException raised while reading or comparing either name is caught and treated as
     * no match, so the comparison returns false instead of throwing.
     */
    private static boolean namedAreEquivalent(PhpNamedElement e1, PhpNamedElement e2) {
        try {
           return e1.getFQN().equals(e2.getFQN());
        } catch (NullPointerException e) {
            return false;
        } catch (ClassCastException cce) {
            return false;
        }
    }

    /**
     * Accepts every method, so matching between the two versions depends only on the FQN
     * comparison.
     */
    private static final PsiFilter<Method> METHOD_FILTER = new PsiFilter<Method>(Method.class) {
        public boolean accept(Method element) {
            return true;
        }

        @Override
        public boolean areEquivalent(Method e1, Method e2) {
            return namedAreEquivalent(e1, e2);
        }
    };

    /**
     * Accepts every field, and matches fields across versions by FQN in the same way as methods.
     */
    private static final PsiFilter<Field> FIELD_FILTER = new PsiFilter<Field>(Field.class) {
        public boolean accept(Field element) {
            return true;
        }

        @Override
        public boolean areEquivalent(Field e1, Field e2) {
            return namedAreEquivalent(e1, e2);
        }
    };

    private static final PsiFilter<PhpClass> CLASS_FILTER = new PsiFilter<PhpClass>(PhpClass.class) {
        public boolean accept(PhpClass element) {
            return true;
        }

        @Override
        public boolean areEquivalent(PhpClass e1, PhpClass e2) {
            return namedAreEquivalent(e1, e2);
        }
    };

    /**
     * Node filters find classes and content filters find members. The content array is declared
     * raw so it can be returned as PsiFilter<PsiNamedElement>[] from getNodeContentFilters.
     */
    private static final PsiFilter<PhpClass>[] NODE_FILTERS = new PsiFilter[]{CLASS_FILTER};
    private static final PsiFilter[] CONTENT_FILTERS = new PsiFilter[]{FIELD_FILTER, METHOD_FILTER};

    /**
     * Each relationship filter keeps only the class references whose direct parent has the given
     * list element type. One filter therefore picks extends entries and the other picks implements
     * entries.
     */
    private static final PhpRefFilter EXTENDS_FILTER = new PhpRefFilter(PhpElementTypes.EXTENDS_LIST);
    private static final PhpRefFilter IMPLEMENTS_FILTER = new PhpRefFilter(PhpElementTypes.IMPLEMENTS_LIST);

    private static final PhpRefFilter[] REL_FILTERS = new PhpRefFilter[]{EXTENDS_FILTER, IMPLEMENTS_FILTER};


    public PhpUmlChangeTracker(Project project, PsiFile before, PsiFile after) {
        super(project, before, after);
    }

    public PsiFilter<PhpClass>[] getNodeFilters() {
        return NODE_FILTERS;
    }

    public PsiFilter<PsiNamedElement>[] getNodeContentFilters() {
        return CONTENT_FILTERS;
    }

    public PsiFilter<ClassReference>[] getRelationshipFilters() {
        return REL_FILTERS;
    }

    public String getPresentableName(PsiNamedElement e) {
      return super.getPresentableName(e);
    }

    /**
     * The containing file is not used; the class's own FQN serves as its qualified name.
     */
    public String getQualifiedName(PhpClass psiClass, final VirtualFile containingFile) {
        return psiClass.getFQN();
    }

    public String getType(final PsiNamedElement member) {
        PhpType type = null;
        if (member instanceof Method) {
          type = ((Method) member).getType();
        }
        else if (member instanceof Field) {
          type = ((Field) member).getType();
        }
        // Methods and fields report their PHP type, made global and resolved in the project. Any
        // other member, or a null type, falls back to the base class.
        return type == null ? super.getType(member) : type.global(member.getProject()).toStringResolved();
    }



    /**
     * Holds the result of getNodeElements. It is filled on the first call and the same map is
     * returned on every later call.
     */
    private Map<PhpClass, FileStatus> map = null;

    public Map<PhpClass, FileStatus> getNodeElements() {
        if (map == null) {
            map = new HashMap<PhpClass, FileStatus>();
            for (PsiFilter<PhpClass> filter : getNodeFilters()) {
                // The after file is passed before the before file. If there were several node
                // filters, a class found by a later filter would overwrite the status recorded by
                // an earlier one.
                map.putAll(PsiChangeTracker.getElementsChanged(getAfter(), getBefore(), filter));
            }

        }
        return map;
    }

    public ChangeTracker.RelationshipInfo[] getRelationships() {
        List<ChangeTracker.RelationshipInfo> result = new ArrayList<ChangeTracker.RelationshipInfo>();
        for (PsiFilter<ClassReference> filter : getRelationshipFilters()) {
            Map<ClassReference, FileStatus> map = PsiChangeTracker.getElementsChanged(getAfter(), getBefore(), filter);
            // Any filter other than EXTENDS_FILTER is treated as implements. This is correct
            // because REL_FILTERS holds just these two filters.
            ChangeTracker.EdgeType type = filter == EXTENDS_FILTER ? EdgeType.EXTENDS : EdgeType.IMPLEMENTS;
            for (ClassReference key : map.keySet()) {
                PhpClass cls = getContainingClass(key);
                // An edge needs a source class FQN, so a reference with no containing class is
                // skipped. Each kept edge runs from the containing class's FQN to the referenced
                // FQN and carries the reference's change status.
                if (cls != null) {
                    result.add(new ChangeTracker.RelationshipInfo(cls.getFQN(), key.getFQN(), type, map.get(key)));
                }
            }
        }
        return result.toArray(new ChangeTracker.RelationshipInfo[result.size()]);
    }

    // The reference sits in an extends/implements list whose parent is the class.
    @Nullable
    private static PhpClass getContainingClass(PhpPsiElement ref) {
        PsiElement p = ref.getParent();
        if (p != null) {
            PsiElement cls = p.getParent();
            if (cls instanceof PhpClass) {
                return (PhpClass)cls;
            }
        }
        return null;
    }

    /**
     * Looks up classes by FQN in the PHP index. It returns the first class when several share the
     * name, and null when none is found.
     */
    public PsiNamedElement findElementByFQN(final Project project, final String fqn) {
        final Collection<PhpClass> classes = PhpIndex.getInstance(project).getClassesByFQN(fqn);
        return !classes.isEmpty() ? classes.iterator().next() : null;
    }

    private static class PhpRefFilter extends PsiFilter<ClassReference> {

        public PhpRefFilter(IElementType role) {
            super(ClassReference.class);
            myRole = role;
        }

        public boolean accept(ClassReference element) {
            PsiElement parent = element.getParent();
            // Reads the parent's node without a null check, then compares that node's element type
            // with the role given to the constructor.
            return parent.getNode().getElementType() == myRole;
        }

        @Override
        public boolean areEquivalent(ClassReference e1, ClassReference e2) {
            try {
                // Two references match only when they name the same type and sit in classes with
                // the same FQN. If either reference has no containing class, the resulting
                // NullPointerException is caught and the references count as not equivalent.
                return e1.getFQN().equals(e2.getFQN()) &&
                       getContainingClass(e1).getFQN().equals(getContainingClass(e2).getFQN());
            } catch (NullPointerException e) {
               return false;
            } catch (ClassCastException cce) {
               return false;
            }
        }

        private final IElementType myRole;
    }

}
