// Stand-in for the IDE platform's Language: a registry of languages by id, with base languages and dialects.
package com.intellij.lang;

import com.intellij.openapi.fileTypes.LanguageFileType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class Language {
  private static final Map<Class<? extends Language>, Language> ourByClass = new LinkedHashMap<>();
  private static final Map<String, Language> ourById = new LinkedHashMap<>();

  /** The language that stands for every language. */
  public static final Language ANY = new Language("") { };

  private final String myID;
  private final Language myBaseLanguage;
  private final String[] myMimeTypes;
  private final List<Language> myDialects = new ArrayList<>();

  protected Language(@NotNull String id) {
    this(id, new String[0]);
  }

  protected Language(@NotNull String id, @NotNull String... mimeTypes) {
    this(null, id, mimeTypes);
  }

  protected Language(@Nullable Language baseLanguage, @NotNull String id, @NotNull String... mimeTypes) {
    myID = id;
    myBaseLanguage = baseLanguage;
    myMimeTypes = mimeTypes;
    synchronized (ourByClass) {
      Class<? extends Language> cls = getClass();
      // A second instance of one class keeps the first as the registered one.
      ourByClass.putIfAbsent(cls, this);
      ourById.putIfAbsent(id, this);
    }
    if (baseLanguage != null) {
      synchronized (baseLanguage.myDialects) {
        baseLanguage.myDialects.add(this);
      }
    }
  }

  @NotNull
  public static Collection<Language> getRegisteredLanguages() {
    synchronized (ourByClass) {
      return Collections.unmodifiableList(new ArrayList<>(ourById.values()));
    }
  }

  @SuppressWarnings("unchecked")
  @Nullable
  public static <T extends Language> T findInstance(@NotNull Class<T> klass) {
    synchronized (ourByClass) {
      Language found = ourByClass.get(klass);
      if (found != null) return (T)found;
    }
    try {
      // Loading the class runs its static initialiser, which registers the instance.
      Class.forName(klass.getName(), true, klass.getClassLoader());
    }
    catch (ClassNotFoundException ignored) {
    }
    synchronized (ourByClass) {
      return (T)ourByClass.get(klass);
    }
  }

  @Nullable
  public static Language findLanguageByID(@Nullable String id) {
    if (id == null) return null;
    // The SQL plug-in's dialects are languages from the IDE's start; its stand-in loads them when first asked.
    com.intellij.database.util.DbSqlUtil.ensureSqlDialectsLoaded();
    synchronized (ourByClass) {
      return ourById.get(id);
    }
  }

  @NotNull
  public String getID() {
    return myID;
  }

  @NotNull
  public String getDisplayName() {
    return myID;
  }

  @Nullable
  public Language getBaseLanguage() {
    return myBaseLanguage;
  }

  @NotNull
  public List<Language> getDialects() {
    synchronized (myDialects) {
      return new ArrayList<>(myDialects);
    }
  }

  @NotNull
  public String[] getMimeTypes() {
    return myMimeTypes;
  }

  public boolean isCaseSensitive() {
    return false;
  }

  /**
   * Always null in this stub; the platform's Language looks up the file type registered for the
   * language.
   */
  @Nullable
  public LanguageFileType getAssociatedFileType() {
    return null;
  }

  public final boolean is(@Nullable Language another) {
    return this == another;
  }

  public final boolean isKindOf(@NotNull Language another) {
    for (Language l = this; l != null; l = l.getBaseLanguage()) {
      if (l.equals(another)) return true;
    }
    return false;
  }

  public final boolean isKindOf(@Nullable String anotherLanguageId) {
    for (Language l = this; l != null; l = l.getBaseLanguage()) {
      if (l.getID().equals(anotherLanguageId)) return true;
    }
    return false;
  }

  @Override
  public String toString() {
    return "Language: " + myID;
  }
}
