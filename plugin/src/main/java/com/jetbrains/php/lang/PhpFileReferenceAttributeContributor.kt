/*
 * Attaches file references to PHP string arguments that are passed to parameters marked with the
 * FileReference attribute. The contributor registers one provider for string literals that are
 * either direct call arguments or the right operand of a concatenation argument. The provider
 * first checks a registry flag and a project-wide cached set of lowercased owner names built from
 * the attribute stub index. It then resolves the call, maps the argument to its parameter and
 * reads the attribute's base path. Next it classifies the base path, concatenation prefixes and
 * literal as absolute or relative, picks context directories, builds a reference set and, when the
 * path could leave project content, drops references that resolve outside it.
 */
package com.jetbrains.php.lang

import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.openapi.util.ModificationTracker
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.newvfs.ManagingFS
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFileSystemItem
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiReference
import com.intellij.psi.PsiReferenceContributor
import com.intellij.psi.PsiReferenceProvider
import com.intellij.psi.PsiReferenceRegistrar
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReference
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.stubs.StubIndex
import com.intellij.psi.stubs.StubIndexImpl
import com.intellij.psi.util.CachedValueProvider
import com.intellij.psi.util.CachedValuesManager
import com.intellij.util.PathUtil
import com.intellij.util.ProcessingContext
import com.jetbrains.php.PhpWorkaroundUtil
import com.jetbrains.php.lang.inspections.type.PhpParamsInspection
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.ClassReference
import com.jetbrains.php.lang.psi.elements.ConcatenationExpression
import com.jetbrains.php.lang.psi.elements.Function
import com.jetbrains.php.lang.psi.elements.FunctionReference
import com.jetbrains.php.lang.psi.elements.Method
import com.jetbrains.php.lang.psi.elements.MethodReference
import com.jetbrains.php.lang.psi.elements.NewExpression
import com.jetbrains.php.lang.psi.elements.Parameter
import com.jetbrains.php.lang.psi.elements.ParameterListOwner
import com.jetbrains.php.lang.psi.elements.PhpAttribute
import com.jetbrains.php.lang.psi.elements.PhpClass
import com.jetbrains.php.lang.psi.elements.PhpPsiElement
import com.jetbrains.php.lang.psi.elements.PhpReference
import com.jetbrains.php.lang.psi.elements.Statement
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression
import com.jetbrains.php.lang.psi.elements.impl.PhpFilePathUtils
import com.jetbrains.php.lang.psi.stubs.indexes.PhpAttributeIndex
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.io.OSAgnosticPathUtil
import com.intellij.patterns.ElementPattern
import com.intellij.patterns.PlatformPatterns
import com.intellij.patterns.StandardPatterns
import com.intellij.psi.util.CachedValue
import com.jetbrains.php.lang.psi.elements.ParameterList

/**
 * Key under which the owner-name sets are cached on the project; the entry is recomputed whenever
 * the tracker from getPhpAttributeIndexModificationTracker changes.
 */
private val CACHED_FILE_REFERENCE_ATTRIBUTE_OWNERS_KEY: Key<CachedValue<FileReferenceOwners?>> =
    Key.create("php.file.reference.attribute.owners")

/**
 * Matches a literal that is itself an argument, or one inside a concatenation that is itself an
 * argument; getFullArgument further narrows the second case to the rightmost operand.
 */
private val PATTERN: ElementPattern<StringLiteralExpression> = StandardPatterns.or(
    PlatformPatterns.psiElement(StringLiteralExpression::class.java).withParent(ParameterList::class.java),
    PlatformPatterns.psiElement(StringLiteralExpression::class.java).withParent(ConcatenationExpression::class.java)
        .withSuperParent(2, ParameterList::class.java)
)

private const val FILE_REFERENCE_ATTRIBUTE_FQN = "\\JetBrains\\PhpStorm\\FileReference"
private const val FILE_REFERENCE_REGISTRY_KEY = "php.enable.file.reference.attribute.contributor"

/**
 * Separators are normalised first, so a backslash path and its slash form get the same absolute
 * check whatever the host OS.
 */
private fun isAbsolutePath(path: String): Boolean =
    OSAgnosticPathUtil.isAbsolute(PathUtil.toSystemIndependentName(path))

internal class PhpFileReferenceAttributeContributor() : PsiReferenceContributor() {


  override fun registerReferenceProviders(registrar: PsiReferenceRegistrar) {
    registrar.registerReferenceProvider(PATTERN, PhpFileReferenceAttributeReferenceProvider())
  }

