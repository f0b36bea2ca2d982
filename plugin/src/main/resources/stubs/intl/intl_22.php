<?php

// Declarations of PHP's intl extension, as PHP 8.2.36's reflection gives them.

namespace {

function resourcebundle_get(\ResourceBundle $bundle, $index, bool $fallback = true): mixed {}

function resourcebundle_count(\ResourceBundle $bundle): int {}

function resourcebundle_locales(string $bundle): array|false {}

function resourcebundle_get_error_code(\ResourceBundle $bundle): int {}

function resourcebundle_get_error_message(\ResourceBundle $bundle): string {}

function intltz_count_equivalent_ids(string $timezoneId): int|false {}

function intltz_create_default(): \IntlTimeZone {}

function intltz_create_enumeration($countryOrRawOffset = null): \IntlIterator|false {}

function intltz_create_time_zone(string $timezoneId): ?\IntlTimeZone {}

function intltz_create_time_zone_id_enumeration(int $type, ?string $region = null, ?int $rawOffset = null): \IntlIterator|false {}

function intltz_from_date_time_zone(\DateTimeZone $timezone): ?\IntlTimeZone {}

function intltz_get_canonical_id(string $timezoneId, &$isSystemId = null): string|false {}

function intltz_get_display_name(\IntlTimeZone $timezone, bool $dst = false, int $style = 2, ?string $locale = null): string|false {}

function intltz_get_dst_savings(\IntlTimeZone $timezone): int {}

function intltz_get_equivalent_id(string $timezoneId, int $offset): string|false {}

}
