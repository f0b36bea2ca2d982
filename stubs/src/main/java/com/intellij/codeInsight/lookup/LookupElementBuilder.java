// Stand-in for the IDE platform's LookupElementBuilder: an immutable completion item built step by step.
package com.intellij.codeInsight.lookup;

import com.intellij.codeInsight.completion.InsertHandler;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

public final class LookupElementBuilder extends LookupElement {
  private final String myLookupString;
  private final String myPresentableText;
  private final String myTailText;
  private final boolean myGrayTail;
  private final Icon myIcon;
  private final InsertHandler<LookupElement> myInsertHandler;
  private Object myObject;
  private String myTypeText;

  private LookupElementBuilder(String lookupString, String presentableText, String tailText, boolean grayTail, Icon icon,
                               InsertHandler<LookupElement> insertHandler) {
    myLookupString = lookupString;
    myPresentableText = presentableText;
    myTailText = tailText;
    myGrayTail = grayTail;
    myIcon = icon;
    myInsertHandler = insertHandler;
  }

  public static @NotNull LookupElementBuilder create(@NotNull String lookupString) {
    return new LookupElementBuilder(lookupString, lookupString, null, false, null, null);
  }

  /** An item for an object, shown and inserted as the given string. */
  public static @NotNull LookupElementBuilder create(@NotNull Object object, @NotNull String lookupString) {
    LookupElementBuilder builder = create(lookupString);
    builder.myObject = object;
    return builder;
  }

  /** An item for a named element, shown and inserted as its name. */
  public static @NotNull LookupElementBuilder create(@NotNull com.intellij.psi.PsiNamedElement element) {
    String name = element.getName();
    return create(element, name == null ? "" : name);
  }

  /** The object the item stands for (its lookup string when none was given). */
  public @NotNull Object getObject() {
    return myObject != null ? myObject : myLookupString;
  }

  public String getTypeText() {
    return myTypeText;
  }

  public @NotNull LookupElementBuilder withTypeText(@Nullable String typeText) {
    return withTypeText(typeText, false);
  }

  public @NotNull LookupElementBuilder withTypeText(@Nullable String typeText, boolean grayed) {
    LookupElementBuilder copy = copy(myPresentableText, myTailText, myGrayTail, myIcon, myInsertHandler);
    copy.myTypeText = typeText;
    return copy;
  }

  /** Bold text is presentation only; nothing shows the item here. */
  public @NotNull LookupElementBuilder withBoldness(boolean bold) {
    return this;
  }

  private LookupElementBuilder copy(String presentableText, String tailText, boolean grayTail, Icon icon,
                                    InsertHandler<LookupElement> insertHandler) {
    LookupElementBuilder copy = new LookupElementBuilder(myLookupString, presentableText, tailText, grayTail, icon, insertHandler);
    copy.myObject = myObject;
    copy.myTypeText = myTypeText;
    return copy;
  }

  @Override
  public @NotNull String getLookupString() {
    return myLookupString;
  }

  public @NotNull LookupElementBuilder withPresentableText(@NotNull String presentableText) {
    return copy(presentableText, myTailText, myGrayTail, myIcon, myInsertHandler);
  }

  public @NotNull LookupElementBuilder withTailText(@Nullable String tailText, boolean grayed) {
    return copy(myPresentableText, tailText, grayed, myIcon, myInsertHandler);
  }

  public @NotNull LookupElementBuilder appendTailText(@NotNull String tailText, boolean grayed) {
    return withTailText(myTailText == null ? tailText : myTailText + tailText, grayed);
  }

  public @NotNull LookupElementBuilder withIcon(@Nullable Icon icon) {
    return copy(myPresentableText, myTailText, myGrayTail, icon, myInsertHandler);
  }

  /** Bold text is presentation only; nothing shows the item here. */
  public @NotNull LookupElementBuilder bold() {
    return this;
  }

  /** Matching by prefix is left to the result set, which here takes every item. */
  public @NotNull LookupElementBuilder withCaseSensitivity(boolean caseSensitive) {
    return this;
  }

  public @NotNull LookupElementBuilder withInsertHandler(@Nullable InsertHandler<LookupElement> insertHandler) {
    return copy(myPresentableText, myTailText, myGrayTail, myIcon, insertHandler);
  }
}
