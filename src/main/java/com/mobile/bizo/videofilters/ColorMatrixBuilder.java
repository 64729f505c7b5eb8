/*
 * Builds one Android ColorMatrix from chained colour adjustments. Each public method makes a
 * matrix with a private static factory, post-concatenates it onto the shared field and returns the
 * builder. Because postConcat places the new matrix after those already held, the adjustments
 * apply to colours in call order. getMatrix hands out that same field rather than a copy.
 */
package com.mobile.bizo.videofilters;

import android.graphics.ColorMatrix;

public class ColorMatrixBuilder {
  /**
   * Starts as the identity, so a builder with no calls leaves colours unchanged.
   */
  private final ColorMatrix matrix = new ColorMatrix();
  
  private static ColorMatrix brightnessMatrix(float brightness) {
    //1 is no change
    float b = (brightness - 1) * 255;
    
    return new ColorMatrix(new float[] {
        1,0,0,0,b,
        0,1,0,0,b,
        0,0,1,0,b,
        0,0,0,1,0
    });
  }
  
  private static ColorMatrix contrastMatrix(float contrast) {
    //1 is no change
    float c = (1-contrast)/2 * 255;
    
    return new ColorMatrix(new float[] {
        contrast, 0, 0, 0, c,
        0, contrast, 0, 0, c,
        0, 0, contrast, 0, c,
        0, 0, 0, 1, 0
    });
  }
  
  private static ColorMatrix hueMatrix(float hue) {
    //hue is an angle in degrees, 0 is no change
    double r = (float) (hue * Math.PI / 180.0);
    
    float cosVal = (float)Math.cos(r);
    float sinVal = (float)Math.sin(r);
    float lumR = 0.213f;
    float lumG = 0.715f;
    float lumB = 0.072f;
        
    // Rotates hue around the grey axis using luminance weights that add up to 1, so every row sums
    // to 1 for any angle and greys stay grey; at 0 degrees cos is 1 and sin is 0, which leaves the
    // identity.
    return new ColorMatrix(new float[] {
        (lumR + (cosVal * (1 - lumR))) + (sinVal * (-lumR)), (lumG + (cosVal * (-lumG))) + (sinVal * (-lumG)), (lumB + (cosVal * (-lumB))) + (sinVal * (1 - lumB)), 0, 0,
        (lumR + (cosVal * (-lumR))) + (sinVal * (0.143f)), (lumG + (cosVal * (1-lumG))) + (sinVal * (0.140f)), (lumB + (cosVal * (-lumB))) + (sinVal * (-0.283f)), 0, 0,
        (lumR + (cosVal * (-lumR))) + (sinVal * (-(1 - lumR))), (lumG + (cosVal * (-lumG))) + (sinVal * (lumG)), (lumB + (cosVal * (1-lumB))) + (sinVal * (lumB)), 0, 0,
        0, 0, 0, 1, 0
    });
  }
  
  private static ColorMatrix saturationMatrix(float saturation) {
    //1 is no change
    ColorMatrix matrix = new ColorMatrix();
    matrix.setSaturation(saturation);
    return matrix;
  }
  
  private static ColorMatrix sepiaMatrix(float sepia) {
     //0 is no change
    float value = 1.0f - sepia;

    // Blends the identity with the sepia coefficients by sepia: 0 keeps the identity, 1 uses the
    // full coefficients, and alpha is never touched.
    return new ColorMatrix(new float[] {
        (0.393f * sepia + value), 0.769f * (sepia), 0.189f * (sepia), 0, 0,
        0.349f * (sepia), (0.686f * sepia + value), 0.168f * (sepia), 0, 0,
        0.272f * (sepia), 0.534f * (sepia), (sepia * 0.131f + value), 0, 0,
        0, 0, 0, 1, 0
    });
  }
  
  public ColorMatrixBuilder brightness(float value) {
    matrix.postConcat(brightnessMatrix(value));
    return this;
  }
  
  public ColorMatrix getMatrix() {
    return matrix;
  }
  
  public ColorMatrixBuilder contrast(float value) {
    matrix.postConcat(contrastMatrix(value));
    return this;
  }
  
  public ColorMatrixBuilder hue(float value) {
    matrix.postConcat(hueMatrix(value));
    return this;
  }
  
  public ColorMatrixBuilder saturation(float value) {
    matrix.postConcat(saturationMatrix(value));
    return this;
  }
  
  public ColorMatrixBuilder sepia(float value) {
    matrix.postConcat(sepiaMatrix(value));
    return this;
  }
}