  private class PhpFileReferenceAttributeReferenceProvider : PsiReferenceProvider() {

    /**
     * Cheap rejections come first (registry flag, cached name sets, call-name filter), so that
     * resolving targets and building references happens only for plausible candidates.
     */
    override fun getReferencesByElement(element: PsiElement, context: ProcessingContext): Array<PsiReference> {
      if (!Registry.`is`("php.enable.file.reference.attribute.contributor")) {
        return PsiReference.EMPTY_ARRAY
      }
      val project = element.project

      val attributeIndexData = getFileReferenceOwners(project)
      // An empty owner set means no indexed parameter carries the attribute, so every literal is
      // rejected before any PSI walking.
      if (attributeIndexData.isEmpty) {
        return PsiReference.EMPTY_ARRAY
      }

      // For a concatenation this is the whole concatenation expression, which is what appears in
      // the call's parameter list and so what indexOf below can find.
      val argument = getFullArgument(element as StringLiteralExpression) ?: return PsiReference.EMPTY_ARRAY
      // Stops at the enclosing statement, so a literal is only tied to a call, constructor call or
      // attribute within the same statement.
      val invocation = PhpPsiUtil.getParentByCondition(argument, { it is FunctionReference || it is NewExpression || it is PhpAttribute }, Statement.INSTANCEOF) as ParameterListOwner? 
                       ?: return PsiReference.EMPTY_ARRAY
      
      // The name filter only uses the reference's name, so methods on unrelated classes with the
      // same name also pass; the real check is the attribute lookup on the resolved parameters.
      val functionToResolve = PhpWorkaroundUtil.getFunctionReferenceToResolve(invocation)
      if (functionToResolve == null ||
          !canResolveToFunctionWithAttribute(functionToResolve, attributeIndexData)) {
        return PsiReference.EMPTY_ARRAY
      }

      val parameters = invocation.parameters
      val parameterIndex = parameters.indexOf(argument)
      if (parameterIndex < 0) {
        return PsiReference.EMPTY_ARRAY
      }

      var basePath: String? = null
      var found = false
      // A reference may resolve to several functions; each candidate whose mapped parameter has
      // the attribute must declare the same base path.
      val functions = PhpWorkaroundUtil.resolveTargetFunctions(functionToResolve)
      for (function in functions) {
        // Maps the argument's position to this candidate's declared parameter; candidates with no
        // matching parameter or no attribute are skipped.
        val param = PhpParamsInspection.getMappedParam(parameters.asList(), function.parameters.asList(), parameterIndex) ?: continue
        val attribute = param.getAttributes("\\JetBrains\\PhpStorm\\FileReference").firstOrNull() ?: continue

        // The attribute's first argument is the base path, stored unquoted; it is null when the
        // attribute has no arguments.
        val basePathArg = attribute.arguments.firstOrNull()?.value
        val newBasePath = basePathArg?.let { StringUtil.unquoteString(it) }
        
        // Example: one candidate declares "src" and another declares no base path, so "src"
        // differs from null and the literal gets no references.
        if (found && newBasePath != basePath) {
           return PsiReference.EMPTY_ARRAY
        }
        basePath = newBasePath
        found = true
      }

      // No resolved candidate had the attribute on the matched parameter.
      if (!found) {
        return PsiReference.EMPTY_ARRAY
      }

      return buildFileReferences(element, argument, basePath)
    }

    /**
     * Returns the expression that carries the full argument, or null if the element is inside a
     * concatenation but is not the rightmost operand of the outermost concatenation expression.
     */
    private fun getFullArgument(element: StringLiteralExpression): PhpPsiElement? {
      // A literal outside a concatenation is the argument itself.
      val concat = element.parent as? ConcatenationExpression ?: return element
      // Example: for $dir . '/a' . '/b.php', parsed as ($dir . '/a') . '/b.php', only '/b.php'
      // qualifies and yields the outer concatenation; '/a' yields null because its concatenation's
      // parent is another concatenation.
      return if (concat.rightOperand == element && concat.parent !is ConcatenationExpression) concat else null
    }

