// Stand-in for the particle library's modifier, which no registry here serves: a value that goes
// from initialValue to finalValue between startMilis and endMilis of a particle's life.
package com.plattysoft.leonids.modifiers;

import android.view.View;

public abstract class ParticleModifier {

    private final float initialValue, finalValue;
    private final long startMilis, endMilis;

    protected ParticleModifier(float initialValue, float finalValue, long startMilis, long endMilis) {
        this.initialValue = initialValue;
        this.finalValue = finalValue;
        this.startMilis = startMilis;
        this.endMilis = endMilis;
    }

    protected float valueAt(long milliseconds) {
        if (milliseconds <= startMilis) return initialValue;
        if (milliseconds >= endMilis) return finalValue;
        return initialValue + (finalValue - initialValue) * (milliseconds - startMilis) / (endMilis - startMilis);
    }

    public abstract void apply(View particle, long milliseconds);
}
