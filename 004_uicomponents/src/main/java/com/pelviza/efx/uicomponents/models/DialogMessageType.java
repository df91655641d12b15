/*
 * Maps each dialog message severity to the CSS style class used for its description text.
 */
package com.pelviza.efx.uicomponents.models;

public enum DialogMessageType {
	INFO("description"),
	WARNING("description-warning"),
	ERROR("description-error");

	private String styleClass;

	private DialogMessageType(String styleClass) {
		this.styleClass = styleClass;
	}

	public String getStyleClass() {
		return styleClass;
	}
}
