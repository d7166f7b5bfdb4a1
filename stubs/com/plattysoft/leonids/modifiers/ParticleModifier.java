// Stand-in for the particle library's modifier, which no registry here serves: a value that goes
// from initialValue to finalValue between startMillis and endMillis of a particle's life.
package com.plattysoft.leonids.modifiers;

import android.view.View;

public abstract class ParticleModifier {

    private final float initialValue, finalValue;
    private final long startMillis, endMillis;

    protected ParticleModifier(float initialValue, float finalValue, long startMillis, long endMillis) {
        this.initialValue = initialValue;
        this.finalValue = finalValue;
        this.startMillis = startMillis;
        this.endMillis = endMillis;
    }

    protected float valueAt(long milliseconds) {
        if (milliseconds <= startMillis) return initialValue;
        if (milliseconds >= endMillis) return finalValue;
        return initialValue + (finalValue - initialValue) * (milliseconds - startMillis) / (endMillis - startMillis);
    }

    public abstract void apply(View particle, long milliseconds);
}
