<?php

// Declarations of PHP's standard extension, as PHP 8.2.36's reflection gives them.

namespace {

const PASSWORD_ARGON2_DEFAULT_MEMORY_COST = 65536;

const PASSWORD_ARGON2_DEFAULT_TIME_COST = 4;

const PASSWORD_ARGON2_DEFAULT_THREADS = 1;

const PASSWORD_ARGON2_PROVIDER = 'standard';

const ABDAY_1 = 131072;

const ABDAY_2 = 131073;

const ABDAY_3 = 131074;

const ABDAY_4 = 131075;

const ABDAY_5 = 131076;

const ABDAY_6 = 131077;

const ABDAY_7 = 131078;

const DAY_1 = 131079;

const DAY_2 = 131080;

const DAY_3 = 131081;

const DAY_4 = 131082;

}
