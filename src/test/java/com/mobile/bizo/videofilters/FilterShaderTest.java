/*
 * Validates every filter's generated fragment shader. Each source must be unique and must declare
 * the texture sampler exactly when the filter has a texture resource. Each must compile with the
 * external glslangValidator tool, and its param_ uniforms must match the filter's slider list in
 * order and initial value. Compile failures are collected and reported together, so one broken
 * shader does not hide the rest. Other tests check that colour-matrix numbers are written with
 * dots whatever the default locale, and check the precision and uniform-count flags of selected
 * filters.
 */
package com.mobile.bizo.videofilters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class FilterShaderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void everyFilterShaderCompilesAndExposesItsSliders() throws Exception {
		List<String> failures = new ArrayList<>();
		Set<String> sources = new HashSet<>();
		for (Filter filter : Filter.values()) {
			String source = filter.getProgramData().getSource();
			// A failed add means two filters produce identical source text.
			assertTrue(filter + " shares its source", sources.add(source));
			// A filter carrying a texture samples it.
			assertEquals(filter.toString(), filter.getProgramData().textureResId != 0, source.contains("uniform sampler2D addTexture;"));
			// glslang reserves the word active, which GLES drivers accept.
			String checked = source.replaceFirst("(#extension[^\n]*\n)", "$1#define active active_\n");
			// Each shader goes to its own temporary file named after the filter.
			File file = tmp.newFile(filter.name() + ".frag");
			Files.write(file.toPath(), checked.getBytes(StandardCharsets.UTF_8));
			// The tool is looked up by name on the PATH, and its error stream is merged so the
			// failure entry carries the whole log.
			Process process = new ProcessBuilder("glslangValidator", "-S", "frag", file.getPath()).redirectErrorStream(true).start();
			// All output is read before waitFor, so the process cannot block on a full pipe.
			String log = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			// A nonzero exit code is recorded as a failure, and the loop still goes on to the
			// slider checks for this filter.
			if (process.waitFor() != 0) {
				failures.add(filter + ": " + log);
			}

			// Every param_ uniform declared must become a slider holding the value its name ends in.
			List<String> declared = new ArrayList<>();
			// Captures the param_ name from each uniform declaration in source order; for example,
			// a declaration ending in param_Speed_50 yields that name.
			Matcher m = Pattern.compile("uniform[^;\n]*\\b(param_\\w+)").matcher(source);
			while (m.find()) {
				declared.add(m.group(1));
			}
			List<Filter.ShaderUserParam> params = filter.getShaderUserParams();
			// The counts must match first, then each slider must carry the declared name at the
			// same position.
			assertEquals(filter + " sliders", declared.size(), params.size());
			for (int i = 0; i < params.size(); i++) {
				Filter.ShaderUserParam param = params.get(i);
				assertEquals(declared.get(i), param.paramName);
				// The default is the last underscore-separated part of the name, so
				// param_Intensity_50 must start at 50, and every default must lie in 0..100.
				String[] parts = param.paramName.split("_");
				assertEquals(filter + " " + param.paramName, Float.parseFloat(parts[parts.length - 1]), param.initialValue, 0f);
				assertTrue(filter + " " + param.paramName, param.initialValue >= 0 && param.initialValue <= 100);
			}
		}
		// All compile logs are joined into a single failure message.
		assertTrue(String.join("\n", failures), failures.isEmpty());
	}

	@Test
	public void colorMatrixShaderWritesRowsAndScaledOffsetsInAnyLocale() {
		// GERMANY uses a comma as the decimal separator, so formatting through the default locale
		// would produce values like 1,43800; finally restores the previous default so other tests
		// are unaffected.
		Locale previous = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			String source = Filter.POLAROID.getProgramData().getSource();
			// Matrix rows are written with five decimals, and offsets are appended after the dot
			// product as text, so a negative offset keeps the plus sign, as in + -0.02941.
			assertTrue(source, source.contains("const vec4 ROW_RED = vec4(1.43800, -0.12200, -0.01600, 0.00000);\n"));
			assertTrue(source, source.contains("const vec4 ROW_BLUE = vec4(-0.06200, -0.12200, 1.48300, 0.00000);\n"));
			assertTrue(source, source.contains("const vec4 ROW_ALPHA = vec4(0.00000, 0.00000, 0.00000, 1.00000);\n"));
			assertTrue(source, source.contains("float red = dot(tc, ROW_RED) + -0.02941;\n"));
			assertTrue(source, source.contains("float green = dot(tc, ROW_GREEN) + 0.04902;\n"));
			assertTrue(source, source.contains("float blue = dot(tc, ROW_BLUE) + -0.01961;\n"));
		} finally {
			Locale.setDefault(previous);
		}
	}

	@Test
	public void precisionAndUniformNeedsFollowTheShaders() {
		// These flags are checked against filters with known shaders, so editing a shader can
		// require updating these expectations.
		assertTrue(Filter.RETRO.needsHighPrecision());
		assertTrue(Filter.RETRO.needsManyUniforms());
		assertTrue(Filter.PARTY.needsManyUniforms());
		assertTrue(Filter.STARS.needsManyUniforms());
		assertEquals(false, Filter.SEPIA.needsHighPrecision());
		assertEquals(false, Filter.SEPIA.needsManyUniforms());
		assertEquals(false, Filter.EARTHQUAKE.needsManyUniforms());
	}
}
