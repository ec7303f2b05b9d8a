package oracle.jrockit.management;

/**
 * This is the mbean version of the memleak server. It provides means to
 * start and stop the memleak server and to find out how to access it.
 */
public interface MemLeakMBean {

    /**
     * Resolves to "oracle.jrockit.management:type=MemLeak".
     */
    String MBEAN_NAME = JRockitConsoleMBean.MBEAN_NAME_NS + ":type=MemLeak";

    /**
     * Start up a server with the given version, on the given port.
     * 
     * @param version
     *            the protocol version to use
     * @param port
     *            the port to listen on
     * @return int - The port number
     */
    int startServer(int version, int port) throws IllegalAccessException,
            Exception;

    /**
     * MemLeak throws UnsupportedOperationException when no version counter exists.
     */
    int[] getProtocolVersions();

    void shutDownServer();

    int getServerPort();

}
