/*
 * With a single constant, every value of this type is SERVER or null.
 */
package be.valrania.mymove.sdk.enums;

/**
 * Origin of a damage; damages read from a server response are SERVER.
 */
public enum KeyzeeDamageStage {

    SERVER
}
