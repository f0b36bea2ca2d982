// Stand-in for the IDE that loads a plug-in: the short example host. It reads every
// META-INF/plugin.xml on the class path and creates each class that the descriptor names, as the
// IDE would, and says for each whether it loaded. "inspect" followed by files or folders opens them in the project
// (file types and parsers as plugin.xml registers them) and runs on each file the registered local inspections that
// are on by default for its language (on the fly, where available for the file), the registered annotators and the
// parser's errors that the registered error filters let through, printing what they report; "format" followed by
// a file prints it reformatted through CodeStyleManager (the registered pre- and post-format processors around the formatter
// registered for its language), with the default code style; "complete"
// followed by a file and an offset prints the completion variants that the contributors registered for its language
// offer there; "fix" followed by a file, line:column and a name prints the file after that quick fix or intention ran
// there (then each other file it changed); "goto" followed by a file and an offset prints where the reference there leads. Each command opens in the
// project what it is given ("inspect", "complete" and "goto": the folder the host runs in, or the file's folder where the
// file is elsewhere), and the project's indexes read those files.
// As in the IDE, inspect, complete and goto also reach into the files of other languages injected into a file
// (see HostInjections).
// "run" (HostRun) runs a file, the test at a line of it or a folder, with the run configuration made for that place, or a stored
// run configuration by its name. "phing" (HostPhing) runs a build file's target as the Phing tool window does.
// "inspect" also runs the registered external annotators (HostExternalAnnotators), e.g. the quality tools that the
// project's inspection profile switches on. "action" (HostAction) performs a registered action on a file. "debug"
// (HostDebug) debugs a file with a breakpoint on a line or an exception, stepping and evaluating at the stops.
package com.intellij.ide.plugins;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;

public final class ExampleHost {
  /** The attributes under which a descriptor names a class that the IDE creates. */
  private static final Set<String> CLASS_ATTRIBUTES =
    Set.of("implementationClass", "implementation", "serviceImplementation", "class", "instance", "factoryClass", "provider",
           "extenderClass");

  /** One class that a descriptor names: the element that names it, and what creating it gave. */
  public record Loaded(@NotNull String element, @NotNull String className, Object instance, Throwable error) {
    public boolean ok() {
      return error == null;
    }

    /** The instance, failing where the class could not be created. */
    public @NotNull Object instanceOrFail() {
      if (!ok()) throw new IllegalStateException("Cannot create " + className, error);
      return instance;
    }
  }

  /** The project the host opens: the folder it was started in, or the folder that holds what it is given. */
  private static HostProject PROJECT = new HostProject(java.nio.file.Path.of(""));

  private ExampleHost() {
  }

  /** The project the host opens, e.g. for a test to set what its settings say (the PHP language level). */
  public static @NotNull HostProject project() {
    return PROJECT;
  }

  public static void main(String[] args) throws Exception {
    // As the IDE when its project closes: the settings that the command changed are saved once it ends.
    Runtime.getRuntime().addShutdownHook(new Thread(() -> com.intellij.openapi.application.ApplicationManager.getApplication().saveAll()));
    if (args.length > 0 && args[0].equals("inspect")) {
      List<String> paths = List.of(args).subList(1, args.length);
      System.exit(inspect(paths.isEmpty() ? List.of(".") : paths, ExampleHost.class.getClassLoader(), System.out) >= 0 ? 0 : 1);
    }
    if (args.length == 2 && args[0].equals("format")) {
      System.out.print(format(args[1]));
      System.exit(0);
    }
    if (args.length == 3 && args[0].equals("complete")) {
      complete(args[1], Integer.parseInt(args[2]), ExampleHost.class.getClassLoader()).forEach(System.out::println);
      System.exit(0);
    }
    if (args.length == 4 && args[0].equals("fix")) {
      System.out.print(fix(args[1], args[2], args[3], ExampleHost.class.getClassLoader()));
      System.exit(0);
    }
    if (args.length == 4 && args[0].equals("rename")) {
      System.out.print(HostRename.rename(args[1], Integer.parseInt(args[2]), args[3]));
      System.exit(0);
    }
    if (args.length >= 3 && args.length <= 5 && args[0].equals("action")) {
      if (args.length == 5) com.intellij.openapi.ui.DialogWrapper.typedByUser = args[4];
      System.out.print(HostAction.perform(args[1], args[2], args.length >= 4 ? args[3] : null, ExampleHost.class.getClassLoader()));
      System.exit(0);
    }
    if (args.length == 3 && args[0].equals("goto")) {
      gotoTargets(args[1], Integer.parseInt(args[2])).forEach(System.out::println);
      System.exit(0);
    }
    if (args.length == 3 && (args[0].equals("doc") || args[0].equals("implementations"))) {
      int offset = Integer.parseInt(args[2]);
      System.out.println(args[0].equals("doc") ? HostDoc.doc(args[1], offset) : String.join("\n", HostDoc.implementations(args[1], offset)));
      System.exit(0);
    }
    if (args.length == 3 && args[0].equals("usages")) {
      HostDoc.usages(args[1], Integer.parseInt(args[2])).forEach(System.out::println);
      System.exit(0);
    }
    if ((args.length == 2 || args.length == 3) && args[0].equals("run")) {
      System.exit(HostRun.run(args[1], args.length == 3 ? args[2] : null, ExampleHost.class.getClassLoader()));
    }
    if ((args.length == 2 || args.length == 3) && args[0].equals("phing")) {
      System.out.print(HostPhing.run(args[1], args.length == 3 ? args[2] : null, ExampleHost.class.getClassLoader()));
      System.exit(0);
    }
    if (args.length >= 5 && args[0].equals("listen") && List.of(args).contains("--")) {
      int end = List.of(args).indexOf("--");
      System.exit(HostDebug.listen(args[1], args[2], List.of(args).subList(3, end), List.of(args).subList(end + 1, args.length),
                                   ExampleHost.class.getClassLoader()));
    }
    if (args.length >= 3 && args[0].equals("debug")) {
      System.exit(HostDebug.debug(args[1], args[2], List.of(args).subList(3, args.length), ExampleHost.class.getClassLoader()));
    }
    List<Loaded> loaded = loadAll(ExampleHost.class.getClassLoader());
    int failed = report(loaded, System.out);
    System.exit(failed == 0 ? 0 : 1);
  }

