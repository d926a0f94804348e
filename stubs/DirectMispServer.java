/*
 * Stand-in for the MISP server's direct TCP port, which this project does not hold: it sets up
 * what TelleviaServlet's initializeEnvironment sets up, then runs the project's own
 * ConnectionHandler on each accepted connection, with the tellevia.db.* settings, and closes
 * the connection. It does no MISP work of its own.
 *
 * java -cp tellevia/target/tellevia.jar stubs/DirectMispServer.java [PORT]   (default 5050)
 */

import tellevia.auth.AuthenticationInfo;
import tellevia.global_switch.ImplementationSwitches;
import tellevia.server.ConnectionHandler;
import tellevia.util.LogWriter;
import tellevia.util.PropertyReader;

import java.net.ServerSocket;
import java.net.Socket;

public class DirectMispServer {
    public static void
    main(String[] args) throws Exception {
        int port = (args.length > 0) ? Integer.parseInt(args[0]) : 5050;
        ClassLoader loader = ClassLoader.getSystemClassLoader();
        PropertyReader.initialize(loader.getResourceAsStream(PropertyReader.getDefaultPropertyFile()));
        LogWriter.initialize(loader.getResource(PropertyReader.getDefaultPropertyFile()));
        ImplementationSwitches.createInstance();

        long connectionID = 0L;
        try (ServerSocket server = new ServerSocket(port)) {
            while (true) {
                try (Socket socket = server.accept()) {
                    new ConnectionHandler(null, null,
                                          socket.getInputStream(), socket.getOutputStream(),
                                          new AuthenticationInfo(null),
                                          PropertyReader.getProperty("tellevia.db.name"),
                                          PropertyReader.getProperty("tellevia.db.uid"),
                                          PropertyReader.getProperty("tellevia.db.pass"),
                                          false, false, "direct", true, false,
                                          null, connectionID++).run();
                } catch (Exception e) {
                    LogWriter.qwrite("ERROR", "connection failed: ", e);
                }
            }
        }
    }
}
