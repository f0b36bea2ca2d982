<?php

// Declarations of PHP's standard extension, as PHP 8.2.36's reflection gives them.

namespace {

const FNM_NOESCAPE = 2;

const FNM_PATHNAME = 1;

const FNM_PERIOD = 4;

const FNM_CASEFOLD = 16;

const PSFS_PASS_ON = 2;

const PSFS_FEED_ME = 1;

const PSFS_ERR_FATAL = 0;

const PSFS_FLAG_NORMAL = 0;

const PSFS_FLAG_FLUSH_INC = 1;

const PSFS_FLAG_FLUSH_CLOSE = 2;

const PASSWORD_DEFAULT = '2y';

const PASSWORD_BCRYPT = '2y';

const PASSWORD_ARGON2I = 'argon2i';

const PASSWORD_ARGON2ID = 'argon2id';

const PASSWORD_BCRYPT_DEFAULT_COST = 10;

}
