<?php

// Declarations of PHP's Zend OPcache extension, as PHP 8.2.36's reflection gives them.

namespace {

function opcache_reset(): bool {}

function opcache_get_status(bool $include_scripts = true): array|false {}

function opcache_compile_file(string $filename): bool {}

function opcache_invalidate(string $filename, bool $force = false): bool {}

function opcache_get_configuration(): array|false {}

function opcache_is_script_cached(string $filename): bool {}

}
