package rendering;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

/**
 * One draw of a triangle strip with the bound program, moved by a translation that is handed to
 * the program's "uTranslation" uniform.
 */
public class DrawCall {
	private final int program;
	private float translationX;
	private float translationY;

	public DrawCall(int program) {
		this.program = program;
	}

	public void setTranslation(float x, float y) {
		translationX = x;
		translationY = y;
	}

	public float getTranslationY() {
		return translationY;
	}

	public void draw(ExternalTexture texture, float[] positionAttribute) {
		GLES20.glUseProgram(program);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture.textureId);
		GLES20.glUniform2f(GLES20.glGetUniformLocation(program, "uTranslation"), translationX, translationY);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, positionAttribute.length / 2);
	}
}
