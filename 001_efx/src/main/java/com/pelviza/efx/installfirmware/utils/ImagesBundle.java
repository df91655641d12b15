package com.pelviza.efx.installfirmware.utils;

import java.util.HashMap;

import javafx.scene.image.Image;

/**
 * This class manages the application's resources.
 *
 */
public class ImagesBundle {

	/* RESOURCES FOLDER. */
	private static final String RESOURCES_FOLDER	= "resources/graphics/"; //$NON-NLS-1$
	private static final String HEADER				= "header/"; //$NON-NLS-1$
	private static final String IMAGES				= "images/"; //$NON-NLS-1$

	//--------------------------------------------------------------------------
	/* HEADERS. */
	public static final String HEADER_FW_LIBRARY_UPDATE	= RESOURCES_FOLDER + HEADER + "header_fw_library_update.png"; //$NON-NLS-1$
	//--------------------------------------------------------------------------
	/* IMAGES. */
	public static final String ICON_FW_LIBRARY_UPDATE			= RESOURCES_FOLDER + IMAGES + "icon_fw_update_library.png"; //$NON-NLS-1$
	public static final String ICON_FW_LIBRARY_UPDATE_SELECTED	= RESOURCES_FOLDER + IMAGES + "icon_fw_update_library_selected.png"; //$NON-NLS-1$

	/**
	 * Loaded images are cached by path, so each path is loaded once and then reused.
	 */
	private static HashMap<String, Image> imagesBundle = new HashMap<String, Image>();

	/**
	 * Returns the image for the given path.
	 *
	 * @param imagePath The path.
	 *
	 * @return The image for the given path.
	 */
	public static Image getImage(String imagePath) {
		// A null path yields null without touching the cache.
		if (imagePath == null)
			return null;

		Image image = imagesBundle.get(imagePath);
		if (image == null) {
			try {
				// Failed loads are not cached, so a bad path is tried again on every call.
				image = new Image(imagePath);
				imagesBundle.put(imagePath, image);
			} catch (IllegalArgumentException exception) {
				return null;
			}
		}

		return image;
	}
}
