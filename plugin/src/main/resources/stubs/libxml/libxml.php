<?php

// Declarations of PHP's libxml extension, as PHP 8.2.36's reflection gives them.

namespace {

const LIBXML_VERSION = 20914;

const LIBXML_DOTTED_VERSION = '2.9.14';

const LIBXML_LOADED_VERSION = '20914';

const LIBXML_NOENT = 2;

const LIBXML_DTDLOAD = 4;

const LIBXML_DTDATTR = 8;

const LIBXML_DTDVALID = 16;

const LIBXML_NOERROR = 32;

const LIBXML_NOWARNING = 64;

const LIBXML_NOBLANKS = 256;

const LIBXML_XINCLUDE = 1024;

const LIBXML_NSCLEAN = 8192;

const LIBXML_NOCDATA = 16384;

const LIBXML_NONET = 2048;

const LIBXML_PEDANTIC = 128;

}
