package com.pelviza.efx.uicomponents.models;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Hyperlink;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

/**
 * Extends a TextFlow, therefore you can add nodes like Text objects and Hyperlinks.
 */
public class HyperlinkText extends TextFlow {
	/**
	 * Matches the hyperlink that we want to style (e.g. [Text](Link)).
	 * The link in parentheses is optional.
	 */
	private static final String REGEX = "(.*)?\\[(.*)\\](?:\\(([^() ]+)\\))?(.*)?";

	/*
	 * Defines the hyperlink style.
	 */
	private static final String STYLE_HYPERLINK = "-fx-padding: 0; -fx-border-color: transparent;";
	/*
	 * Defines the text color.
	 */
	private static final String STYLE_TEXT = "-fx-fill: #333333;";

	private Hyperlink hyperlink;

	/**
	 * Constructor that receives the text.
	 * 
	 * @param markup The text with the hyperlink markup.
	 */
	public HyperlinkText(String markup) {
		// DOTALL lets the text around the link span lines. Because the groups are greedy, with
		// several bracket pairs only the last "[...]" becomes the link. Input with no bracket pair
		// throws.
		Pattern pattern = Pattern.compile(REGEX, Pattern.DOTALL);
		Matcher matcher = pattern.matcher(markup);

		if (!matcher.matches()) {
			throw new RuntimeException();
		} else {
			String prevText = matcher.group(1);

			if (prevText != null && !prevText.isEmpty()) {
				// Process text before hyperlink.
				Text text = new Text(prevText);
				text.setStyle(STYLE_TEXT);
				getChildren().add(text);
			}

			// The link text may be empty, as in "[]".
			hyperlink = new Hyperlink(matcher.group(2));
			hyperlink.setStyle(STYLE_HYPERLINK);
			getChildren().add(hyperlink);

			// The target must have no spaces or parentheses. Otherwise the optional group is
			// skipped and "(...)" ends up in the trailing text.
			final String url = matcher.group(3);
			if (url != null && !url.isEmpty()) {
				setOnLinkClicked(e -> {
					if (Desktop.isDesktopSupported()) {
						// Opening the browser runs off the FX thread. A malformed URL or a failure
						// to open it is ignored silently.
						new Thread(() -> {
							try {
								Desktop.getDesktop().browse(new URL(url).toURI());
							} catch (IOException | URISyntaxException ex) {
								// Do nothing.
							}
						}).start();
					}
				});
			}

			String nextText = matcher.group(4);
			if (nextText != null && !nextText.isEmpty()) {
				// Process text after hyperlink.
				Text text = new Text(nextText);
				text.setStyle(STYLE_TEXT);
				getChildren().add(text);
			}
		}
	}

	/**
	 * Sets the action handler to be called when this {@code Hyperlink} is clicked.
	 * 
	 * @param value The {@code EventHandler} to be used as the action handler for this
	 *     component.
	 */
	public void setOnLinkClicked(EventHandler<ActionEvent> value) {
		// This replaces any handler set by the constructor for a parsed link.
		hyperlink.setOnAction(value);
	}
}
