// Stand-in host example: a server console over standard input. Not part of the real game.
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.minecraft.server.MinecraftServer;

/**
 * Starts the host with one player and reads standard input as a server console does: a command line (with or
 * without '/') runs through the dispatcher and prints what it sent back; {@code tick N} advances the server.
 */
public final class Console {
    private Console() {
    }

    public static void main(String[] args) throws Exception {
        MinecraftServer server = Host.start();
        Host.player(server, "Player");
        System.out.println("Server started with one player. Type a command, 'tick N', or end the input to stop.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) continue;
            if (line.matches("tick \\d+")) {
                Host.tick(server, Integer.parseInt(line.substring(5)));
                System.out.println("Ticked " + line.substring(5) + ".");
                continue;
            }
            int seen = server.consoleMessages().size();
            Host.command(server, line);
            Host.messages(server).stream().skip(seen).forEach(System.out::println);
        }
        Host.stop(server);
    }
}
