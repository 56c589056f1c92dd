// Stand-in for the WindowBuilder (SWT Designer) runtime class com.swtdesigner.FocusTraversalOnArray,
// which no package registry serves. Only the member the project calls: the constructor.
package com.swtdesigner;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;

/**
 * Moves the focus through the given components in the order given, wrapping at both ends and
 * skipping those that cannot take the focus.
 */
public class FocusTraversalOnArray extends FocusTraversalPolicy {

	private final Component[] components;

	public FocusTraversalOnArray(Component[] components) {
		this.components = components;
	}

	private Component step(Component from, int dir) {
		int n = components.length;
		int start = -1;
		for (int i = 0; i < n; i++) {
			if (components[i] == from) {
				start = i;
				break;
			}
		}
		if (start < 0) {
			start = dir > 0 ? n - 1 : 0;
		}
		for (int k = 1; k <= n; k++) {
			Component c = components[((start + dir * k) % n + n) % n];
			if (accepts(c)) {
				return c;
			}
		}
		return null;
	}

	private boolean accepts(Component c) {
		return c.isEnabled() && c.isVisible() && c.isDisplayable() && c.isFocusable();
	}

	@Override
	public Component getComponentAfter(Container container, Component component) {
		return step(component, 1);
	}

	@Override
	public Component getComponentBefore(Container container, Component component) {
		return step(component, -1);
	}

	@Override
	public Component getFirstComponent(Container container) {
		return step(null, 1);
	}

	@Override
	public Component getLastComponent(Container container) {
		return step(null, -1);
	}

	@Override
	public Component getDefaultComponent(Container container) {
		return getFirstComponent(container);
	}
}
