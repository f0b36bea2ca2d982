<?php

// Declarations of PHP's date extension, as PHP 8.2.36's reflection gives them.

namespace {

function date_date_set(\DateTime $object, int $year, int $month, int $day): \DateTime {}

function date_isodate_set(\DateTime $object, int $year, int $week, int $dayOfWeek = 1): \DateTime {}

function date_timestamp_set(\DateTime $object, int $timestamp): \DateTime {}

function date_timestamp_get(\DateTimeInterface $object): int {}

function timezone_open(string $timezone): \DateTimeZone|false {}

function timezone_name_get(\DateTimeZone $object): string {}

function timezone_name_from_abbr(string $abbr, int $utcOffset = -1, int $isDST = -1): string|false {}

function timezone_offset_get(\DateTimeZone $object, \DateTimeInterface $datetime): int {}

function timezone_transitions_get(\DateTimeZone $object, int $timestampBegin = -9223372036854775807-1, int $timestampEnd = 9223372036854775807): array|false {}

function timezone_location_get(\DateTimeZone $object): array|false {}

function timezone_identifiers_list(int $timezoneGroup = 2047, ?string $countryCode = null): array {}

function timezone_abbreviations_list(): array {}

function timezone_version_get(): string {}

function date_interval_create_from_date_string(string $datetime): \DateInterval|false {}

function date_interval_format(\DateInterval $object, string $format): string {}

}
