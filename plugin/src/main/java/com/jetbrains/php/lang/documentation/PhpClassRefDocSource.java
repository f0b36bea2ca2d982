/*
 * Documents a reference to a class by resolving it once, at construction, and forwarding most
 * getters to a source for the resolved target. The forwarded getters include title, description,
 * parameters, return values, deprecation, version and package. getDeclaredIn always returns null.
 * Getters not overridden here, such as getThrows or isInternal, keep the base behavior for the
 * reference itself.
 */
package com.jetbrains.php.lang.documentation;

import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class PhpClassRefDocSource extends PhpDefaultDocSource {
  private ClassReference myClassRef;
  /**
   * Always set by the time the constructor returns, because resolveDelegate falls back to a
   * default source.
   */
  private PhpDocSource myDelegate;

  public PhpClassRefDocSource(ClassReference classRef, boolean isGenerationForRenderedDoc) {
    super(classRef, isGenerationForRenderedDoc);

    myClassRef = classRef;
    resolveDelegate();
  }

  private void resolveDelegate() {
    // Only the first resolved target is used. A class gets a class source and a method gets a
    // function source; anything else, or no result at all, falls through to the default below.
    final Collection<? extends PhpNamedElement> classes = myClassRef.resolveGlobal(false);
    if (classes.size() > 0) {
      final Object resolved = classes.toArray()[0];
      if (resolved instanceof PhpClass) {
        myDelegate = new PhpClassDocSource((PhpClass)resolved, myIsGenerationForRenderedDoc);
        return;
      }
      else if (resolved instanceof Method) {
        myDelegate = new PhpFunctionDocSource((Method)resolved, myIsGenerationForRenderedDoc);
        return;
      }
    }
    // The default source describes the reference element itself, so its title is the reference's
    // string form.
    myDelegate = new PhpDefaultDocSource(myClassRef, myIsGenerationForRenderedDoc);
  }

  @NotNull
  public String getTitle() {
    return myDelegate.getTitle();
  }

  @NotNull
  public String getDescription() {
    return myDelegate.getDescription();
  }

  public String getParameters() {
    return myDelegate.getParameters();
  }

  public String getReturnType() {
    return myDelegate.getReturnType();
  }

  public String getReturnDescription() {
    return myDelegate.getReturnDescription();
  }

  public boolean isDeprecated() {
    return myDelegate.isDeprecated();
  }

  public String getSince() {
    return myDelegate.getSince();
  }

  public String getUses() {
    return myDelegate.getUses();
  }

  public String getLinks() {
    return myDelegate.getLinks();
  }

  public String getSeeItems() {
    return myDelegate.getSeeItems();
  }

  public String getVersion() {
    return myDelegate.getVersion();
  }

  public String getPackage() {
    return myDelegate.getPackage();
  }

  public String getSubpackage() {
    return myDelegate.getSubpackage();
  }

  public String getDeclaredIn() {
    return null;
  }
}
