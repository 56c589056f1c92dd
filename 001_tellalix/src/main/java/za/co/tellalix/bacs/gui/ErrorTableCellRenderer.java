/*
 * Colours a table cell's text by the severity found in column 1 of the same row: orange for
 * Warning, red for Error, black for any other value. Every cell reads column 1, whatever its own
 * column, so a whole row shares one colour.
 */
package za.co.tellalix.bacs.gui;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import za.co.tellalix.bacs.net.serializable.NetworkCompareMessage;

public class ErrorTableCellRenderer extends DefaultTableCellRenderer
{
    @Override
    public Component getTableCellRendererComponent(JTable t, Object value, boolean isS, boolean hasF, int row, int col)
    {
        // call DefaultTableCellRenderer's generic setting code
        Component c = super.getTableCellRendererComponent(t, value, isS, hasF, row, col);

        try
        {
            // The cell's own value is not used; column 1 must hold a NetworkCompareMessage.Type,
            // and any other type raises ClassCastException, which is caught below and gives black.
            NetworkCompareMessage.Type errormsg = (NetworkCompareMessage.Type)t.getValueAt(row, 1);

            switch (errormsg)
            {
                case Warning:
                    c.setForeground(Color.orange);
                    break;
                case Error:
                    c.setForeground(Color.red);
                    break;
                default:
                    c.setForeground(Color.black);
                    break;
            }

        } catch (ClassCastException ex)
        {
            c.setForeground(Color.black);
        }
        return c;
    }
}
