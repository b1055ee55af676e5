/*
 * Probes one agent address: a worker thread tries to log in and list devices up to twice,
 * switching between SSL on port 58630 and plain on the given port after each failed try. A Monitor
 * thread watches each try between checkIn and checkOut, and closes the agent's IO when a try stays
 * checked in past waitMillis. The worker ends the monitor through stopIt, and the monitor's exit
 * clears stillWork, which reset checks before it starts a new round. pass, useSSL and agent hold
 * the outcome that toString and toTableVector report.
 */
package jaldero;

import autoraidclass.Agent;

import java.util.Vector;

import org.apache.log4j.Logger;

import tool.Tool;

public class ConnectJob implements Runnable {
    static Logger log = Logger.getLogger("jnpc_log");
    public boolean useSSL = false;
    public String ip;
    public int port;
    /**
     * True from the start of a round until its Monitor finishes; reset does nothing while it is
     * set.
     */
    public boolean stillWork = false;
    public boolean pass = false;
    /**
     * Tries left in the current round; reset sets it back to 2.
     */
    int tryTime = 2;
    Agent agent = null;
    Monitor monitor = null;

    public ConnectJob(String ip, int port, boolean autoStart) {
        this.ip = ip;
        this.port = port;
        // With autoStart the monitor starts before the worker; a checkIn that comes before the
        // monitor waits is kept in connecting, which the monitor reads before it waits.
        if (autoStart) {
            stillWork = true;
            monitor = new Monitor();
            monitor.start();
            Thread t = new Thread(this);
            t.start();
        }
    }

    /**
     * Restarts probing with the old agent closed and pass and tryTime back at their start values,
     * but keeps useSSL, so the new round first tries the mode the last round ended on.
     */
    public synchronized void reset() {
        log.debug("job reset:" + ip);
        if (stillWork) {
            log.debug("job still on connecting ip " + ip);
            return;
        }
        if (agent != null) {
            System.out.println(
                "ConnectJob reset(), job try to close exists agent ip = " +
                ip);
            try {
                agent.close();
            }
            catch (Exception ex1) {
                ex1.printStackTrace();
            }
            agent = null;
        }
        stillWork = true;
        tryTime = 2;
        pass = false;
        monitor = new Monitor();
        monitor.start();
        Thread t = new Thread(this);
        t.start();
    }

    public void run() {
        // alternates between the SSL port and the plain port on each failed try
        int connectPort = useSSL ? 58630 : port;
        log.debug("job start:" + ip);
        // Example with port 502 and useSSL false: try 1 uses 502. On failure useSSL flips and try
        // 2 uses 58630. A second failure flips useSSL back to false and tryTime reaches 0, which
        // ends the loop.
        while (!pass && tryTime > 0) {
            try {
                log.debug("job start connect agent on ip:" + ip +
                          " ssl:" + useSSL);
                monitor.checkIn();
                log.debug("new Agent object " + ip);
                agent = new Agent(ip, connectPort, (byte) 4, useSSL);
                agent.login();
                agent.getAllComm();
                log.debug("job connect getAllComm on ip:" + ip +
                          " devices:" + agent.devices.size());
                // IO_DOWN after getAllComm counts as a failed try, just like an exception.
                if (!agent.IO_DOWN) {
                    pass = true;
                    log.debug("job connect device: " + ip +
                              ", ssl:" + useSSL);
                }
                else {
                    useSSL = !useSSL;
                    connectPort = useSSL ? 58630 : port;
                    tryTime--;
                }
            }
            catch (Exception ex) {
                useSSL = !useSSL;
                connectPort = useSSL ? 58630 : port;
                tryTime--;
            }
            // closeIo runs after every try, passed or not; the Agent object stays, because
            // toTableVector reads its device count.
            if (agent != null) {
                agent.closeIo();
            }
            monitor.checkOut();
        }
        log.debug("connectjob finsh:" + ip + " port " + port + " try:" +
                  tryTime + " pass:" + pass);
        // Zeroing tryTime makes the monitor's loop condition false, so the monitor ends and clears
        // stillWork whether the interrupt from stopIt finds it waiting or not yet waiting.
        tryTime = 0;
        monitor.stopIt();
    }

    public String toString() {
        if (pass) {
            return "Work Agent:" + ip + ",ssl:" + useSSL;
        }
        else {
            return "Failed Agent:" + ip;
        }
    }

    /**
     * Five table cells: ip, port, then the SSL flag, device count and "Valid" after a pass, or
     * "N/A", "N/A" and "Not Valid" otherwise.
     */
    public Vector toTableVector() {
        Vector v = new Vector();
        v.add(ip);
        v.add(new Integer(port));
        if (pass) {
            v.add(new Boolean(useSSL));
            v.add(new Integer(agent.devices.size()));
            v.add("Valid");
        }
        else {
            v.add("N/A");
            v.add("N/A");
            v.add("Not Valid");
        }
        return v;
    }

    /**
     * Layout used in ConfigFrame's sync packet: IP bytes at offsets 0-3 and the port in the two
     * bytes from offset 4.
     */
    public byte[] toSyncByte() {
        byte[] info = new byte[6];
        int pos = 0;
        System.arraycopy(Tool.getIpByte(ip), 0, info, pos, 4);
        pos += 4;
        Tool.setValue(info, port, pos, 2);
        pos += 2;
        return info;
    }

    /**
     * Interrupting the monitor ends its wait, so it clears stillWork; the worker thread itself is
     * not told to stop.
     */
    public void clear() {
        try {
            agent.close();
        }
        catch (Exception ex) {
        }
        if (monitor != null) {
            try {
                monitor.interrupt();
            }
            catch (Exception ex1) {
            }
            monitor = null;
        }
        agent = null;
    }

    // Closes the agent's IO when a connection attempt takes longer than waitMillis.
    class Monitor extends Thread {
        /**
         * Ten seconds per try before the monitor closes the agent's IO.
         */
        int waitMillis = 10000;
        /**
         * True between the worker's checkIn and checkOut.
         */
        boolean connecting = false;

        public synchronized void checkIn() {
            connecting = true;
            this.notifyAll();
        }

        public synchronized void checkOut() {
            connecting = false;
            this.notifyAll();
        }

        /**
         * Called by the worker after its loop; the interrupt makes a pending wait throw
         * InterruptedException, which run catches before it finishes.
         */
        public synchronized void stopIt() {
            connecting = false;
            this.interrupt();
        }

        public void run() {
            synchronized (this) {
                log.debug("monitor start:" + ip);
                try {
                    // Each checkIn wakes the first wait (skipped when the try checked in before
                    // it), then the timed wait gives the try waitMillis to reach checkOut; still
                    // connecting after that means the try hung.
                    while (!pass && tryTime > 0) {
                        if (!connecting)
                            wait();
                        if (connecting) {
                            wait(waitMillis);
                            if (!connecting) {
                                continue;
                            }
                            log.debug("monitor timeout chk ip:" + ip + " pass:" +
                                pass + " tryTime:" + tryTime);
                            if (!pass && tryTime > 0) {
                                if (agent != null) {
                                    log.debug(
                                        "Monitor0: close agent ip:" + ip);
                                    agent.closeIo();
                                    log.debug("Monitor1: close agent ip:" + ip);
                                }
                                else {
                                    log.debug("agent " + ip +
                                              " is null");
                                }
                                continue;
                            }
                        }
                    }
                }
                catch (InterruptedException ex) {
                }
                stillWork = false;
                log.debug("Monitor finish on:" + ip);
            }
        }
    }
}
