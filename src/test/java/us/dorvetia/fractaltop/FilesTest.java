/*
 * Tests of file and URL input and output, each driven through the Gui helpers the way a user would
 * and checked by polling the Messages window. They cover parameters saved to and opened from a
 * local HTTP server, numbered backups on repeated saves, and a colour set written and read back.
 */
package us.dorvetia.fractaltop;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

class FilesTest {

	@TempDir
	Path dir;

	@Test
	void paramsSavedToAUrlArriveAndOpenAgainFromIt() throws Exception {
		// Port 0 lets the system pick a free port, which the URL below reads back from the
		// server's address.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		AtomicReference<byte[]> stored = new AtomicReference<>(new byte[0]);
		// Keeps the body of the last POST and returns it to a later GET; any other method gets an
		// empty answer.
		server.createContext("/p.text", exchange -> {
			if (exchange.getRequestMethod().equals("POST")) {
				stored.set(exchange.getRequestBody().readAllBytes());
			}
			byte[] answer = exchange.getRequestMethod().equals("GET") ? stored.get() : new byte[0];
			// A length of -1 tells the server that no body follows, which an empty answer needs,
			// since 0 would mean a chunked body.
			exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		// Reads the request body, then answers 500 with no body, so the save must report that code
		// and not claim success.
		server.createContext("/refused.text", exchange -> {
			exchange.getRequestBody().readAllBytes();
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			FTWindow window = Gui.start().getFrame(1);
			Gui.click(window, "Loop", "MandelCube");
			Gui.click(window, "Settings", "Q3");
			Gui.draw(window);
			// With URL I/O on, the save and the open below ask for a URL through the URL dialog,
			// which enterUrl answers.
			Gui.click(window, "File", "Use URL I/O?");
			Gui.click(window, "File", "Save Params...");
			Gui.enterUrl(url + "/p.text");
			Gui.waitFor(() -> Gui.messages().contains("Parameters Saved."));
			String sent = new String(stored.get(), StandardCharsets.UTF_8);
		assertTrue(sent.contains("(id MandelCube )"), Gui.messages());

			// Switching to Mandelbrot and drawing first means that the checks after the open can
			// only pass if the loaded file set the spec back.
			Gui.click(window, "Loop", "Mandelbrot");
			Gui.draw(window);
			Gui.click(window, "File", "Open FT Parms...");
			Gui.enterUrl(url + "/p.text");
			Gui.waitFor(() -> Gui.messages().contains("First arg set loaded."));
			Gui.draw(window);
			assertEquals("MandelCube", window.spec().which);
			assertEquals(2, window.spec().rangeOver, "Scan On");

			// Cleared so that the earlier save's message cannot satisfy the check that this failed
			// save reports nothing saved.
			Gui.clearMessages();
			Gui.click(window, "File", "Save Params...");
			Gui.enterUrl(url + "/refused.text");
			Gui.waitFor(() -> Gui.messages().contains("HTTP Response Code: 500"));
			assertFalse(Gui.messages().contains("Parameters Saved."));
		} finally {
			// stop(0) shuts the server at once, without waiting for exchanges still in progress.
			server.stop(0);
		}
	}

	@Test
	void imageSavedTwiceWithoutExtensionKeepsItsBackup() throws Exception {
		FTWindow window = Gui.start().getFrame(1);
		Gui.draw(window);
		// The name has no extension, so each save writes pic.png; the second save finds it already
		// there and keeps the first as pic.png.~1~.
		for (int i = 0; i < 2; ++i) {
			Gui.click(window, "File", "Save Image...");
			Gui.choose(dir.resolve("pic").toFile());
			Gui.waitFor(() -> Gui.messages().contains("PNG file saved as"));
			Gui.clearMessages();
		}
		assertTrue(Files.exists(dir.resolve("pic.png")));
		assertTrue(Files.exists(dir.resolve("pic.png.~1~")));
	}

	@Test
	void eachBackupTakesTheNextFreeNumber() throws Exception {
		File file = dir.resolve("p.text").toFile();
		for (String content : new String[] { "a", "b", "c" }) {
			Files.writeString(file.toPath(), content);
			// Each call backs the current content up to the lowest free ~n~ name, so a, b and c
			// land in ~1~, ~2~ and ~3~ in turn.
			FTFileChooser.backupExistingFile(file, null);
		}
		assertEquals("a", Files.readString(dir.resolve("p.text.~1~")));
		assertEquals("b", Files.readString(dir.resolve("p.text.~2~")));
		assertEquals("c", Files.readString(dir.resolve("p.text.~3~")));
	}

	@Test
	void colorSetWrittenAsTxtOpensAgain() throws Exception {
		ColorGuideEditor editor = Gui.editor(Gui.start());
		// A clone, so that changes made in place to the editor's array cannot reach the snapshot.
		Color[] saved = editor.color_guide_.clone();
		File txt = dir.resolve("set.txt").toFile();
		Gui.click(editor, "Export Colors", "Write Color Set");
		Gui.choose(txt);
		Gui.waitFor(txt::exists);
		Gui.click(editor, "Edit", "    Reverse All");
		// Waiting for the first colour to change makes sure the reverse has happened before the
		// file is opened again.
		Gui.waitFor(() -> !editor.color_guide_[0].equals(saved[0]));
		Gui.click(editor, "Import Colors", "Open Color Set File");
		Gui.choose(txt);
		Gui.waitFor(() -> editor.color_guide_[0].equals(saved[0]));
		assertArrayEquals(saved, editor.color_guide_);
	}
}
