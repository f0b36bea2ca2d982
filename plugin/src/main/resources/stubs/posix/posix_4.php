<?php

// Declarations of PHP's posix extension, as PHP 8.2.36's reflection gives them.

namespace {

function posix_times(): array|false {}

function posix_ctermid(): string|false {}

function posix_ttyname($file_descriptor): string|false {}

function posix_isatty($file_descriptor): bool {}

function posix_getcwd(): string|false {}

function posix_mkfifo(string $filename, int $permissions): bool {}

function posix_mknod(string $filename, int $flags, int $major = 0, int $minor = 0): bool {}

function posix_access(string $filename, int $flags = 0): bool {}

function posix_getgrnam(string $name): array|false {}

function posix_getgrgid(int $group_id): array|false {}

function posix_getpwnam(string $username): array|false {}

function posix_getpwuid(int $user_id): array|false {}

function posix_getrlimit(): array|false {}

function posix_setrlimit(int $resource, int $soft_limit, int $hard_limit): bool {}

function posix_get_last_error(): int {}

}
