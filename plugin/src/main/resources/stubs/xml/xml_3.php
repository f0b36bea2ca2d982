<?php

// Declarations of PHP's xml extension, as PHP 8.2.36's reflection gives them.

namespace {

function xml_set_element_handler(\XMLParser $parser, $start_handler, $end_handler): true {}

function xml_set_character_data_handler(\XMLParser $parser, $handler): true {}

function xml_set_processing_instruction_handler(\XMLParser $parser, $handler): true {}

function xml_set_default_handler(\XMLParser $parser, $handler): true {}

function xml_set_unparsed_entity_decl_handler(\XMLParser $parser, $handler): true {}

function xml_set_notation_decl_handler(\XMLParser $parser, $handler): true {}

function xml_set_external_entity_ref_handler(\XMLParser $parser, $handler): true {}

function xml_set_start_namespace_decl_handler(\XMLParser $parser, $handler): true {}

function xml_set_end_namespace_decl_handler(\XMLParser $parser, $handler): true {}

function xml_parse(\XMLParser $parser, string $data, bool $is_final = false): int {}

function xml_parse_into_struct(\XMLParser $parser, string $data, &$values, &$index = null): int|false {}

function xml_get_error_code(\XMLParser $parser): int {}

function xml_error_string(int $error_code): ?string {}

function xml_get_current_line_number(\XMLParser $parser): int {}

function xml_get_current_column_number(\XMLParser $parser): int {}

}
