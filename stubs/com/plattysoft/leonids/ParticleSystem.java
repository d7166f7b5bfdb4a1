// Stand-in for the particle library's ParticleSystem, which no registry here serves. Each particle
// is an ImageView of the drawable in the parent view group, moved by one animator over its life.
package com.plattysoft.leonids;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.plattysoft.leonids.modifiers.ParticleModifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ParticleSystem {

    private final Activity activity;
    private final int maxParticles;
    private final int drawableResId;
    private final long timeToLive;
    private final Random random = new Random();
    private final List<ParticleModifier> modifiers = new ArrayList<>();
    private float speedMinX, speedMaxX, speedMinY, speedMaxY;
    private float accelerationX, accelerationY;
    private int minRotation, maxRotation;
    private ViewGroup parent;

    public ParticleSystem(Activity activity, int maxParticles, int drawableResId, long timeToLive) {
        this.activity = activity;
        this.maxParticles = maxParticles;
        this.drawableResId = drawableResId;
        this.timeToLive = timeToLive;
    }

    /** Speeds in px per ms. */
    public ParticleSystem setSpeedByComponentsRange(float speedMinX, float speedMaxX, float speedMinY, float speedMaxY) {
        this.speedMinX = speedMinX;
        this.speedMaxX = speedMaxX;
        this.speedMinY = speedMinY;
        this.speedMaxY = speedMaxY;
        return this;
    }

    /** Px per ms², towards angle degrees (-90 is up). */
    public ParticleSystem setAcceleration(float acceleration, int angle) {
        accelerationX = (float) (acceleration * Math.cos(Math.toRadians(angle)));
        accelerationY = (float) (acceleration * Math.sin(Math.toRadians(angle)));
        return this;
    }

    public ParticleSystem setInitialRotationRange(int minAngle, int maxAngle) {
        minRotation = minAngle;
        maxRotation = maxAngle;
        return this;
    }

    public ParticleSystem addModifier(ParticleModifier modifier) {
        modifiers.add(modifier);
        return this;
    }

    public ParticleSystem setParentViewGroup(ViewGroup viewGroup) {
        parent = viewGroup;
        return this;
    }

    /** Emits the particles at the emitter's centre and removes them when their time is over. */
    public void oneShot(View emitter, int numParticles) {
        int[] parentLocation = new int[2], emitterLocation = new int[2];
        parent.getLocationInWindow(parentLocation);
        emitter.getLocationInWindow(emitterLocation);
        final float centreX = emitterLocation[0] - parentLocation[0] + emitter.getWidth() / 2f;
        final float centreY = emitterLocation[1] - parentLocation[1] + emitter.getHeight() / 2f;

        final int count = Math.min(numParticles, maxParticles);
        final ImageView[] particles = new ImageView[count];
        final float[] speedX = new float[count], speedY = new float[count];
        for (int i = 0; i < count; i++) {
            particles[i] = new ImageView(activity);
            particles[i].setImageResource(drawableResId);
            particles[i].setRotation(minRotation + random.nextFloat() * (maxRotation - minRotation));
            speedX[i] = speedMinX + random.nextFloat() * (speedMaxX - speedMinX);
            speedY[i] = speedMinY + random.nextFloat() * (speedMaxY - speedMinY);
            // In this stub each particle is its own ImageView child of the parent, so the parent's
            // child count grows by the number of particles; the Leonids library instead draws all
            // particles on a single field view that it adds to the parent.
            parent.addView(particles[i], new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        final ValueAnimator animator = ValueAnimator.ofFloat(0, timeToLive);
        animator.setDuration(timeToLive);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                long t = animation.getCurrentPlayTime();
                for (int i = 0; i < count; i++) {
                    ImageView p = particles[i];
                    p.setX(centreX - p.getDrawable().getIntrinsicWidth() / 2f + speedX[i] * t + accelerationX * t * t / 2);
                    p.setY(centreY - p.getDrawable().getIntrinsicHeight() / 2f + speedY[i] * t + accelerationY * t * t / 2);
                    for (ParticleModifier modifier : modifiers)
                        modifier.apply(p, t);
                }
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                for (ImageView p : particles)
                    parent.removeView(p);
            }
        });
        animator.start();
    }
}
