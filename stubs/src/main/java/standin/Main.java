// Stand-in for the Paper server's launcher: runs a StandInServer in the working directory and feeds it the lines
// read from standard input.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public final class Main {
    private Main() {}

    /** Loads plugins/*.jar, starts, runs each input line; "stop" or the end of input shuts down and exits 0. */
    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(new File(System.getProperty("user.dir")));
        server.loadPlugins();
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; !server.isStopped() && (line = in.readLine()) != null; ) server.runLine(line);
        server.shutdown();
        System.exit(0);
    }
}
