/*
 * Holds an axle's flags, half width and tier; the constructor halves the width passed in, and
 * isEnabled simply returns hasSpecialFlag.
 */
package com.cytaza.bridge.curve;

final class Axle {
    int flags;
    float halfWidth;
    int tier;

    Axle(float halfWidth, int flags, int tier) {
        this.halfWidth = halfWidth / 2.0f;
        this.flags = flags;
        this.tier = tier;
    }

    final boolean hasSpecialFlag() {
        return (this.flags & 8388608) > 0;
    }

    final boolean isEnabled() {
        return hasSpecialFlag();
    }
}
