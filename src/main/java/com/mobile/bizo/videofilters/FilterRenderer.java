/*
 * Keeps every shader uniform value in four typed maps keyed by uniform name. On each render call
 * it derives per-frame values for the oldtv, oldmovie, party, earthquake, stars and line-particle
 * uniforms from the time and optional param_* floats. It then uploads each map entry the linked
 * program declares. createUniformLocations must be built against the program, with a current GL
 * context, after the keys exist: only names registered there are uploaded, and most derived values
 * are computed only for those names. The constructor seeds every key with a default, so render's
 * map lookups find their arrays and the location table can see each name.
 */
package com.mobile.bizo.videofilters;

import android.graphics.PointF;
import android.opengl.GLES20;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import util.MathUtil;

/**
 * Holds the uniform values used by the filter shaders and uploads them before rendering.
 * */
public class FilterRenderer {
    /**
     * Uniform names, which must match the shader identifiers exactly, since locations are looked
     * up by these strings.
     */
    private static final String OLDTV_VERT_MOV = "oldtv_vertMov";
    private static final String OLDTV_VERT_JERK = "oldtv_vertJerk";
    private static final String OLDTV_VERT_JERK2 = "oldtv_vertJerk2";
    private static final String OLDTV_STATIC_HEIGHT = "oldtv_staticHeight";
    private static final String OLDTV_STATIC_AMOUNT = "oldtv_staticAmount";
    private static final String OLDTV_STATIC_STRENGTH = "oldtv_staticStrength";
    private static final String OLDTV_FUZZ = "oldtv_fuzz";
    private static final String OLDMOVIE_FLICKERING_A = "oldmovie_flickering_a";
    private static final String OLDMOVIE_FLICKERING_B = "oldmovie_flickering_b";
    private static final String OLDMOVIE_FLICKERING_C = "oldmovie_flickering_c";
    private static final String OLDMOVIE_FLICKERING_MU = "oldmovie_flickering_mu";
    private static final String OLDMOVIE_BLOTCHING_X = "oldmovie_blotching_x";
    private static final String OLDMOVIE_BLOTCHING_Y = "oldmovie_blotching_y";
    private static final String OLDMOVIE_BLOTCHING_S = "oldmovie_blotching_s";
    private static final String OLDMOVIE_RANDOMS = "oldmovie_randoms";
    private static final String PARTY_RANDOMS = "party_randoms";
    private static final String PARTY_POSITIONS_A = "party_positions_a";
    private static final String PARTY_POSITIONS_B = "party_positions_b";
    private static final String EARTHQUAKE_SHAKE_X = "earthquake_shake_x";
    private static final String EARTHQUAKE_SHAKE_Y = "earthquake_shake_y";
    private static final String STARS_RANDOM_X = "stars_random_x";
    private static final String STARS_RANDOM_Y = "stars_random_y";
    private static final String STARS_RANDOM_Z = "stars_random_z";
    private static final String STARS_RANDOM_W = "stars_random_w";
    /**
     * Each array length fixes the count passed to glUniform1fv. PARTY_POSITIONS_SIZE is twice
     * PARTY_RANDOMS_SIZE because each position array holds 80 x values followed by 80 y values,
     * and point i reads speed factor i.
     */
    private static final int FLICKERING_SIZE = 8;
    private static final int LINES_NOISE_SIZE = 100;
    private static final int RANDOMS_SIZE = 8;
    private static final int BLOTCH_SIZE = 6;
    private static final int OLDMOVIE_RANDOMS_SIZE = 6;
    private static final int FUZZ_SIZE = 100;
    private static final int PARTY_RANDOMS_SIZE = 80;
    private static final int PARTY_POSITIONS_SIZE = 160;
    private static final int STARS_SIZE = 25;
    private static final String TIME_KEY = "time";
    private static final String RANDOMS_KEY = "randoms";
    private static final String ADD_TEXTURE_KEY = "addTexture";
    private static final String LINES_NOISE_KEY = "linesNoiseExisting";
    private static final String DITHER_MAT_KEY = "ditherMat";
    private static final String OLDTV_JERK = "oldtv_jerk";
    