  /** Opens the project that holds the file (see openFolderOf), and gives the file's PSI (null where no registered
   * language reads it). */
  public static com.intellij.psi.PsiFile openFile(@NotNull java.nio.file.Path file) throws java.io.IOException {
    openFolderOf(file);
    // The user opened the project, so it is among the open (and trusted) ones.
    com.intellij.openapi.project.ProjectManager projects = com.intellij.openapi.project.ProjectManager.getInstance();
    if (!List.of(projects.getOpenProjects()).contains(PROJECT)) projects.addOpenProject(PROJECT);
    return psiFile(file);
  }

  /** Prints each class with whether it loaded; returns how many did not. */
  public static int report(@NotNull List<Loaded> loaded, @NotNull PrintStream out) {
    int failed = 0;
    for (Loaded l : loaded) {
      if (l.ok()) {
        out.println("loaded  " + l.className() + "  (" + l.element() + ")");
      }
      else {
        failed++;
        out.println("FAILED  " + l.className() + "  (" + l.element() + "): " + l.error());
      }
    }
    out.println(loaded.size() - failed + " loaded, " + failed + " failed");
    return failed;
  }

  /** The elements named tag in every META-INF/plugin.xml that the loader sees, descriptor by descriptor, in the order their
   * "order" attributes give. */
  public static @NotNull List<Element> descriptorEntries(@NotNull ClassLoader loader, @NotNull String tag) {
    List<Element> result = new ArrayList<>();
    try {
      Enumeration<URL> descriptors = loader.getResources("META-INF/plugin.xml");
      while (descriptors.hasMoreElements()) {
        try (InputStream in = descriptors.nextElement().openStream()) {
          org.w3c.dom.NodeList entries = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName(tag);
          for (int i = 0; i < entries.getLength(); i++) result.add((Element)entries.item(i));
        }
      }
    }
    catch (Exception e) {
      throw new IllegalStateException("Cannot read the <" + tag + "> entries of the plug-ins", e);
    }
    return com.intellij.openapi.extensions.LoadingOrder.sort(result);
  }

  /** Reads every META-INF/plugin.xml that the loader sees and creates each class named there. */
  public static @NotNull List<Loaded> loadAll(@NotNull ClassLoader loader) throws Exception {
    List<Loaded> result = new ArrayList<>();
    Enumeration<URL> descriptors = loader.getResources("META-INF/plugin.xml");
    while (descriptors.hasMoreElements()) {
      URL url = descriptors.nextElement();
      try (InputStream in = url.openStream()) {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        collect(root, loader, result);
      }
    }
    return result;
  }

