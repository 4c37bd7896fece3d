package com.zennonix.app.PYK;

/**
 * A PYK suggestion as the PYK list holds it.
 */
public class Contact2 extends PykContact {
}
