package com.sun.im.portal.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * submitServlet as web.xml declares it, against the search server stand-in.
 */
public class SubmitServletTest {

    /**
     * This is the whole reply body expected from a successful operation, trailing newline
     * included, because the tests compare it with assertEquals.
     */
    static final String OK = "Operation completed Successfully\n";
    static final String LOGS = "stubs/search/logs/";
    /**
     * The tests search this file's text for an id to learn whether that id has been indexed.
     */
    static final String INDEXED = "stubs/search/bin/rdmgr.db.indexed";
    static Server server;
    static String url;

    @BeforeClass
    public static void start() throws Exception {
        clean();
        write(LOGS + "IMArchiveIndex.soif", "@DOCUMENT { im://start/index\n}\n");
        write(LOGS + "IMArchiveDelete.soif", "@DOCUMENT { im://start/delete\n}\n");
        // Port 0 lets the system pick a free port. The real port is read back from the first
        // connector when building url.
        server = new Server(0);
        server.setHandler(new WebAppContext("src/main/webapp", "/"));
        server.start();
        url = "http://localhost:" + ((ServerConnector)server.getConnectors()[0]).getLocalPort()
            + "/submit";
        // the timer's first run, at once
        waitFor(() -> !new File(LOGS + "IMArchiveIndex.soif").exists()
            && !new File(LOGS + "IMArchiveDelete.soif").exists());
        // The period is set here, after the first run.
        // timerIndexesAndDeletesAtStartThenEveryPeriod reads RDMGR_TIMER back as 200.
        assertEquals(OK, request("op=runrdmgr&data=200", null));
        submitServlet.t.interrupt(); // end the first period of 2 minutes now
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
        clean();
    }

    static void clean() throws IOException {
        // LOGS must exist, because listFiles returns null for a missing folder and the loop would
        // then throw. Only files named IMArchive* are removed.
        for (File f : new File(LOGS).listFiles((dir, name) -> name.startsWith("IMArchive"))) {
            f.delete();
        }
        Files.deleteIfExists(Paths.get("stubs/search/bin/rdmgr.db"));
        Files.deleteIfExists(Paths.get(INDEXED));
    }

    @Test
    public void timerIndexesAndDeletesAtStartThenEveryPeriod() throws Exception {
        assertEquals("stubs/search/run-cs-cli stubs/search/bin/rdmgr", submitServlet.RDMGR);
        assertTrue(read(INDEXED).contains("im://start/index\n"));
        assertEquals(200, submitServlet.t.RDMGR_TIMER);
        // A non-numeric period is answered with "Error\n", and the period stays at 200, which the
        // next line checks.
        assertEquals("Error\n", request("op=runrdmgr&data=soon", null));
        assertEquals(200, submitServlet.t.RDMGR_TIMER);

        write(LOGS + "IMArchiveIndex.soif", "@DOCUMENT { im://period/index\n}\n");
        // A file written after start must be indexed by a later timer run within waitFor's limit
        // of about 10 s.
        waitFor(() -> read(INDEXED).contains("im://period/index\n"));
    }

    @Test
    public void archiveStoresJustTheSoifAndKeepsItForIndexing() throws Exception {
        String soif = "@DOCUMENT { im://archive/1\ntitle{5}:\thello\n}\n";
        assertEquals(OK, archive(soif));
        // get replies with the stored SOIF followed by one extra newline.
        assertEquals(soif + "\n", request("op=get&data=im://archive/1", null));
        waitFor(() -> read(INDEXED).contains("im://archive/1\n"));
    }