    /**
     * Holds 64 entries, 8 rows of 8, uploaded as the ditherMat float array. The static array
     * itself is put in the map, so every instance built by the no-argument constructor refers to
     * the same array.
     */
    private static final float[] BAYER_MATRIX = {
        0.0f,32.0f,8.0f,40.0f,2.0f,34.0f,10.0f,42.0f,
        48.0f,16.0f,56.0f,24.0f,50.0f,18.0f,58.0f,26.0f,
        12.0f,44.0f,4.0f,36.0f,14.0f,46.0f,6.0f,38.0f,
        60.0f,28.0f,52.0f,20.0f,62.0f,30.0f,54.0f,22.0f,
        3.0f,35.0f,11.0f,43.0f,1.0f,33.0f,9.0f,41.0f,
        51.0f,19.0f,59.0f,27.0f,49.0f,17.0f,57.0f,25.0f,
        15.0f,47.0f,7.0f,39.0f,13.0f,45.0f,5.0f,37.0f,
        63.0f,31.0f,55.0f,23.0f,61.0f,29.0f,53.0f,21.0f
    };

    /**
     * Concurrent maps let render iterate while puts happen without
     * ConcurrentModificationException. Each map's value type picks the glUniform call used to
     * upload it.
     */
    private Map<String, Float> uniformFloats = new ConcurrentHashMap<>();
    private Map<String, Integer> uniformInts = new ConcurrentHashMap<>();
    private Map<String, Color3> uniformVec3s = new ConcurrentHashMap<>();
    private Map<String, float[]> uniformArrays = new ConcurrentHashMap<>();

    /**
     * Texture bound to unit 1 for the addTexture sampler; 0 means none, and the bind is skipped.
     */
    private int textureId;
    private Float startTime;
    private Float endTime;
    private long timestamp;
    /**
     * Optional particle source for the linesNoiseExisting array; while it is null, render leaves
     * that array untouched.
     */
    private ParticleEmitter emitter;
    private Random random = new Random();

    /**
     * Seeds every uniform key with a default so the lookups in render never miss and
     * createUniformLocations can register each name. setEmitter(null) is what allocates the
     * linesNoiseExisting array.
     */
    public FilterRenderer() {
        setTexelWidth(0.0f);
        setTexelHeight(0.0f);
        setTextureId(0);
        setTime(0.0f);
        // startTime and endTime are still null here, so active starts as 1.
        updateActive(0.0f);
        setPortraitMode(false);

        allocateArray(RANDOMS_KEY, RANDOMS_SIZE);
        setEmitter(null);
        putDitherMatrix();

        setFloat(OLDTV_JERK, 0.0f);
        setFloat(OLDTV_VERT_MOV, 0.0f);
        setFloat(OLDTV_VERT_JERK, 0.0f);
        setFloat(OLDTV_VERT_JERK2, 0.0f);
        setFloat(OLDTV_STATIC_HEIGHT, 0.0f);
        setFloat(OLDTV_STATIC_AMOUNT, 0.0f);
        setFloat(OLDTV_STATIC_STRENGTH, 0.0f);
        allocateArray(OLDTV_FUZZ, FUZZ_SIZE);

        setArray(OLDMOVIE_FLICKERING_A, new float[FLICKERING_SIZE]);
        setArray(OLDMOVIE_FLICKERING_B, new float[FLICKERING_SIZE]);
        setArray(OLDMOVIE_FLICKERING_C, new float[FLICKERING_SIZE]);
        setArray(OLDMOVIE_FLICKERING_MU, new float[FLICKERING_SIZE]);
        setArray(OLDMOVIE_BLOTCHING_X, new float[BLOTCH_SIZE]);
        setArray(OLDMOVIE_BLOTCHING_Y, new float[BLOTCH_SIZE]);
        setArray(OLDMOVIE_BLOTCHING_S, new float[BLOTCH_SIZE]);
        setArray(OLDMOVIE_RANDOMS, new float[OLDMOVIE_RANDOMS_SIZE]);
        setArray(PARTY_RANDOMS, new float[PARTY_RANDOMS_SIZE]);
        setArray(PARTY_POSITIONS_A, new float[PARTY_POSITIONS_SIZE]);
        setArray(PARTY_POSITIONS_B, new float[PARTY_POSITIONS_SIZE]);

        setFloat(EARTHQUAKE_SHAKE_X, 0.0f);
        setFloat(EARTHQUAKE_SHAKE_Y, 0.0f);

        setArray(STARS_RANDOM_X, new float[STARS_SIZE]);
        setArray(STARS_RANDOM_Y, new float[STARS_SIZE]);
        setArray(STARS_RANDOM_Z, new float[STARS_SIZE]);
        setArray(STARS_RANDOM_W, new float[STARS_SIZE]);
    }

