package rendering;

/**
 * An external (OES) texture id that a DrawCall samples from.
 */
public class ExternalTexture {
	public final int textureId;

	public ExternalTexture(int textureId) {
		this.textureId = textureId;
	}
}
