/*
 * Resource text matched with valueOf must equal a constant name exactly, case included, or
 * IllegalArgumentException is thrown.
 */
package be.valrania.mymove.sdk.enums;

/**
 * Back end the SDK talks to; also prefixes cache, preference and module file names. The constant
 * name is what the k_sdk_environnement resource must hold.
 */
public enum KeyzeeEnvironment {

    PRODUCTION,
    QA,
    SANDBOX,
    DEV,
    TEST
}
