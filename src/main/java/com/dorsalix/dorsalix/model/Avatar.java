/*
 * Declares an enum with no constants, so it has no values.
 */
package com.dorsalix.dorsalix.model;

public enum Avatar {
    ;
}
