/*
 * Documents a reference to a class by resolving it and reusing the documentation of whatever it
 * points to. The constructor resolves the reference once, and the first result decides the
 * delegate: a class source for a class, a function source for a method, and otherwise a generic
 * source over the reference itself. Most getters forward to that delegate. Namespace, throws and
 * deprecation info are not overridden and keep the generic defaults, and declared-in is always
 * null.
 */
package com.jetbrains.php.lang.documentation;

import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class provides access to documentation inside class and interface references.
 */
public class PhpClassRefDocSource extends PhpDefaultDocSource {

    private ClassReference myClassRef;
    /**
     * Every path through resolveDelegate assigns this field, and the constructor runs
     * resolveDelegate right after the superclass call, so the getters use it without a null check.
     */
    private PhpDocSource myDelegate;

    public PhpClassRefDocSource(ClassReference element) {
        super(element);
        myClassRef = element;
        resolveDelegate();
    }

    private void resolveDelegate() {
        // When several declarations match, only the first element in the collection's iteration
        // order is used; an empty result falls through to the generic source.
        Collection<? extends PhpNamedElement> classes = myClassRef.resolveGlobal(false);

        if (classes.size() > 0) {
            Object resolved = classes.toArray()[0];

            if (resolved instanceof PhpClass) {
                myDelegate = new PhpClassDocSource((PhpClass) resolved);
                return;
            }

            if (resolved instanceof Method) {
                myDelegate = new PhpFunctionDocSource((Method) resolved);
                return;
            }
        }

        myDelegate = new PhpDefaultDocSource(myClassRef);
    }
    
    @Override
    @NotNull
    public String getTitle() {
        // For a reference that does not resolve to a class or method, this is the reference's own
        // toString text, supplied by the generic source.
        String title = myDelegate.getTitle();
        assert (title != null);
        return title;
    }

    @NotNull
    @Override
    public String getDescription() {
        String description = myDelegate.getDescription();
        assert (description != null);
        return description;
    }

    @Nullable
    @Override
    public String getParameters() {
        return myDelegate.getParameters();
    }

    @Nullable
    @Override
    public String getReturnType() {
        return myDelegate.getReturnType();
    }

    @Nullable
    @Override
    public String getReturnDescription() {
        return myDelegate.getReturnDescription();
    }

    @Override
    public boolean isDeprecated() {
        return myDelegate.isDeprecated();
    }

    @Nullable
    @Override
    public String getSince() {
        return myDelegate.getSince();
    }

    @Nullable
    @Override
    public String getUses() {
        return myDelegate.getUses();
    }

    @Nullable
    @Override
    public String getLinks() {
        return myDelegate.getLinks();
    }

    @Nullable
    @Override
    public String getSeeItems() {
        return myDelegate.getSeeItems();
    }

    @Nullable
    @Override
    public String getVersion() {
        return myDelegate.getVersion();
    }

    @Nullable
    @Override
    public String getPackage() {
        return myDelegate.getPackage();
    }

    @Nullable
    @Override
    public String getSubpackage() {
        return myDelegate.getSubpackage();
    }

    @Nullable
    public String getDeclaredIn() {
        return null;
    }

}
