/*
 * Declares an empty search class with no fields or methods.
 */
package com.brirotra.eform.search;

public class EFormsSearch {
}
