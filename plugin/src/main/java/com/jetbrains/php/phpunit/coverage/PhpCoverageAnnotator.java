/*
 * Produces the coverage summary strings for PHP code coverage, building on the platform's simple
 * annotator. Callers obtain it as a per-project service through getInstance. It changes two
 * behaviours of its parent: files without coverage data yield no info, and a line percentage is
 * shown only when some lines were covered. Directory summaries pass through unchanged, with an
 * optional debug log.
 */
package com.jetbrains.php.phpunit.coverage;

import com.intellij.coverage.BaseCoverageAnnotator;
import com.intellij.coverage.CoverageDataManager;
import com.intellij.coverage.CoverageSuitesBundle;
import com.intellij.coverage.SimpleCoverageAnnotator;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDirectory;
import com.jetbrains.php.PhpBundle;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpCoverageAnnotator extends SimpleCoverageAnnotator {
    private static final Logger LOG = Logger.getInstance(PhpCoverageAnnotator.class);

    /**
     * Looks up the project-level service, so each project shares one annotator.
     */
    public static PhpCoverageAnnotator getInstance(@NotNull Project project) {
        return ServiceManager.getService(project, PhpCoverageAnnotator.class);
    }

    public PhpCoverageAnnotator(Project project) {
        super(project);
    }

    @Override
    protected BaseCoverageAnnotator.FileCoverageInfo fillInfoForUncoveredFile(@NotNull File file) {
        // Files without coverage data get no coverage info.
        return null;
    }

    @Override
    @Nullable
    public String getDirCoverageInformationString(@NotNull PsiDirectory directory, @NotNull CoverageSuitesBundle currentSuite, @NotNull CoverageDataManager manager) {
        // The parent computes the directory summary, and this method only adds logging, so the
        // result is returned as is, null included.
        String coverage = super.getDirCoverageInformationString(directory, currentSuite, manager);
        // Checking the level first avoids building the message string when debug logging is off.
        if (LOG.isDebugEnabled()) {
            LOG.debug("Covered " + coverage + " in " + directory.getVirtualFile().getPath());
        }

        return coverage;
    }

    @Override
    @Nullable
    protected String getLinesCoverageInformationString(@NotNull BaseCoverageAnnotator.FileCoverageInfo info) {
        // Both counts must be non-zero: with 0 of 10 lines covered this returns null rather than a
        // 0% label, and a file with no lines never reaches the percentage calculation inherited
        // from the parent.
        if (info.totalLineCount != 0 && info.coveredLineCount != 0) {
            return PhpBundle.message("percentage.lines", calcCoveragePercentage(info));
        } else {
            return null;
        }
    }
}
