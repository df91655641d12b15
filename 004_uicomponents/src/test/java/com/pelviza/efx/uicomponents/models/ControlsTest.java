/*
 * Tests three JavaFX controls from the models package: markup text, text with a link, and a
 * zoomable scroll pane. Each control is built or changed on the FX thread through onFx, and its
 * state is read back in the test. The runs helper flattens a control's children into "text|style"
 * or "text|link" strings, so a whole child list can be checked with one equality.
 */
package com.pelviza.efx.uicomponents.models;

import static com.pelviza.efx.host.TestHost.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.pelviza.efx.host.TestHost;

import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Hyperlink;
import javafx.scene.layout.Pane;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Text;
import javafx.scene.transform.Scale;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ControlsTest {

	@BeforeAll
	static void startHost() throws Exception {
		// The host is started once, before any test, because every test below needs the FX thread
		// behind onFx.
		TestHost.start(false, false);
	}

	/**
	 * Each child as its text, followed by its style or its class.
	 */
	private static List<String> runs(List<Node> children) {
		// Any child that is not a Text is cast to Hyperlink, so another node type would throw
		// ClassCastException. For example, a Text "a " with the plain fill style becomes "a
		// |-fx-fill: #333333;".
		return children.stream().map(n -> n instanceof Text ? ((Text) n).getText() + "|" + ((Text) n).getStyle()
				: ((Hyperlink) n).getText() + "|link").collect(Collectors.toList());
	}

	@Test
	void formattedTextTurnsMarkupIntoStyledRuns() throws Exception {
		// Every run carries this base style; italic and bold add their declarations after it.
		String plain = "-fx-fill: #333333;";
		FormattedText text = onFx(() -> new FormattedText("a *i* **b** ***bi*** z"));
		// One star marks italic, two mark bold and three mark both, with bold written before
		// italic. The text between the markers becomes separate plain runs, which gives seven runs
		// for this input.
		assertEquals(List.of("a |" + plain, "i|" + plain + "-fx-font-style: italic;", " |" + plain,
				"b|" + plain + "-fx-font-weight: bold;", " |" + plain,
				"bi|" + plain + "-fx-font-weight: bold;-fx-font-style: italic;", " z|" + plain), runs(text.getChildren()));

		onFx(() -> {
			text.setText("2 * 3 = 6");
			return null;
		});
		// setText rebuilds the children, and stars with spaces around them stay literal, so the
		// whole string is one plain run.
		assertEquals(List.of("2 * 3 = 6|" + plain), runs(text.getChildren()));
	}

	@Test
	void hyperlinkTextSplitsAroundTheLink() throws Exception {
		HyperlinkText linked = onFx(() -> new HyperlinkText("Read [the notes](http://localhost/notes) now."));
		assertEquals(List.of("Read |-fx-fill: #333333;", "the notes|link", " now.|-fx-fill: #333333;"), runs(linked.getChildren()));
		// A link with a target gets an action handler.
		assertNotNull(((Hyperlink) linked.getChildren().get(1)).getOnAction());

		HyperlinkText unlinked = onFx(() -> new HyperlinkText("[notes] (not a url)"));
		assertEquals(List.of("notes|link", " (not a url)|-fx-fill: #333333;"), runs(unlinked.getChildren()));
		// Brackets not followed directly by a parenthesised target still give a link, but with no
		// action, and the text after them stays plain.
		assertNull(((Hyperlink) unlinked.getChildren().get(0)).getOnAction());

		// Text with no bracketed link is rejected with a RuntimeException.
		assertThrows(RuntimeException.class, () -> new HyperlinkText("no link"));
	}

	@Test
	void zoomableScrollPaneZoomsAboutTheCentreKeepingIgnoredNodesAtTheirSize() throws Exception {
		Text label = new Text(10, 10, "label");
		// The 800 by 600 content is larger than the 400 by 300 scene, so there is room to zoom and
		// fit.
		Pane content = new Pane(new Rectangle(800, 600), label);
		ZoomableScrollPane pane = onFx(() -> {
			ZoomableScrollPane zoomable = new ZoomableScrollPane(content);
			zoomable.addIgnoreZoomNode(Text.class);
			Stage stage = new Stage();
			stage.setScene(new Scene(zoomable, 400, 300));
			// The stage is shown before zooming so that the pane has a laid-out size, which the
			// fitting check below reads through getWidth and getHeight.
			stage.show();
			zoomable.zoomCentered(true);
			return zoomable;
		});
		assertEquals(Math.exp(0.05), pane.getScale(), 1e-9);
		assertEquals(Math.exp(0.05), content.getScaleX(), 1e-9);
		// The Text is given an inverse Scale of 1/e^0.05 (about 0.951), so it keeps its on-screen
		// size while the content grows by e^0.05 (about 1.051).
		assertEquals(1 / Math.exp(0.05), ((Scale) label.getTransforms().get(0)).getX(), 1e-9);
		assertEquals(1, label.getTransforms().size());

		onFx(() -> {
			pane.zoomCentered(false);
			return null;
		});
		// One step out cancels one step in, because e^0.05 times e^-0.05 is exactly 1.
		assertEquals(1, pane.getScale(), 1e-9);

		onFx(() -> {
			pane.centerContent(true);
			return null;
		});
		// Fitting picks the smaller of the width and height ratios, so the whole content fits in
		// the viewport.
		assertEquals(Math.min(pane.getWidth() / content.getWidth(), pane.getHeight() / content.getHeight()), pane.getScale(), 1e-9);
		assertEquals(pane.getScale(), pane.scaleProperty().get(), 1e-9);

		onFx(() -> {
			pane.resetZoom();
			return null;
		});
		// resetZoom returns the content's own scale to 1.
		assertEquals(1, content.getScaleY(), 1e-9);
	}
}
