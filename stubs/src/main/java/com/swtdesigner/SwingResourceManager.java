// Stand-in for the WindowBuilder (SWT Designer) runtime class com.swtdesigner.SwingResourceManager,
// which no package registry serves. Only the member the project calls: getIcon(Class, String).
package com.swtdesigner;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;

/**
 * Loads icons from resources beside a class and keeps each one, so a path is read only once.
 */
public class SwingResourceManager {

	private static final Map<URL, ImageIcon> icons = new HashMap<URL, ImageIcon>();

	/**
	 * @param clazz the class the path is relative to (its package folder)
	 * @param path the resource path, e.g. "icon/Edit24.gif"
	 * @return the icon, or null when there is no such resource
	 */
	public static synchronized ImageIcon getIcon(Class<?> clazz, String path) {
		URL url = clazz.getResource(path);
		if (url == null) {
			return null;
		}
		ImageIcon icon = icons.get(url);
		if (icon == null) {
			icon = new ImageIcon(url);
			icons.put(url, icon);
		}
		return icon;
	}
}
