/*
 * Declares an empty model class with no fields or methods.
 */
package com.weldelio.web.model;

public class Commodity {
}
