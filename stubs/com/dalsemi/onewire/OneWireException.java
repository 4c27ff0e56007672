/*
 * Stand-in for the exception of Maxim's 1-Wire API for Java, which no registry serves: only what
 * au.com.meltefen.tools.as1.DS2408 uses.
 */
package com.dalsemi.onewire;

public class OneWireException extends Exception {

    private static final long serialVersionUID = 1L;

    public OneWireException(String message) {
        super(message);
    }
}
