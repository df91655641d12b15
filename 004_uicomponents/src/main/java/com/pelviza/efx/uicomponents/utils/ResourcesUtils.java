package com.pelviza.efx.uicomponents.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ResourcesUtils {

	/**
	 * Retrieves the specified resource and returns it as a {@code File}.
	 *
	 * @param path The resource path.
	 *
	 * @return The requested resource as a {@code File}, or {@code null} if the
	 * resource does not exist or could not be copied.
	 */
	public static File getResourceAsFile(String path) {
		try (InputStream resourceStream = ResourcesUtils.class.getResourceAsStream(path)) {
			if (resourceStream == null)
				return null;

			// The prefix only needs to be long enough for createTempFile, which adds its own
			// random part to keep names unique.
			File file = File.createTempFile(String.valueOf(resourceStream.hashCode()), ".tmp");
			// The copy is deleted only when the JVM exits normally.
			file.deleteOnExit();
			try (FileOutputStream out = new FileOutputStream(file)){
				int read;
				byte[] bytes = new byte[1024];
				while ((read = resourceStream.read(bytes)) != -1)
					out.write(bytes, 0, read);
			}
			return file;

		} catch (IOException e) {
			// Errors are printed and null is returned. A temp file created before the failure
			// stays on disk until exit.
			e.printStackTrace();
			return null;
		}
	}

}
