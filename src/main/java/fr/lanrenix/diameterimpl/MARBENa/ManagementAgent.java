package fr.lanrenix.diameterimpl.MARBENa;

import fr.lanrenix.diameter.DiameterStack;
import fr.lanrenix.diameterimpl.core.DiameterStackImpl;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.rmi.NoSuchObjectException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

/**
 * The management agent: a JMX connector (RMI) on the platform MBean server, where the stack,
 * provider and peer MBeans are registered. It listens on 127.0.0.1, on the port of the stack
 * property {@code management.port} (a free port when 0 or absent); the address is
 * {@code service:jmx:rmi:///jndi/rmi://127.0.0.1:<port>/jmxrmi}.
 */
public class ManagementAgent {

    private static final Logger logger = Logger.getLogger(ManagementAgent.class.getName());

    private final Registry registry;
    private final JMXConnectorServer server;
    private final JMXServiceURL address;

    private ManagementAgent(int port) throws IOException {
        registry = LocateRegistry.createRegistry(port);
        address = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:" + port + "/jmxrmi");
        server = JMXConnectorServerFactory.newJMXConnectorServer(address, null, ManagementFactory.getPlatformMBeanServer());
        try {
            server.start();
        } catch (IOException e) {
            UnicastRemoteObject.unexportObject(registry, true);
            throw e;
        }
    }

    /**
     * Starts the agent for a stack.
     *
     * @return the agent, null when it cannot start
     */
    public static ManagementAgent start(DiameterStack stack) {
        int port = 0;
        if (stack instanceof DiameterStackImpl) {
            port = ((DiameterStackImpl) stack).getManagementPort();
        }
        try {
            if (port <= 0) {
                try (ServerSocket free = new ServerSocket(0)) {
                    port = free.getLocalPort();
                }
            }
            ManagementAgent agent = new ManagementAgent(port);
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, "management agent on {0}", agent.address);
            }
            return agent;
        } catch (IOException e) {
            logger.log(Level.WARNING, "management agent not started: {0}", e.toString());
            return null;
        }
    }

    /**
     * Stops the agent.
     */
    public void stop() {
        try {
            server.stop();
        } catch (IOException e) {
            logger.log(Level.FINE, "management agent stop: {0}", e.toString());
        }
        try {
            UnicastRemoteObject.unexportObject(registry, true);
        } catch (NoSuchObjectException e) {
            logger.log(Level.FINE, "management agent registry: {0}", e.toString());
        }
    }
}
