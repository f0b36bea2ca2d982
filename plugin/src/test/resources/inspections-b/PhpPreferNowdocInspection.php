<?php
$text = <<<EOT
plain text
EOT;
