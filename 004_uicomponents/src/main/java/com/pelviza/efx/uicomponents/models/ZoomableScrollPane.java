package com.pelviza.efx.uicomponents.models;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.transform.Scale;

/**
 * Scroll pane that holds all the content and allows zooming.
 */
public class ZoomableScrollPane extends ScrollPane {

	private static final Pos DEFAULT_POSITION = Pos.CENTER;
	private static final double WHEEL_DELTA_DIVISOR = 10d;

	private double scaleValue = 1d;
	private double zoomIntensity = 0.05d;

	private Pane contentPane;
	private Node zoomNode;
	private Node outerNode;
	private List<Class<?>> ignoreZoomNodes = new ArrayList<>();
	private DoubleProperty scaleProperty = new SimpleDoubleProperty(scaleValue);

	/**
	 * Constructor.
	 *
	 * @param contentPane The pane to add all content.
	 */
	public ZoomableScrollPane(Pane contentPane) {
		this(contentPane, DEFAULT_POSITION);
	}

	/**
	 * Constructor.
	 *
	 * @param contentPane The pane to add all content.
	 * @param alignment   The alignment for the pane if the content should not scroll.
	 */
	public ZoomableScrollPane(Pane contentPane, Pos alignment) {
		this.contentPane = contentPane;
		// Wrapping the pane in a Group makes the scroll pane see its scaled bounds, so the scroll
		// range follows the zoom.
		this.zoomNode = new Group(contentPane);

		setContent(outerNode(zoomNode, alignment));
		setPannable(true);
		setHbarPolicy(ScrollBarPolicy.NEVER);
		setVbarPolicy(ScrollBarPolicy.NEVER);
		// The outer VBox fills the viewport, so content smaller than the view is placed by the
		// given alignment.
		setFitToHeight(true);
		setFitToWidth(true);

		updateScale();
	}

	/**
	 * Scrolls the scroll pane to the given point.
	 *
	 * @param point The point to scroll to.
	 */
	public void scrollToPoint(Point2D point) {
		Bounds viewportBounds = this.getViewportBounds();

		Bounds paneBounds = zoomNode.getBoundsInLocal();
		double heightScale = 0;

		// The point is in unscaled content coordinates and ends up centered. Example: x=500, scale
		// 2, viewport 400, content 2000 gives (1000-200)/1600 = 0.5.
		heightScale = viewportBounds.getWidth() / 2d;
		setHvalue((point.getX() * scaleValue - heightScale) / (paneBounds.getWidth() - viewportBounds.getWidth()));

		heightScale = viewportBounds.getHeight() / 2d;
		setVvalue((point.getY() * scaleValue - heightScale) / (paneBounds.getHeight() - viewportBounds.getHeight()));
	}

	/**
	 * Zooms the pane in the specified direction.
	 *
	 * @param in Whether to zoom in or out.
	 */
	public void zoomCentered(boolean in) {
		// This zooms about the pane's centre. One step of ±1 scales by exp(±0.05), about 1.051 or
		// 0.951.
		Point2D point = new Point2D(getWidth() / 2d, getHeight() / 2d);
		if (in) {
			onScroll(1, point);
		} else {
			onScroll(-1, point);
		}
	}

	/**
	 * Returns the current zoom scale factor.
	 *
	 * @return The current zoom scale factor.
	 */
	public double getScale() {
		return scaleValue;
	}

	/**
	 * Returns the scale property.
	 *
	 * @return The scale property.
	 */
	public DoubleProperty scaleProperty() {
		return scaleProperty;
	}

	/**
	 * Center the content in the zoomable scroll pane.
	 */
	public void centerContent() {
		centerContent(false);
	}

	/**
	 * Center the content in the zoomable scroll pane.
	 *
	 * @param unzoomIfNeeded Whether it should remove the zoom if the content is fit fully
	 *                       within this pane.
	 */
	public void centerContent(boolean unzoomIfNeeded) {
		// Without unzoomIfNeeded, content that already fits is left untouched. Otherwise the
		// smaller ratio is used so both sides fit. Example: a 800x600 view with 1600x900 content
		// gives min(0.5, 0.667) = 0.5.
		if (!unzoomIfNeeded && ((contentPane.getWidth() <= getWidth()) && (contentPane.getHeight() <= getHeight())))
			return;

		scaleValue = getWidth() / contentPane.getWidth();
		double scaleHeight = getHeight() / contentPane.getHeight();
		if (scaleValue > scaleHeight)
			scaleValue = scaleHeight;

		scaleProperty.set(scaleValue);

		updateScale();
	}

	/**
	 * Ignore zooming on the nodes of the given classes.
	 *
	 * @param classes The classes to ignore the zoom on them.
	 */
	public void setIgnoreZoomNodes(List<Class<?>> classes) {
		// The given list itself is kept, so later add and clear calls change the caller's list.
		// The change takes effect on the next scale update.
		ignoreZoomNodes = classes;
	}

