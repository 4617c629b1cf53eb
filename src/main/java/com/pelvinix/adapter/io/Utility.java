/*
 * Declares an empty public class with no members.
 */
package com.pelvinix.adapter.io;

public class Utility {
}
