<?php

// Declarations of PHP's standard extension, as PHP 8.2.36's reflection gives them.

namespace {

const EXTR_OVERWRITE = 0;

const EXTR_SKIP = 1;

const EXTR_PREFIX_SAME = 2;

const EXTR_PREFIX_ALL = 3;

const EXTR_PREFIX_INVALID = 4;

const EXTR_PREFIX_IF_EXISTS = 5;

const EXTR_IF_EXISTS = 6;

const EXTR_REFS = 256;

const SORT_ASC = 4;

const SORT_DESC = 3;

const SORT_REGULAR = 0;

const SORT_NUMERIC = 1;

const SORT_STRING = 2;

const SORT_LOCALE_STRING = 5;

const SORT_NATURAL = 6;

}
