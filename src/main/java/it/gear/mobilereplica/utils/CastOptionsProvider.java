/*
 * Declares an empty class with no fields or methods.
 */
package it.gear.mobilereplica.utils;

public class CastOptionsProvider  {

}