    /**
     * Recomputed each frame, so time crossing startTime or endTime flips the active int uniform
     * between 1 and 0.
     */
    private void updateActive(float time) {
        uniformInts.put("active", isActive(time) ? 1 : 0);
    }

    /**
     * Update uniforms before filter rendering.
     * */
    public void render(UniformLocations uniformLocations) {
        // Names come from the location table, so only uniforms the program declares are computed
        // in the guarded blocks below.
        Set<String> uniformNames = uniformLocations.getNames();

        // The constructor always stores a time, so this lookup finds a value; that one time drives
        // every effect below.
        float time = uniformFloats.get(TIME_KEY);
        updateActive(time);

        if(uniformNames.contains(RANDOMS_KEY)) {
            // Fresh Random values in [0, 1) each frame, unlike the time-seeded hashes used by the
            // other effects.
            randomizeArray(RANDOMS_KEY);
        }

        float oldtvTime;
        {
            Float paramSpeed50 = uniformFloats.get("param_Speed_50");
            // A speed param of 0..100 scales time by 0.25..1.75. For example, 50 gives 0.5 * 1.5 +
            // 0.25 = 1.0, and a missing param falls back to 0.5, which also gives 1.0.
            float normalized = paramSpeed50 != null ? paramSpeed50 / 100f : 0.5f;
            oldtvTime = time * (normalized * 1.5f + 0.25f);
        }

        // region 'oldtv' vars
        if(uniformNames.contains(OLDTV_JERK)) {
            // These four are step flags: 0.05 for jerk, or 1 for the vertical ones, when the noise
            // magnitude passes its threshold, else 0. Each samples oldtvTime at its own rate.
            setFloat(OLDTV_JERK, 0.05f * (float)(0.8 < Math.abs(Wave.noise(oldtvTime * 1.3, 5)) ? 1 : 0));
        }
        if(uniformNames.contains(OLDTV_VERT_MOV)) {
            setFloat(OLDTV_VERT_MOV, (float)(0.6 < Math.abs(Wave.noise( oldtvTime * .2, 8)) ? 1 : 0));
        }
        if(uniformNames.contains(OLDTV_VERT_JERK)) {
            setFloat(OLDTV_VERT_JERK, (float)(0.6 < Math.abs(Wave.noise( oldtvTime * 1.5, 5)) ? 1 : 0));
        }
        if(uniformNames.contains(OLDTV_VERT_JERK2)) {
            setFloat(OLDTV_VERT_JERK2, (float)(0.2 < Math.abs(Wave.noise( oldtvTime * 5.5, 5)) ? 1 : 0));
        }
        if(uniformNames.contains(OLDTV_STATIC_HEIGHT)) {
            // Continuous values with fixed floors: height is 5 plus 0.3 times the noise magnitude,
            // amount is 0.3 plus 0.1 times it, and strength is 2 plus 2 times it.
            setFloat(OLDTV_STATIC_HEIGHT, 5 + 0.3f * (float)Math.abs(Wave.noise( 9, oldtvTime*1.2 + 3)));
        }
        if(uniformNames.contains(OLDTV_STATIC_AMOUNT)) {
            setFloat(OLDTV_STATIC_AMOUNT, 0.3f + 0.1f * (float)Math.abs(Wave.noise( 1, oldtvTime*1.2 - 6)));
        }
        if(uniformNames.contains(OLDTV_STATIC_STRENGTH)) {
            setFloat(OLDTV_STATIC_STRENGTH, 2.f + 2.f * (float)Math.abs(Wave.noise( -9.75f, oldtvTime*.6 - 3)));
        }
        if(uniformNames.contains(OLDTV_FUZZ)) {
            float[] fuzz = uniformArrays.get(OLDTV_FUZZ);
            // Fills every fuzz entry from two noise terms weighted .007 and .01. The second noise
            // argument spreads indices over 0..79.2 and 0..24.75; index 50 of 100 uses 40 and
            // 12.5.
            for(int i=0, length=fuzz.length; i<length; i++){
                    fuzz[i] = (float)(Math.abs(Wave.noise(oldtvTime*15, 80f*i/length) + 1)/2 * .007f
            + Math.abs(Wave.noise(oldtvTime, 25f*i/length) + 1)/2 * .01f);
            }
        }
        // endregion

        // region 'oldmovie' vars
        float oldmovieTime;
        {
            Float paramSpeed50 = uniformFloats.get("param_Speed_50");
            float normalized = paramSpeed50 != null ? paramSpeed50 / 100f : 0.5f;
            oldmovieTime = time * (normalized * 1.5f + 0.25f);
        }

        // Uses the same speed scaling as oldtv, then 15 times faster, so at the default speed one
        // unit of time advances the hash seeds by 15.
        oldmovieTime *= 15;

        if(uniformNames.contains(OLDMOVIE_FLICKERING_A)) {
            float[] flickering = uniformArrays.get(OLDMOVIE_FLICKERING_A);
            for(int i = 0; i < flickering.length; i++) {
                // Seeds step by 17 per index, and each flickering array adds its own offset (1 for
                // a, 0 for b, 2 for c, 3 for mu), so entry i differs between arrays. b is scaled
                // by .01 and c is shifted down by .5.
                flickering[i] = pseudoRandom(oldmovieTime + 6 + i * 17 + 1);
            }
        }

        if(uniformNames.contains(OLDMOVIE_FLICKERING_B)) {
            float[] flickering = uniformArrays.get(OLDMOVIE_FLICKERING_B);
            for(int i = 0; i < flickering.length; i++) {
                flickering[i] = pseudoRandom(oldmovieTime + 6 + i * 17) * .01f;
            }
        }

        if(uniformNames.contains(OLDMOVIE_FLICKERING_C)) {
            float[] flickering = uniformArrays.get(OLDMOVIE_FLICKERING_C);
            for(int i = 0; i < flickering.length; i++) {
                flickering[i] = pseudoRandom(oldmovieTime + 6 + i * 17 + 2) - .5f;
            }
        }

        if(uniformNames.contains(OLDMOVIE_FLICKERING_MU)) {
            float[] flickering = uniformArrays.get(OLDMOVIE_FLICKERING_MU);
            for(int i = 0; i < flickering.length; i++) {
                flickering[i] = pseudoRandom(oldmovieTime + 6 + i * 17 + 3);
            }
        }

        if(uniformNames.contains(OLDMOVIE_BLOTCHING_X)) {
            float[] blotching = uniformArrays.get(OLDMOVIE_BLOTCHING_X);
            for(int i = 0; i < blotching.length; i++) {
                // Blotch seeds use a stride of 19 instead of 17, with offsets 0, 1 and 2 for x, y
                // and s; s is scaled by .01.
                blotching[i] = pseudoRandom(oldmovieTime + 6 + i * 19);
            }
        }

        if(uniformNames.contains(OLDMOVIE_BLOTCHING_Y)) {
            float[] blotching = uniformArrays.get(OLDMOVIE_BLOTCHING_Y);
            for(int i = 0; i < blotching.length; i++) {
                blotching[i] = pseudoRandom(oldmovieTime + 6 + i * 19 + 1);
            }
        }

        if(uniformNames.contains(OLDMOVIE_BLOTCHING_S)) {
            float[] blotching = uniformArrays.get(OLDMOVIE_BLOTCHING_S);
            for(int i = 0; i < blotching.length; i++) {
                blotching[i] = pseudoRandom(oldmovieTime + 6 + i * 19 + 2) * .01f;
            }
        }

        if(uniformNames.contains(OLDMOVIE_RANDOMS)) {
            float[] randoms = uniformArrays.get(OLDMOVIE_RANDOMS);
            // Six per-frame scalars from offset seeds. Entry 4 is scaled by 8, and entry 5 is 8r -
            // 2 floored at 0, so r = 0.1 gives 0 and r = 0.5 gives 2.
            randoms[0] = pseudoRandom(oldmovieTime);
            randoms[1] = pseudoRandom(23 + oldmovieTime);
            randoms[2] = pseudoRandom(oldmovieTime + .5f);
            randoms[3] = pseudoRandom(8 + oldmovieTime);
            randoms[4] = pseudoRandom(7 + oldmovieTime) * 8;
            randoms[5] = (float)Math.max(0, pseudoRandom(oldmovieTime + 18) * 8 - 2);
        }
        // endregion

        // region 'party' vars
        {
            // Party speed factors depend only on the index, so they are the same every frame. When
            // the program lacks party_randoms they are not written and keep their earlier
            // contents, zeros at first, which the loops below still read.
            float[] partyRandoms = uniformArrays.get(PARTY_RANDOMS);

            if(uniformNames.contains(PARTY_RANDOMS)) {
                for(int i = 0; i < partyRandoms.length; i++) {
                    partyRandoms[i] = pseudoRandom(i * 3 + 18);
                }
            }

            Float paramSpeed50 = uniformFloats.get("param_Speed_50");
            if(paramSpeed50 != null) {
                paramSpeed50 = paramSpeed50 / 100f;
                // Piecewise speed: below half it maps p to p itself, and above half it rises nine
                // times as steeply. So 25 gives .25, 50 gives .5, and 100 gives .5 + .5 * 9 = 5.
                paramSpeed50 = paramSpeed50 < .5f ? paramSpeed50 * 2 * .5f : .5f + (paramSpeed50 - .5f) * 2 * 4.5f;
            }

            if(uniformNames.contains(PARTY_POSITIONS_A)) {
                float[] partyPositions = uniformArrays.get(PARTY_POSITIONS_A);
                // Each pass writes point i's x at i and its y at i + 80, as a sine wobble around a
                // fixed hashed base in [-1, 1).
                for(int i = 0; i < partyPositions.length / 2; i++) {
                    float timeFactor = partyRandoms[i];
                    float speed = paramSpeed50 * timeFactor;

                    float x = pseudoRandom(i) * 2 - 1;
                    x += (float) Math.sin(time * speed + x * 20);
                    float y = pseudoRandom(i + 1) * 2 - 1;
                    y += (float) Math.sin(time * .4 * speed + y * 15) * .5f;

                    partyPositions[i] = x;
                    partyPositions[partyPositions.length / 2 + i] = y;
                }
            }

            if(uniformNames.contains(PARTY_POSITIONS_B)) {
                float[] partyPositions = uniformArrays.get(PARTY_POSITIONS_B);
                for(int i = 0; i < partyPositions.length / 2; i++) {
                    float timeFactor = partyRandoms[i];
                    float speed = paramSpeed50 * timeFactor;

                    // Variant b uses different seeds; x becomes cos(time * speed) plus 6 times its
                    // base, and y becomes a half-amplitude cosine plus its base.
                    float x = pseudoRandom(i * 10 + 1) * 2 - 1;
                    x = (float) (Math.cos(time * speed) + x * 5.0 + x);
                    float y = pseudoRandom(i * 11 + 2) * 2 - 1;
                    y = (float) ((float) Math.cos(time * 2.0 * speed + 10.0 * y) * .5 + y);

                    partyPositions[i] = x;
                    partyPositions[partyPositions.length / 2 + i] = y;
                }
            }

        }
        // endregion

        // region 'earthquake' vars
        if(uniformNames.contains(EARTHQUAKE_SHAKE_X) && uniformNames.contains(EARTHQUAKE_SHAKE_Y)) {
            Float paramSize35 = uniformFloats.get("param_Size_35");
            // Size 0..100 maps to .01..0.25 (default .1), speed maps to .25..4 (default 1), and
            // intensity maps to an offset of -1..1 (default 0).
            float size = paramSize35 != null ? .01f + paramSize35 / 100f * .24f : .1f;

            Float paramSpeed20 = uniformFloats.get("param_Speed_20");
            float speed = paramSpeed20 != null ? 0.25f + (paramSpeed20 / 100f) * (4 - 0.25f) : 1;

            Float paramIntensity50 = uniformFloats.get("param_Intensity_50");
            float offset = paramIntensity50 != null ? -1 + paramIntensity50 / 100f * 2 : 0;

            // With offset 0, k swings over 0..1 with time. An offset of .5 holds it at 1 for half
            // of each cycle, and an offset of 1 holds it at 1 throughout.
            float k = (float)MathUtil.clamp(.5 + Math.sin(time * speed) * .5 + offset, 0, 1);

            PointF shake = NoiseGenerator.computeOffset(size, k, time);

            setFloat(EARTHQUAKE_SHAKE_X, shake.x);
            setFloat(EARTHQUAKE_SHAKE_Y, shake.y);
        }
        // endregion

        // region 'stars' vars
        if(uniformNames.contains(STARS_RANDOM_X) && uniformNames.contains(STARS_RANDOM_Y) &&
                uniformNames.contains(STARS_RANDOM_Z) && uniformNames.contains(STARS_RANDOM_W)) {

            // Star values depend only on the index, so they repeat each frame. Java's % keeps the
            // sign of the sine, so entries fall in (-1, 1).
            float[] starsX = uniformArrays.get(STARS_RANDOM_X);
            for(int i = 0; i < starsX.length; i++) {
                starsX[i] = (float)((Math.sin((i + 0.1) * 2000) * 40000) % 1);
            }

            float[] starsY = uniformArrays.get(STARS_RANDOM_Y);
            for(int i = 0; i < starsY.length; i++) {
                starsY[i] = (float)((Math.sin((i + 0.3) * 2000) * 40000) % 1);
            }

            float[] starsZ = uniformArrays.get(STARS_RANDOM_Z);
            for(int i = 0; i < starsZ.length; i++) {
                starsZ[i] = (float)((Math.sin((i + 0.5) * 2000) * 40000) % 1);
            }

            float[] starsW = uniformArrays.get(STARS_RANDOM_W);
            for(int i = 0; i < starsW.length; i++) {
                starsW[i] = (float)((Math.sin((i + 0.7) * 2000) * 40000) % 1);
            }
        }
        // endregion

        int addTextureLocation = uniformLocations.getLocation(ADD_TEXTURE_KEY);
        // Texture name 0 is GL's default texture, so nothing is bound then. The texture goes on
        // unit 1 and the sampler is set to 1; the active unit stays 1 afterwards.
        if(addTextureLocation >= 0 && textureId > 0) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLES20.glUniform1i(addTextureLocation, 1);
        }

