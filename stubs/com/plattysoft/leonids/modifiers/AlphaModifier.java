// Stand-in for the particle library's alpha modifier: alpha from 0 to 255.
package com.plattysoft.leonids.modifiers;

import android.view.View;

public class AlphaModifier extends ParticleModifier {

    public AlphaModifier(int initialValue, int finalValue, long startMillis, long endMillis) {
        super(initialValue, finalValue, startMillis, endMillis);
    }

    @Override
    public void apply(View particle, long milliseconds) {
        particle.setAlpha(valueAt(milliseconds) / 255f);
    }
}
