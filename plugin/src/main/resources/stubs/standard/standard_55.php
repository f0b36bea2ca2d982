<?php

// Declarations of PHP's standard extension, as PHP 8.2.36's reflection gives them.

namespace {

function hypot(float $x, float $y): float {}

function deg2rad(float $num): float {}

function rad2deg(float $num): float {}

function bindec(string $binary_string): int|float {}

function hexdec(string $hex_string): int|float {}

function octdec(string $octal_string): int|float {}

function decbin(int $num): string {}

function decoct(int $num): string {}

function dechex(int $num): string {}

function base_convert(string $num, int $from_base, int $to_base): string {}

function number_format(float $num, int $decimals = 0, ?string $decimal_separator = '.', ?string $thousands_separator = ','): string {}

function fmod(float $num1, float $num2): float {}

function fdiv(float $num1, float $num2): float {}

function microtime(bool $as_float = false): string|float {}

function gettimeofday(bool $as_float = false): array|float {}

}
