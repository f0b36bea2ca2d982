<?php

// Declarations of PHP's pcntl extension, as PHP 8.2.36's reflection gives them.

namespace {

const PCNTL_ENOSPC = 28;

const PCNTL_EUSERS = 87;

function pcntl_fork(): int {}

function pcntl_waitpid(int $process_id, &$status, int $flags = 0, &$resource_usage = []): int {}

function pcntl_wait(&$status, int $flags = 0, &$resource_usage = []): int {}

function pcntl_signal(int $signal, $handler, bool $restart_syscalls = true): bool {}

function pcntl_signal_get_handler(int $signal) {}

function pcntl_signal_dispatch(): bool {}

function pcntl_sigprocmask(int $mode, array $signals, &$old_signals = null): bool {}

function pcntl_sigwaitinfo(array $signals, &$info = []): int|false {}

function pcntl_sigtimedwait(array $signals, &$info = [], int $seconds = 0, int $nanoseconds = 0): int|false {}

function pcntl_wifexited(int $status): bool {}

function pcntl_wifstopped(int $status): bool {}

function pcntl_wifcontinued(int $status): bool {}

function pcntl_wifsignaled(int $status): bool {}

}
