package com.pelviza.efx.uicomponents.utils;

import java.util.HashMap;

import javafx.scene.image.Image;

/**
 * Caches images by path string. Entries are never removed, so a path that loaded once is reused on
 * every later call.
 */
public class ImagesBundle {

	private static final String RESOURCES_FOLDER = "resources/graphics/";
	private static final String HEADER = "header/";
	private static final String IMAGES = "images/";

	public static final String HEADER_FEEDBACK = RESOURCES_FOLDER + HEADER + "header_feedback.png";
	public static final String HEADER_CHANGE_LOG = RESOURCES_FOLDER + HEADER + "header_change_log.png";

	public static final String ICON_FEEDBACK = RESOURCES_FOLDER + IMAGES + "icon_feedback.png";
	public static final String ICON_CHANGE_LOG = RESOURCES_FOLDER + IMAGES + "icon_change_log.png";

	private static HashMap<String, Image> imagesBundle = new HashMap<>();

	/**
	 * Returns the image of the selected path.
	 *
	 * @param path The image path.
	 *
	 * @return The image or {@code null} if it could not be found.
	 */
	public static Image getImage(String path) {

		if (path == null)
			return null;

		Image image = imagesBundle.get(path);
		if (image == null) {
			try {
				// A failed load is not cached, so the next call with the same path tries again.
				image = new Image(path);
				imagesBundle.put(path, image);
			} catch (IllegalArgumentException iae) {
				return null;
			}
		}
		return image;
	}

}
