<?php
class Undocumented {
}
