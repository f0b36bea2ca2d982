// Stand-in for the IDE platform's InjectedLanguageManager: the files of other languages injected into the hosts of a file.
// As the IDE does, it runs the injectors registered under multiHostInjector in a META-INF/plugin.xml over the elements of
// each tree of the file (those of the classes an injector names); each injection is a file of its language, parsed from
// the places' prefixes, decoded host text and suffixes, and maps its offsets back to the hosts.
package com.intellij.lang.injection;

import com.intellij.lang.Language;
import com.intellij.lang.LanguageParserDefinitions;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeRegistry;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.ElementManipulators;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.psi.PsiManager;
import com.intellij.psi.SingleRootFileViewProvider;
import com.intellij.psi.impl.source.tree.injected.InjectedFileViewProvider;
import com.intellij.testFramework.LightVirtualFile;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class InjectedLanguageManager {
  private static final InjectedLanguageManager INSTANCE = new InjectedLanguageManager();

  /** One place of an injected file: host text decoded at [start, start + length) of the injected text. */
  private record Place(String prefix, String suffix, PsiLanguageInjectionHost host, TextRange rangeInsideHost, int start, int length)
    implements PsiLanguageInjectionHost.Shred {
    @Override
    public TextRange getHostRangeMarker() {
      return rangeInsideHost.shiftRight(host.getTextRange().getStartOffset());
    }

    @Override
    public TextRange getRange() {
      return new TextRange(start - prefix.length(), start + length + suffix.length());
    }

    @Override
    public String getPrefix() {
      return prefix;
    }

    @Override
    public String getSuffix() {
      return suffix;
    }

    /** The host file's offset of an offset in the injected text (in the prefix: the place's start, in the suffix: its end). */
    int toHost(int injectedOffset) {
      int decoded = Math.max(0, Math.min(injectedOffset - start, length));
      // As the IDE's escapers are used: an escaper answers offsets once it has decoded the range.
      com.intellij.psi.LiteralTextEscaper<?> escaper = host.createLiteralTextEscaper();
      escaper.decode(rangeInsideHost, new StringBuilder());
      return host.getTextRange().getStartOffset() + escaper.getOffsetInHost(decoded, rangeInsideHost);
    }
  }

  /** The places of each injected file. */
  private final Map<PsiFile, List<Place>> myPlaces = new WeakHashMap<>();
  /** The injected files of each file, with the text they were made from. */
  private final Map<PsiFile, Pair<String, List<PsiFile>>> myInjected = new WeakHashMap<>();
  /** The registered injectors. */
  private List<MultiHostInjector> myInjectors;

  public static InjectedLanguageManager getInstance(Project project) {
    return INSTANCE;
  }

  /** Visits each file injected in the host (probing up: or in the host that holds the element) with its places. */
  public void enumerateEx(PsiElement host, com.intellij.psi.PsiFile containingFile, boolean probeUp,
                          PsiLanguageInjectionHost.InjectedPsiVisitor visitor) {
    for (PsiFile injected : injectedFiles(containingFile)) {
      List<PsiLanguageInjectionHost.Shred> shreds = new ArrayList<>(myPlaces.get(injected));
      if (shreds.stream().anyMatch(place -> ((Place)place).host == host ||
                                            probeUp && com.intellij.psi.util.PsiTreeUtil.isAncestor(((Place)place).host, host, true))) {
        visitor.visit(injected, shreds);
      }
    }
  }

  public String getUnescapedText(PsiElement element) {
    return element.getText();
  }

  /** The host that the injected element lives in (for a file: its first place's); null outside injected files. */
  public PsiLanguageInjectionHost getInjectionHost(PsiElement element) {
    List<Place> places = element == null ? null : myPlaces.get(element.getContainingFile());
    if (places == null) return null;
    if (element instanceof PsiFile) return places.get(0).host;
    int offset = element.getTextRange().getStartOffset();
    for (Place place : places) {
      if (place.start <= offset && offset <= place.start + place.length) return place.host;
    }
    return null;
  }

  /** The file that holds the element, outside any injection. */
  public com.intellij.psi.PsiFile getTopLevelFile(PsiElement element) {
    PsiLanguageInjectionHost host = getInjectionHost(element.getContainingFile());
    return host == null ? element.getContainingFile() : host.getContainingFile();
  }

  /** The host file's offset of an offset in an injected file (the same offset outside injected files). */
  public int injectedToHost(PsiElement injectedContext, int injectedOffset) {
    List<Place> places = myPlaces.get(injectedContext.getContainingFile());
    if (places == null) return injectedOffset;
    for (Place place : places) {
      if (injectedOffset <= place.start + place.length + place.suffix.length()) return place.toHost(injectedOffset);
    }
    return places.get(places.size() - 1).toHost(injectedOffset);
  }

  /** The host range of a range in an injected file. */
  public com.intellij.openapi.util.TextRange injectedToHost(PsiElement injectedContext, com.intellij.openapi.util.TextRange injectedRange) {
    return new TextRange(injectedToHost(injectedContext, injectedRange.getStartOffset()),
                         injectedToHost(injectedContext, injectedRange.getEndOffset()));
  }

  /** The files injected into the host, each with its range in the host; null where nothing is injected there. */
  public java.util.List<com.intellij.openapi.util.Pair<PsiElement, com.intellij.openapi.util.TextRange>> getInjectedPsiFiles(PsiElement host) {
    List<Pair<PsiElement, TextRange>> result = new ArrayList<>();
    for (PsiFile injected : injectedFiles(host.getContainingFile())) {
      for (Place place : myPlaces.get(injected)) {
        if (place.host == host) result.add(Pair.create(injected, place.rangeInsideHost));
      }
    }
    return result.isEmpty() ? null : result;
  }

  /** The read-only ranges of an injected document: the prefixes and suffixes that the injection added. */
  public java.util.List<com.intellij.openapi.util.TextRange> getNonEditableFragments(com.intellij.injected.editor.DocumentWindow window) {
    List<TextRange> result = new ArrayList<>();
    for (Place place : window instanceof Window w ? myPlaces.getOrDefault(w.myFile, List.of()) : List.<Place>of()) {
      if (!place.prefix.isEmpty()) result.add(new TextRange(place.start - place.prefix.length(), place.start));
      if (!place.suffix.isEmpty()) result.add(TextRange.from(place.start + place.length, place.suffix.length()));
    }
    return result;
  }

  /** The document of an injected file, as the IDE's: a window on the document of the file on disk that holds it. */
  public final class Window extends com.intellij.openapi.editor.impl.DocumentImpl implements com.intellij.injected.editor.DocumentWindow {
    private final PsiFile myFile;

    public Window(PsiFile injected) {
      super(injected.getText());
      myFile = injected;
    }

    @Override
    public com.intellij.openapi.editor.Document getDelegate() {
      return com.intellij.psi.PsiDocumentManager.getInstance(myFile.getProject()).getDocument(getTopLevelFile(myFile));
    }

    @Override
    public int injectedToHost(int offset) {
      return InjectedLanguageManager.this.injectedToHost(myFile, offset);
    }

    @Override
    public int injectedToHostLine(int line) {
      return getDelegate().getLineNumber(injectedToHost(getLineStartOffset(line)));
    }
  }

  /** Whether the file is an injected fragment. */
  public boolean isInjectedFragment(com.intellij.psi.PsiFile file) {
    return myPlaces.containsKey(file);
  }

  /** The element of an injected file at the host file's offset, or null where no injected text is there. */
  public PsiElement findInjectedElementAt(@NotNull PsiFile hostFile, int hostDocumentOffset) {
    for (PsiFile injected : injectedFiles(hostFile)) {
      int offset = hostToInjected(injected, hostDocumentOffset);
      if (offset >= 0) return injected.findElementAt(offset);
    }
    return null;
  }

  /** The offset in the injected file of the host file's offset, or -1 where it is in none of the file's places (as the
   * IDE's injected document window maps it). */
  public int hostToInjected(@NotNull PsiFile injected, int hostOffset) {
    List<Place> places = myPlaces.get(injected);
    for (Place place : places == null ? List.<Place>of() : places) {
      for (int decoded = 0; decoded <= place.length; decoded++) {
        if (place.toHost(place.start + decoded) == hostOffset) return place.start + decoded;
      }
    }
    return -1;
  }

  /** Whether the element of an injected file lies wholly in the prefixes and suffixes the injection added. */
  public boolean isInPrefixOrSuffix(@NotNull PsiElement element) {
    List<Place> places = myPlaces.get(element.getContainingFile());
    if (places == null) return false;
    TextRange range = element.getTextRange();
    return places.stream().noneMatch(place -> range.intersects(new TextRange(place.start, place.start + place.length)));
  }

  /** As the IDE writes an edit of an injected file through to its host: the changed text goes into the host of the place it
   * lies in, as the host's element manipulator writes (and escapes) it or, without one, into the host file's document, and the
   * place then lies in the new host. */
  public synchronized void treeChanged(@NotNull PsiFile injected) {
    List<Place> places = myPlaces.get(injected);
    if (places == null) return;
    StringBuilder was = new StringBuilder();
    for (Place place : places) {
      place.host.createLiteralTextEscaper().decode(place.rangeInsideHost, was.append(place.prefix));
      was.append(place.suffix);
    }
    String now = injected.getText();
    int start = 0, end = 0, delta = now.length() - was.length();
    while (start < now.length() && start < was.length() && now.charAt(start) == was.charAt(start)) start++;
    while (end < Math.min(now.length(), was.length()) - start && now.charAt(now.length() - 1 - end) == was.charAt(was.length() - 1 - end)) end++;
    for (int i = 0; i < places.size(); i++) {
      Place place = places.get(i);
      if (start < place.start || was.length() - end > place.start + place.length) continue;
      int hostStart = place.host.getTextRange().getStartOffset(), hostLength = place.host.getTextLength();
      TextRange range = new TextRange(place.toHost(start) - hostStart, place.toHost(was.length() - end) - hostStart);
      if (ElementManipulators.getManipulator(place.host) != null) {
        ElementManipulators.handleContentChange(place.host, range, now.substring(start, now.length() - end));
      }
      else {
        // As the IDE's injected document writes it: the host file's document is edited and committed (a Blade template).
        com.intellij.psi.PsiDocumentManager documents = com.intellij.psi.PsiDocumentManager.getInstance(injected.getProject());
        com.intellij.openapi.editor.Document document = documents.getDocument(place.host.getContainingFile());
        document.replaceString(hostStart + range.getStartOffset(), hostStart + range.getEndOffset(), now.substring(start, now.length() - end));
        documents.commitDocument(document);
      }
      PsiLanguageInjectionHost host = (PsiLanguageInjectionHost)((com.intellij.psi.impl.source.tree.TreeElement)place.host.getNode()).getLatest().getPsi();
      int hostDelta = host.getTextLength() - hostLength;
      places.set(i, new Place(place.prefix, place.suffix, host, place.rangeInsideHost.grown(hostDelta), place.start, place.length + delta));
      // The other places of the same host (a template is one host) lie in it as it is now, those after the edit moved by it.
      for (int j = 0; j < places.size(); j++) {
        Place other = places.get(j), moved = new Place(other.prefix, other.suffix, other.host == place.host ? host : other.host,
          other.host == place.host && j > i ? other.rangeInsideHost.shiftRight(hostDelta) : other.rangeInsideHost, other.start + (j > i ? delta : 0), other.length);
        if (j != i) places.set(j, moved);
      }
      return;
    }
  }

  /** The files that the registered injectors inject into the trees of the file, made once for its text. */
  private synchronized List<PsiFile> injectedFiles(PsiFile file) {
    if (file == null || myPlaces.containsKey(file)) return List.of();
    Pair<String, List<PsiFile>> known = myInjected.get(file);
    if (known != null && known.first.equals(file.getText())) return known.second;
    List<PsiFile> result = new ArrayList<>();
    myInjected.put(file, Pair.create(file.getText(), result));
    Registrar registrar = new Registrar(file.getProject(), file.getName(), result);
    for (PsiFile tree : trees(file)) inject(tree, registrar);
    return result;
  }

  /** The trees of the file's languages that have a parser here. */
  public static @NotNull List<PsiFile> trees(@NotNull PsiFile file) {
    List<PsiFile> trees = new ArrayList<>();
    for (Language language : file.getViewProvider().getLanguages()) {
      PsiFile tree = LanguageParserDefinitions.INSTANCE.forLanguage(language) == null ? null : file.getViewProvider().getPsi(language);
      if (tree != null) trees.add(tree);
    }
    return trees;
  }

  private void inject(PsiElement element, Registrar registrar) {
    for (MultiHostInjector injector : injectors()) {
      if (injector.elementsToInjectIn().stream().anyMatch(type -> type.isInstance(element))) injector.getLanguagesToInject(registrar, element);
    }
    for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) inject(child, registrar);
  }

  private synchronized List<MultiHostInjector> injectors() {
    if (myInjectors == null) {
      myInjectors = new ArrayList<>();
      ClassLoader loader = InjectedLanguageManager.class.getClassLoader();
      for (org.w3c.dom.Element entry : com.intellij.ide.plugins.ExampleHost.descriptorEntries(loader, "multiHostInjector")) {
        myInjectors.add((MultiHostInjector)com.intellij.ide.plugins.ExampleHost.create("multiHostInjector", entry.getAttribute("implementation"), "", loader)
          .instanceOrFail());
      }
    }
    return myInjectors;
  }

  /** The view provider of an injected file. */
  private static final class ViewProvider extends SingleRootFileViewProvider implements InjectedFileViewProvider {
    ViewProvider(PsiManager manager, LightVirtualFile file, Language language) {
      super(manager, file, false, language);
    }
  }

  /** Collects the places of one injection at a time and makes its file when it is done. */
  private final class Registrar implements MultiHostRegistrar {
    private final Project myProject;
    private final String myName;
    private final List<PsiFile> myFiles;
    private Language myLanguage;
    private final List<Place> myCurrent = new ArrayList<>();
    private final StringBuilder myText = new StringBuilder();

    Registrar(Project project, String name, List<PsiFile> files) {
      myProject = project;
      myName = name;
      myFiles = files;
    }

    @Override
    public @NotNull MultiHostRegistrar startInjecting(@NotNull Language language) {
      myLanguage = language;
      myCurrent.clear();
      myText.setLength(0);
      return this;
    }

    @Override
    public @NotNull MultiHostRegistrar addPlace(String prefix, String suffix, @NotNull PsiLanguageInjectionHost host, @NotNull TextRange rangeInsideHost) {
      myText.append(prefix == null ? "" : prefix);
      int start = myText.length();
      host.createLiteralTextEscaper().decode(rangeInsideHost, myText);
      myCurrent.add(new Place(prefix == null ? "" : prefix, suffix == null ? "" : suffix, host, rangeInsideHost, start, myText.length() - start));
      myText.append(suffix == null ? "" : suffix);
      return this;
    }

    @Override
    public void doneInjecting() {
      // A dialect without a parser of its own (injectable PHP) is parsed by its base language's.
      Language language = myLanguage;
      while (language != null && LanguageParserDefinitions.INSTANCE.forLanguage(language) == null) language = language.getBaseLanguage();
      if (language == null || myCurrent.isEmpty()) return;
      // Its virtual file is of the language's file type, as the IDE's injected files are.
      Language parsed = language;
      FileType type = Arrays.stream(FileTypeRegistry.getInstance().getRegisteredFileTypes())
        .filter(t -> t instanceof LanguageFileType && ((LanguageFileType)t).getLanguage() == parsed).findFirst().orElse(null);
      String text = myText.toString();
      LightVirtualFile file = type == null ? new LightVirtualFile(myName, language, text) : new LightVirtualFile(myName, type, text);
      file.setLanguage(language);
      PsiFile injected = new ViewProvider(PsiManager.getInstance(myProject), file, language).getPsi(language);
      if (injected == null) return;
      myPlaces.put(injected, new ArrayList<>(myCurrent));
      myFiles.add(injected);
    }
  }
}
