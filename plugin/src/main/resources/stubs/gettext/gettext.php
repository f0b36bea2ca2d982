<?php

// Declarations of PHP's gettext extension, as PHP 8.2.36's reflection gives them.

namespace {

function textdomain(?string $domain): string {}

function gettext(string $message): string {}

function _(string $message): string {}

function dgettext(string $domain, string $message): string {}

function dcgettext(string $domain, string $message, int $category): string {}

function bindtextdomain(string $domain, ?string $directory): string|false {}

function ngettext(string $singular, string $plural, int $count): string {}

function dngettext(string $domain, string $singular, string $plural, int $count): string {}

function dcngettext(string $domain, string $singular, string $plural, int $count, int $category): string {}

function bind_textdomain_codeset(string $domain, ?string $codeset): string|false {}

}
