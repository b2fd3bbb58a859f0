/*
 * Builds an AnalysisView in a fresh shell, with a controller over a new ConnectionManager, and
 * checks its start state: the Connect and Open tool items, a single tab, and a selected welcome
 * tab whose instructions mention "Connect".
 */
package t3.schemaexplorer.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import t3.utils.connman.ConnectionManager;

class AnalysisViewTest {

    @Test
    void startShowsConnectOpenAndTheWelcomeTab() {
        Shell shell = new Shell(Display.getDefault());
        try {
            AnalysisView view = new AnalysisView(shell, new SchemaAnalysisController(new ConnectionManager()));
            assertEquals("Connect", view.tiConnect.getText());
            assertEquals("Open", view.tiOpen.getText());
            assertEquals(1, view.tabFolder.getItemCount());
            WelcomeTab welcome = (WelcomeTab) view.tabFolder.getSelection().getControl();
            assertTrue(welcome.lblInstr.getText().contains("\"Connect\""));
        } finally {
            // Disposed in finally so that a failed assertion does not leave the shell open on the
            // shared default display.
            shell.dispose();
        }
    }
}
