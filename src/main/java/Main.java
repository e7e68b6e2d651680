/*
 * Builds a fixed-size, dark-themed Swing window for reading and writing a device's network
 * settings (mode, IP, mask, gateway) and its MAC over a serial port opened through jSSC. Button
 * listeners registered in the constructor call the private helpers, which write AT-style text
 * commands to the shared serialPort. Incoming bytes arrive on PortReader, which appends every
 * chunk to the log and, while flagMSG is set, also to buffer. A request sets flagMSG, starts a
 * fresh buffer, writes its command and sleeps for a fixed time. It then cuts a fixed-length prefix
 * off whatever has accumulated and puts the rest into the fields. The sending buttons are enabled
 * only after a successful connect, because they use serialPort without checking it.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Scanner;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.border.SoftBevelBorder;

import jssc.SerialPort;
import jssc.SerialPortEvent;
import jssc.SerialPortEventListener;
import jssc.SerialPortException;
import jssc.SerialPortList;

/**
 * Most widgets and flags are static, so there is one shared set of them for the whole JVM rather
 * than one per window.
 */
public class Main extends JFrame {
    JComboBox <String> comboBox1 = new JComboBox<>();
    Label label2 = new Label(">> ");
    static JLabel info = new JLabel("Terminal");

    static JButton buttonRescan = new JButton("Scan");
    static JToggleButton buttonConnect = new JToggleButton("Connect USB",false);
    static JButton buttonSettings = new JButton("Show LOG");
    static JButton buttonAT = new JButton("AT");
    /**
     * Set by onConnect and cleared by onCancel, or by onConnect when the open fails. The Connect
     * toggle's listener reads it to choose between connecting and disconnecting.
     */
    static boolean flagConnection = false;
    /**
     * While true, PortReader copies each received chunk into buffer. Only get_NET and get_MAC set
     * it, and ReqIP and ReqMAC clear it once the wait is over.
     */
    static boolean flagMSG = false;
    /**
     * Holds only the most recent chunk. Each serial event overwrites it.
     */
    static String data;
    static String ans;

    private static SerialPort serialPort;

    /**
     * Passed to addEventListener in onConnect. PortReader reads only while this is non-zero.
     */
    int eventMask = 65;

    StringBuilder message = new StringBuilder();
    Boolean receivingMessage = false;

    static JLabel mode_label = new JLabel("Network mode ", JLabel.RIGHT);
    static JComboBox<String> mode = new JComboBox<>();
    static JLabel ip_label = new JLabel("IP address ", JLabel.RIGHT);
    static JTextField ip = new JTextField("0.0.0.0");
    static JLabel mask_label = new JLabel("Mask ", JLabel.RIGHT);
    static JTextField mask = new JTextField("0.0.0.0");
    static JLabel gateway_label = new JLabel("Gateway ", JLabel.RIGHT);
    static JTextField gateway = new JTextField("0.0.0.0");
    static JLabel mac_label = new JLabel("MAC address ", JLabel.RIGHT);
    static JTextField mac = new JTextField("000000000000");

    static JButton mac_req = new JButton("Get MAC");
    static JButton set = new JButton("SET");
    static JButton ip_req = new JButton("Get IP");

    /**
     * Replaced with a new instance at the start of each request. It is appended to from the port
     * listener's thread and read by the request method, and StringBuffer's methods are
     * synchronized.
     */
    StringBuffer buffer = new StringBuffer();

    static JTextArea log = new JTextArea(1, 0);
    JScrollPane scroll = new JScrollPane(log, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);

    pict logot = new pict();



    Font F1 = new Font("Arial Unicode MS", Font.PLAIN, 12);
    Font F2 = new Font("Arial Unicode MS", Font.BOLD, 21);
    Font F3 = new Font("Arial Unicode MS", Font.BOLD, 31);

    /**
     * w switches between wMin (290) and wMax (600) to hide or show the log. h stays at 330.
     */
    Integer w, wMin = 290, wMax = 600, h = 330, c;

    /**
     * prog_delay1 gives a 100 ms pause after the greeting in onConnect. Tripled, it gives the 300
     * ms that each request waits for its reply.
     */
    Integer prog_delay1 = 100, prog_delay2 = 2000;
    String msg_net = "", msg_mac = "";

