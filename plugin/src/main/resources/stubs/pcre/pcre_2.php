<?php

// Declarations of PHP's pcre extension, as PHP 8.2.36's reflection gives them.

namespace {

const PCRE_VERSION = '10.42 2022-12-11';

const PCRE_VERSION_MAJOR = 10;

const PCRE_VERSION_MINOR = 42;

const PCRE_JIT_SUPPORT = true;

function preg_match(string $pattern, string $subject, &$matches = null, int $flags = 0, int $offset = 0): int|false {}

function preg_match_all(string $pattern, string $subject, &$matches = null, int $flags = 0, int $offset = 0): int|false {}

function preg_replace(array|string $pattern, array|string $replacement, array|string $subject, int $limit = -1, &$count = null): array|string|null {}

function preg_filter(array|string $pattern, array|string $replacement, array|string $subject, int $limit = -1, &$count = null): array|string|null {}

function preg_replace_callback(array|string $pattern, callable $callback, array|string $subject, int $limit = -1, &$count = null, int $flags = 0): array|string|null {}

function preg_replace_callback_array(array $pattern, array|string $subject, int $limit = -1, &$count = null, int $flags = 0): array|string|null {}

function preg_split(string $pattern, string $subject, int $limit = -1, int $flags = 0): array|false {}

function preg_quote(string $str, ?string $delimiter = null): string {}

function preg_grep(string $pattern, array $array, int $flags = 0): array|false {}

function preg_last_error(): int {}

function preg_last_error_msg(): string {}

}
