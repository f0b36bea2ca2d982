/*
 * A general completion item for PHP named elements. It is built either from a name and a stub
 * index key, with the element looked up later, or from an already resolved element. On a real
 * render it resolves the element through getNamedElement, which queries PhpIndex by lookup string
 * for that key and takes the first hit. It then fills the type text, the tail text and the
 * strikeout from the element. Identity rests only on the FQN and the index id, and getId derives
 * the id from the element kind when none was given. Callers may set the public handler, tail text,
 * type text, bold flag and icon fields before rendering.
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

import java.util.Collection;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpLookupElement extends LookupElement {
  /**
   * Used only for the internal-mode warning when an index lookup finds nothing.
   */
  private static final Logger LOG = Logger.getInstance("#com.jetbrains.php.completion");
  @Nullable
  public InsertHandler handler;
  @NotNull
  public String lookupString = "";
  /**
   * Selects which PhpIndex query getNamedElement runs and forms half of the item's identity; getId
   * fills it lazily when the item was built from an element.
   */
  private ID myId;
  /**
   * Equality key: the given name for index-built items, the FQN for classes, and the element name
   * for other elements.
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
   * Source of the type text; when null it is computed from the resolved element on the first real
   * render.
   */
  PhpType myPhpType;

  /**
   * Id for parameters and use statements, so that getId still returns a non-null key for them.
   */
  private static final ID PARAM_FAKE_KEY = ID.create("PARAM_FAKE_KEY");

  /**
   * Use when you don't have a PhpNamedElement. getNamedElement performs search in the index (using lookupString and id)
   */
  public PhpLookupElement(@NotNull String name, @NotNull StubIndexKey indexKey, @NotNull Icon ico, PhpType phpType, @NotNull Project project, InsertHandler handler) {
    lookupString = name;
    myFQN = name;
    icon = ico;
    myId = indexKey;
    myPhpType = phpType;
    myProject = project;
    this.handler = handler;
  }

  /**
   * Without an icon or type, the icon stays null until a real render resolves the element and
   * updatePresentation copies its icon.
   */
  public PhpLookupElement(@NotNull String name, @NotNull StubIndexKey indexKey, @NotNull Project project, InsertHandler handler) {
    lookupString = name;
    myFQN = name;
    myId = indexKey;
    myProject = project;
    this.handler = handler;
  }

  public PhpLookupElement(@NotNull PhpNamedElement namedElement) {
    myNamedElement = namedElement;
    myProject = namedElement.getProject();
    // Runs before myFQN is set because non-class elements take their FQN from the lookup string it
    // assigns.
    updatePresentation();
    myFQN = (namedElement instanceof PhpClass) ? namedElement.getFQN() : lookupString;
  }

  private void updatePresentation() {
    assert myNamedElement != null;
    try {
      icon = myNamedElement.getIcon();
      lookupString = myNamedElement.getName();
    }
    catch (PsiInvalidElementAccessException e) {
      // Rewraps the failure with the element in the message so the stale element can be
      // identified.
      throw new RuntimeException("myNamedElement = " + myNamedElement + " '" + myNamedElement.getName(), e);
    }
    // The name must be non-null because lookupString is declared not null and drives equality.
    assert lookupString != null : myNamedElement + myNamedElement.getText();
  }

  @NotNull
  public Object getObject() {
    // The empty string stands in for the object while no element is resolved, keeping the result
    // non-null.
    Object o = myNamedElement == null ? "" : myNamedElement;
    return o;
  }

  @NotNull
  public String getLookupString() {
    return lookupString;
  }

  public void handleInsert(InsertionContext context) {
    if (handler != null) {
      handler.handleInsert(context, this);
    }
  }

  @Override
  public void renderElement(LookupElementPresentation presentation) {
    presentation.setItemText(getLookupString());

    // Index lookup and type computation happen only for a real presentation; otherwise only the
    // stored fields are shown.
    if (presentation.isReal()) {
      if (myNamedElement == null) {
        myNamedElement = getNamedElement();
      }

      if (myNamedElement != null) {
        if (myPhpType == null) {
          // Cached so later renders skip the type computation.
          myPhpType = myNamedElement.getType().global(myProject);
        }

        if (myNamedElement instanceof PhpNamedElement) {
          presentation.setStrikeout(myNamedElement.isDeprecated());
        }

        if (myNamedElement instanceof PhpClass) {
          typeText = "";
          String namespaceName = myNamedElement.getNamespaceName();
          // For a namespace such as "\Foo\" (length 5), the first and last characters are dropped,
          // giving " (Foo)"; the root "\" is too short and adds no tail.
          if (namespaceName.length() > 2) {
            tailText = " (" + namespaceName.substring(1, namespaceName.length() - 1) + ")";
          }
        }
        else {
          // Non-class elements show their type, relativized against the root namespace.
          typeText = myPhpType.toStringRelativized("\\");

          if (myNamedElement instanceof Function) {
            // Functions show their formatted parameter list as tail text, replacing any tail set
            // before.
            tailText = PhpPresentationUtil.formatParameters(null, ((Function)myNamedElement).getParameters()).toString();
          }
          else if (myNamedElement instanceof Constant) {
          }
        }
      }
    }

    // This is the fallback when the element could not be resolved or the render was not real but a
    // type was passed to the constructor.
    if (typeText.isEmpty() && myPhpType != null) {
      typeText = myPhpType.toStringRelativized("\\");
    }

    if (!tailText.isEmpty()) {
      presentation.setTailText(tailText, true);
    }

    if (bold) {
      presentation.setItemTextBold(true);
    }
    // Classes never get type text; their namespace is shown in the tail instead.
    if (!StringUtil.isEmpty(typeText) && !(myNamedElement instanceof PhpClass)) {

      presentation.setTypeText(typeText);
    }

    presentation.setIcon(icon);
  }

  @Nullable
  public PhpNamedElement getNamedElement() {
    // The lookup runs only while no element is known; after a hit the result is kept for all later
    // calls.
    if (myNamedElement == null) {
      PhpIndex index = PhpIndex.getInstance(myProject);

      if (myNamedElement == null) {
        // Each key picks its own index query, and when several elements share the name the first
        // one returned wins; other keys, such as the field index, find nothing here.
        if (myId == PhpFunctionIndex.KEY) {
          Collection<Function> items = index.getFunctionsByName(lookupString);
          if (items.size() > 0) {
            myNamedElement = items.iterator().next();
          }
        }
        if (myId == PhpClassIndex.KEY) {
          Collection<PhpClass> items = index.getClassesByName(lookupString);
          if (items.size() > 0) {
            myNamedElement = items.iterator().next();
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

      // A miss is logged only in internal mode and never for "this".
      if (myNamedElement == null) {
        if (!"this".equals(lookupString) && ApplicationManagerEx.getApplicationEx().isInternal()) {
          LOG.warn("target element not found for lookupString = " + lookupString + " index=" + myId);
        }
        // Defaulting to the variable key lets getId return early instead of reaching its
        // assertions with no element.
        if (myId == null) {
          myId = PhpVariableIndex.KEY;
        }
      }
      else {
        // Replaces the icon and lookup string with those of the found element.
        updatePresentation();
      }
    }

    return myNamedElement;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof PhpLookupElement)) return false;

    final PhpLookupElement that = (PhpLookupElement)o;

    // Items with the same name but different kinds, such as a function and a constant, stay
    // distinct because their ids differ.
    return myFQN.equals(that.myFQN) && getId() == that.getId();
  }

  @Override
  public int hashCode() {
    // Built from the same two values as equals, so equal items hash alike.
    return myFQN.hashCode() * 31 + getId().hashCode();
  }

  ID getId() {
    if (myId != null) {
      return myId;
    }

    // The id follows the element kind; a PhpDoc variable shares the variable index key.
    if (myNamedElement instanceof Function) {
      myId = PhpFunctionIndex.KEY;
    }
    else if (myNamedElement instanceof Variable || myNamedElement instanceof PhpDocVariable) {
      myId = PhpVariableIndex.KEY;
    }
    else if (myNamedElement instanceof Field) {
      myId = PhpFieldIndex.KEY;
    }
    else if (myNamedElement instanceof Constant) {
      myId = PhpConstantIndex.KEY;
    }
    else if (myNamedElement instanceof PhpClass) {
      myId = PhpClassIndex.KEY;
    }
    else if (myNamedElement instanceof Parameter) {
      myId = PARAM_FAKE_KEY;
    }
    else if (myNamedElement instanceof PhpUse) {
      myId = PARAM_FAKE_KEY;
    }
    else if (myNamedElement instanceof PhpNamespace) {
      myId = PhpNamespaceIndex.KEY;
    }

    // Reaching here needs a resolved element of one of the listed kinds; any other kind leaves the
    // id null and trips the assertion.
    assert myNamedElement != null;
    assert myId != null : myNamedElement.getClass().getName();

    return myId;
  }
}
