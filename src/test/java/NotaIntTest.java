/*
 * Runs NotaInt in a separate JVM and checks its exit codes and merged output. esegui builds the
 * java command from the current JVM's home and class path, and optionally prefixes PATH. It
 * captures stdout and stderr together into an Esito. NotaIntServizioTest reuses esegui and Esito
 * for its end-to-end runs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// NotaInt calls System.exit, so every test runs it in a child JVM, as a user would.
public class NotaIntTest {
	@Rule public TemporaryFolder cartella = new TemporaryFolder();

	/**
	 * Exit code of the child JVM and its combined stdout and stderr.
	 */
	record Esito(int codice, String uscita) {}

	/** Runs java with the test class path and the given arguments; PATH, when given, is put in front. */
	static Esito esegui(String path, String... argomenti) throws Exception {
		List<String> comando = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path")));
		comando.addAll(Arrays.asList(argomenti));
		ProcessBuilder pb = new ProcessBuilder(comando).redirectErrorStream(true);
		// For example, "/p/stubs" becomes "/p/stubs:" followed by the inherited PATH on systems
		// where the separator is a colon.
		if (path != null) pb.environment().put("PATH", path + File.pathSeparator + System.getenv("PATH"));
		Process processo = pb.start();
		// The output is read to end of stream before waitFor, so the child never blocks on a full
		// pipe.
		String uscita = new String(processo.getInputStream().readAllBytes());
		return new Esito(processo.waitFor(), uscita);
	}

	@Test
	public void controlliArgomenti() throws Exception {
		String dir = "DIRETTORIO=" + cartella.getRoot();
		// Without DIRETTORIO, the expected result is exit 1 with the usage text.
		Esito pochi = esegui(null, "NotaInt", "a.xbrl", "xml", "TOKEN=t");
		assertEquals(1, pochi.codice());
		assertTrue(pochi.uscita().contains("Per controllo usa i parametri"));
		Esito nonDirettorio = esegui(null, "NotaInt", "a.xbrl", "xml", "TOKEN=t", dir + "/manca");
		assertEquals(2, nonDirettorio.codice());
		assertTrue(nonDirettorio.uscita().contains("Direttorio di interscambio non valido"));
		// A non-numeric proxy port is expected to give 3, and an empty proxy host or a missing
		// DIRETTORIO with BUIO to give 4.
		assertEquals(3, esegui(null, "NotaInt", "a.xbrl", "xml", dir, "PROXY=127.0.0.1:porta").codice());
		assertEquals(4, esegui(null, "NotaInt", "a.xbrl", "xml", dir, "PROXY=:8080").codice());
		assertEquals(4, esegui(null, "NotaInt", "a.xbrl", "xml", "TOKEN=t", "BUIO").codice());
	}

	@Test
	public void erroreInvioRiportato() throws Exception {
		int porta;
		// Port 0 picks a free port; it is closed on leaving the try, so the proxy connection
		// should be refused and give 254 with "Errore 8".
		try (ServerSocket libera = new ServerSocket(0)) {
			porta = libera.getLocalPort();
		}
		Esito esito = esegui(null, "@stubs/java.args", "NotaInt", "a.xbrl", "xml", "TOKEN=t",
				"DIRETTORIO=" + cartella.getRoot(), "BUIO", "PROXY=127.0.0.1:" + porta);
		assertEquals(254, esito.codice());
		assertTrue(esito.uscita().contains("Errore 8"));
	}
}
