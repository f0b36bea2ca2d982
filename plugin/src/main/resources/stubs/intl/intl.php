<?php

// Declarations of PHP's intl extension, as PHP 8.2.36's reflection gives them.

namespace {

const INTL_MAX_LOCALE_LEN = 156;

const INTL_ICU_VERSION = '72.1';

const INTL_ICU_DATA_VERSION = '72.1';

const GRAPHEME_EXTR_COUNT = 0;

const GRAPHEME_EXTR_MAXBYTES = 1;

const GRAPHEME_EXTR_MAXCHARS = 2;

const IDNA_DEFAULT = 0;

const IDNA_ALLOW_UNASSIGNED = 1;

const IDNA_USE_STD3_RULES = 2;

const IDNA_CHECK_BIDI = 4;

const IDNA_CHECK_CONTEXTJ = 8;

const IDNA_NONTRANSITIONAL_TO_ASCII = 16;

const IDNA_NONTRANSITIONAL_TO_UNICODE = 32;

const INTL_IDNA_VARIANT_UTS46 = 1;

const IDNA_ERROR_EMPTY_LABEL = 1;

}
