<?php

// Declarations of PHP's standard extension, as PHP 8.2.36's reflection gives them.

namespace {

function next(object|array &$array): mixed {}

function reset(object|array &$array): mixed {}

function current(object|array $array): mixed {}

function pos(object|array $array): mixed {}

function key(object|array $array): string|int|null {}

function min(mixed $value, mixed ...$values): mixed {}

function max(mixed $value, mixed ...$values): mixed {}

function array_walk(object|array &$array, callable $callback, mixed $arg = null): true {}

function array_walk_recursive(object|array &$array, callable $callback, mixed $arg = null): true {}

function in_array(mixed $needle, array $haystack, bool $strict = false): bool {}

function array_search(mixed $needle, array $haystack, bool $strict = false): string|int|false {}

function extract(array &$array, int $flags = 0, string $prefix = ''): int {}

function compact($var_name, ...$var_names): array {}

function array_fill(int $start_index, int $count, mixed $value): array {}

function array_fill_keys(array $keys, mixed $value): array {}

}
