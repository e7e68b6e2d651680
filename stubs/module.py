#!/usr/bin/env python3
"""Stand-in for the serial-to-LAN module that the window configures; no such device can be had here.

It opens a pseudo-terminal, set raw, links it as a serial port (such as /dev/ttyUSB0) and answers
on it as the module does. Outside command mode data would go to the LAN: here it is dropped.
"+++" is answered "a"; the "a" sent back is answered "+ok", and the module is in command mode,
where each command is echoed, then answered in one write of its own. AT+ENTM leaves command mode.

    python3 stubs/module.py PORT [MAC]

It runs as root, to make the link, and removes the link when it stops.
"""
import os, pty, signal, sys, time, tty

link = sys.argv[1]
mac = sys.argv[2] if len(sys.argv) > 2 else "02000000C0DE"
settings = "DHCP,0.0.0.0,0.0.0.0,0.0.0.0"

master, slave = pty.openpty()
tty.setraw(slave)
os.symlink(os.ttyname(slave), link)
signal.signal(signal.SIGTERM, lambda *args: sys.exit(0))

def send(text):
    os.write(master, text.encode())

state, received = "data", ""
try:
    print("module on " + link + ", MAC " + mac, flush=True)
    while True:
        received += os.read(master, 1024).decode(errors="replace")
        if state == "data":
            if "+++" in received:
                state, received = "handshake", ""
                send("a")
            received = received[-2:]
        elif state == "handshake":
            state = "command" if received.startswith("a") else "data"
            if state == "command":
                send("+ok")
            received = ""
        else:
            while "\r\n" in received:
                line, received = received.split("\r\n", 1)
                send(line + "\r\n")
                time.sleep(0.05)
                if line == "AT+WANN":
                    send("\r\n+ok=" + settings + "\r\n\r\n")
                elif line == "AT+MAC":
                    send("\r\n+ok=" + mac + "\r\n\r\n")
                elif line.startswith("AT+WANN="):
                    settings = line[len("AT+WANN="):]
                    send("+OK")
                elif line == "AT+ENTM":
                    state, received = "data", ""
                    break
finally:
    os.remove(link)
