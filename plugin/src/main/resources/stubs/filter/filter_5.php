<?php

// Declarations of PHP's filter extension, as PHP 8.2.36's reflection gives them.

namespace {

function filter_list(): array {}

function filter_id(string $name): int|false {}

}
