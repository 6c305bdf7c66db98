/*
 * Holds paired reactions to root, hook, emulator, debugger, resource and two checksum checks. Each
 * NoTamper method returns at once with no effect. Each Tamper method blocks the calling thread for
 * 5 to 9 seconds and then throws an unchecked RuntimeException with no message, so it never
 * returns normally. The delay makes the failure surface some seconds after the call rather than at
 * it. All seven Tamper methods share the same body.
 */
package com.pelvizo.companion.util;

import java.util.Random;

/**
 * Actions for a variety of possible intrusions.
 */
public class TamperActions {
    private static final String TAG = "Tamper";

    // Root
    public static void rootTamper() {
        try {
            // nextInt(5) yields 0 to 4, so the sleep ranges from (0+5)*1000 = 5000 ms to
            // (4+5)*1000 = 9000 ms, chosen fresh on each call.
            Thread.sleep((new Random().nextInt(5) + 5) * 1000);
        } catch (InterruptedException e) {
            // An interrupt ends the wait early, but the method still ends in an exception.
            throw new RuntimeException();
        }
        throw new RuntimeException();
    }

    public static void rootNoTamper() {
    }

    // Hook
    public static void hookTamper() {
        try {
            Thread.sleep((new Random().nextInt(5) + 5) * 1000);
        } catch (InterruptedException e) {
            throw new RuntimeException();
        }
        throw new RuntimeException();
    }

    public static void hookNoTamper() {
    }

    // Emulator
    public static void emulatorTamper() {
        try {
            Thread.sleep((new Random().nextInt(5) + 5) * 1000);
        } catch (InterruptedException e) {
            throw new RuntimeException();
        }
        throw new RuntimeException();
    }

    public static void emulatorNoTamper() {
    }

    // Debug
    public static void debugTamper() {
        try {
            Thread.sleep((new Random().nextInt(5) + 5) * 1000);
        } catch (InterruptedException e) {
            throw new RuntimeException();
        }
        throw new RuntimeException();
    }

    public static void debugNoTamper() {
    }

    // Resource
    public static void resourceTamper() {
        try {
            Thread.sleep((new Random().nextInt(5) + 5) * 1000);
        } catch (InterruptedException e) {
            throw new RuntimeException();
        }
        throw new RuntimeException();
    }

    public static void resourceNoTamper() {
    }

    // Checksum 1
    public static void checksumTamper() {
        try {
            Thread.sleep((new Random().nextInt(5) + 5) * 1000);
        } catch (InterruptedException e) {
            throw new RuntimeException();
        }
        throw new RuntimeException();
    }

    public static void checksumNoTamper() {
    }

    // Checksum 2
    public static void checksum2Tamper() {
        try {
            Thread.sleep((new Random().nextInt(5) + 5) * 1000);
        } catch (InterruptedException e) {
            throw new RuntimeException();
        }
        throw new RuntimeException();
    }

    public static void checksum2NoTamper() {
    }
}
