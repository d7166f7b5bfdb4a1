// Stand-in for the particle library's scale modifier.
package com.plattysoft.leonids.modifiers;

import android.view.View;

public class ScaleModifier extends ParticleModifier {

    public ScaleModifier(float initialValue, float finalValue, long startMillis, long endMillis) {
        super(initialValue, finalValue, startMillis, endMillis);
    }

    /**
     * Scales a View here, where Leonids' modifier sets a Particle's scale.
     */
    @Override
    public void apply(View particle, long milliseconds) {
        float scale = valueAt(milliseconds);
        particle.setScaleX(scale);
        particle.setScaleY(scale);
    }
}
