<?php

// Declarations of PHP's mbstring extension, as PHP 8.2.36's reflection gives them.

namespace {

const MB_ONIGURUMA_VERSION = '6.9.8';

const MB_CASE_UPPER = 0;

const MB_CASE_LOWER = 1;

const MB_CASE_TITLE = 2;

const MB_CASE_FOLD = 3;

const MB_CASE_UPPER_SIMPLE = 4;

const MB_CASE_LOWER_SIMPLE = 5;

const MB_CASE_TITLE_SIMPLE = 6;

const MB_CASE_FOLD_SIMPLE = 7;

function mb_language(?string $language = null): string|bool {}

function mb_internal_encoding(?string $encoding = null): string|bool {}

function mb_http_input(?string $type = null): array|string|false {}

function mb_http_output(?string $encoding = null): string|bool {}

function mb_detect_order(array|string|null $encoding = null): array|bool {}

function mb_substitute_character(string|int|null $substitute_character = null): string|int|bool {}

}
