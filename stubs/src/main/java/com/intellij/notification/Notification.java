// Stand-in for the IDE platform's Notification: a balloon message.
package com.intellij.notification;

import org.jetbrains.annotations.NotNull;

public class Notification {
  private final String myGroupId;
  private final String myTitle;
  private final String myContent;
  private final NotificationType myType;

  public Notification(@NotNull String groupId, @NotNull String title, @NotNull String content, @NotNull NotificationType type) {
    myGroupId = groupId;
    myTitle = title;
    myContent = content;
    myType = type;
  }

  private final java.util.List<com.intellij.openapi.actionSystem.AnAction> myActions = new java.util.ArrayList<>();
  private boolean myExpired;

  public Notification(@NotNull String groupId, @NotNull String content, @NotNull NotificationType type) {
    this(groupId, "", content, type);
  }

  private NotificationListener myListener;

  public Notification(@NotNull String groupId, @NotNull String title, @NotNull String content, @NotNull NotificationType type,
                      @org.jetbrains.annotations.Nullable NotificationListener listener) {
    this(groupId, title, content, type);
    myListener = listener;
  }

  public @org.jetbrains.annotations.Nullable NotificationListener getListener() {
    return myListener;
  }

  public Notification addAction(@NotNull com.intellij.openapi.actionSystem.AnAction action) {
    myActions.add(action);
    return this;
  }

  public java.util.List<com.intellij.openapi.actionSystem.AnAction> getActions() {
    return myActions;
  }

  public void expire() {
    myExpired = true;
  }

  public boolean isExpired() {
    return myExpired;
  }

  public @NotNull String getTitle() {
    return myTitle;
  }

  public @NotNull String getContent() {
    return myContent;
  }

  @Override
  public String toString() {
    return myType + " [" + myGroupId + "] " + myTitle + ": " + myContent;
  }

  /** Shows the notification (here: it is printed). */
  public void notify(@org.jetbrains.annotations.Nullable com.intellij.openapi.project.Project project) {
    Notifications.Bus.notify(this);
  }

  private boolean mySuggestionType;

  /** Marks the notification as a suggestion of something to do. */
  public Notification setSuggestionType(boolean suggestionType) {
    mySuggestionType = suggestionType;
    return this;
  }

  public Notification addActions(@NotNull java.util.Collection<? extends com.intellij.openapi.actionSystem.AnAction> actions) {
    for (com.intellij.openapi.actionSystem.AnAction action : actions) addAction(action);
    return this;
  }

  /** Adds a "don't ask again" option stored under the given id (no option is shown here). */
  public Notification configureDoNotAskOption(@NotNull String id, @NotNull String displayName) {
    return this;
  }

  /** Whether the notification may be shown for the project: not once the user chose "don't ask again" (never here). */
  public boolean canShowFor(@org.jetbrains.annotations.Nullable com.intellij.openapi.project.Project project) {
    return true;
  }

  /** Sets the icon shown with the notification (none is drawn here). */
  public Notification setIcon(javax.swing.Icon icon) {
    return this;
  }
}
