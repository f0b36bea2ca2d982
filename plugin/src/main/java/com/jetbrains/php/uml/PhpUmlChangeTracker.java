/*
 * Works out what changed in PHP classes between two versions of a file, for a diagram of the
 * changes. Classes are the nodes, their fields and methods the node contents, and class references
 * in extends and implements lists the edges. For each group the tracker passes filters to
 * PsiChangeTracker, which pairs elements across the two files with each filter's areEquivalent and
 * reports a FileStatus per element. Matching is by fully qualified name throughout, and the node
 * map is computed once per tracker and then reused.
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

    /**
     * Two elements match when their FQNs are equal. A null element or a null FQN raises
     * NullPointerException, which counts as no match rather than failing the whole comparison.
     */
    private static boolean namedAreEquivalent(PhpNamedElement e1, PhpNamedElement e2) {
        try {
            return e1.getFQN().equals(e2.getFQN());
        } catch (NullPointerException npe) {
            return false;
        } catch (ClassCastException cce) {
            return false;
        }
    }

    /**
     * Every method is accepted, so whether a method counts as added, removed or kept depends only
     * on FQN matching.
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

    /**
     * Fields follow the same accept-all, FQN-matching rule.
     */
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
    /**
     * Java can't create a generic array directly, hence the raw array and the unchecked
     * suppression.
     */
    @SuppressWarnings("unchecked")
    private static final PsiFilter<PhpClass>[] NODE_FILTERS =
            new PsiFilter[]{CLASS_FILTER};

    @SuppressWarnings("unchecked")
    private static final PsiFilter<PsiNamedElement>[] CONTENT_FILTERS =
            new PsiFilter[]{FIELD_FILTER, METHOD_FILTER};

    /**
     * Each reference filter keeps only class references whose parent is the given list, so one
     * filter yields superclass edges and the other interface edges.
     */
    private static final PhpRefFilter EXTENDS_FILTER =
            new PhpRefFilter(PhpElementTypes.EXTENDS_LIST);
    private static final PhpRefFilter IMPLEMENTS_FILTER =
            new PhpRefFilter(PhpElementTypes.IMPLEMENTS_LIST);

    private static final PhpRefFilter[] REL_FILTERS =
            new PhpRefFilter[]{EXTENDS_FILTER, IMPLEMENTS_FILTER};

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

    public String getPresentableName(PsiNamedElement element) {
        return super.getPresentableName(element);
    }

    @Override
    public String getQualifiedName(PhpClass element, VirtualFile containingFile) {
        return element.getFQN();
    }

    /**
     * Methods and fields report their declared PHP type resolved to global names. Any other member
     * falls back to the base tracker.
     */
    public String getType(PsiNamedElement member) {
        PhpType type = null;

        if (member instanceof Method)
            type = ((Method) member).getType();
        else if (member instanceof Field)
            type = ((Field) member).getType();

        String typeStr = null;
        if (type != null)
            typeStr = type.global(member.getProject()).toStringResolved();
        else
            typeStr = super.getType(member);

        return typeStr;
    }
    
    /**
     * Cache for getNodeElements: it is filled on the first call and never refreshed, so it
     * reflects the files given to the constructor.
     */
    private Map<PhpClass, FileStatus> map = null;

    public Map<PhpClass, FileStatus> getNodeElements() {
    	if (map == null) {
    		map = new HashMap<PhpClass, FileStatus>();
    		
            for (PsiFilter<PhpClass> filter : getNodeFilters()) {
                // Results from each node filter are merged into one map; with the single class
                // filter, the map is exactly that filter's result.
                map.putAll(PsiChangeTracker.getElementsChanged(getAfter(), getBefore(), filter));
            }
    	}
    	
        return map;
    }

    public RelationshipInfo[] getRelationships() {
        List<RelationshipInfo> result = new ArrayList<RelationshipInfo>();
        for (PsiFilter<ClassReference> filter : getRelationshipFilters()) {
            Map<ClassReference, FileStatus> map =
                    PsiChangeTracker.getElementsChanged(getAfter(), getBefore(), filter);
            // The edge type is picked by filter identity, and anything other than EXTENDS_FILTER
            // is labelled implements, including any filter added to REL_FILTERS later.
            EdgeType type = (filter == EXTENDS_FILTER ? EdgeType.EXTENDS : EdgeType.IMPLEMENTS);
            for (ClassReference key : map.keySet()) {
                PhpClass cls = getContainingClass(key);
                // References with no enclosing class are dropped. Example: for class B extends A,
                // the reference A gives an EXTENDS edge from B's FQN to A's FQN, with the status
                // reported for that reference.
                if (cls != null) {
                    result.add(new RelationshipInfo(cls.getFQN(), key.getFQN(),
                            type, map.get(key)));
                }
            }
        }

        return result.toArray(new RelationshipInfo[result.size()]);
    }

    @Nullable
    private static PhpClass getContainingClass(PhpPsiElement ref) {
        // A reference sits inside an extends or implements list, which sits inside the class, so
        // the class is two parents up; any other shape gives null.
        PsiElement p = ref.getParent();
        if (p != null) {
            PsiElement cls = p.getParent();
            if (cls instanceof PhpClass)
                return (PhpClass) cls;
        }

        return null;
    }

    /**
     * Only classes are looked up here, so an interface's name gives null; the first match wins
     * when several share the FQN.
     */
    public PsiNamedElement findElementByFQN(Project project, String FQN) {
        Collection<PhpClass> classes =
                PhpIndex.getInstance(project).getClassesByFQN(FQN);
        return classes.isEmpty() ? null : classes.iterator().next();
    }

    private static class PhpRefFilter extends PsiFilter<ClassReference> {
        private final IElementType myRole;

        public PhpRefFilter(IElementType role) {
            super(ClassReference.class);
            myRole = role;
        }

        /**
         * A reference is accepted only when its direct parent has the filter's element type.
         */
        public boolean accept(ClassReference element) {
            PsiElement parent = element.getParent();
            return PhpPsiUtil.isOfType(parent, myRole);
        }

        /**
         * Two references match only if they name the same type and sit in classes with the same
         * FQN. A missing containing class throws NullPointerException, which is caught here as no
         * match.
         */
        public boolean areEquivalent(ClassReference e1, ClassReference e2) {
            try {
                return e1.getFQN().equals(e2.getFQN())
                        && getContainingClass(e1).getFQN().equals(getContainingClass(e2).getFQN());
            } catch (NullPointerException npe) {
                return false;
            } catch (ClassCastException cce) {
                return false;
            }
        }
    }
}
