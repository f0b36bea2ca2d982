<?php

// Declarations of PHP's standard extension, as PHP 8.2.36's reflection gives them.

namespace {

function mail(string $to, string $subject, string $message, array|string $additional_headers = [], string $additional_params = ''): bool {}

function abs(int|float $num): int|float {}

function ceil(int|float $num): float {}

function floor(int|float $num): float {}

function round(int|float $num, int $precision = 0, int $mode = 1): float {}

function sin(float $num): float {}

function cos(float $num): float {}

function tan(float $num): float {}

function asin(float $num): float {}

function acos(float $num): float {}

function atan(float $num): float {}

function atanh(float $num): float {}

function atan2(float $y, float $x): float {}

function sinh(float $num): float {}

function cosh(float $num): float {}

}