    /**
     * Returns `true` if the lowercased name of [reference] is listed in [attributeIndexData]
     * for the kind of the reference (method, function or constructor class).
     */
    private fun canResolveToFunctionWithAttribute(reference: PhpReference, attributeIndexData: FileReferenceOwners): Boolean {
      // Lowercasing matches the lowercased names stored in the cache, since PHP function, method
      // and class names are case-insensitive.
      val methodName = StringUtil.toLowerCase(reference.name ?: return false) ?: return false 
      return when (reference) {
                is MethodReference -> methodName in attributeIndexData.methodNames
                is FunctionReference -> methodName in attributeIndexData.functionNames
                is ClassReference -> methodName in attributeIndexData.constructorClassNames
                else -> false
              }
    }

    /**
     * Returns owners of
     * `FileReference` attribute grouped by function kind:
     * e.g.:
     * 1. union of methods
     * 2. union of global functions
     * 3. union of constructors' class names
     */
    private fun getFileReferenceOwners(project: Project): FileReferenceOwners {
      // The lambda runs only when there is no cached value or the dependency tracker has changed;
      // its sets are shared project-wide by every literal checked.
      return CachedValuesManager.getManager(project).getCachedValue(project, CACHED_FILE_REFERENCE_ATTRIBUTE_OWNERS_KEY, {
        val methodNames = mutableSetOf<String>()
        val functionNames = mutableSetOf<String>()
        val constructorClassNames = mutableSetOf<String>()
        // The stub index key is the lowercased attribute FQN, and the scope includes libraries, so
        // attributes declared in vendor code count as well.
        StubIndex.getInstance().processElements(PhpAttributeIndex.KEY, StringUtil.toLowerCase("\\JetBrains\\PhpStorm\\FileReference"), project,
                                                GlobalSearchScope.allScope(project), PhpAttribute::class.java) { attr ->
          val parameter = attr.owner as? Parameter 
          val function = PhpPsiUtil.getParentOfClass(parameter, Function::class.java)
          if (function != null) {
            val methodName = StringUtil.toLowerCase(function.getName())
            // Example: the attribute on a parameter of Foo::__construct records "foo" in
            // constructorClassNames rather than "__construct" in methodNames.
            if (methodName == "__construct") {
              val phpClass = PhpPsiUtil.getParentOfClass(function, PhpClass::class.java)
              if (phpClass != null) {
                constructorClassNames.add(StringUtil.toLowerCase(phpClass.getName()))
              }
            }
            else if (function is Method) {
              methodNames.add(methodName)
            }
            else {
              functionNames.add(methodName)
            }
          }
          true // continue processing
        }
        val result = FileReferenceOwners(methodNames, functionNames, constructorClassNames)
        return@getCachedValue CachedValueProvider.Result.create(result, getPhpAttributeIndexModificationTracker(project))
      }, false)!!
    }
    

    /**
     * Chooses the dependency for the owner cache based on whether indexing is running.
     */
    private fun getPhpAttributeIndexModificationTracker(project: Project): ModificationTracker {
      val stubIndex = StubIndex.getInstance()
      // During dumb mode the index tracker is not used, so the cache is tied to the dumb mode
      // tracker and is recomputed once indexing ends.
      return if (stubIndex is StubIndexImpl && !DumbService.isDumb(project)) {
        stubIndex.getIndexModificationTracker(PhpAttributeIndex.KEY, project)
      } else if (DumbService.isDumb(project)) {
        DumbService.getInstance(project).modificationTracker
      } else {
        // Outside dumb mode, with a stub index that is not StubIndexImpl, the cached sets are
        // never recomputed.
        ModificationTracker.NEVER_CHANGED
      }
    }

    private fun buildFileReferences(
      staticPathTail: StringLiteralExpression,
      argumentElement: PhpPsiElement,
      basePath: String?,
    ): Array<PsiReference> {
      // Resolve prefix path(s) from the PHP expression feeding into this string-literal tail.
      // For a plain string argument there may be a basePath but no expression prefix.
      val prefixFileNames: List<String> = if (argumentElement is ConcatenationExpression) {
        // If the left operand yields no file names, the concatenation cannot be resolved and no
        // references are produced.
        getConcatenationPrefixFileNames(argumentElement).ifEmpty { return PsiReference.EMPTY_ARRAY }
      } else {
        emptyList()
      }
      // Blank prefixes are dropped, so an empty-string left operand makes the literal behave like
      // a plain argument when classifying and choosing contexts.
      val nonBlankPrefixes = prefixFileNames.filter { it.isNotBlank() }

      // Only the prefixes can produce MIXED; the base path or tail alone always gives a single
      // kind.
      val pathKind = classifyPaths(basePath, nonBlankPrefixes, staticPathTail)
      if (pathKind == PathKind.MIXED) return PsiReference.EMPTY_ARRAY

      // MIXED already returned above, so this will be either ABSOLUTE or RELATIVE
      val isAbsolute = pathKind == PathKind.ABSOLUTE

      // Determine the context directories for reference resolution.
      val contextDirs = if (isAbsolute) {
        computeAbsoluteContexts(argumentElement, basePath, nonBlankPrefixes)
      } else {
        computeRelativeContexts(argumentElement, basePath, nonBlankPrefixes)
      }

      if (contextDirs.isEmpty()) return PsiReference.EMPTY_ARRAY

      // References come from the literal's text only; the base path and prefixes contribute solely
      // through the context directories.
      val pathReferenceSet = PhpAttributeFileReferenceSet(staticPathTail, contextDirs, isAbsolute)
      val allReferences = pathReferenceSet.allReferences
      return filterReferencesOutsideProject(staticPathTail, isAbsolute, contextDirs, allReferences)
    }

