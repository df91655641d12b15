package com.pelviza.efx.uicomponents.models;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

/**
 * Extends a TextFlow, therefore you can add Text objects to the TextFlow object
 * and style them individually.
 */
public class FormattedText extends TextFlow {
	/*
	 * Defines the bold font weight.
	 */
	private static final String STYLE_BOLD = "-fx-font-weight: bold;";
	/*
	 * Defines the italic font style.
	 */
	private static final String STYLE_ITALIC = "-fx-font-style: italic;";
	/*
	 * Defines the text color.
	 */
	private static final String STYLE_TEXT = "-fx-fill: #333333;";

	/*
	 * Matches the text that we want to style (e.g. **TEXT**, *TEXT* or ***TEXT***).
	 */
	private static final String PATTERN_STYLED_TEXT = "\\*{3}(?:(?!\\*{3}).)+\\*{3}|\\*{2}(?:(?!\\*{2}).)+\\*{2}|\\*(?:(?!\\*).)+\\*";
	/*
	 * Matches the bold-italic text (e.g. ***TEXT***).
	 */
	private static final String PATTERN_BOLD_ITALIC_TEXT = "\\*{3}(.+)\\*{3}";
	/*
	 * Matches the text in bold (e.g. **TEXT**).
	 */
	private static final String PATTERN_BOLD_TEXT = "\\*{2}(.+)\\*{2}";
	/*
	 * Matches the text in italic (e.g. *TEXT*).
	 */
	private static final String PATTERN_ITALIC_TEXT = "\\*(.+)\\*";

	/**
	 * Constructor that receives the text to format.
	 */
	public FormattedText(String text) {
		// A null text fails when formatText builds the matcher. An empty text adds no children.
		formatText(text);
	}

	/*
	 * Formats the given text by removing the markup (e.g. **TEXT** => TEXT), and adds the result text
	 * to the TextFlow (this) object.
	 */
	private void formatText(String text) {
		// Compile the different regular expression patterns.
		Pattern patternStyle = Pattern.compile(PATTERN_STYLED_TEXT);
		Pattern patternBoldItalic = Pattern.compile(PATTERN_BOLD_ITALIC_TEXT);
		Pattern patternBold = Pattern.compile(PATTERN_BOLD_TEXT);
		Pattern patternItalic = Pattern.compile(PATTERN_ITALIC_TEXT);

		// Start creating the matcher.
		Matcher matcherStyle = patternStyle.matcher(text);
		// Use regex to find the words that we want to style (e.g. **TEXT**, *TEXT* or ***TEXT***).
		int position = 0;
		// The alternation tries three asterisks, then two, then one. So "***a***" is one match,
		// not nested ones. Example: "a **b** c" gives "a " plain, "b" bold, " c" plain.
		while (matcherStyle.find()) {
			// The plain text between the previous match and this one. It is empty when two matches
			// touch, and then it is skipped.
			Text uncertainText = new Text(text.substring(position, matcherStyle.start()));
			if (!uncertainText.getText().isEmpty()) {
				uncertainText.setStyle(STYLE_TEXT);
				this.getChildren().add(uncertainText);
			}

			// Move position to the end of this match.
			position = matcherStyle.end();

			// Now we know what kind of match it is, bold-italic, bold or italic.
			// Bold-italic matcher.
			Matcher matcherBoldItalic = patternBoldItalic.matcher(matcherStyle.group(0));
			// The order matters. Three asterisks must be tested first, because the bold pattern
			// would also match "***hi***" and keep "*hi*" with the inner asterisks.
			if (matcherBoldItalic.matches()) {
				Text focusText = new Text(matcherBoldItalic.group(1));
				focusText.setStyle(STYLE_TEXT + STYLE_BOLD + STYLE_ITALIC);
				this.getChildren().add(focusText);
				continue;
			}

			// Bold matcher.
			Matcher matcherBold = patternBold.matcher(matcherStyle.group(0));
			if (matcherBold.matches()) {
				Text focusText = new Text(matcherBold.group(1));
				focusText.setStyle(STYLE_TEXT + STYLE_BOLD);
				this.getChildren().add(focusText);
				continue;
			}

			// Italic matcher.
			Matcher matcherItalic = patternItalic.matcher(matcherStyle.group(0));
			if (matcherItalic.matches()) {
				Text focusText = new Text(matcherItalic.group(1));
				focusText.setStyle(STYLE_TEXT + STYLE_ITALIC);
				this.getChildren().add(focusText);
				continue;
			}
		}
		// Now add the trailing text.
		Text restText = new Text(text.substring(position, text.length()));
		if (!restText.getText().isEmpty()) {
			restText.setStyle(STYLE_TEXT);
			this.getChildren().add(restText);
		}
	}

	/**
	 * Sets the given text to the model.
	 *
	 * @param text The text to set.
	 */
	public void setText(String text) {
		// The old children are cleared first, otherwise the new runs would be appended after the
		// old ones.
		this.getChildren().clear();
		formatText(text);
	}
}