	/**
	 * Ignore zooming on all children nodes of the given class.
	 *
	 * @param clazz The class to ignore the zoom on.
	 */
	public void addIgnoreZoomNode(Class<?> clazz) {
		ignoreZoomNodes.add(clazz);
	}

	/**
	 * Clears the list of ignored zoom class nodes.
	 */
	public void clearIgnoreZoomNodes() {
		ignoreZoomNodes.clear();
	}

	/**
	 * Returns the scroll pane to a zoom scale factor of 1 (no zoom).
	 */
	public void resetZoom() {
		scaleValue = 1;
		scaleProperty.set(scaleValue);

		updateScale();
	}

	/**
	 * Sets the given style class to the scroll pane content.
	 *
	 * @param style The style class to set to the scroll pane content.
	 */
	public void setContentPaneStyle(String style) {
		this.outerNode.getStyleClass().add(style);
	}

	/*
	 * Creates the scroll pane component.
	 */
	private Node outerNode(Node node, Pos alignment) {
		outerNode = alignedNode(node, alignment);
		// Consuming the event keeps the ScrollPane from scrolling as well. A deltaY of 40 becomes
		// 4, which scales by exp(0.2), about 1.22.
		outerNode.setOnScroll(e -> {
			e.consume();
			onScroll(e.getDeltaY() / WHEEL_DELTA_DIVISOR, new Point2D(e.getX(), e.getY()));
		});

		outerNode.setOnMouseDragged(new EventHandler<MouseEvent>() {

			@Override
			public void handle(MouseEvent event) {
				// A drag without the primary button resets the cursor and is consumed, so it does
				// not reach handlers further up.
				if (!event.isPrimaryButtonDown()) {
					setCursor(Cursor.DEFAULT);
					event.consume();
					return;
				}
			}
		});

		return outerNode;
	}

	private Node alignedNode(Node node, Pos pos) {
		VBox vBox = new VBox(node);
		vBox.setAlignment(pos);
		vBox.setBackground(new Background(new BackgroundFill(Color.WHITE, CornerRadii.EMPTY, Insets.EMPTY)));

		return vBox;
	}

	/*
	 * Updates the view depending on the zoom.
	 */
	private void updateScale() {
		for (Node node : contentPane.getChildren()) {
			// Only direct children of contentPane whose exact class is listed are matched, not
			// subclasses. They get the inverse scale about their own centre, so they keep their
			// on-screen size. Example: scale 2 gives Scale 0.5.
			if (ignoreZoomNodes.contains(node.getClass())) {
				// Clearing stops the inverse scales from stacking on every zoom. It also removes
				// any other transforms the node had.
				node.getTransforms().clear();
				node.getTransforms().add(
						new Scale(1d / scaleValue, 1d / scaleValue,
								node.getBoundsInLocal().getWidth() / 2d,
								node.getBoundsInLocal().getHeight() / 2d));
			}
		}
		contentPane.setScaleX(scaleValue);
		contentPane.setScaleY(scaleValue);
	}

	/*
	 * Core function that manages the zoom. Receives the delta in the Y coordinate and
	 * the event coordinates.
	 */
	private void onScroll(double wheelDelta, Point2D mousePoint) {
		// The factor is exponential, so equal steps in and out cancel: exp(a)*exp(-a) = 1. The
		// scale has no lower or upper bound.
		double zoomFactor = Math.exp(wheelDelta * zoomIntensity);

		Bounds innerBounds = zoomNode.getLayoutBounds();
		Bounds viewportBounds = getViewportBounds();

		// Calculate pixel offsets from [0, 1] range.
		double valX = this.getHvalue() * (innerBounds.getWidth() - viewportBounds.getWidth());
		double valY = this.getVvalue() * (innerBounds.getHeight() - viewportBounds.getHeight());

		// Apply the zoom.
		scaleValue = scaleValue * zoomFactor;
		scaleProperty.set(scaleValue);

		updateScale();
		// Layout has to run here so the zoomNode bounds read below already reflect the new scale.
		this.layout(); // Refresh ScrollPane scroll positions and content sizing.

		// This is how far the point under the mouse moved because of the zoom. Adding it to the
		// old offset keeps that point under the cursor.
		Point2D pointIn = contentPane.parentToLocal(zoomNode.parentToLocal(mousePoint));
		Point2D transformed = contentPane.getLocalToParentTransform().deltaTransform(pointIn.multiply(zoomFactor - 1d));
		Bounds paneBounds = zoomNode.getBoundsInLocal();
		double heightScale = 0;

		heightScale = valX + transformed.getX();
		setHvalue(heightScale / (paneBounds.getWidth() - viewportBounds.getWidth()));

		heightScale = valY + transformed.getY();
		setVvalue(heightScale / (paneBounds.getHeight() - viewportBounds.getHeight()));

		// Refresh the layout with the new scroll positions.
		this.layout();
	}
}
