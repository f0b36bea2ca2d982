<?php

// Declarations of PHP's standard extension, as PHP 8.2.36's reflection gives them.

namespace {

function is_executable(string $filename): bool {}

function is_file(string $filename): bool {}

function is_dir(string $filename): bool {}

function is_link(string $filename): bool {}

function stat(string $filename): array|false {}

function lstat(string $filename): array|false {}

function chown(string $filename, string|int $user): bool {}

function chgrp(string $filename, string|int $group): bool {}

function lchown(string $filename, string|int $user): bool {}

function lchgrp(string $filename, string|int $group): bool {}

function chmod(string $filename, int $permissions): bool {}

function touch(string $filename, ?int $mtime = null, ?int $atime = null): bool {}

function clearstatcache(bool $clear_realpath_cache = false, string $filename = ''): void {}

function disk_total_space(string $directory): float|false {}

function disk_free_space(string $directory): float|false {}

}
