/*
 * Callback that takes a package id and a PIN to validate.
 */
package com.cymevo.visitor;

public interface ValidatePackagePINInterface {
    public void validatePackagePIN(String packageId, String pin);
}
