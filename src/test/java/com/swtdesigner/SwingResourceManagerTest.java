/*
 * Checks SwingResourceManager.getIcon against a 1×1 test image that is found beside the Messages
 * class.
 */
package com.swtdesigner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.swing.ImageIcon;

import org.junit.Test;

import za.co.tellalix.bacs.Messages;

public class SwingResourceManagerTest
{
    /**
     * As Frame asks for its toolbar icons: the path is taken beside the class's package, the
     * icon is read once and then kept; a missing icon gives null.
     */
    @Test
    public void findsIconBesideClass()
    {
        ImageIcon icon = SwingResourceManager.getIcon(Messages.class, "gui/icon/test-blank.gif");
        // A width and height of 1 show that the real image was loaded.
        assertEquals(1, icon.getIconWidth());
        assertEquals(1, icon.getIconHeight());
        // The same object comes back on the second call, so icons are cached by class and path.
        assertSame(icon, SwingResourceManager.getIcon(Messages.class, "gui/icon/test-blank.gif"));
        assertNull(SwingResourceManager.getIcon(Messages.class, "gui/icon/none.gif"));
    }
}
