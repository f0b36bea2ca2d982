<?php

// Declarations of PHP's standard extension, as PHP 8.2.36's reflection gives them.

namespace {

function array_count_values(array $array): array {}

function array_column(array $array, string|int|null $column_key, string|int|null $index_key = null): array {}

function array_reverse(array $array, bool $preserve_keys = false): array {}

function array_pad(array $array, int $length, mixed $value): array {}

function array_flip(array $array): array {}

function array_change_key_case(array $array, int $case = 0): array {}

function array_unique(array $array, int $flags = 2): array {}

function array_intersect_key(array $array, array ...$arrays): array {}

function array_intersect_ukey(array $array, ...$rest): array {}

function array_intersect(array $array, array ...$arrays): array {}

function array_uintersect(array $array, ...$rest): array {}

function array_intersect_assoc(array $array, array ...$arrays): array {}

function array_uintersect_assoc(array $array, ...$rest): array {}

function array_intersect_uassoc(array $array, ...$rest): array {}

function array_uintersect_uassoc(array $array, ...$rest): array {}

}
