<?php

// Declarations of PHP's random extension, as PHP 8.2.36's reflection gives them.

namespace {

const MT_RAND_MT19937 = 0;

const MT_RAND_PHP = 1;

function lcg_value(): float {}

function mt_srand(int $seed = null, int $mode = 0): void {}

function srand(int $seed = null, int $mode = 0): void {}

function rand(int $min = null, int $max = null): int {}

function mt_rand(int $min = null, int $max = null): int {}

function mt_getrandmax(): int {}

function getrandmax(): int {}

function random_bytes(int $length): string {}

function random_int(int $min, int $max): int {}

}
