<?php

// Declarations of PHP's calendar extension, as PHP 8.2.36's reflection gives them.

namespace {

function jdmonthname(int $julian_day, int $mode): string {}

function jdtofrench(int $julian_day): string {}

function jdtogregorian(int $julian_day): string {}

function jdtojewish(int $julian_day, bool $hebrew = false, int $flags = 0): string {}

function jdtojulian(int $julian_day): string {}

function jdtounix(int $julian_day): int {}

function jewishtojd(int $month, int $day, int $year): int {}

function juliantojd(int $month, int $day, int $year): int {}

function unixtojd(?int $timestamp = null): int|false {}

}
