/*
 * Empty entity type in the DAL entity package; it declares no fields or methods.
 */
package com.pax.dal.entity;

public class LPRResult {
}
