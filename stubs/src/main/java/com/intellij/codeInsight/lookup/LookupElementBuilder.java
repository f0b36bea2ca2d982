// Stand-in for the IDE platform's LookupElementBuilder: an immutable completion item built step by step.
package com.intellij.codeInsight.lookup;

import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.psi.PsiNamedElement;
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

  @Override
  public @NotNull String getLookupString() {
    return myLookupString;
  }

  public @NotNull LookupElementBuilder withPresentableText(@NotNull String presentableText) {
    return new LookupElementBuilder(myLookupString, presentableText, myTailText, myGrayTail, myIcon, myInsertHandler).keep(this);
  }

  public @NotNull LookupElementBuilder withTailText(@Nullable String tailText, boolean grayed) {
    return new LookupElementBuilder(myLookupString, myPresentableText, tailText, grayed, myIcon, myInsertHandler).keep(this);
  }

  public @NotNull LookupElementBuilder withTailText(@Nullable String tailText) {
    return withTailText(tailText, false);
  }

  public @NotNull LookupElementBuilder appendTailText(@NotNull String tailText, boolean grayed) {
    return withTailText(myTailText == null ? tailText : myTailText + tailText, grayed);
  }

  public @NotNull LookupElementBuilder withIcon(@Nullable Icon icon) {
    return new LookupElementBuilder(myLookupString, myPresentableText, myTailText, myGrayTail, icon, myInsertHandler).keep(this);
  }

  /** A renderer run later for costly presentation; nothing shows items here, so it is not kept. */
  public @NotNull LookupElementBuilder withExpensiveRenderer(@Nullable LookupElementRenderer<LookupElement> renderer) {
    return this;
  }

  /** Bold text is presentation only; nothing shows the item here. */
  public @NotNull LookupElementBuilder bold() {
    // Returns the same item, so isBold keeps its old value; the platform's bold() gives a copy set
    // bold, as withBoldness(true) does.
    return this;
  }

  /** Matching by prefix is left to the result set, which here takes every item. */
  public @NotNull LookupElementBuilder withCaseSensitivity(boolean caseSensitive) {
    return this;
  }

  /**
   * The handler is kept but never run, since this stub doesn't override handleInsert; the
   * platform's builder calls the handler when the item is chosen.
   */
  public @NotNull LookupElementBuilder withInsertHandler(@Nullable InsertHandler<LookupElement> insertHandler) {
    return new LookupElementBuilder(myLookupString, myPresentableText, myTailText, myGrayTail, myIcon, insertHandler).keep(this);
  }

  private Object myObject;
  private String myTypeText;
  private boolean myBold;

  private LookupElementBuilder keep(LookupElementBuilder from) {
    myObject = from.myObject;
    myTypeText = from.myTypeText;
    myBold = from.myBold;
    return this;
  }

  private LookupElementBuilder copy() {
    return new LookupElementBuilder(myLookupString, myPresentableText, myTailText, myGrayTail, myIcon, myInsertHandler).keep(this);
  }

  /** An item for an object, shown and matched under the given string. */
  public static @NotNull LookupElementBuilder create(@NotNull Object lookupObject, @NotNull String lookupString) {
    LookupElementBuilder builder = create(lookupString);
    builder.myObject = lookupObject;
    return builder;
  }

  public static @NotNull LookupElementBuilder create(@NotNull Object lookupObject) {
    String name = lookupObject instanceof PsiNamedElement ? ((PsiNamedElement)lookupObject).getName() : lookupObject.toString();
    return create(lookupObject, name == null ? "" : name);
  }

  /**
   * This stub sets no icon, while the platform's version takes the element's icon.
   */
  public static @NotNull LookupElementBuilder createWithIcon(@NotNull PsiNamedElement element) {
    return create(element);
  }

  @Override
  public @NotNull Object getObject() {
    return myObject != null ? myObject : myLookupString;
  }

  public @NotNull LookupElementBuilder withTypeText(@Nullable String typeText) {
    LookupElementBuilder builder = copy();
    builder.myTypeText = typeText;
    return builder;
  }

  /**
   * This stub drops the grayed flag; the platform's builder keeps it for rendering.
   */
  public @NotNull LookupElementBuilder withTypeText(@Nullable String typeText, boolean grayed) {
    return withTypeText(typeText);
  }

  public @NotNull LookupElementBuilder withBoldness(boolean bold) {
    LookupElementBuilder builder = copy();
    builder.myBold = bold;
    return builder;
  }

  /** Shows the presentable text, the tail and type texts and the icon that the builder was given. */
  @Override
  public void renderElement(@NotNull LookupElementPresentation presentation) {
    // This stub never passes the bold flag to the presentation; the platform's builder does.
    presentation.setItemText(myPresentableText);
    presentation.setTailText(myTailText, myGrayTail);
    presentation.setTypeText(myTypeText);
    presentation.setIcon(myIcon);
  }

  public @Nullable String getTypeText() {
    return myTypeText;
  }

  public boolean isBold() {
    return myBold;
  }
}
