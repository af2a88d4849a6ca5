package uk.co.fentenex.pete.truchet;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;

import truchetserver.StandInGameServer;

/** Each online test class starts the stand-in server; each test ends its online session. */
public abstract class OnlineBase {

    static StandInGameServer server;

    @BeforeClass
    public static void startServer() {
        server = new StandInGameServer();
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void disconnect() throws Exception {
        Support.disconnect();
    }
}
