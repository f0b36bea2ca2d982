<?php

// Declarations of PHP's standard extension, as PHP 8.2.36's reflection gives them.

namespace {

function tanh(float $num): float {}

function asinh(float $num): float {}

function acosh(float $num): float {}

function expm1(float $num): float {}

function log1p(float $num): float {}

function pi(): float {}

function is_finite(float $num): bool {}

function is_nan(float $num): bool {}

function intdiv(int $num1, int $num2): int {}

function is_infinite(float $num): bool {}

function pow(mixed $num, mixed $exponent): object|int|float {}

function exp(float $num): float {}

function log(float $num, float $base = 2.718281828459045): float {}

function log10(float $num): float {}

function sqrt(float $num): float {}

}
