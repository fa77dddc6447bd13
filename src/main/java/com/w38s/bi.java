/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.w38s;

public abstract class bi {}
