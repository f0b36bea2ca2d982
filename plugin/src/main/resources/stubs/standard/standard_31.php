<?php

// Declarations of PHP's standard extension, as PHP 8.2.36's reflection gives them.

namespace {

function range($start, $end, int|float $step = 1): array {}

function shuffle(array &$array): true {}

function array_pop(array &$array): mixed {}

function array_shift(array &$array): mixed {}

function array_unshift(array &$array, mixed ...$values): int {}

function array_splice(array &$array, int $offset, ?int $length = null, mixed $replacement = []): array {}

function array_slice(array $array, int $offset, ?int $length = null, bool $preserve_keys = false): array {}

function array_merge(array ...$arrays): array {}

function array_merge_recursive(array ...$arrays): array {}

function array_replace(array $array, array ...$replacements): array {}

function array_replace_recursive(array $array, array ...$replacements): array {}

function array_keys(array $array, mixed $filter_value = null, bool $strict = false): array {}

function array_key_first(array $array): string|int|null {}

function array_key_last(array $array): string|int|null {}

function array_values(array $array): array {}

}