    static Color colorBG = Color.decode("#1f1e22"), colorFG = Color.decode("#ffa200"), colorTXT = Color.decode("#39d640"), colorTXTb = Color.decode("#ffa200");
    static Color colorGRN = Color.decode("#39d640"), colorDarkGRN = Color.decode("#076422"), orange = Color.decode("#ffa200"), red = Color.decode("#ff0000"), lineBG = Color.decode("#454545"), btnBG = Color.decode("#060509");
    Border b1 = new SoftBevelBorder(SoftBevelBorder.RAISED), b2 = new LineBorder(colorTXTb, 3, true);



    public Main() {
        setTitle("Contoso UM-600/1000 LAN Settings");
        w = wMin;
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        // The frame is w+16 by h+39, so 306 by 369 at start. The LOG toggle uses the same formula.
        setSize(w+16, h+39);
        setLocation(150,20);
        getRootPane().setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, Color.WHITE));
        setResizable(false);
        // With a null layout every added component needs explicit bounds, or it keeps a zero size
        // and does not appear.
        setLayout(null);

        add(logot);
        logot.setBounds(w / 2 - logot.w / 2, 15, logot.w, logot.h);
        logot.setBorder(null);
        logot.repaint();
        logot.repaint();

        add(buttonConnect);
        buttonConnect.setFocusPainted(false);
        // The UIManager key is set before updateComponentTreeUI, so that re-reading the defaults
        // picks up the dark green for the toggle's selected state.
        UIManager.put("ToggleButton.select", colorDarkGRN);
        SwingUtilities.updateComponentTreeUI(buttonConnect);

        add(buttonSettings);
        buttonSettings.setOpaque(false);
        buttonSettings.setFocusPainted(false);

        add(buttonAT);
        buttonAT.setOpaque(false);
        buttonAT.setFocusPainted(false);
        buttonAT.setEnabled(false);

        add(comboBox1);
        add(scroll);

        add(buttonRescan);
        buttonRescan.setOpaque(false);
        buttonRescan.setFocusPainted(false);

        add(mode);
        mode.addItem("STATIC");
        mode.addItem("DHCP");
        mode.setSelectedIndex(1);
        UIManager.put("ComboBox.selectionBackground", colorBG);
        UIManager.put("ComboBox.selectionForeground", colorTXT);
        SwingUtilities.updateComponentTreeUI(mode);
        ((JLabel) mode.getRenderer()).setHorizontalAlignment(JLabel.CENTER);
        SwingUtilities.updateComponentTreeUI(comboBox1);
        ((JLabel) comboBox1.getRenderer()).setHorizontalAlignment(JLabel.CENTER);

        add(mode_label);
        add(ip_label);
        add(mask_label);
        add(gateway_label);
        add(mac_label);

        add(ip);
        ip.setOpaque(false);
        ip.setHorizontalAlignment(JTextField.CENTER);

        add(mask);
        mask.setOpaque(false);
        mask.setHorizontalAlignment(JTextField.CENTER);

        add(gateway);
        gateway.setOpaque(false);
        gateway.setHorizontalAlignment(JTextField.CENTER);

        add(mac);
        mac.setOpaque(false);
        mac.setHorizontalAlignment(JTextField.CENTER);

        add(mac_req);
        mac_req.setOpaque(false);
        mac_req.setFocusPainted(false);
        mac_req.setEnabled(false);

        add(set);
        set.setOpaque(false);
        set.setFocusPainted(false);
        set.setEnabled(false);

        add(ip_req);
        ip_req.setOpaque(false);
        ip_req.setFocusPainted(false);
        ip_req.setEnabled(false);

        buttonConnect.setFont(F1);
        buttonRescan.setFont(F1);
        buttonSettings.setFont(F1);
        buttonAT.setFont(F1);

        add(label2);
        label2.setForeground(colorTXT);

        add(info);
        info.setForeground(colorTXT);

        this.getContentPane().setBackground(colorBG);
        this.getContentPane().setForeground(colorFG);

        mode_label.setBackground(colorBG);
        mode_label.setForeground(colorFG);

        mode.setBackground(colorBG);
        mode.setForeground(colorFG);

        ip_label.setBackground(colorBG);
        ip_label.setForeground(colorFG);

        ip.setBackground(colorBG);
        ip.setForeground(colorFG);

        mask_label.setBackground(colorBG);
        mask_label.setForeground(colorFG);

        mask.setBackground(colorBG);
        mask.setForeground(colorFG);

        gateway_label.setBackground(colorBG);
        gateway_label.setForeground(colorFG);

        gateway.setBackground(colorBG);
        gateway.setForeground(colorFG);

        mac_label.setBackground(colorBG);
        mac_label.setForeground(colorFG);

        mac.setBackground(colorBG);
        mac.setForeground(colorFG);

        comboBox1.setBackground(colorBG);
        comboBox1.setForeground(colorFG);
        buttonRescan.setBackground(btnBG);
        buttonRescan.setForeground(colorFG);
        buttonRescan.setBorder(b1);
        buttonSettings.setBackground(btnBG);
        buttonSettings.setForeground(colorFG);
        buttonSettings.setBorder(b1);
        buttonAT.setBackground(btnBG);
        buttonAT.setForeground(colorFG);
        buttonAT.setBorder(b1);
        set.setBackground(btnBG);
        set.setForeground(colorFG);
        set.setBorder(b1);
        mac_req.setBackground(btnBG);
        mac_req.setForeground(colorFG);
        mac_req.setBorder(b1);
        ip_req.setBackground(btnBG);
        ip_req.setForeground(colorFG);
        ip_req.setBorder(b1);

        log.setBackground(colorBG);
        log.setForeground(colorTXT);
        scroll.setBackground(colorBG);
        scroll.setForeground(colorTXT);

        buttonConnect.setBackground(btnBG);
        // The toggle is never selected at this point, so the foreground set here is always
        // colorFG. Nothing updates it later.
        if (buttonConnect.isSelected()) buttonConnect.setForeground(Color.WHITE);
            else buttonConnect.setForeground(colorFG);
        buttonConnect.setBorder(b1);


        //bounds
        comboBox1.setBounds( 20, 55, 120, 20);
        buttonRescan.setBounds( 20, 80, 120, 20);
        buttonConnect.setBounds(150, 55, 120, 20);
        buttonSettings.setBounds(150, 80, 120, 20);
        buttonAT.setBounds(20, 105, 250, 20);

        mode_label.setBounds(20, 130, 120, 20);
        mode.setBounds(150, 130, 120, 20);

        ip_label.setBounds(20, 155, 120, 20);
        ip.setBounds(150, 155, 120, 20);

        mask_label.setBounds(20, 180, 120, 20);
        mask.setBounds(150, 180, 120, 20);

        gateway_label.setBounds(20, 205, 120, 20);
        gateway.setBounds(150, 205, 120, 20);

        mac_label.setBounds(20, 230, 120, 20);
        mac.setBounds(150, 230, 120, 20);

        // The scroll pane starts at x=295, past the initial 290-pixel width. The log only becomes
        // visible once Show LOG widens the window to 600.
        scroll.setBounds( 295, 25, 290, 275);

        ip_req.setBounds( 20, 255, 250, 20);
        set.setBounds( 20, 280, 250, 20);

        // The status row sits at y = h-22 = 308, just under the SET button.
        label2.setBounds(5, h-22, 25, 20);
        info.setBounds(30, h-22, 280, 20);

        buttonRescan.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onReScan();
            }
        });

        buttonAT.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setAT();
            }
        });

        buttonSettings.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Switches between the two widths: 290 with a 306-pixel frame, or 600 with a
                // 616-pixel frame. The button text changes to match.
                if (w == wMax) { w = wMin; buttonSettings.setText("Show LOG"); }
                else { w = wMax; buttonSettings.setText("Hide LOG"); }
                setSize(w + 16, h + 39);
            }
        });

        buttonConnect.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Clicking a JToggleButton flips its selected state on its own. Each branch
                // therefore sets that state explicitly to keep it in line with flagConnection.
                if (Main.flagConnection) {
                    onCancel();
                    buttonConnect.setText("Connect COM");
                    buttonConnect.setSelected(false);
                    buttonAT.setEnabled(false);
                    set.setEnabled(false);
                    ip_req.setEnabled(false);
                } else {
                    onConnect();
                    // onConnect clears flagConnection when the open fails. The toggle is then
                    // deselected, and the sending buttons stay disabled.
                    if (!flagConnection) { buttonConnect.setSelected(false); return; }
                    // A fresh connection starts with an empty log.
                    log.setText("");
                    buttonConnect.setText("Disconnect COM");
                    set.setEnabled(true);
                    buttonAT.setEnabled(true);
                    ip_req.setEnabled(true);
                }
            }
        });

        set.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    serialPort.writeString("AT+WANN=" + mode.getSelectedItem() + "," + ip.getText() + "," + mask.getText() + "," + gateway.getText() + "\r\n");
                } catch (SerialPortException ex) {
                    ex.printStackTrace();
                }
            }
        });

        mac_req.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ReqMAC();
            }
        });

        ip_req.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ReqIP();
            }
        });

        mode.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Index 0 is STATIC, which fills in a preset address set; DHCP zeroes the three
                // fields. reader selects the mode before it writes the addresses, so any presets
                // written here are then replaced by the parsed values.
                if (mode.getSelectedIndex() == 0) {
                    ip.setText("192.168.0.7");
                    mask.setText("255.255.255.0");
                    gateway.setText("192.168.0.1");
                } else {
                    ip.setText("0.0.0.0");
                    mask.setText("0.0.0.0");
                    gateway.setText("0.0.0.0");
                }
            }
        });

        // The first scan fills the port list and sets whether Connect is enabled before the window
        // is shown.
        onReScan();

        logot.repaint();

    }

    /**
     * jSSC calls serialEvent on its own thread. Each check compares a whole chunk, so "a", "+ok"
     * or "+OK" only match when the reply arrives in a single read with nothing before or after it.
     */
    public class PortReader implements SerialPortEventListener {

        public void serialEvent(SerialPortEvent event) {
            if(eventMask != 0) {
                // The event value is used as the number of bytes to read, and a zero value reads
                // nothing.
                if(event.getEventValue() > 0){
                    try {
                        // The bytes are decoded with the platform's default charset.
                        data = new String(serialPort.readBytes(event.getEventValue()));
                        log.append(data + "\r\n");

                        if (flagMSG) buffer.append(data);

                        // A chunk that is exactly "a" is written straight back to the port.
                        if (data.equals("a")){
                            serialPort.writeString("a");
                        }

                        if (data.equals("+ok")){
                            info.setText("Connected");
                        }

                        if (data.equals("+OK")){
                            info.setText("Done!");
                        }

                    } catch (SerialPortException ex) {
                        System.out.println(ex);
                    }
                }
            }
        }
    }

    /**
     * Writes "+++" with no line ending, unlike the other commands.
     */
    private void setAT(){
        try {
            serialPort.writeString("+++");
        } catch (SerialPortException e) {
            e.printStackTrace();
        }
    }

    /**
     * The new buffer and the flag must be in place before the command is written. Otherwise the
     * start of the reply could go into the old buffer, or be missed, and the fixed-length slicing
     * in ReqIP would be off.
     */
    private void get_NET(){
        flagMSG = true;
        buffer = new StringBuffer();
        try {
            serialPort.writeString("AT+WANN\r\n");
        } catch (SerialPortException e) {
            e.printStackTrace();
        }
    }

    private void get_MAC(){
        flagMSG = true;
        buffer = new StringBuffer();
        try {
            serialPort.writeString("AT+MAC\r\n");
        } catch (SerialPortException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the thread that handles the click and pauses it for 300 ms. Because ReqMAC is
     * chained at the end, one Get IP click blocks for about 600 ms in total.
     */
    private void ReqIP() {
        get_NET();
        try {
            Thread.sleep(prog_delay1*3);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        // Drops the first 15 characters of the reply and keeps the rest. If no more than 15
        // characters arrived within the wait, nothing is kept.
        msg_net = buffer.length() > 15 ? buffer.substring(15) : "";

        // The flag is cleared only after slicing. Bytes that arrive later reach the log but not
        // the next buffer.
        flagMSG = false;
        reader(msg_net);
        // Chaining the MAC request means a single Get IP click fills both the network fields and
        // the MAC field.
        ReqMAC();
    }

    /**
     * Uses the same wait-then-slice pattern as ReqIP, with a 14-character cut instead of 15.
     */
    private void ReqMAC() {
        get_MAC();
        try {
            Thread.sleep(prog_delay1*3);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        // Drops the first 14 characters. Everything after them, including any trailing line break,
        // goes into the MAC field. A reply of no more than 14 characters leaves the field as it is.
        if (buffer.length() > 14) {
            msg_mac = buffer.substring(14);
            mac.setText(msg_mac);
        }
        // The flag is cleared whether or not a MAC was taken from the buffer.
        flagMSG = false;
    }

    /**
     * Expects the first line to look like "MODE,ip,mask,gateway". Input that is empty, or has
     * fewer than four fields, leaves the fields as they are. Any mode other than STATIC selects
     * DHCP.
     */
    private void reader(String read){
        Scanner scanner = new Scanner(read);
        // nextLine drops the line terminator, \r\n included, so the gateway field carries no
        // trailing break.
        String line = scanner.hasNextLine() ? scanner.nextLine() : "";
        String net_data[] = line.split(",");
        if (net_data.length < 4) return;
        if (net_data[0].equals("STATIC")) mode.setSelectedIndex(0);
        else mode.setSelectedIndex(1);
        ip.setText(net_data[1]);
        mask.setText(net_data[2]);
        gateway.setText(net_data[3]);
    }

    /**
     * Each rescan clears and rebuilds the list, one entry for each port name jSSC reports.
     */
    private void onReScan() {
        comboBox1.removeAllItems();
        String[] portNames = SerialPortList.getPortNames();
        for(int i = 0; i < portNames.length; i++){
            System.out.println(portNames[i]);
            comboBox1.addItem(portNames[i]);
        }
        if (comboBox1.getItemCount() == 0) {
            // The "NO USB" placeholder is paired with a disabled Connect button, so the
            // placeholder is never opened as a port name.
            comboBox1.addItem("NO USB");
            buttonConnect.setEnabled(false);
        } else buttonConnect.setEnabled(true);
    }

    private void onConnect() {
        c = 0;

            // The flag is set before the port is opened, and cleared again if the open fails.
            flagConnection = true;
            comboBox1.setEnabled(false);
            buttonRescan.setEnabled(false);

            // Shows OPEN before the open is attempted. A failure replaces it with the reason.
            info.setText(comboBox1.getSelectedItem() + " OPEN");

            // The selected item is turned into the port name by string concatenation.
            serialPort = new SerialPort(comboBox1.getSelectedItem()+"");
            try {
                serialPort.openPort();
                // 115200 baud, 8 data bits, 1 stop bit, no parity. The two true values raise RTS
                // and DTR.
                serialPort.setParams(SerialPort.BAUDRATE_115200,
                        SerialPort.DATABITS_8,
                        SerialPort.STOPBITS_1,
                        SerialPort.PARITY_NONE, true, true);
                System.out.println("Port Opened");
                serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
                // The listener is added after the parameters are set, so bytes are read only once
                // the line is configured.
                serialPort.addEventListener(new PortReader(), eventMask);

                try {
                    // A failed write of this greeting is only printed. The connection still counts
                    // as open and the 100 ms pause still runs.
                    serialPort.writeString("Z000!");
                } catch (SerialPortException ex) {
                    ex.printStackTrace();
                }
                try {
                    Thread.sleep(prog_delay1);
                } catch (InterruptedException ew) {
                    ew.printStackTrace();
                }

            } catch (SerialPortException ex) {
                // Any failure in the open, the parameter setup, the flow control or the listener
                // registration lands here. The flag is reset, the port controls are unlocked
                // again, and the status shows the jSSC exception type.
                System.out.println(ex);
                flagConnection = false;
                comboBox1.setEnabled(true);
                buttonRescan.setEnabled(true);
                info.setText(comboBox1.getSelectedItem() + " " + ex.getExceptionType());
            }


    }

    /**
     * Writes "AT+ENTM\r\n" before closing. If that write fails, the close still goes ahead.
     */
    private void onCancel(){

        try {
            serialPort.writeString("AT+ENTM\r\n");
        } catch (SerialPortException e) {
            e.printStackTrace();
        }
        // The flag is cleared before the close is attempted, so a failed close still leaves the
        // window in the disconnected state.
        flagConnection = false;
        try {
            serialPort.closePort();
            info.setText(comboBox1.getSelectedItem() + " CLOSED");
        } catch (SerialPortException ex) {
            System.out.println(ex);
        }

        buttonRescan.setEnabled(true);
        comboBox1.setEnabled(true);
        // Connect is re-enabled here without a rescan, so the list still holds the names from the
        // last scan.
        buttonConnect.setEnabled(true);
    }

    /**
     * Builds the window on the main thread and shows it. The constructor has already run the first
     * port scan by then.
     */
    public static void main(String[] args) {
        Main StartWindow = new Main();
        StartWindow.setVisible(true);
    }
}
