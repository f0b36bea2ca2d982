<?php

// Declarations of PHP's hash extension, as PHP 8.2.36's reflection gives them.

namespace {

const MHASH_MD4 = 16;

const MHASH_SHA256 = 17;

const MHASH_ADLER32 = 18;

const MHASH_SHA224 = 19;

const MHASH_SHA512 = 20;

const MHASH_SHA384 = 21;

const MHASH_WHIRLPOOL = 22;

const MHASH_RIPEMD128 = 23;

const MHASH_RIPEMD256 = 24;

const MHASH_RIPEMD320 = 25;

const MHASH_SNEFRU256 = 27;

const MHASH_MD2 = 28;

const MHASH_FNV132 = 29;

const MHASH_FNV1A32 = 30;

const MHASH_FNV164 = 31;

}
