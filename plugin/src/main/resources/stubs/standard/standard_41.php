<?php

// Declarations of PHP's standard extension, as PHP 8.2.36's reflection gives them.

namespace {

function strcoll(string $string1, string $string2): int {}

function trim(string $string, string $characters = " \x0a\x0d\x09\x0b\x00"): string {}

function rtrim(string $string, string $characters = " \x0a\x0d\x09\x0b\x00"): string {}

function chop(string $string, string $characters = " \x0a\x0d\x09\x0b\x00"): string {}

function ltrim(string $string, string $characters = " \x0a\x0d\x09\x0b\x00"): string {}

function wordwrap(string $string, int $width = 75, string $break = '
', bool $cut_long_words = false): string {}

function explode(string $separator, string $string, int $limit = 9223372036854775807): array {}

function implode(array|string $separator, ?array $array = null): string {}

function join(array|string $separator, ?array $array = null): string {}

function strtok(string $string, ?string $token = null): string|false {}

function strtoupper(string $string): string {}

function strtolower(string $string): string {}

function basename(string $path, string $suffix = ''): string {}

function dirname(string $path, int $levels = 1): string {}

function pathinfo(string $path, int $flags = 15): array|string {}

}
