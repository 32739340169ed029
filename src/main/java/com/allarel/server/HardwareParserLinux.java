package com.allarel.server;

/**
 * The parser of a Linux agent's hardware text; SoftwareParser logs under its name.
 */
public class HardwareParserLinux {
}