        {
            float linesSpeed;
            Float paramSpeed20 = uniformFloats.get("param_Speed_20");
            // A speed param of 0..100 maps to .2..4.2 (default 1). Multiplied by time, it becomes
            // the emitter's clock, so a param of 50 at time 2 gives 2.2 * 2 = 4.4.
            linesSpeed = paramSpeed20 != null ? .2f + paramSpeed20 / 100f * 4f : 1;

            linesSpeed = linesSpeed * time;

            if(emitter != null) {
                // Ages and tops up the particles before fillPositions writes their slots into the
                // array that the upload loop below sends.
                emitter.update(linesSpeed);
                emitter.fillPositions(uniformArrays.get(LINES_NOISE_KEY));
            }
        }

        // Uploads run after every derived value is written, so this frame's numbers are sent.
        // Names the program lacks get location -1 and are skipped.
        for(Map.Entry<String, Float> entry : uniformFloats.entrySet()) {
            int location = uniformLocations.getLocation(entry.getKey());
            if(location >= 0) {
                GLES20.glUniform1f(location, entry.getValue());
            }
        }

        for(Map.Entry<String, Integer> entry : uniformInts.entrySet()) {
            int location = uniformLocations.getLocation(entry.getKey());
            if(location >= 0) {
                GLES20.glUniform1i(location, entry.getValue());
            }
        }

