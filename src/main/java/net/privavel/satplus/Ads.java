/*
 * Declares the class Ads with no fields or methods.
 */
package net.privavel.satplus;

public class Ads {
}
