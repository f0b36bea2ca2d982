<?php

// Declarations of PHP's xml extension, as PHP 8.2.36's reflection gives them.

namespace {

const XML_ERROR_BINARY_ENTITY_REF = 15;

const XML_ERROR_ATTRIBUTE_EXTERNAL_ENTITY_REF = 16;

const XML_ERROR_MISPLACED_XML_PI = 17;

const XML_ERROR_UNKNOWN_ENCODING = 18;

const XML_ERROR_INCORRECT_ENCODING = 19;

const XML_ERROR_UNCLOSED_CDATA_SECTION = 20;

const XML_ERROR_EXTERNAL_ENTITY_HANDLING = 21;

const XML_OPTION_CASE_FOLDING = 1;

const XML_OPTION_TARGET_ENCODING = 2;

const XML_OPTION_SKIP_TAGSTART = 3;

const XML_OPTION_SKIP_WHITE = 4;

const XML_SAX_IMPL = 'libxml';

function xml_parser_create(?string $encoding = null): \XMLParser {}

function xml_parser_create_ns(?string $encoding = null, string $separator = ':'): \XMLParser {}

function xml_set_object(\XMLParser $parser, object $object): true {}

}
