/*
 * Stand-in for e(fx)clipse's window widget wrapper, which is not served here. Only the member
 * that the plug-ins call is declared: the native widget, a JavaFX Stage for the host stand-in.
 */
package org.eclipse.fx.ui.workbench.renderers.base.widget;

public interface WWindow<N> {

	/**
	 * @return the native widget of the window.
	 */
	N getWidget();
}