        for(Map.Entry<String, Color3> entry : uniformVec3s.entrySet()) {
            int location = uniformLocations.getLocation(entry.getKey());
            if(location >= 0) {
                Color3 value = entry.getValue();
                GLES20.glUniform3f(location, value.r, value.g, value.b);
            }
        }

        // The count is the Java array length, so each uniform array is sent whole from index 0.
        for(Map.Entry<String, float[]> entry : uniformArrays.entrySet()) {
            int location = uniformLocations.getLocation(entry.getKey());
            if(location >= 0) {
                float[] values = entry.getValue();
                GLES20.glUniform1fv(location, values.length, values, 0);
            }
        }
    }

    /**
     * Queries each key present at this moment, so keys added later through setFloat are never
     * uploaded through this table. addTexture is added separately because it lives in no map.
     */
    public UniformLocations createUniformLocations(int programId) {
        UniformLocations u = new UniformLocations(programId);
        u.addLocations(uniformFloats.keySet());
        u.addLocations(uniformInts.keySet());
        u.addLocations(uniformVec3s.keySet());
        u.addLocations(uniformArrays.keySet());
        u.addLocation(ADD_TEXTURE_KEY);
        return u;
    }

    /**
     * Returns pseudo random value from 0 to 1.
     * */
    protected float pseudoRandom(float x) {
        return pseudoRandom2(x, 1);
    }

    /**
     * Returns pseudo random value from 0 to 1.
     * */
    protected float pseudoRandom2(float x, float y) {
        // Scales the sine of a weighted sum by a large constant and keeps the fractional part.
        // Equal inputs always give equal outputs, so the same frame time yields the same values.
        double dt = (12.9898 * x + 78.233 * y);
        double sn = Math.sin(dt) * 43758.5453;
        return (float)(sn - Math.floor(sn));
    }

    public int getTextureId() {
        return textureId;
    }

    /**
     * Mutable RGB triple uploaded with glUniform3f.
     */
    public static class Color3 {
        public float r, g, b;

        public Color3(float r, float g, float b) {
            set(r, g, b);
        }

        public Color3(Color3 color3) {
            this(color3.r, color3.g, color3.b);
        }

        public void set(float r, float g, float b) {
            this.r = r;
            this.g = g;
            this.b = b;
        }
    }

    /**
     * Name-to-location table for one program, holding only names with a non-negative location.
     */
    public static class UniformLocations {
        private final int program;
        private Map<String, Integer> locations = new HashMap<>();

        public UniformLocations(int program) {
            this.program = program;
        }

        public int getLocation(String key) {
            Integer value = locations.get(key);
            // Returns -1 for unregistered names, which render's >= 0 checks skip.
            return value != null ? value : -1;
        }

        public Set<String> getNames() {
            // Returns the live key set rather than a copy, so later addLocation calls show up in
            // it.
            return locations.keySet();
        }

        public void addLocation(String name) {
            // Needs a current GL context and a linked program. Negative results are dropped, so
            // getNames lists only uniforms the program reports.
            int location = GLES20.glGetUniformLocation(program, name);
            if(location >= 0) {
                locations.put(name, location);
            }
        }

        public void addLocations(Collection<String> names) {
            for(String n : names) {
                addLocation(n);
            }
        }
    }

    public Float getEndTime() {
        return endTime;
    }

    public Float getStartTime() {
        return startTime;
    }

    /**
     * Bounds are inclusive, and a null bound disables the check: with start 1 and end 3, time 3 is
     * active and 3.1 is not.
     */
    public boolean isActive(float time) {
        return startTime == null ||
               endTime == null ||
               (time >= startTime && time <= endTime);
    }

    public void setTextureId(int textureId) {
        this.textureId = textureId;
    }

    protected void putDitherMatrix() {
        uniformArrays.put(DITHER_MAT_KEY, BAYER_MATRIX);
    }

    public void setFloat(String name, float value) {
        uniformFloats.put(name, value);
    }

    protected void setArray(String name, float[] values) {
        uniformArrays.put(name, values);
    }

    public void setEmitter(ParticleEmitter emitter) {
        this.emitter = emitter;
        // Each call replaces the lines array with a fresh zeroed one, even when the emitter is
        // null.
        uniformArrays.put(LINES_NOISE_KEY, new float[LINES_NOISE_SIZE]);
    }

    public void setPortraitMode(boolean portraitMode) {
        uniformInts.put("portraitMode", portraitMode ? 1 : 0);
    }

    protected void allocateArray(String name, int size) {
        float[] array = new float[size];
        uniformArrays.put(name, array);
    }

    public void setEndTime(Float endTime) {
        this.endTime = endTime;
    }

    public void setStartTime(Float startTime) {
        this.startTime = startTime;
    }

    public void setTexelHeight(float texelHeight) {
        uniformFloats.put("texelHeight", texelHeight);
    }

    public void setTexelWidth(float texelWidth) {
        uniformFloats.put("texelWidth", texelWidth);
    }

    public void setTime(float time) {
        uniformFloats.put("time", time);
    }

    /**
     * Overwrites the named array in place with values in [0, 1); the name must already map to an
     * array.
     */
    public void randomizeArray(String name) {
        float[] array = uniformArrays.get(name);
        for(int i = 0, size = array.length; i < size; i++) {
            array[i] = random.nextFloat();
        }
    }

    /**
     * Copy constructor
     * */
    public FilterRenderer(FilterRenderer other) {
        // The map entries are copied, and every float array is duplicated, so per-frame in-place
        // writes stay separate per instance. Color3 values are shared references, so Color3.set on
        // one shows in both.
        this.uniformFloats = new ConcurrentHashMap<>(other.uniformFloats);
        this.uniformInts = new ConcurrentHashMap<>(other.uniformInts);

        for(String key : other.uniformVec3s.keySet()) {
            this.uniformVec3s.put(key, other.uniformVec3s.get(key));
        }

        for(String key : other.uniformArrays.keySet()) {
            float[] value = other.uniformArrays.get(key);
            this.uniformArrays.put(key, Arrays.copyOf(value, value.length));
        }

        this.textureId = other.textureId;
        this.timestamp = other.timestamp;
        // The copied emitter carries configuration only and starts without particles.
        this.emitter = other.emitter != null ? new ParticleEmitter((other.emitter)) : null;
        this.startTime = other.startTime;
        this.endTime = other.endTime;
    }
}
