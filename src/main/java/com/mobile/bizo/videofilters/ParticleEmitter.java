/*
 * Simulates one-dimensional particles that start at a random position in [0, 1), drift at a signed
 * speed and are removed once their lifetime runs out. update turns a float clock into ticks of
 * 1e-9 units, ages each particle by the ticks since the previous call, drops dead ones and then
 * tops the population back up. fillPositions and render read the survivors. Particles can drift
 * outside [0, 1), where fillPositions ignores them.
 */
package com.mobile.bizo.videofilters;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import interpolation.Interpolator;
import rendering.DrawCall;
import rendering.ExternalTexture;

/**
 * Class that emits particles with positions from 0 to 1 and tracks their speed and lifetime.
 * */
public class ParticleEmitter {
    protected List<Particle> particles = new ArrayList<Particle>();
    protected final int minCount;
    protected final int maxCount;
    protected final float minSpeed;
    protected final float maxSpeed;
    protected final float minLifetime;
    protected final float maxLifetime;
    protected Random random;
    protected Long lastTime;

    public ParticleEmitter(int minCount, int maxCount, float minSpeed, float maxSpeed, float minLifetime, float maxLifetime) {
        this.minCount = minCount;
        this.maxCount = maxCount;
        this.minSpeed = minSpeed;
        this.maxSpeed = maxSpeed;
        this.minLifetime = minLifetime;
        this.maxLifetime = maxLifetime;
        this.random = new Random();
    }

    public void render(ExternalTexture externalTexture, DrawCall drawCall, float[] positionAttribute, int positionStride, int positionIndex) {
        for(Particle p : particles) {
            // Only x moves: the particle position times positionStride becomes the translation,
            // and y is kept.
            drawCall.setTranslation(p.getPosition() * positionStride, drawCall.getTranslationY());
            drawCall.draw(externalTexture, positionAttribute);
        }
    }

    public void fillPositions(float[] array) {
        for(int i=0; i<array.length; i++) {
            array[i] = -1;
        }

        for(Particle p : particles) {
            // Slots start at -1, and each in-range particle stores its offset within its slot.
            // With 100 slots, position 0.237 goes to slot 23 as (23.7 - 23) / 100 = .007, and a
            // later particle in the same slot overwrites it.
            int index = (int)Math.floor(p.getPosition() * array.length);
            if(index >= 0 && index < array.length) {
                array[index] = (p.getPosition() * array.length - index) / array.length;
            }
        }
    }

    public int getMaxCount() {
        return maxCount;
    }

    public int getParticleCount() {
        return particles.size();
    }

    /**
     * Spawns new particles when fewer than minCount are alive.
     */
    protected void spawn() {
        if(particles.size() >= minCount) {
            return;
        }

        int spawnLeft = minCount - particles.size();
        // Refills only once the count is below minCount, adding up to minCount plus 0..(max - min)
        // extra. With min 3, max 5 and one alive, 2 to 4 are added.
        int spawnCount = spawnLeft + (random.nextInt((maxCount - minCount) + 1));

        for(int i=0; i<spawnCount; i++) {
            float position = random.nextFloat();
            float dirMul = random.nextBoolean() ? 1 : -1;
            // The speed magnitude lies in [minSpeed, maxSpeed) with a random sign.
            float speed = dirMul * (minSpeed + random.nextFloat() * (maxSpeed - minSpeed));
            float lifetime = Interpolator.interpolate(maxLifetime, minLifetime, random.nextFloat(), minLifetime);
            particles.add(new Particle(position, speed, lifetime));
        }
    }

    public void update(float time) {
        // Dividing by 1e-9 gives ticks, so time 1.5 becomes 1,500,000,000. The first call only
        // sets the baseline, so nothing ages then.
        long t = (long) (time / TIME_SCALE);
        if (lastTime == null) {
            lastTime = t;
        }
        ageParticles(t);
        spawn();
    }

    protected void ageParticles(long t) {
        // Needs lastTime set, which update does before calling this.
        long elapsed = t - lastTime;

        Iterator<Particle> it = particles.iterator();
        while (it.hasNext()) {
            Particle p = it.next();
            p.advance(elapsed);
            if (p.isDead()) {
                it.remove();
            }
        }

        lastTime = t;
    }

    /**
     * Copy constructor
     * */
    public ParticleEmitter(ParticleEmitter other) {
        // Copies configuration only; the copy starts with no particles, no baseline time and its
        // own Random.
        this(other.minCount, other.maxCount, other.minSpeed, other.maxSpeed, other.minLifetime, other.maxLifetime);
    }

    protected static class Particle {
        public final float origin;
        public final float drift;
        public final long lifetime;
        public long age;

        public Particle(float origin, float drift, float lifetime) {
            this.origin = origin;
            this.drift = drift;
            // Lifetime is stored in ticks, and getPosition converts age back, so drift .2 after
            // 2e9 ticks moves a particle by .4.
            this.lifetime = (long) (lifetime / TIME_SCALE);
            this.age = 0;
        }

        public float getPosition() {
            return origin + age * TIME_SCALE * drift;
        }

        public boolean isDead() {
            return age >= lifetime;
        }

        public void advance(long duration) {
            age += duration;
        }
    }

    protected static final float TIME_SCALE = 1e-9f; // seconds per time tick
}
