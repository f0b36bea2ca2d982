<?php

// Declarations of PHP's standard extension, as PHP 8.2.36's reflection gives them.

namespace {

function array_diff_key(array $array, array ...$arrays): array {}

function array_diff_ukey(array $array, ...$rest): array {}

function array_diff(array $array, array ...$arrays): array {}

function array_udiff(array $array, ...$rest): array {}

function array_diff_assoc(array $array, array ...$arrays): array {}

function array_diff_uassoc(array $array, ...$rest): array {}

function array_udiff_assoc(array $array, ...$rest): array {}

function array_udiff_uassoc(array $array, ...$rest): array {}

function array_multisort(&$array, &...$rest): bool {}

function array_rand(array $array, int $num = 1): array|string|int {}

function array_sum(array $array): int|float {}

function array_product(array $array): int|float {}

function array_reduce(array $array, callable $callback, mixed $initial = null): mixed {}

function array_filter(array $array, ?callable $callback = null, int $mode = 0): array {}

function array_map(?callable $callback, array $array, array ...$arrays): array {}

}
