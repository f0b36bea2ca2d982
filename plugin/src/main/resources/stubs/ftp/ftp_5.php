<?php

// Declarations of PHP's ftp extension, as PHP 8.2.36's reflection gives them.

namespace FTP {

final class Connection
{
}

}
