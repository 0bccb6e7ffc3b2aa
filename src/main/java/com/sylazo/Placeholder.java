/*
 * Declares an empty public class with no fields or methods.
 */
package com.sylazo;

public class Placeholder {
}
