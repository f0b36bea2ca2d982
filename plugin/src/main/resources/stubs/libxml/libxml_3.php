<?php

// Declarations of PHP's libxml extension, as PHP 8.2.36's reflection gives them.

namespace {

function libxml_get_errors(): array {}

function libxml_clear_errors(): void {}

/** @deprecated */
#[\Deprecated]
function libxml_disable_entity_loader(bool $disable = true): bool {}

function libxml_set_external_entity_loader(?callable $resolver_function): bool {}

function libxml_get_external_entity_loader(): ?callable {}

class LibXMLError
{
    public int $level;
    public int $code;
    public int $column;
    public string $message;
    public string $file;
    public int $line;
}

}
