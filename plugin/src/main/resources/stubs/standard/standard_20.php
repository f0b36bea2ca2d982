<?php

// Declarations of PHP's standard extension, as PHP 8.2.36's reflection gives them.

namespace {

const DAY_5 = 131083;

const DAY_6 = 131084;

const DAY_7 = 131085;

const ABMON_1 = 131086;

const ABMON_2 = 131087;

const ABMON_3 = 131088;

const ABMON_4 = 131089;

const ABMON_5 = 131090;

const ABMON_6 = 131091;

const ABMON_7 = 131092;

const ABMON_8 = 131093;

const ABMON_9 = 131094;

const ABMON_10 = 131095;

const ABMON_11 = 131096;

const ABMON_12 = 131097;

}
