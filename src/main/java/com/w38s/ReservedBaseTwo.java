/*
 * Declares an abstract class that has no members at all.
 */
package com.w38s;

public abstract class ReservedBaseTwo {}
