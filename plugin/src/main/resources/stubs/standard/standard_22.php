<?php

// Declarations of PHP's standard extension, as PHP 8.2.36's reflection gives them.

namespace {

const D_FMT = 131113;

const T_FMT = 131114;

const T_FMT_AMPM = 131115;

const ERA = 131116;

const ERA_YEAR = 131117;

const ERA_D_T_FMT = 131120;

const ERA_D_FMT = 131118;

const ERA_T_FMT = 131121;

const ALT_DIGITS = 131119;

const INT_CURR_SYMBOL = 262144;

const CURRENCY_SYMBOL = 262145;

const CRNCYSTR = 262159;

const MON_DECIMAL_POINT = 262146;

const MON_THOUSANDS_SEP = 262147;

const MON_GROUPING = 262148;

}
