<?php

// Declarations of PHP's standard extension, as PHP 8.2.36's reflection gives them.

namespace {

function krsort(array &$array, int $flags = 0): true {}

function ksort(array &$array, int $flags = 0): true {}

function count(\Countable|array $value, int $mode = 0): int {}

function sizeof(\Countable|array $value, int $mode = 0): int {}

function natsort(array &$array): bool {}

function natcasesort(array &$array): bool {}

function asort(array &$array, int $flags = 0): true {}

function arsort(array &$array, int $flags = 0): true {}

function sort(array &$array, int $flags = 0): true {}

function rsort(array &$array, int $flags = 0): bool {}

function usort(array &$array, callable $callback): true {}

function uasort(array &$array, callable $callback): true {}

function uksort(array &$array, callable $callback): true {}

function end(object|array &$array): mixed {}

function prev(object|array &$array): mixed {}

}
