/*
 * Host stand-in: the smallest window that shows the controls of the UI components library.
 */
package com.pelviza.efx.host;

import com.pelviza.efx.uicomponents.models.FormattedText;
import com.pelviza.efx.uicomponents.models.HyperlinkText;
import com.pelviza.efx.uicomponents.models.ZoomableScrollPane;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Text;
import javafx.stage.Stage;

class ControlsWindow {

	static Stage create(Stage owner, String linkUrl) {
		Pane content = new Pane(new Rectangle(300, 160, Color.LIGHTSTEELBLUE), new Circle(170, 100, 40, Color.STEELBLUE), new Text(30, 40, "Zoom me"));
		content.setPrefSize(340, 200);
		ZoomableScrollPane zoomPane = new ZoomableScrollPane(content);
		zoomPane.addIgnoreZoomNode(Text.class);
		zoomPane.setPrefHeight(240);

		Button zoomIn = new Button("Zoom in");
		zoomIn.setOnAction(e -> zoomPane.zoomCentered(true));
		Button zoomOut = new Button("Zoom out");
		zoomOut.setOnAction(e -> zoomPane.zoomCentered(false));
		Button reset = new Button("Reset");
		reset.setOnAction(e -> zoomPane.resetZoom());

		VBox root = new VBox(10,
				new FormattedText("Plain, *italic*, **bold** and ***bold italic*** text."),
				new HyperlinkText("Read the [change log](" + linkUrl + ") of this version."),
				zoomPane, new HBox(10, zoomIn, zoomOut, reset));
		root.setPadding(new Insets(10));

		Stage stage = new Stage();
		stage.initOwner(owner);
		stage.setTitle("Controls");
		stage.setScene(new Scene(root, 420, 380));
		return stage;
	}
}