    @Test(timeout = 60000)
    public void archiveArrivingInPiecesIsStoredWholeBesideOneArrivingMeanwhile() throws Exception {
        // The {n} counts match their values: "the first piece of the archive body" has 35
        // characters and "the second piece" has 16.
        byte[] body = mime("@DOCUMENT { im://pieces/1\ntitle{35}:\tthe first piece of the archive body\n"
            + "body{16}:\tthe second piece\n}\n").getBytes(StandardCharsets.UTF_8);
        int half = body.length / 2;
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setDoOutput(true);
        // A fixed length makes the server expect body.length bytes, so it must wait while only the
        // first half has been sent.
        conn.setFixedLengthStreamingMode(body.length);
        conn.setRequestProperty("Content-Type", "text/plain");
        OutputStream out = conn.getOutputStream();
        out.write(body, 0, half);
        out.flush();
        Thread.sleep(1000);
        // another archive arrives while this one waits for its second piece
        FutureTask<String> meanwhile = new FutureTask<>(() -> archive("@DOCUMENT { im://pieces/2\n}\n"));
        new Thread(meanwhile).start();
        Thread.sleep(1000);
        out.write(body, half, body.length - half);
        try (InputStream in = conn.getInputStream()) {
            assertEquals(OK, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Both the split archive and the one sent meanwhile must succeed. The split one must also
        // be stored whole, with its second piece included.
        assertEquals(OK, meanwhile.get());
        assertTrue(request("op=get&data=im://pieces/1", null).contains("the second piece"));
        assertEquals("@DOCUMENT { im://pieces/2\n}\n\n", request("op=get&data=im://pieces/2", null));
    }

    @Test
    public void getAnswersWhatRdmgrPrintsForTheQuery() throws Exception {
        archive("@DOCUMENT { im://get/1\ntitle{3}:\tone\n}\n@DOCUMENT { im://get/2\ntitle{5}:\tthree\n}\n");
        assertEquals("@DOCUMENT { im://get/2\ntitle{5}:\tthree\n}\n\n", request("op=get&data=three", null));

        // more output than a pipe holds
        String big = "@DOCUMENT { im://get/big\nbody{100000}:\t" + "x".repeat(100000) + "\n}\n";
        assertEquals(OK, archive(big));
        assertEquals(big + "\n", request("op=get&data=im://get/big", null));
    }

    @Test
    public void deleteGoesToTheDeleteFileAndTheTimerDeletes() throws Exception {
        archive("@DOCUMENT { im://delete/1\n}\n");
        assertEquals("@DOCUMENT { im://delete/1\n}\n\n", request("op=get&data=im://delete/1", null));
        assertEquals(OK, request("op=delete", "@DOCUMENT { im://delete/1\n}\n"));
        // A delete shows up only after a timer run. Once it does, get answers just "\n", the reply
        // for no match.
        waitFor(() -> request("op=get&data=im://delete/1", null).equals("\n"));
    }

    @Test
    public void removeaclSubmitsTheFoundDescriptorsWithoutTheUsersLines() throws Exception {
        archive("@DOCUMENT { im://acl/1\nacl{5}:\tcarol\ntitle{4}:\tkeep\n}\n");
        // Only carol's acl line is dropped. The title line is kept, as the next assertion shows.
        assertEquals(OK, request("op=removeacl&data=im://acl/1&user=carol", null));
        assertEquals("@DOCUMENT { im://acl/1\ntitle{4}:\tkeep\n}\n\n",
            request("op=get&data=im://acl/1", null));
    }

    @Test
    public void cgiurlSendsLaterSubmissionsAndQueriesToTheEndpoint() throws Exception {
        int port;
        // The port is found by binding to port 0 and closing the socket, then it is handed to the
        // script.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        File log = File.createTempFile("rdmgr-cgi", ".log");
        Process cgi = new ProcessBuilder("stubs/search/rdmgr-cgi", String.valueOf(port))
            .redirectErrorStream(true).redirectOutput(log).start();
        try {
            // This pause gives the script time to start listening before op=cgiurl points
            // submissions at it.
            Thread.sleep(1000);
            assertEquals(OK, request("op=cgiurl&data=http://localhost:" + port + "/", null));
            assertEquals(OK, archive("@DOCUMENT { im://cgi/1\n}\n"));
            assertEquals("@DOCUMENT { im://cgi/1\n}\n\n", request("op=get&data=im://cgi/1", null));
            assertTrue(read(log.getPath()).contains("\"POST /?+-D+"));
            assertTrue(read(log.getPath()).contains("\"POST /?-Q+im%3A%2F%2Fcgi%2F1 "));

            archive("refused by the CGI endpoint");
            // Text that is not SOIF and is refused by the endpoint lands in the first retry file.
            assertTrue(read(LOGS + "IMArchiveSubmit.soif.try1").contains("refused by the CGI endpoint"));
        } finally {
            // The static CGI_URL set by op=cgiurl is reset before the endpoint process is stopped.
            submitServlet.CGI_URL = null;
            cgi.destroy();
            log.delete();
        }
    }

    @Test
    public void refusedDataMovesOneLevelOnAtEachRunThenToCorrupted() throws Exception {
        String file = LOGS + "IMArchiveSubmit.soif";
        archive("refused by rdmgr");
        // The refused text must be in .try1 right after it is archived. Each further valid archive
        // then finds it one level on: .try2, then .try3, then .corrupted.
        for (String level : new String[] {".try1", ".try2", ".try3", ".corrupted"}) {
            assertTrue(level, read(file + level).contains("refused by rdmgr"));
            archive("@DOCUMENT { im://retry/1\n}\n");
        }
    }

    static String archive(String soif) throws IOException {
        return request(null, mime(soif));
    }

    static String mime(String soif) {
        // Wraps the SOIF in a multipart part named "soif" between boundary lines, while the
        // Content-Type header stays text/plain.
        return "-----------------------------soimsoif\r\n"
            + "Content-Disposition: form-data; name=\"soif\"\r\nContent-Type: text/plain\r\n\r\n"
            + soif + "\r\n-----------------------------soimsoif--\r\n";
    }

    /**
     * A null query posts to the bare url, and a null body sends no output. setDoOutput makes
     * HttpURLConnection send a POST. getInputStream throws IOException on an error status, so such
     * a reply fails the test.
     */
    static String request(String query, String body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection)
            new URL(query == null ? url : url + "?" + query).openConnection();
        conn.setReadTimeout(30000);
        if (body != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "text/plain");
            conn.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static String read(String file) throws IOException {
        File f = new File(file);
        // A missing file reads as "", so waitFor conditions can poll before the file exists.
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
    }

    static void write(String file, String text) throws IOException {
        Files.write(Paths.get(file), text.getBytes(StandardCharsets.UTF_8));
    }

    static void waitFor(Callable<Boolean> done) throws Exception {
        // Polls up to 100 times at 100 ms, about 10 s in all. The final assertTrue checks once
        // more, so a condition that never held fails the test. An exception from the condition
        // propagates.
        for (int i = 0; i < 100 && !done.call(); i++) {
            Thread.sleep(100);
        }
        assertTrue(done.call());
    }
}
