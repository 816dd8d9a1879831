/*
 * Because ordinal follows the life cycle, comparing ordinals tells whether a key has passed a
 * stage.
 */
package be.valrania.mymove.sdk.enums;

/**
 * Where a key stands in the module check-in / check-out sequence. Listed in life-cycle order.
 */
public enum KeyzeeKeyStage {

    NONE,
    NEED_CHECKING_IN,
    NEED_POST_CHECKING_IN,
    READY,
    NEED_POST_CHECKING_OUT,
    GRACE_PERIOD,
    OVER
}
