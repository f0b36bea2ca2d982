/*
 * A completion item for one PHP class. The item text is the class name and the icon is the class
 * icon. When the flag is set, the namespace appears as gray tail text in parentheses. The lookup
 * string, the set of all lookup strings and the tail text are each computed on first request and
 * cached in a field. Insertion goes to the optional handler. Equality and hashing combine the
 * class, the flag, the handler and those derived strings.
 */
package com.jetbrains.php.completion;

import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementPresentation;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.JBColor;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpClassLookupElement extends LookupElement {
  @NotNull
  private final PhpClass myClass;
  /**
   * Chooses whether the tail text shows the class namespace; when false the tail text is always
   * the empty string.
   */
  private final boolean myShowNamespace;
  @Nullable
  private final InsertHandler<LookupElement> myInsertHandler;

  /**
   * Null until the first getLookupString call, then holds the class name read at that moment.
   */
  @Nullable
  private String myLookupString;
  @Nullable
  private Set<String> myAllLookupStrings;
  @Nullable
  private String myTailText;

  public PhpClassLookupElement(@NotNull PhpClass phpClass, boolean showNamespace, @Nullable InsertHandler<LookupElement> insertHandler) {
    myClass = phpClass;
    myShowNamespace = showNamespace;
    myInsertHandler = insertHandler;
  }

  @NotNull
  public String getLookupString() {
    // Read once and cached, so a later change to the class name is not reflected in this item.
    if (myLookupString == null) {
      myLookupString = myClass.getName();
    }

    return myLookupString;
  }

  @NotNull
  @Override
  public Set<String> getAllLookupStrings() {
    if (myAllLookupStrings == null) {
      // The set holds only the class name, so the item can be matched by that one string alone.
      myAllLookupStrings = Collections.singleton(getLookupString());
    }

    return myAllLookupStrings;
  }

  @NotNull
  public PhpClass getObject() {
    return myClass;
  }

  @Override
  public void renderElement(@NotNull LookupElementPresentation presentation) {
    presentation.setItemText(getLookupString());

    final String tailText = getTailText();
    // An empty tail leaves the presentation's tail untouched instead of setting a blank gray text.
    if (!StringUtil.isEmpty(tailText)) {
      presentation.setTailText(tailText, JBColor.GRAY);
    }

    presentation.setIcon(myClass.getIcon());
  }

  @NotNull
  private String getTailText() {
    if (myTailText == null) {
      if (myShowNamespace) {
        // If this yields Foo\Bar, the tail becomes " (Foo\Bar)"; an empty name falls through to
        // the empty tail.
        final String namespaceName = PhpLangUtil.toName(myClass.getNamespaceName());
        if (!StringUtil.isEmpty(namespaceName)) {
          myTailText = " (" + namespaceName + ")";
        }
        else {
          // The empty string, not null, marks the cache as filled, so the check above succeeds
          // only once and the method keeps its non-null result.
          myTailText = "";
        }
      }
      else {
        myTailText = "";
      }
    }

    return myTailText;
  }

  public void handleInsert(InsertionContext context) {
    // With no handler, completion inserts the lookup string and does nothing more.
    if (myInsertHandler != null) {
      myInsertHandler.handleInsert(context, this);
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    PhpClassLookupElement element = (PhpClassLookupElement)o;

    if (myShowNamespace != element.myShowNamespace) return false;
    // The lazily cached strings take part in equals and hashCode through their getters, so the
    // result does not depend on whether a cache has been filled yet.
    if (!getAllLookupStrings().equals(element.getAllLookupStrings())) {
      return false;
    }
    if (!myClass.equals(element.myClass)) return false;
    if (myInsertHandler != null ? !myInsertHandler.equals(element.myInsertHandler) : element.myInsertHandler != null) return false;
    if (!getLookupString().equals(element.getLookupString())) return false;
    if (!getTailText().equals(element.getTailText())) return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Each part is folded in with the usual factor of 31, and the getters fill any empty caches so
    // equal items hash alike.
    int result = myClass.hashCode();
    result = 31 * result + (myShowNamespace ? 1 : 0);
    result = 31 * result + (myInsertHandler != null ? myInsertHandler.hashCode() : 0);
    result = 31 * result + getLookupString().hashCode();
    result = 31 * result + getAllLookupStrings().hashCode();
    result = 31 * result + getTailText().hashCode();
    return result;
  }
}
