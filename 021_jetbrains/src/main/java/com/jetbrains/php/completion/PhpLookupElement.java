/*
 * A completion item for a PHP named element. It is built either eagerly from a PSI element or
 * lazily from a name plus a stub index key. In the lazy case, getNamedElement resolves the element
 * through PhpIndex on the first real render and keeps the first match. The public presentation
 * fields are filled by updatePresentation and renderElement. Identity is the name (the FQN for
 * classes) plus the index id, so same-named items from different indexes stay distinct.
 * Variable-like names carry a leading "$", and both forms are offered for matching.
 */
package com.jetbrains.php.completion;

import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementPresentation;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiInvalidElementAccessException;
import com.intellij.psi.stubs.StubIndexKey;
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
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpClassIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpConstantIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpFieldIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpFunctionIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpNamespaceIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpVariableIndex;

import gnu.trove.THashSet;

import java.awt.Color;
import java.util.Collection;
import java.util.Set;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpLookupElement extends LookupElement {
  private static final Logger LOG = Logger.getInstance("#com.jetbrains.php.completion");

  /**
   * Called on insertion; when null, handleInsert does nothing.
   */
  public InsertHandler handler;
  public String lookupString = "";
  /**
   * Index key of the item. It is set by the name-based constructor or derived lazily in getId.
   */
  private ID myId;
  /**
   * Equality key: the lookup string, or getFQN for classes. It is never updated after
   * construction.
   */
  private String myFQN;
  @NotNull
  private Project myProject;
  public String typeText = "";
  public String tailText = "";
  public boolean bold = false;
  public Icon icon;
  /**
   * Null until resolved for name-based items; renderElement and getNamedElement fill it.
   */
  @Nullable
  public PhpNamedElement myNamedElement;
  /**
   * Cached match strings, built only for names starting with "$".
   */
  Set<String> lookupStrings;

  private static final boolean RENDER_TYPE_INFO = true;
  /**
   * Global type of the element, computed once on the first real render and reused.
   */
  PhpType myPhpType;
  /**
   * Id that getId assigns to parameters.
   */
  private static final ID PARAM_FAKE_KEY = ID.create("PARAM_FAKE_KEY");

  /**
   * No PSI lookup happens here. The project is kept for the later index lookup and type
   * resolution.
   */
  public PhpLookupElement(@NotNull String lookupString, @NotNull StubIndexKey indexId, Project project, InsertHandler handler) {
    this.lookupString = lookupString;
    this.myFQN = lookupString;
    this.myId = indexId;
    this.myProject = project;
    this.handler = handler;
  }

  /**
   * updatePresentation must run before myFQN is set, because myFQN reads the lookupString it
   * fills. The assertion catches an element whose getName returned null.
   */
  public PhpLookupElement(@NotNull PhpNamedElement e) {
    this.myNamedElement = e;
    this.myProject = e.getProject();
    updatePresentation();
    myFQN = e instanceof PhpClass ? ((PhpClass)e).getFQN() : lookupString;
    assert lookupString != null : e + e.getText();
  }

  /**
   * Refreshes the icon and name from the element. Variables, doc variables and parameters get a
   * "$" prefix, so a name "foo" becomes "$foo". An invalid element is rethrown with the element
   * and the current lookupString attached.
   */
  private void updatePresentation() {
    try {
      icon = myNamedElement.getIcon();
      lookupString = myNamedElement.getName();
      if (myNamedElement instanceof Variable || myNamedElement instanceof PhpDocVariable || myNamedElement instanceof Parameter) {
        lookupString = "$" + lookupString;
      }
    }
    catch (PsiInvalidElementAccessException e) {
      throw new RuntimeException("myNamedElement = " + myNamedElement + " '" + lookupString, e);
    }
  }

  @NotNull
  public Object getObject() {
    // Returns "" for an unresolved item to keep the @NotNull contract.
    return myNamedElement == null ? "" : myNamedElement;
  }

  @NotNull
  public String getLookupString() {
    return lookupString;
  }

  @Override
  public Set<String> getAllLookupStrings() {
    // Names without "$" use the default set. "$foo" yields {"$foo", "foo"}, so typing foo without
    // the dollar still matches.
    if (lookupString.length() == 0 || lookupString.charAt(0) != '$') {
      return super.getAllLookupStrings();
    }

    // The cached set is reused only once the element is resolved; unresolved items rebuild it on
    // each call.
    if (lookupStrings != null && myNamedElement != null) {
      return lookupStrings;
    }

    lookupStrings = new THashSet<String>(3);
    lookupStrings.add(lookupString);
    lookupStrings.add(lookupString.substring(1));
    return lookupStrings;
  }

  public void handleInsert(final InsertionContext context) {
    if (this.handler != null) {
      this.handler.handleInsert(context, this);
    }
  }

  public void renderElement(LookupElementPresentation presentation) {
    presentation.setItemText(getLookupString());

    // Only a real presentation triggers index resolution and type evaluation; otherwise cheap text
    // is used.
    if (presentation.isReal()) {
      if (myNamedElement == null) {
        myNamedElement = getNamedElement();
      }

      if (myNamedElement != null) {
        if (myNamedElement instanceof PhpClass) {
          typeText = "";
          final String namespaceName = ((PhpClass)myNamedElement).getNamespaceName();
          // Drops the first and last characters of the namespace name. Names of two characters or
          // fewer add no tail, and tailText keeps any earlier value.
          if (namespaceName.length() > 2) {
            tailText = " (" + namespaceName.substring(1, namespaceName.length() - 1) + ")";
          }
        } else {
          if (myPhpType == null) {
            myPhpType = myNamedElement.getType().global(myProject);
          }
          // A leading space separates the type from the item text, and the type is rendered
          // relative to "\".
          typeText = " " + myPhpType.toStringRelativized("\\");

          if (myNamedElement instanceof Function) {
            // For functions the tail shows the formatted parameter list.
            tailText = PhpPresentationUtil.formatParameters(null, ((Function)myNamedElement).getParameters()).toString();
          } else if (myNamedElement instanceof Constant) {
          }
        }
      }
    } else {
      // Without resolution, an unresolved item shows its own lookup string as type text.
      if (myNamedElement == null) {
        typeText = lookupString;
      } else {
        typeText = myNamedElement.getType().toString();
      }
    }

    presentation.setTailText(tailText, Color.GRAY);

    presentation.setItemTextBold(bold);
    // Empty type text, as set for classes, leaves the presentation's type text untouched.
    if (!StringUtil.isEmpty(typeText)) {
      presentation.setTypeText(typeText);
    }
    presentation.setIcon(icon);
  }

  @Nullable
  public PhpNamedElement getNamedElement() {
    // Resolves at most once. The branch matching myId queries PhpIndex by name and keeps the first
    // hit; variables are looked up without their "$".
    if (myNamedElement == null) {
      PhpIndex phpIndex = PhpIndex.getInstance(myProject);
      if (myNamedElement == null) {
        if (myId == PhpFunctionIndex.KEY) {
          Collection<Function> functions = phpIndex.getFunctionsByName(lookupString);
          if (functions.size() > 0) {
            myNamedElement = functions.iterator().next();
          }
        }
        if (myId == PhpClassIndex.KEY) {
          Collection<PhpClass> classes = phpIndex.getClassesByName(lookupString);
          if (classes.size() > 0) {
            myNamedElement = classes.iterator().next();
          }
        }
        if (myId == PhpConstantIndex.KEY) {
          Collection<Constant> constants = phpIndex.getConstantsByName(lookupString);
          if (constants.size() > 0) {
            myNamedElement = constants.iterator().next();
          }
        }
        if (myId == PhpVariableIndex.KEY) {
          String fqn = lookupString;
          if (fqn.length() > 0 && fqn.charAt(0) == '$') {
            fqn = fqn.substring(1);
          }
          Collection<Variable> variables = phpIndex.getVariablesByName(fqn);
          if (variables.size() > 0) {
            myNamedElement = variables.iterator().next();
          }
        }
        if (myId == PhpNamespaceIndex.KEY) {
          Collection<PhpNamespace> namespaces = phpIndex.getNamespacesByName(lookupString);
          if (namespaces.size() > 0) {
            myNamedElement = namespaces.iterator().next();
          }
        }
      }
      if (myNamedElement == null) {
        // With the element still unresolved, a missing id falls back to the variable key, so getId
        // returns it instead of reaching its assertions.
        LOG.warn("target element not found for lookupString = " + lookupString + " index=" + myId);

        if (myId == null) {
          myId = PhpVariableIndex.KEY;
        }
      } else {
        // May replace lookupString with the element's own name, "$"-prefixed for variables, while
        // myFQN keeps the original.
        updatePresentation();
      }
    }
    return myNamedElement;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }

    if (!(obj instanceof PhpLookupElement)) {
      return false;
    }

    final PhpLookupElement other = (PhpLookupElement)obj;
    // Ids are compared by identity. getId may compute and store myId as a side effect.
    return myFQN.equals(other.myFQN) && getId() == other.getId();
  }

  @Override
  public int hashCode() {
    // Uses the same two parts as equals, so equal items hash alike.
    return myFQN.hashCode() * 31 + getId().hashCode();
  }

  /**
   * Derives the id from the element kind on first use and caches it. With no id yet, the
   * assertions require a resolved element of one of the listed kinds.
   */
  ID getId() {
    if (myId != null) {
      return myId;
    }
    if (myNamedElement instanceof Function) {
      myId = PhpFunctionIndex.KEY;
    }
    else if (myNamedElement instanceof com.jetbrains.php.lang.psi.elements.Variable || myNamedElement instanceof PhpDocVariable) {
      myId = PhpVariableIndex.KEY;
    }
    else if (myNamedElement instanceof com.jetbrains.php.lang.psi.elements.Field) {
      myId = PhpFieldIndex.KEY;
    }
    else if (myNamedElement instanceof com.jetbrains.php.lang.psi.elements.Constant) {
      myId = PhpConstantIndex.KEY;
    }
    else if (myNamedElement instanceof com.jetbrains.php.lang.psi.elements.PhpClass) {
      myId = PhpClassIndex.KEY;
    } else if (myNamedElement instanceof Parameter) {
      myId = PARAM_FAKE_KEY;
    } else if (myNamedElement instanceof PhpNamespace) {
      myId = PhpNamespaceIndex.KEY;
    }

    assert myNamedElement != null;
    assert myId != null :myNamedElement.getClass().getName();

    return myId;
  }
}
