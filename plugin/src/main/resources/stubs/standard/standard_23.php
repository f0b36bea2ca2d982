<?php

// Declarations of PHP's standard extension, as PHP 8.2.36's reflection gives them.

namespace {

const POSITIVE_SIGN = 262149;

const NEGATIVE_SIGN = 262150;

const INT_FRAC_DIGITS = 262151;

const FRAC_DIGITS = 262152;

const P_CS_PRECEDES = 262153;

const P_SEP_BY_SPACE = 262154;

const N_CS_PRECEDES = 262155;

const N_SEP_BY_SPACE = 262156;

const P_SIGN_POSN = 262157;

const N_SIGN_POSN = 262158;

const DECIMAL_POINT = 65536;

const RADIXCHAR = 65536;

const THOUSANDS_SEP = 65537;

const THOUSEP = 65537;

const GROUPING = 65538;

}
