/*
 * Empty base class that MapsJvmKt extends; it declares no members.
 */
package collections;

abstract class MapsBaseKt {}