  private static void collect(@NotNull Element element, @NotNull ClassLoader loader, @NotNull List<Loaded> into) {
    NamedNodeMap attributes = element.getAttributes();
    for (int i = 0; i < attributes.getLength(); i++) {
      Node attribute = attributes.item(i);
      if (CLASS_ATTRIBUTES.contains(attribute.getNodeName())) {
        into.add(create(element.getTagName(), attribute.getNodeValue().trim(), element.getAttribute("fieldName"), loader));
      }
    }
    for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (!(child instanceof Element)) continue;
      // <intentionAction> names its class in a <className> child.
      if (((Element)child).getTagName().equals("className")) {
        into.add(create(element.getTagName(), child.getTextContent().trim(), "", loader));
      }
      else {
        collect((Element)child, loader, into);
      }
    }
  }

  /** Creates the class as the IDE does: a service through the service manager, else through the named static field, a Kotlin
   * object's INSTANCE, the no-argument constructor or the constructor that takes the project. */
  public static @NotNull Loaded create(@NotNull String element, @NotNull String className, @NotNull String fieldName, @NotNull ClassLoader loader) {
    try {
      Class<?> aClass = Class.forName(className, true, loader);
      // Services are made by the service manager, as the IDE makes them.
      if (element.equals("projectService")) return new Loaded(element, className, PROJECT.getService(aClass), null);
      if (element.equals("applicationService")) return new Loaded(element, className, com.intellij.openapi.components.ServiceManager.getService(aClass), null);
      String staticField = !fieldName.isEmpty() ? fieldName : hasStaticField(aClass, "INSTANCE") ? "INSTANCE" : null;
      if (staticField != null) {
        return new Loaded(element, className, aClass.getField(staticField).get(null), null);
      }
      Constructor<?> constructor;
      Object[] arguments = {};
      try {
        constructor = aClass.getDeclaredConstructor();
      }
      catch (NoSuchMethodException e) {
        // Classes made for a project take it: the folder the host opened.
        constructor = aClass.getDeclaredConstructor(com.intellij.openapi.project.Project.class);
        arguments = new Object[]{PROJECT};
      }
      constructor.setAccessible(true);
      return new Loaded(element, className, constructor.newInstance(arguments), null);
    }
    catch (Throwable e) {
      return new Loaded(element, className, null, e);
    }
  }

  private static boolean hasStaticField(@NotNull Class<?> aClass, @NotNull String name) {
    try {
      Field field = aClass.getField(name);
      return Modifier.isStatic(field.getModifiers()) && aClass.isAssignableFrom(field.getType());
    }
    catch (NoSuchFieldException e) {
      return false;
    }
  }

  /** Runs the registered local inspections that the project's inspection profile switches on, and the registered annotators, on
   * each file under the paths; returns how many problems they reported. */
  public static int inspect(@NotNull List<String> paths, @NotNull ClassLoader loader, @NotNull PrintStream out) throws Exception {
    List<java.nio.file.Path> files = open(paths);
    // As the IDE knows the whole project when it inspects some of its files: the indexes take in the project's files, as for
    // complete and goto; the paths' files are inspected.
    PROJECT.open(java.nio.file.Path.of(PROJECT.getBasePath()));
    List<Element> inspections = enabledInspections(loader);
    int problems = 0;
    for (java.nio.file.Path path : files) {
      com.intellij.psi.PsiFile psiFile = psiFile(path);
      if (psiFile == null) continue;
      String text = psiFile.getText();
      for (Element entry : inspections) {
        for (com.intellij.codeInspection.ProblemDescriptor problem : problems(entry, psiFile, loader)) {
          // As the editor: a problem of the INFORMATION type is not shown, it only offers its fixes there.
          if (problem.getHighlightType() == com.intellij.codeInspection.ProblemHighlightType.INFORMATION) continue;
          com.intellij.openapi.util.TextRange inElement = problem.getTextRangeInElement();
          int offset = HostInjections.hostRange(problem.getPsiElement()).getStartOffset() + (inElement == null ? 0 : inElement.getStartOffset());
          StringBuilder fixes = new StringBuilder();
          for (com.intellij.codeInspection.LocalQuickFix fix : problem.getFixes() == null ? new com.intellij.codeInspection.LocalQuickFix[0] : problem.getFixes()) {
            fixes.append(fixes.length() == 0 ? "  [fix: " : "; ").append(fix.getName());
          }
          out.println(path + ":" + lineAndColumn(text, offset) + ": " + entry.getAttribute("shortName") + ": " +
                      message(problem) + (fixes.length() == 0 ? "" : fixes + "]"));
          problems++;
        }
      }
      for (Element entry : descriptorEntries(loader, "annotator")) {
        if (!entry.getAttribute("language").equals(psiFile.getLanguage().getID())) continue;
        Loaded annotator = create("annotator", entry.getAttribute("implementationClass"), "", loader);
        String name = annotator.className().substring(annotator.className().lastIndexOf('.') + 1);
        List<String> found = new ArrayList<>();
        com.intellij.lang.annotation.Annotator tool = (com.intellij.lang.annotation.Annotator)annotator.instanceOrFail();
        visit(psiFile, element -> tool.annotate(element, (severity, message) -> new AnnotationBuilderImpl(element.getTextRange()) {
          @Override
          public void create() {
            // Annotations with no message or of the INFORMATION severity only colour the text: the host prints the problems.
            if (!message.isEmpty() && severity != com.intellij.lang.annotation.HighlightSeverity.INFORMATION) found.add(path + ":" + lineAndColumn(text, myRange.getStartOffset()) + ": " + name + ": " + message);
          }
        }));
        found.forEach(out::println);
        problems += found.size();
      }
      problems += syntaxErrors(psiFile, loader, problem -> out.println(path + ":" + problem));
      List<String> external = HostExternalAnnotators.problems(path, psiFile, loader);
      external.forEach(out::println);
      problems += external.size();
    }
    out.println(problems + " problems in " + files.size() + " files");
    return problems;
  }

  /** Prints the parser's errors in the file and in the files injected into it as the editor shows them: each error element that every registered highlightErrorFilter
   * lets through, as line:column: SyntaxError: message. Returns how many. */
  private static int syntaxErrors(@NotNull com.intellij.psi.PsiFile psiFile, @NotNull ClassLoader loader,
                                  @NotNull java.util.function.Consumer<String> out) {
    List<com.intellij.codeInsight.highlighting.HighlightErrorFilter> filters = new ArrayList<>();
    for (Element entry : descriptorEntries(loader, "highlightErrorFilter")) {
      filters.add((com.intellij.codeInsight.highlighting.HighlightErrorFilter)create("highlightErrorFilter", entry.getAttribute("implementation"), "", loader).instanceOrFail());
    }
    int[] count = {0};
    // As the editor, the errors in the files injected into the file too, at their place in the file.
    List<com.intellij.psi.PsiFile> trees = new ArrayList<>(List.of(psiFile));
    trees.addAll(HostInjections.injectedFiles(psiFile));
    for (com.intellij.psi.PsiFile tree : trees) visit(tree, element -> {
      if (!(element instanceof com.intellij.psi.PsiErrorElement error) || !HostInjections.shownError(error) ||
          !filters.stream().allMatch(f -> f.shouldHighlightErrorElement(error))) return;
      out.accept(lineAndColumn(psiFile.getText(), HostInjections.hostRange(error).getStartOffset()) + ": SyntaxError: " + error.getErrorDescription());
      count[0]++;
    });
    return count[0];
  }

  /** The registered local inspections that the project's current inspection profile switches on (those on by default, unless
   * the project's settings say otherwise). */
  private static @NotNull List<Element> enabledInspections(@NotNull ClassLoader loader) {
    com.intellij.codeInspection.ex.InspectionProfileImpl profile =
      com.intellij.profile.codeInspection.ProjectInspectionProfileManager.getInstance(PROJECT).getCurrentProfile();
    List<Element> inspections = new ArrayList<>();
    for (Element entry : descriptorEntries(loader, "localInspection")) {
      if (profile.isToolEnabled(com.intellij.codeInsight.daemon.HighlightDisplayKey.find(entry.getAttribute("shortName")), null)) inspections.add(entry);
    }
    return inspections;
  }

  /** Opens the paths in the project and gives the files under them (those that a module excludes only where a path is). */
  static @NotNull List<java.nio.file.Path> open(@NotNull List<String> paths) throws java.io.IOException {
    // As the IDE indexes the project before it inspects: the paths are opened in the project, whose indexes take in every
    // file of them before they answer, so one file's code can find what another declares.
    PROJECT = HostProject.open(PROJECT, paths.stream().map(java.nio.file.Path::of).toArray(java.nio.file.Path[]::new));
    List<java.nio.file.Path> files = new ArrayList<>();
    com.intellij.openapi.roots.ProjectFileIndex index = com.intellij.openapi.roots.ProjectFileIndex.getInstance(PROJECT);
    java.util.function.Predicate<java.nio.file.Path> excluded = each -> {
      com.intellij.openapi.vfs.VirtualFile file = com.intellij.openapi.vfs.LocalFileSystem.getInstance()
        .findFileByPath(each.toAbsolutePath().normalize().toString().replace('\\', '/'));
      return file != null && index.isExcluded(file);
    };
    // As the IDE's scope of a folder, the files under a folder that a module excludes are left out, unless what was named is in it.
    for (String path : paths) {
      java.nio.file.Path named = java.nio.file.Path.of(path);
      boolean namedExcluded = excluded.test(named);
      for (java.nio.file.Path file : filesUnder(named)) if (namedExcluded || !excluded.test(file)) files.add(file);
    }
    return files;
  }

  /** The files under the folder that are not among those before, as "--- path (new)" and each one's text as the project holds it
   * (what the job went on to change in it), else as written; a file that is not text (not UTF-8) by its path alone. */
  static @NotNull String createdFiles(@NotNull java.nio.file.Path folder, @NotNull java.util.Set<java.nio.file.Path> before) throws java.io.IOException {
    StringBuilder out = new StringBuilder();
    for (java.nio.file.Path each : filesUnder(folder)) {
      if (before.contains(each)) continue;
      String text;
      try {
        text = java.nio.file.Files.readString(each);
      }
      catch (java.nio.charset.CharacterCodingException e) {
        out.append("--- ").append(each).append(" (new, binary)\n");
        continue;
      }
      com.intellij.psi.PsiFile created = psiFile(each);
      out.append("--- ").append(each).append(" (new)\n").append(created != null ? created.getText() : text);
    }
    return out.toString();
  }

  /** The files under a folder (or the file itself), in path order. */
  static @NotNull List<java.nio.file.Path> filesUnder(@NotNull java.nio.file.Path folder) throws java.io.IOException {
    try (java.util.stream.Stream<java.nio.file.Path> walk = java.nio.file.Files.walk(folder)) {
      return walk.filter(java.nio.file.Files::isRegularFile).sorted().toList();
    }
  }

  /** What the registered inspection reports on the file and, in host text, on the files injected into it. */
  private static @NotNull List<com.intellij.codeInspection.ProblemDescriptor> problems(@NotNull Element entry, @NotNull com.intellij.psi.PsiFile psiFile,
                                                                                    @NotNull ClassLoader loader) {
    List<com.intellij.codeInspection.ProblemDescriptor> result = new ArrayList<>(problemsIn(entry, psiFile, loader));
    for (com.intellij.psi.PsiFile injected : HostInjections.injectedFiles(psiFile)) {
      problemsIn(entry, injected, loader).stream().filter(problem -> HostInjections.inHostText(problem.getPsiElement())).forEach(result::add);
    }
    return result;
  }

  /** What the registered inspection reports on the file; nothing where it is registered for another language. */
  private static @NotNull List<com.intellij.codeInspection.ProblemDescriptor> problemsIn(@NotNull Element entry, @NotNull com.intellij.psi.PsiFile psiFile,
                                                                                      @NotNull ClassLoader loader) {
    String language = entry.getAttribute("language");
    if (!language.isEmpty() && !language.equals(psiFile.getLanguage().getID())) return List.of();
    // The tool is the project's current profile's, with the options the profile sets.
    com.intellij.codeInspection.LocalInspectionTool tool = (com.intellij.codeInspection.LocalInspectionTool)
      com.intellij.profile.codeInspection.ProjectInspectionProfileManager.getInstance(PROJECT).getCurrentProfile()
        .getInspectionTool(entry.getAttribute("shortName"), psiFile).getTool();
    // As the editor runs them: only where available for the file, and on the fly.
    if (!tool.isAvailableForFile(psiFile)) return List.of();
    com.intellij.codeInspection.ProblemsHolder holder = new com.intellij.codeInspection.ProblemsHolder(psiFile, true);
    com.intellij.psi.PsiElementVisitor visitor = tool.buildVisitor(holder, true);
    visit(psiFile, element -> element.accept(visitor));
    if (holder.getResults().isEmpty()) return List.of();
    List<Element> suppressors = descriptorEntries(loader, "lang.inspectionSuppressor");
    return holder.getResults().stream().filter(problem -> !suppressed(problem.getPsiElement(), tool.getID(), suppressors, loader)).toList();
  }

  /** Whether an inspection suppressor registered for the element's language, or for the language of the file on disk that
   * holds it (the host of an injected file), suppresses the tool there, as the IDE asks them for each problem. */
  private static boolean suppressed(com.intellij.psi.PsiElement element, @NotNull String toolId, @NotNull List<Element> suppressors,
                                    @NotNull ClassLoader loader) {
    if (element == null) return false;
    List<String> languages = List.of(element.getLanguage().getID(), HostInjections.topLevelFile(element).getLanguage().getID());
    for (Element entry : suppressors) {
      if (!languages.contains(entry.getAttribute("language"))) continue;
      Object suppressor = create("lang.inspectionSuppressor", entry.getAttribute("implementationClass"), "", loader).instanceOrFail();
      if (((com.intellij.codeInspection.InspectionSuppressor)suppressor).isSuppressedFor(element, toolId)) return true;
    }
    return false;
  }

  /** The problem's message as the IDE shows it: #ref stands for the text the problem is reported over, #loc for nothing. */
  private static @NotNull String message(@NotNull com.intellij.codeInspection.ProblemDescriptor problem) {
    String text = problem.getPsiElement().getText();
    com.intellij.openapi.util.TextRange range = problem.getTextRangeInElement();
    return problem.getDescriptionTemplate().replace("#ref", range == null ? text : range.substring(text)).replace("#loc", "").trim();
  }

  /** The file's text after the quick fix or intention of that name ran at line:column (both counted from 1), as the IDE
   * applies it: a quick fix offered on a problem that a registered inspection on by default reports over that place, else
   * a registered intention for the file's language offered there, inside a command (what it inserts is reformatted at the
   * end). The project that holds the file is opened first, as inspect opens it. */
  public static @NotNull String fix(@NotNull String path, @NotNull String position, @NotNull String name, @NotNull ClassLoader loader)
    throws Exception {
    java.nio.file.Path file = java.nio.file.Path.of(path).toAbsolutePath();
    openFolderOf(file);
    List<java.nio.file.Path> files = filesUnder(java.nio.file.Path.of(PROJECT.getBasePath()));
    com.intellij.psi.PsiFile psiFile = psiFile(file);
    if (psiFile == null) throw new IllegalArgumentException("No file of a known language: " + path);
    String text = psiFile.getText();
    // The text of the project's other files, so that those the fix changes through their tree are shown too.
    java.util.Map<com.intellij.psi.PsiFile, String> others = new java.util.LinkedHashMap<>();
    for (java.nio.file.Path each : files) {
      com.intellij.psi.PsiFile other = psiFile(each);
      if (other != null && other != psiFile) others.put(other, other.getText());
    }
    String[] lineColumn = position.split(":");
    int offset = offset(text, Integer.parseInt(lineColumn[0]), Integer.parseInt(lineColumn[1]));
    com.intellij.openapi.editor.Document document = com.intellij.psi.PsiDocumentManager.getInstance(PROJECT).getDocument(psiFile);
    java.util.Map<com.intellij.openapi.editor.Document, String> unsaved = new java.util.HashMap<>();
    for (var each : com.intellij.openapi.fileEditor.FileDocumentManager.getInstance().getUnsavedDocuments()) unsaved.put(each, each.getText());
    for (Element entry : enabledInspections(loader)) {
      for (com.intellij.codeInspection.ProblemDescriptor problem : problems(entry, psiFile, loader)) {
        if (!HostInjections.hostRange(problem.getPsiElement()).containsOffset(offset) || problem.getFixes() == null) continue;
        for (com.intellij.codeInspection.LocalQuickFix quickFix : problem.getFixes()) {
          if (!quickFix.getName().equals(name)) continue;
          // As in the IDE, the file is open in an editor while the fix runs.
          com.intellij.openapi.editor.Editor editor = com.intellij.openapi.editor.EditorFactory.getInstance().createEditor(document, PROJECT, null);
          com.intellij.openapi.fileEditor.FileEditorManager.getInstance(PROJECT).setOpenEditor(psiFile.getVirtualFile(), editor);
          try {
            editor.getCaretModel().moveToOffset(offset);
            com.intellij.openapi.command.CommandProcessor.getInstance().executeCommand(PROJECT, () -> quickFix.applyFix(PROJECT, problem), name, null);
          }
          finally {
            com.intellij.openapi.fileEditor.FileEditorManager.getInstance(PROJECT).setOpenEditor(psiFile.getVirtualFile(), null);
            com.intellij.openapi.editor.EditorFactory.getInstance().releaseEditor(editor);
          }
          return changedText(psiFile, document, text, unsaved, others, files);
        }
      }
    }
    for (Element entry : descriptorEntries(loader, "intentionAction")) {
      org.w3c.dom.NodeList language = entry.getElementsByTagName("language");
      if (language.getLength() > 0 && !language.item(0).getTextContent().trim().equals(psiFile.getLanguage().getID())) continue;
      com.intellij.codeInsight.intention.IntentionAction intention = (com.intellij.codeInsight.intention.IntentionAction)
        create("intentionAction", entry.getElementsByTagName("className").item(0).getTextContent().trim(), "", loader).instanceOrFail();
      com.intellij.openapi.editor.Editor editor = com.intellij.openapi.editor.EditorFactory.getInstance().createEditor(document, PROJECT, null);
      try {
        editor.getCaretModel().moveToOffset(offset);
        if (!intention.isAvailable(PROJECT, editor, psiFile) || !intention.getText().equals(name)) continue;
        com.intellij.openapi.command.CommandProcessor.getInstance().executeCommand(PROJECT, () -> intention.invoke(PROJECT, editor, psiFile), name, null);
        return changedText(psiFile, document, text, unsaved, others, files);
      }
      finally {
        com.intellij.openapi.editor.EditorFactory.getInstance().releaseEditor(editor);
      }
    }
    throw new IllegalArgumentException("No quick fix or intention \"" + name + "\" is offered at " + path + ":" + position);
  }

  /** The text after a change (a fix edits either the tree or the document), then each other file whose document the fix
   * changed (unsaved before: as it was then) and each other file whose tree it changed, as "--- path" and its text, then the
   * files it created in the project (as action prints them). */
  private static @NotNull String changedText(@NotNull com.intellij.psi.PsiFile psiFile, com.intellij.openapi.editor.Document document,
                                             @NotNull String before, java.util.Map<com.intellij.openapi.editor.Document, String> unsaved,
                                             @NotNull java.util.Map<com.intellij.psi.PsiFile, String> others,
                                             @NotNull List<java.nio.file.Path> files) throws java.io.IOException {
    StringBuilder out = new StringBuilder(document == null || document.getText().equals(before) ? psiFile.getText() : document.getText());
    com.intellij.openapi.fileEditor.FileDocumentManager documents = com.intellij.openapi.fileEditor.FileDocumentManager.getInstance();
    java.util.Map<String, String> changed = new java.util.LinkedHashMap<>();
    for (com.intellij.openapi.editor.Document other : documents.getUnsavedDocuments()) {
      if (other == document || other.getText().equals(unsaved.get(other)) || documents.getFile(other) == null) continue;
      changed.put(documents.getFile(other).getPath(), other.getText());
    }
    for (java.util.Map.Entry<com.intellij.psi.PsiFile, String> other : others.entrySet()) {
      String now = other.getKey().getText();
      if (!now.equals(other.getValue())) changed.putIfAbsent(other.getKey().getVirtualFile().getPath(), now);
    }
    changed.forEach((path, now) -> out.append(out.toString().endsWith("\n") ? "" : "\n").append("--- ").append(path).append('\n').append(now));
    String created = createdFiles(java.nio.file.Path.of(PROJECT.getBasePath()), new java.util.HashSet<>(files));
    return created.isEmpty() ? out.toString() : out.append(out.toString().endsWith("\n") ? "" : "\n").append(created).toString();
  }

  /** The offset of line:column (both counted from 1) in the text. */
  private static int offset(@NotNull String text, int line, int column) {
    int offset = 0;
    for (int i = 1; i < line; i++) offset = text.indexOf('\n', offset) + 1;
    return offset + column - 1;
  }

  /** An annotation being described: over its element unless a range is set. */
  private abstract static class AnnotationBuilderImpl implements com.intellij.lang.annotation.AnnotationBuilder {
    com.intellij.openapi.util.TextRange myRange;

    AnnotationBuilderImpl(@NotNull com.intellij.openapi.util.TextRange range) {
      myRange = range;
    }

    @Override
    public @NotNull com.intellij.lang.annotation.AnnotationBuilder range(@NotNull com.intellij.openapi.util.TextRange range) {
      myRange = range;
      return this;
    }

    @Override
    public @NotNull com.intellij.lang.annotation.AnnotationBuilder textAttributes(@NotNull com.intellij.openapi.editor.colors.TextAttributesKey key) {
      return this;
    }
  }

  /** The project's PSI of a file on disk, or null where no registered language reads it. */
  static com.intellij.psi.PsiFile psiFile(@NotNull java.nio.file.Path path) {
    com.intellij.openapi.vfs.VirtualFile file =
      com.intellij.openapi.vfs.LocalFileSystem.getInstance().findFileByPath(path.toAbsolutePath().toString().replace('\\', '/'));
    return file == null ? null : com.intellij.psi.PsiManager.getInstance(PROJECT).findFile(file);
  }

  /** Opens the project that holds the file, so that the indexes see the project's files: the folder the host runs in where
   * the file is under it, else the file's folder. */
  static void openFolderOf(@NotNull java.nio.file.Path file) {
    java.nio.file.Path here = java.nio.file.Path.of("").toAbsolutePath().normalize();
    java.nio.file.Path folder = file.toAbsolutePath().normalize().startsWith(here) ? here : file.toAbsolutePath().getParent();
    PROJECT = HostProject.open(PROJECT, folder == null ? file : folder);
  }

  /** "line:column" of an offset in the text, both counted from 1. */
  static @NotNull String lineAndColumn(@NotNull String text, int offset) {
    int line = 1, lineStart = 0;
    for (int i = 0; i < offset && i < text.length(); i++) {
      if (text.charAt(i) == '\n') {
        line++;
        lineStart = i + 1;
      }
    }
    return line + ":" + (offset - lineStart + 1);
  }

  /** Hands on each element of the tree, parents before their children. */
  private static void visit(@NotNull com.intellij.psi.PsiElement element, @NotNull java.util.function.Consumer<com.intellij.psi.PsiElement> action) {
    action.accept(element);
    for (com.intellij.psi.PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      visit(child, action);
    }
  }

  /** The file's text as the IDE's Reformat Code leaves it: the registered pre-format processors, the formatter registered for
   * its language (under lang.formatter) and the post-format processors, with the default style. The project that holds the
   * file is opened first, so its settings (the PHP level that composer.json gives) are read. */
  public static @NotNull String format(@NotNull String path) {
    openFolderOf(java.nio.file.Path.of(path));
    com.intellij.psi.PsiFile psiFile = psiFile(java.nio.file.Path.of(path));
    if (psiFile == null) throw new IllegalArgumentException("No file of a known language: " + path);
    if (com.intellij.lang.LanguageFormatting.INSTANCE.forContext(psiFile.getLanguage(), psiFile) == null) {
      throw new IllegalArgumentException("No formatter is registered for " + psiFile.getLanguage().getID());
    }
    com.intellij.psi.codeStyle.CodeStyleManager.getInstance(PROJECT).reformat(psiFile);
    return com.intellij.psi.PsiDocumentManager.getInstance(PROJECT).getDocument(psiFile).getText();
  }

  /** The variants that the completion contributors registered for the file's language (or for any) offer at the offset, as
   * the IDE asks them: on a copy of the file with a dummy identifier at the caret, matched against the typed prefix. */
  public static @NotNull List<String> complete(@NotNull String path, int offset, @NotNull ClassLoader loader) throws Exception {
    java.nio.file.Path file = java.nio.file.Path.of(path);
    openFolderOf(file);
    String text = java.nio.file.Files.readString(file);
    String copy = text.substring(0, offset) + com.intellij.codeInsight.completion.CompletionInitializationContext.DUMMY_IDENTIFIER_TRIMMED +
                  text.substring(offset);
    com.intellij.psi.PsiFile psiFile = com.intellij.psi.PsiManager.getInstance(PROJECT)
      .findFile(new com.intellij.testFramework.LightVirtualFile(file.getFileName().toString(), copy));
    if (psiFile == null) throw new IllegalArgumentException("No file of a known language: " + path);
    // Where the caret is in injected text, completion runs in the injected file.
    HostInjections.At at = HostInjections.at(psiFile, offset);
    // the copy's original is the file in the project
    com.intellij.psi.PsiFile original = at.file() == psiFile ? psiFile(file) : null;
    psiFile = at.file();
    int start = offset;
    while (start > 0 && Character.isJavaIdentifierPart(text.charAt(start - 1))) start--;
    // Where a reference covers the caret, the typed prefix starts where its range does (a PHP variable's name after "$").
    com.intellij.psi.PsiElement element = psiFile.findElementAt(at.offset());
    for (; element != null && !(element instanceof com.intellij.psi.PsiFile); element = element.getParent()) {
      com.intellij.psi.PsiReference[] references = element.getReferences();
      if (references.length == 0) continue;
      com.intellij.openapi.util.TextRange range = references[0].getRangeInElement().shiftRight(element.getTextRange().getStartOffset());
      if (range.getStartOffset() <= at.offset() && at.offset() < range.getEndOffset()) start = offset - (at.offset() - range.getStartOffset());
      break;
    }
    List<String> variants = new ArrayList<>();
    Set<List<String>> shown = new java.util.HashSet<>();
    com.intellij.codeInsight.completion.CompletionResultSet all = new com.intellij.codeInsight.completion.CompletionResultSet() {
      @Override
      public void addElement(@NotNull com.intellij.codeInsight.lookup.LookupElement element) {
        // A name that holds the dummy identifier is the text being typed, not a variant.
        if (element.getLookupString().contains(com.intellij.codeInsight.completion.CompletionInitializationContext.DUMMY_IDENTIFIER_TRIMMED)) return;
        // As the IDE's lookup, items that look the same (lookup string and presentation) are listed once.
        com.intellij.codeInsight.lookup.LookupElementPresentation presentation = new com.intellij.codeInsight.lookup.LookupElementPresentation();
        element.renderElement(presentation);
        if (!shown.add(java.util.Arrays.asList(element.getLookupString(), presentation.getItemText(), presentation.getTailText(),
                                               presentation.getTypeText()))) return;
        variants.add(element.getLookupString());
      }
    };
    com.intellij.codeInsight.completion.CompletionResultSet result = all.withPrefixMatcher(text.substring(start, offset));
    com.intellij.codeInsight.completion.CompletionParameters parameters =
      new com.intellij.codeInsight.completion.CompletionParameters(psiFile.findElementAt(at.offset()), at.offset(), com.intellij.openapi.editor.EditorFactory.getInstance()
        .createViewer(com.intellij.psi.PsiDocumentManager.getInstance(PROJECT).getDocument(psiFile), PROJECT, null), original);
    for (Element entry : descriptorEntries(loader, "completion.contributor")) {
      if (result.isStopped()) break;
      String language = entry.getAttribute("language");
      if (!language.equals("any") && !language.equals(psiFile.getLanguage().getID())) continue;
      Object contributor = create("completion.contributor", entry.getAttribute("implementationClass"), "", loader).instanceOrFail();
      ((com.intellij.codeInsight.completion.CompletionContributor)contributor).fillCompletionVariants(parameters, result);
    }
    return variants;
  }

  /** Where the registered go-to-declaration handlers or the references at the offset lead, as the IDE's go-to-declaration
   * finds them: the innermost element around the offset with a reference over it, each target as its path (files and
   * folders) or path:line:column. */
  public static @NotNull List<String> gotoTargets(@NotNull String path, int offset) {
    openFolderOf(java.nio.file.Path.of(path));
    com.intellij.psi.PsiFile psiFile = psiFile(java.nio.file.Path.of(path));
    if (psiFile == null) throw new IllegalArgumentException("No file of a known language: " + path);
    // Where the offset is in injected text, the references of the injected file are followed.
    HostInjections.At at = HostInjections.at(psiFile, offset);
    psiFile = at.file();
    offset = at.offset();
    List<String> targets = new ArrayList<>();
    // The registered go-to-declaration handlers are asked first (e.g. where a PHP break leads), then the references.
    ClassLoader loader = ExampleHost.class.getClassLoader();
    for (Element entry : descriptorEntries(loader, "gotoDeclarationHandler")) {
      Loaded handler = create("gotoDeclarationHandler", entry.getAttribute("implementation"), "", loader);
      if (!(handler.instance() instanceof com.intellij.codeInsight.navigation.actions.GotoDeclarationHandlerBase base)) continue;
      com.intellij.psi.PsiElement[] found = base.getGotoDeclarationTargets(psiFile.findElementAt(offset), offset, null);
      if (found != null) for (com.intellij.psi.PsiElement target : found) addTarget(targets, target);
    }
    for (com.intellij.psi.PsiElement element = psiFile.findElementAt(offset); element != null && targets.isEmpty(); element = element.getParent()) {
      for (com.intellij.psi.PsiReference reference : element.getReferences()) {
        if (!reference.getRangeInElement().shiftRight(element.getTextRange().getStartOffset()).containsOffset(offset)) continue;
        // As the IDE: where the reference resolves to no single target, a poly-variant one leads to each of its valid targets.
        com.intellij.psi.PsiElement resolved = reference.resolve();
        if (resolved == null && reference instanceof com.intellij.psi.PsiPolyVariantReference poly) {
          for (com.intellij.psi.ResolveResult result : poly.multiResolve(false)) {
            if (result.isValidResult()) addTarget(targets, result.getElement());
          }
        }
        else {
          addTarget(targets, resolved);
        }
      }
      if (element instanceof com.intellij.psi.PsiFile) break;
    }
    // As the IDE, the symbol references there too (HostSymbols).
    if (targets.isEmpty()) targets.addAll(HostSymbols.gotoTargets(psiFile, offset));
    return targets;
  }

  /** A target as its path (files and folders) or path:line:column. */
  static void addTarget(@NotNull List<String> targets, com.intellij.psi.PsiElement target) {
    if (target instanceof com.intellij.psi.PsiFileSystemItem item) {
      targets.add(item.getVirtualFile().getPath());
    }
    else if (target != null) {
      com.intellij.psi.PsiFile file = HostInjections.topLevelFile(target);
      targets.add(file.getVirtualFile().getPath() + ":" + lineAndColumn(file.getText(), HostInjections.hostRange(target).getStartOffset()));
    }
  }
}
