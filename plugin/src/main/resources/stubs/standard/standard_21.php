<?php

// Declarations of PHP's standard extension, as PHP 8.2.36's reflection gives them.

namespace {

const MON_1 = 131098;

const MON_2 = 131099;

const MON_3 = 131100;

const MON_4 = 131101;

const MON_5 = 131102;

const MON_6 = 131103;

const MON_7 = 131104;

const MON_8 = 131105;

const MON_9 = 131106;

const MON_10 = 131107;

const MON_11 = 131108;

const MON_12 = 131109;

const AM_STR = 131110;

const PM_STR = 131111;

const D_T_FMT = 131112;

}
