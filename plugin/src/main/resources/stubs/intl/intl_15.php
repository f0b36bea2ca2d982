<?php

// Declarations of PHP's intl extension, as PHP 8.2.36's reflection gives them.

namespace {

function intlcal_set_skipped_wall_time_option(\IntlCalendar $calendar, int $option): bool {}

function intlcal_from_date_time(\DateTime|string $datetime, ?string $locale = null): ?\IntlCalendar {}

function intlcal_to_date_time(\IntlCalendar $calendar): \DateTime|false {}

function intlcal_get_error_code(\IntlCalendar $calendar): int|false {}

function intlcal_get_error_message(\IntlCalendar $calendar): string|false {}

function intlgregcal_create_instance($timezoneOrYear = null, $localeOrMonth = null, $day = null, $hour = null, $minute = null, $second = null): ?\IntlGregorianCalendar {}

function intlgregcal_set_gregorian_change(\IntlGregorianCalendar $calendar, float $timestamp): bool {}

function intlgregcal_get_gregorian_change(\IntlGregorianCalendar $calendar): float {}

function intlgregcal_is_leap_year(\IntlGregorianCalendar $calendar, int $year): bool {}

function collator_create(string $locale): ?\Collator {}

function collator_compare(\Collator $object, string $string1, string $string2): int|false {}

function collator_get_attribute(\Collator $object, int $attribute): int|false {}

function collator_set_attribute(\Collator $object, int $attribute, int $value): bool {}

function collator_get_strength(\Collator $object): int {}

function collator_set_strength(\Collator $object, int $strength): bool {}

}
