<?php

// Declarations of PHP's pcntl extension, as PHP 8.2.36's reflection gives them.

namespace {

function pcntl_wexitstatus(int $status): int|false {}

function pcntl_wtermsig(int $status): int|false {}

function pcntl_wstopsig(int $status): int|false {}

function pcntl_exec(string $path, array $args = [], array $env_vars = []): bool {}

function pcntl_alarm(int $seconds): int {}

function pcntl_get_last_error(): int {}

function pcntl_errno(): int {}

function pcntl_getpriority(?int $process_id = null, int $mode = 0): int|false {}

function pcntl_setpriority(int $priority, ?int $process_id = null, int $mode = 0): bool {}

function pcntl_strerror(int $error_code): string {}

function pcntl_async_signals(?bool $enable = null): bool {}

function pcntl_unshare(int $flags): bool {}

}
