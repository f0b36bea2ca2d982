<?php

// Declarations of PHP's xml extension, as PHP 8.2.36's reflection gives them.

namespace {

function xml_get_current_byte_index(\XMLParser $parser): int {}

function xml_parser_free(\XMLParser $parser): bool {}

function xml_parser_set_option(\XMLParser $parser, int $option, $value): bool {}

function xml_parser_get_option(\XMLParser $parser, int $option): string|int {}

final class XMLParser
{
}

}
