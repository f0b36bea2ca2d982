package com.jetbrains.php.phpunit;

import com.jetbrains.php.testFramework.run.PhpParallelTestSMTEventsAdapter;

import org.jetbrains.annotations.ApiStatus;

/**
 * ParaTest-specific descendant of {@link PhpParallelTestSMTEventsAdapter}; all event handling
 * is inherited from the base class.
 */
@ApiStatus.Internal
public final class ParaTestSMTEventsAdapter extends PhpParallelTestSMTEventsAdapter {
}