    /**
     * Returns the distinct system-independent file names the left operand of [argumentElement] may evaluate to.
     */
    private fun getConcatenationPrefixFileNames(argumentElement: ConcatenationExpression): List<String> {
      val operandVariants = argumentElement.leftOperand?.let { PhpFilePathUtils.getFileNames(it, null) } ?: return emptyList()
      // Normalising before distinct collapses variants that differ only in separator style, such
      // as a\b and a/b.
      return operandVariants.map { ref -> PathUtil.toSystemIndependentName(ref) }.distinct()
    }

    /**
     * Determines whether the combination of [basePath], [prefixFileNames], and [staticPathTail]
     * produces absolute paths ([PathKind.ABSOLUTE]), relative paths ([PathKind.RELATIVE]),
     * or an unsupported mixture ([PathKind.MIXED] → results in `EMPTY_ARRAY`).
     */
    private fun classifyPaths(basePath: String?, prefixFileNames: List<String>, staticPathTail: StringLiteralExpression): PathKind {
      // The base path takes precedence, then the prefixes, then the literal. Example: base "/srv"
      // with prefix "app" is ABSOLUTE; no base with prefixes "/a" and "b" is MIXED.
      val headIsAbsolute = when {
        !basePath.isNullOrEmpty() -> isAbsolutePath(basePath)
        prefixFileNames.isNotEmpty() -> {
          val count = prefixFileNames.count { isAbsolutePath(it) }
          if (count == prefixFileNames.size) true
          else if (count == 0) false
          else return PathKind.MIXED
        }
        else -> {
          val tail = staticPathTail.contents
          // A blank or missing tail counts as relative.
          !tail.isBlank() && isAbsolutePath(tail)
        }
      }

      return if (headIsAbsolute) PathKind.ABSOLUTE else PathKind.RELATIVE
    }

    /**
     * Returns [PsiFileSystemItem] contexts for resolving absolute paths.
     * If basePath is empty and there are no prefixFileNames, scans all local filesystem roots + "/".
     * Otherwise resolves the combined head path(s) against the filesystem.
     */
    private fun computeAbsoluteContexts(argument: PhpPsiElement, basePath: String?, prefixFileNames: List<String>): Collection<PsiFileSystemItem> {
      // The original file is used so that copies made for completion or highlighting still map to
      // a real virtual file and file system.
      val currentFile = argument.containingFile.originalFile.virtualFile ?: return emptyList()
      val fs = currentFile.fileSystem ?: return emptyList()

      // With no head, an absolute literal such as "/etc/hosts" is resolved from every local file
      // system root plus "/" of the current file's file system.
      if (basePath.isNullOrEmpty() && prefixFileNames.isEmpty()) {
        val roots = ManagingFS.getInstance()
          .localRoots.toMutableList()
        val root = fs.findFileByPath("/")
        if (root != null) roots.add(root)
        return roots.mapNotNull { argument.manager.findDirectory(it) }.distinct()
      }

      // Build combined head path(s) from basePath/prefixFileNames.
      val headPaths = if (prefixFileNames.isNotEmpty()) {
        // Each prefix is joined under the base path, e.g. base "/srv" and prefix "app" give
        // "/srv/app"; with no base the prefix is used alone.
        prefixFileNames.map { if (basePath.isNullOrEmpty()) it else "$basePath/$it" }
      } else {
        // Reached only when the prefix list is empty, and the earlier return means basePath is
        // then non-empty.
        listOf(basePath!!)
      }

      // Canonicalisation folds "." and ".." segments; paths that do not exist on the file system
      // or are not directories are dropped.
      return headPaths
        .mapNotNull { FileUtil.toCanonicalPath(PathUtil.toSystemIndependentName(it)) }
        .distinct()
        .mapNotNull { path -> fs.findFileByPath(path) }
        .mapNotNull { dir -> argument.manager.findDirectory(dir) }
    }

