/*
 * Declares an empty, non-extensible class with no members or behavior.
 */
package com.weltania.file;

public final class Placeholder {}
