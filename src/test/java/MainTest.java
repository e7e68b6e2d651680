/*
 * Drives one Main window through its static controls, test by test in the fixed order the Order
 * annotations give. start launches the Python script on PORT and MAC, waits for its first line,
 * then opens the window; stop ends the script. Each button is clicked on the Swing event thread
 * and waited for, and waitForInfo polls for text that arrives later. After every test the
 * connection is closed, so each test starts disconnected. Test 9 calls stop itself, so it must
 * stay last.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import jssc.SerialPortList;

// One window for all tests, as main opens it: Main's controls are static and each new Main adds
// its listeners to them again. The device jobs run against the module stand-in, stubs/module.py.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainTest {
    /**
     * PORT is the name the script serves and the combo box must list; MAC is what a get IP after
     * AT should read back.
     */
    static final String PORT = "/dev/ttyUSB9", MAC = "0A1B2C3D4E5F";
    static Process module;
    static Main window;

    @BeforeAll
    static void start() throws Exception {
        // Merging stderr into stdout lets the readLine below also catch an error message from the
        // script, so a failed start shows up in the assertion.
        module = new ProcessBuilder("python3", "stubs/module.py", PORT, MAC).redirectErrorStream(true).start();
        // readLine blocks until the script prints its first line, so the window never opens before
        // the port exists.
        String started = new BufferedReader(new InputStreamReader(module.getInputStream())).readLine();
        assertEquals("module on " + PORT + ", MAC " + MAC, started);
        // invokeAndWait builds the window on the event thread and returns only once it is visible.
        SwingUtilities.invokeAndWait(() -> { window = new Main(); window.setVisible(true); });
    }

    @AfterAll
    static void stop() throws Exception {
        module.destroy();
        module.waitFor();
    }

    @AfterEach
    void disconnect() throws Exception {
        // buttonConnect toggles, so it is clicked only while connected; clicking it when
        // disconnected would open the port instead.
        if (Main.flagConnection) click(Main.buttonConnect);
    }

    static void click(AbstractButton button) throws Exception {
        // invokeAndWait returns after the click's listeners finish on the event thread; replies
        // that arrive later need waitForInfo.
        SwingUtilities.invokeAndWait(button::doClick);
    }

    static void waitForInfo(String text) throws Exception {
        // At most 50 polls of 20 ms, about one second, then the assertion reports whatever text is
        // showing.
        for (int i = 0; i < 50 && !Main.info.getText().equals(text); i++) Thread.sleep(20);
        assertEquals(text, Main.info.getText());
    }

    static void connect() throws Exception {
        // The combo box must show PORT before the click, or connect would go to another port.
        SwingUtilities.invokeAndWait(() -> window.comboBox1.setSelectedItem(PORT));
        click(Main.buttonConnect);
    }

    static void connectAT() throws Exception {
        connect();
        click(Main.buttonAT);
        waitForInfo("Connected");
    }

    static void assertNetwork(String mode, String ip, String mask, String gateway) {
        assertEquals(mode, Main.mode.getSelectedItem());
        assertEquals(ip, Main.ip.getText());
        assertEquals(mask, Main.mask.getText());
        assertEquals(gateway, Main.gateway.getText());
    }

    @Test @Order(1)
    void windowOpensWithLogoCentred() {
        assertTrue(window.isShowing());
        assertTrue(window.getTitle().endsWith("LAN Settings"));
        // The logo is centred on x 145: a 100 pixel wide image sits at x 95.
        assertEquals(145 - window.logot.w / 2, window.logot.getX());
        assertEquals(15, window.logot.getY());
        assertEquals(window.logot.w, window.logot.getWidth());
        assertEquals(window.logot.h, window.logot.getHeight());
        // A missing or empty logo.png would leave w and h at 0 and fail here.
        assertTrue(window.logot.w > 0 && window.logot.h > 0 && window.logot.h <= 35);
    }

    @Test @Order(2)
    void scanListsThePortsAtStartAndOnScan() throws Exception {
        // The expected list is what jssc reports now, so the test holds on any machine, with "NO
        // USB" as the single entry when no port exists.
        List<String> expected = new ArrayList<>(Arrays.asList(SerialPortList.getPortNames()));
        boolean none = expected.isEmpty();
        if (none) expected.add("NO USB");
        assertTrue(none || expected.contains(PORT));
        // The first pass checks the list built at start, and the second checks it after one Rescan
        // click.
        for (int pass = 0; pass < 2; pass++) {
            List<String> listed = new ArrayList<>();
            for (int i = 0; i < window.comboBox1.getItemCount(); i++) listed.add(window.comboBox1.getItemAt(i));
            assertEquals(expected, listed);
            // Connect is enabled exactly when a real port is listed.
            assertEquals(!none, Main.buttonConnect.isEnabled());
            click(Main.buttonRescan);
        }
    }

    @Test @Order(3)
    void networkModePresets() throws Exception {
        SwingUtilities.invokeAndWait(() -> Main.mode.setSelectedItem("STATIC"));
        assertNetwork("STATIC", "192.168.0.7", "255.255.255.0", "192.168.0.1");
        SwingUtilities.invokeAndWait(() -> Main.mode.setSelectedItem("DHCP"));
        assertNetwork("DHCP", "0.0.0.0", "0.0.0.0", "0.0.0.0");
    }

    @Test @Order(4)
    void showAndHideLog() throws Exception {
        assertEquals(306, window.getWidth());
        click(Main.buttonSettings);
        assertEquals(616, window.getWidth());
        assertEquals("Hide LOG", Main.buttonSettings.getText());
        click(Main.buttonSettings);
        assertEquals(306, window.getWidth());
        assertEquals("Show LOG", Main.buttonSettings.getText());
    }

    @Test @Order(5)
    void connectAndDisconnect() throws Exception {
        connect();
        assertEquals(PORT + " OPEN", Main.info.getText());
        assertEquals("Disconnect COM", Main.buttonConnect.getText());
        assertTrue(Main.buttonAT.isEnabled() && Main.set.isEnabled() && Main.ip_req.isEnabled());
        assertFalse(Main.buttonRescan.isEnabled() || window.comboBox1.isEnabled());
        click(Main.buttonConnect);
        assertEquals(PORT + " CLOSED", Main.info.getText());
        assertEquals("Connect COM", Main.buttonConnect.getText());
        assertFalse(Main.buttonAT.isEnabled() || Main.set.isEnabled() || Main.ip_req.isEnabled());
        assertTrue(Main.buttonRescan.isEnabled() && window.comboBox1.isEnabled());
    }

    @Test @Order(6)
    void atEntersCommandModeAndTheLogHoldsTheReplies() throws Exception {
        connectAT();
        // The log holds the sent "a" and the module's "+ok", each ended by CR LF, and nothing
        // else.
        assertEquals("a\r\n+ok\r\n", Main.log.getText());
    }

    @Test @Order(7)
    void getIpReadsTheSettingsThenTheMac() throws Exception {
        connect();
        SwingUtilities.invokeAndWait(() -> Main.mode.setSelectedItem("STATIC"));
        // Before AT the module doesn't answer, and the fields stay as they are.
        click(Main.ip_req);
        assertNetwork("STATIC", "192.168.0.7", "255.255.255.0", "192.168.0.1");
        assertEquals("000000000000", Main.mac.getText());
        // flagMSG stays false, since no reply came before AT.
        assertFalse(Main.flagMSG);
        click(Main.buttonAT);
        waitForInfo("Connected");
        click(Main.ip_req);
        assertNetwork("DHCP", "0.0.0.0", "0.0.0.0", "0.0.0.0");
        assertEquals(MAC, Main.mac.getText().trim());
    }

    @Test @Order(8)
    void setWritesTheTypedSettings() throws Exception {
        connectAT();
        SwingUtilities.invokeAndWait(() -> {
            Main.mode.setSelectedItem("STATIC");
            Main.ip.setText("10.0.0.20");
            Main.mask.setText("255.0.0.0");
            Main.gateway.setText("10.0.0.1");
        });
        click(Main.set);
        waitForInfo("Done!");
        // Switching to DHCP before reading back makes the test pass only if get IP overwrites all
        // four fields with the written values.
        SwingUtilities.invokeAndWait(() -> Main.mode.setSelectedItem("DHCP"));
        click(Main.ip_req);
        assertNetwork("STATIC", "10.0.0.20", "255.0.0.0", "10.0.0.1");
    }

    @Test @Order(9)
    void connectFailsWhenThePortIsGone() throws Exception {
        // Killing the script removes the port, so connecting must fail and leave the controls as
        // they are when disconnected.
        stop();
        connect();
        assertEquals(PORT + " Port not found", Main.info.getText());
        assertEquals("Connect COM", Main.buttonConnect.getText());
        assertFalse(Main.flagConnection || Main.buttonConnect.isSelected());
        assertFalse(Main.buttonAT.isEnabled() || Main.set.isEnabled() || Main.ip_req.isEnabled());
        assertTrue(Main.buttonRescan.isEnabled() && window.comboBox1.isEnabled());
    }
}
