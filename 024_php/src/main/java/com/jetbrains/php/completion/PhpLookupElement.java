/*
 * Represents one PHP completion item, built either from a resolved PHP element or from a bare name
 * with an index key and project, in which case the element is looked up in PhpIndex on demand.
 * updatePresentation copies the icon and name from the element, adding a '$' prefix for variables
 * and parameters, and renderElement fills in the type, tail and strikeout text. Equality and
 * hashing use myFQN together with the index key, which getId works out from the element's kind
 * when no constructor supplied it. The resolved element, the key and the type are cached in fields
 * once found.
 */
package com.jetbrains.php.completion;

import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementPresentation;
import com.intellij.openapi.application.ex.ApplicationManagerEx;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiInvalidElementAccessException;
import com.intellij.psi.stubs.StubIndexKey;
import com.intellij.ui.JBColor;
import com.intellij.util.indexing.ID;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.PhpPresentationUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocVariable;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpClassIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpConstantIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpFieldIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpFunctionIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpNamespaceIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpVariableIndex;

import gnu.trove.THashSet;

import java.util.Collection;
import java.util.Set;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpLookupElement extends LookupElement {
  private static final Logger LOG = Logger.getInstance("#com.jetbrains.php.completion");

  @Nullable
  public InsertHandler handler;
  @NotNull
  public String lookupString = "";

  /**
   * Index key naming the item's kind; given by the name-based constructors, otherwise worked out
   * lazily in getId.
   */
  private ID myId;
  /**
   * Identity name for equals/hashCode: the given name, the class FQN for a PhpClass, or the
   * '$'-prefixed lookup string for other elements.
   */
  private String myFQN;

  @NotNull
  private Project myProject;
  @NotNull
  public String typeText = "";
  @NotNull
  public String tailText = "";
  public boolean bold = false;
  public Icon icon;
  @Nullable
  public PhpNamedElement myNamedElement;
  /**
   * Cached pair of '$'-prefixed and bare variable names built by getAllLookupStrings.
   */
  Set<String> lookupStrings;

  /**
   * May stay null until renderElement computes it globally from a resolved element.
   */
  PhpType myPhpType;

  /**
   * Key shared by parameters and use statements, which have no index key of their own, so that
   * getId can still return a non-null key for them.
   */
  private static final ID PARAM_FAKE_KEY = ID.create("PARAM_FAKE_KEY");

  /**
   * The name serves as both the lookup string and the identity; the element itself is resolved
   * later by getNamedElement using the key.
   */
  public PhpLookupElement(@NotNull String s, @NotNull StubIndexKey stubIndexKey, @NotNull Icon icon, PhpType type, @NotNull Project project, InsertHandler handler) {
    lookupString = s;
    myFQN = s;
    this.icon = icon;
    myId = stubIndexKey;
    myPhpType = type;
    myProject = project;
    this.handler = handler;
  }

  /**
   * No icon or type is set here, so the icon stays null until getNamedElement resolves the element
   * and updatePresentation fills it in.
   */
  public PhpLookupElement(@NotNull String s, @NotNull StubIndexKey stubIndexKey, @NotNull Project project, InsertHandler handler) {
    lookupString = s;
    myFQN = s;
    myId = stubIndexKey;
    myProject = project;
    this.handler = handler;
  }


  public PhpLookupElement(@NotNull PhpNamedElement element) {
    myNamedElement = element;
    myProject = myNamedElement.getProject();
    updatePresentation();
    // Must follow updatePresentation, because non-class elements take their identity from the
    // lookup string it sets, e.g. "$x" for variable x.
    myFQN = element instanceof PhpClass ? element.getFQN() : lookupString;
  }

  /**
   * Requires myNamedElement; access to an invalid PSI element is rethrown with the element's
   * description attached.
   */
  private void updatePresentation() {
    assert myNamedElement != null;

    try {
      icon = myNamedElement.getIcon();
      lookupString = myNamedElement.getName();
      if (myNamedElement instanceof Variable ||
          myNamedElement instanceof PhpDocVariable ||
          myNamedElement instanceof Parameter) {
        lookupString = "$" + lookupString;
      }
    } catch (PsiInvalidElementAccessException e) {
      throw new RuntimeException("myNamedElement = " + myNamedElement + " '" + myNamedElement.getName(), e);
    }
    assert lookupString != null : myNamedElement + myNamedElement.getText();

  }

  @NotNull
  @Override
  public Object getObject() {
    // Returns "" when nothing is resolved, so weighers that look for a PhpNamedElement treat the
    // item as unknown.
    return myNamedElement == null ? "" : myNamedElement;
  }

  @NotNull
  public String getLookupString() {
    return lookupString;
  }

  /**
   * For variables, both the name with and without the leading '$' are offered.
   *
   * @return collection of lookup strings, that can resolve to the same lookup element
   */
  @Override
  public Set<String> getAllLookupStrings() {

    // For "$count" the result is {"$count", "count"}, so typing either prefix matches; any other
    // string gets the single default entry.
    int length = lookupString.length();
    if (length == 0 || lookupString.charAt(0) != '$') {
      return super.getAllLookupStrings();
    }

    // The cache is reused only when an element is attached; otherwise a new set is built on every
    // call.
    if (lookupStrings != null && myNamedElement != null) {
      return lookupStrings;
    }

    lookupStrings = new THashSet<String>(3);

    lookupStrings.add(lookupString);
    lookupStrings.add(lookupString.substring(1));

    return lookupStrings;
  }

  public void handleInsert(InsertionContext insertionContext) {
    // Without a handler nothing happens on insertion beyond the default text replacement.
    if (handler != null) {
      handler.handleInsert(insertionContext, this);
    }
  }

  public void renderElement(LookupElementPresentation presentation) {
    presentation.setItemText(getLookupString());
    // Index lookup and type computation run only on a real presentation; other renders reuse
    // whatever fields were already set.
    if (presentation.isReal()) {
      if (myNamedElement == null) {
        myNamedElement = getNamedElement();
      }

      if (myNamedElement != null) {
        if (myPhpType == null) {
          myPhpType = myNamedElement.getType().global(myProject);
        }

        if (myNamedElement instanceof PhpNamedElement) {
          presentation.setStrikeout(((PhpNamedElement)myNamedElement).isDeprecated());
        }

        if (myNamedElement instanceof PhpClass) {
          typeText = "";
          String namespaceName = myNamedElement.getNamespaceName();
          // A namespace "\A\B\" yields the tail " (A\B)"; the root namespace "\" is too short and
          // leaves the tail unchanged.
          if (namespaceName.length() > 2) {
            tailText = " ("+  namespaceName.substring(1, namespaceName.length() - 1) + ")";
          }
        } else {
          typeText = myPhpType.toStringRelativized("\\");
          if (myNamedElement instanceof Function) {
            tailText = PhpPresentationUtil.formatParameters(null, ((Function)myNamedElement).getParameters()).toString();
          } else if (myNamedElement instanceof Constant) {
          }
        }
      }
    }

    // Fallback for items whose element could not be resolved but whose type was passed to the
    // constructor.
    if (typeText.isEmpty() && myPhpType != null && !(myNamedElement instanceof PhpClass)) {
      typeText = myPhpType.toStringRelativized("\\");
    }

    presentation.setTailText(tailText, JBColor.GRAY);
    presentation.setItemTextBold(bold);
    if (!StringUtil.isEmpty(typeText)) {
      presentation.setTypeText(typeText);
    }
    presentation
      .setIcon(icon);
  }

  @Nullable
  public PhpNamedElement getNamedElement() {
    // Takes the first hit from the index that matches myId; when there is no hit, the item stays
    // unresolved and null is returned.
    if (myNamedElement == null) {
      PhpIndex index = PhpIndex.getInstance(myProject);
      if (myNamedElement == null) {
        if (myId == PhpFunctionIndex.KEY) {
          Collection<Function> items = index.getFunctionsByName(lookupString);
          if (items.size() > 0) {
            myNamedElement = items.iterator().next();
          }
        }
        if (myId == PhpClassIndex.KEY) {
          Collection<PhpClass> items = index.getClassesByName(lookupString);
          if (items.size() > 0) {
            myNamedElement  = items.iterator().next();
          }
        }

        if (myId == PhpConstantIndex.KEY) {
          Collection<Constant> items = index.getConstantsByName(lookupString);
          if (items.size() > 0) {
            myNamedElement = items.iterator().next();
          }
        }
        if (myId == PhpVariableIndex.KEY) {
          String name = lookupString;
          // The variable index is keyed without the sigil, so "$x" is looked up as "x".
          if (name.length() > 0 && name.charAt(0) == '$') name = name.substring(1);
          Collection<Variable> items = index.getVariablesByName(name);
          if (items.size() > 0) {
            myNamedElement = items.iterator().next();
          }
        }
        if (myId == PhpNamespaceIndex.KEY) {
          Collection<PhpNamespace> items = index.getNamespacesByName(lookupString);
          if (items.size() > 0) {
            myNamedElement = items.iterator().next();
          }
        }
      }
      if (myNamedElement == null) {
        if (ApplicationManagerEx.getApplicationEx().isInternal()) {
          LOG.warn("target element not found for lookupString = " + lookupString + " index=" + myId);
        }
        if (myId == null) {
          // Gives getId a key to return, so equals and hashCode do not reach its assertions for an
          // unresolved item.
          myId = PhpVariableIndex.KEY;
        }
      } else {
        // Resolution can change the lookup string and sets the icon for items built from a name
        // alone.
        updatePresentation();
      }
    }

    return myNamedElement;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof PhpLookupElement)) return false;

    PhpLookupElement that = (PhpLookupElement) o;

    // The same name under different keys, such as a function and a constant both named FOO, gives
    // distinct items; getId may compute and cache the key here.
    return myFQN.equals(that.myFQN) && getId() == that.getId();

  }

  @Override
  public int hashCode() {
    return myFQN.hashCode() * 31 + getId().hashCode();
  }

  /**
   * Order of checks decides the key when an element matches several types; parameters and use
   * statements share the fake key.
   */
  ID getId() {
    if (myId != null) return myId;
    if (myNamedElement instanceof Function) {
      myId = PhpFunctionIndex.KEY;
    } else if (myNamedElement instanceof Variable || myNamedElement instanceof PhpDocVariable) {
      myId = PhpVariableIndex.KEY;
    } else if (myNamedElement instanceof Field) {
      myId = PhpFieldIndex.KEY;
    } else if (myNamedElement instanceof Constant) {
      myId = PhpConstantIndex.KEY;
    } else if (myNamedElement instanceof PhpClass) {
      myId = PhpClassIndex.KEY;
    } else if (myNamedElement instanceof Parameter) {
      myId = PARAM_FAKE_KEY;
    } else if (myNamedElement instanceof PhpUse) {
      myId = PARAM_FAKE_KEY;
    } else if (myNamedElement instanceof PhpNamespace) {
      myId = PhpNamespaceIndex.KEY;
    }

    // Reached only when no key was given, so an element must be attached to derive one.
    assert myNamedElement != null;
    assert myId != null : myNamedElement.getClass().getName();
    return myId;
  }
}
