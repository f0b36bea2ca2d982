<?php

// Declarations of PHP's calendar extension, as PHP 8.2.36's reflection gives them.

namespace {

const CAL_EASTER_ROMAN = 1;

const CAL_EASTER_ALWAYS_GREGORIAN = 2;

const CAL_EASTER_ALWAYS_JULIAN = 3;

const CAL_JEWISH_ADD_ALAFIM_GERESH = 2;

const CAL_JEWISH_ADD_ALAFIM = 4;

const CAL_JEWISH_ADD_GERESHAYIM = 8;

function cal_days_in_month(int $calendar, int $month, int $year): int {}

function cal_from_jd(int $julian_day, int $calendar): array {}

function cal_info(int $calendar = -1): array {}

function cal_to_jd(int $calendar, int $month, int $day, int $year): int {}

function easter_date(?int $year = null, int $mode = 0): int {}

function easter_days(?int $year = null, int $mode = 0): int {}

function frenchtojd(int $month, int $day, int $year): int {}

function gregoriantojd(int $month, int $day, int $year): int {}

function jddayofweek(int $julian_day, int $mode = 0): string|int {}

}
