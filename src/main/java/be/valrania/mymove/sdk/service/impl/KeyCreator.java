/*
 * Lets code outside this package obtain a KeyzeeKey from a stored SdkKey, binding it to the
 * service that ServiceKeyzeeImpl registers in onCreate and clears in onDestroy. A key built while
 * no service is registered holds null.
 */
package be.valrania.mymove.sdk.service.impl;

import be.valrania.mymove.sdk.enums.KeyzeeKeyStage;
import be.valrania.mymove.sdk.service.pojo.internal.SdkKey;
import be.valrania.mymove.sdk.service.pojo.internal.SdkVirtualKey;
import be.valrania.mymove.sdk.utils.KeyUtils;

/**
 * Builds the public KeyzeeKey of a stored key; KeyzeeKey's constructor is only visible in this
 * package. The keys it builds act through the running service, which registers itself here.
 */
public final class KeyCreator {

    /**
     * Static state shared by every create call; it holds the last value given to setService.
     */
    private static ServiceKeyzeeImpl service;

    /**
     * Called by ServiceKeyzeeImpl when it is created (and with null when it is destroyed).
     */
    static void setService(ServiceKeyzeeImpl keyzeeService) {
        service = keyzeeService;
    }

    /**
     * The key in its current stage, with the commands of that stage (none without a virtual key).
     */
    public static KeyzeeKey create(SdkKey key) {
        // The stage is read once, so the key and its commands always belong to the same stage.
        KeyzeeKeyStage stage = key.getStage();
        SdkVirtualKey virtualKey = key.getVirtualKey();
        return new KeyzeeKey(service, KeyUtils.extractReservationFromKey(key), stage,
                (virtualKey == null) ? null : virtualKey.getCommand(stage));
    }
}
