/*
 * Stand-in for a MythTV frontend's network control port, which can't be had here: it greets each
 * connection, prints every command line the remote sends on its standard output, answers each
 * with "OK", and says when the remote closes the connection. It runs no television.
 *
 * Run from the project folder: java stubs/MythFrontend.java [port]   (6546 if none is given)
 */

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class MythFrontend {
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 6546;
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		System.out.println("MythFrontend ready on 127.0.0.1:" + port);
		for (;;) {
			Socket s = server.accept();
			new Thread(() -> serve(s)).start();
		}
	}

	static void serve(Socket s) {
		String who = s.getRemoteSocketAddress().toString();
		System.out.println(who + " connected");
		try (Socket socket = s) {
			OutputStream out = socket.getOutputStream();
			BufferedReader in = new BufferedReader(
					new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			out.write("MythFrontend network control stand-in\r\n# ".getBytes(StandardCharsets.UTF_8));
			String line;
			while ((line = in.readLine()) != null) {
				System.out.println(who + ": " + line);
				out.write("OK\r\n# ".getBytes(StandardCharsets.UTF_8));
			}
			System.out.println(who + " closed the connection");
		} catch (IOException e) {
			System.out.println(who + " lost: " + e);
		}
	}
}
