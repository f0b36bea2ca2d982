<?php

// Declarations of PHP's intl extension, as PHP 8.2.36's reflection gives them.

namespace {

function intltz_get_error_code(\IntlTimeZone $timezone): int|false {}

function intltz_get_error_message(\IntlTimeZone $timezone): string|false {}

function intltz_get_gmt(): \IntlTimeZone {}

function intltz_get_id(\IntlTimeZone $timezone): string|false {}

function intltz_get_offset(\IntlTimeZone $timezone, float $timestamp, bool $local, &$rawOffset, &$dstOffset): bool {}

function intltz_get_raw_offset(\IntlTimeZone $timezone): int {}

function intltz_get_region(string $timezoneId): string|false {}

function intltz_get_tz_data_version(): string|false {}

function intltz_get_unknown(): \IntlTimeZone {}

function intltz_get_windows_id(string $timezoneId): string|false {}

function intltz_get_id_for_windows_id(string $timezoneId, ?string $region = null): string|false {}

function intltz_has_same_rules(\IntlTimeZone $timezone, \IntlTimeZone $other): bool {}

function intltz_to_date_time_zone(\IntlTimeZone $timezone): \DateTimeZone|false {}

function intltz_use_daylight_time(\IntlTimeZone $timezone): bool {}

function transliterator_create(string $id, int $direction = 0): ?\Transliterator {}

}
