<?php

// Declarations of PHP's date extension, as PHP 8.2.36's reflection gives them.

namespace {

const SUNFUNCS_RET_STRING = 1;

const SUNFUNCS_RET_DOUBLE = 2;

function strtotime(string $datetime, ?int $baseTimestamp = null): int|false {}

function date(string $format, ?int $timestamp = null): string {}

function idate(string $format, ?int $timestamp = null): int|false {}

function gmdate(string $format, ?int $timestamp = null): string {}

function mktime(int $hour, ?int $minute = null, ?int $second = null, ?int $month = null, ?int $day = null, ?int $year = null): int|false {}

function gmmktime(int $hour, ?int $minute = null, ?int $second = null, ?int $month = null, ?int $day = null, ?int $year = null): int|false {}

function checkdate(int $month, int $day, int $year): bool {}

/** @deprecated */
#[\Deprecated]
function strftime(string $format, ?int $timestamp = null): string|false {}

/** @deprecated */
#[\Deprecated]
function gmstrftime(string $format, ?int $timestamp = null): string|false {}

function time(): int {}

function localtime(?int $timestamp = null, bool $associative = false): array {}

function getdate(?int $timestamp = null): array {}

function date_create(string $datetime = 'now', ?\DateTimeZone $timezone = null): \DateTime|false {}

}