    /**
     * Returns [PsiFileSystemItem] contexts for resolving relative paths.
     * Resolves basePath against project content roots.
     * If prefixFileNames are present, combines basePath + prefixFileNames.
     */
    private fun computeRelativeContexts(argument: PhpPsiElement, basePath: String?, prefixFileNames: List<String>): Collection<PsiFileSystemItem> {
      val project = argument.project
      val manager = argument.manager

      val baseDirs = getBaseDirectories(project, manager, basePath)
      if (baseDirs.isEmpty()) return emptyList()

      // Without prefixes the literal resolves directly under the base directories.
      if (prefixFileNames.isEmpty()) {
        // Plain string argument or no prefix: use base directories directly.
        return baseDirs
      }

      // Combine basePath + prefixFileNames to find intermediate directories.
      val combinedDirs = prefixFileNames.flatMap { prefix ->
        findFilesByPath(prefix, baseDirs)
      }.filter { it.isDirectory }.distinct()
        .mapNotNull { manager.findDirectory(it) }
      return combinedDirs
    }

    private fun getBaseDirectories(project: Project, psiManager: PsiManager, basePath: String?): List<PsiDirectory> {
      // With no base path every project content root is a context.
      return if (basePath.isNullOrEmpty()) {
        ProjectRootManager.getInstance(project).contentRoots
          .mapNotNull { psiManager.findDirectory(it) }
      } else {
        val cleanBase = PathUtil.toSystemIndependentName(basePath)
        ProjectRootManager.getInstance(project).contentRoots.mapNotNull { root ->
          val baseFile = root.findFileByRelativePath(cleanBase)
          if (baseFile != null && baseFile.isDirectory) psiManager.findDirectory(baseFile) else null
        }
      }
    }
    
    private fun filterReferencesOutsideProject(
      staticPathTail: StringLiteralExpression,
      isAbsolute: Boolean,
      contextDirs: Collection<PsiFileSystemItem>,
      allReferences: Array<FileReference>,
    ): Array<PsiReference> {
      val projectFileIndex = ProjectFileIndex.getInstance(staticPathTail.project)
      // When the path cannot leave project content, all references are returned without resolving
      // each one.
      if (!canPathEscapeProject(isAbsolute, staticPathTail, contextDirs, projectFileIndex)) {
        return allReferences as Array<PsiReference>
      }
      return allReferences
        .filter { ref -> isReferenceResolvedInsideProject(ref, projectFileIndex) }
        .toTypedArray()
    }


    private fun canPathEscapeProject(
      pathIsAbsolute: Boolean,
      staticPathTail: StringLiteralExpression,
      contextDirs: Collection<PsiFileSystemItem>,
      projectFileIndex: ProjectFileIndex,
    ): Boolean {
      // An absolute path can point anywhere on disk.
      if (pathIsAbsolute) return true
      // A ".." segment can climb above the context directories.
      if (staticPathTail.contents.contains("..")) return true
      // A context directory outside project content, e.g. one reached through an absolute prefix,
      // makes every result suspect.
      return contextDirs.mapNotNull { it.virtualFile }
        .any { dir -> !projectFileIndex.isInContent(dir) }
    }

    private fun isReferenceResolvedInsideProject(ref: FileReference, projectFileIndex: ProjectFileIndex): Boolean {
      val resolved = ref.resolve()
      // References that do not resolve are kept; only ones resolving to a file outside project
      // content are filtered.
      val vf = resolved?.virtualFile ?: return true
      return projectFileIndex.isInContent(vf)
    }

    /**
     * Finds virtual files matching [path] within the given [basePathDirs].
     */
    private fun findFilesByPath(path: String, basePathDirs: List<PsiDirectory>): List<VirtualFile> {
      // Leading and trailing slashes are trimmed so "/sub/" is looked up as "sub" relative to each
      // directory.
      val cleanPath = PathUtil.toSystemIndependentName(path).trim('/')
      return basePathDirs.mapNotNull { dir -> dir.virtualFile.findFileByRelativePath(cleanPath) }
    }

  }
}
