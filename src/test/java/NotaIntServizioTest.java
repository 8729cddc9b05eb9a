import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Every job end to end: NotaInt in a child JVM, with stubs/java.args, against the stand-in
// service of stubs/ServizioRemoto.java on 127.0.0.1:443.
public class NotaIntServizioTest {
	@ClassRule public static TemporaryFolder cartella = new TemporaryFolder();
	static Process servizio;
	static File scambio;

	@BeforeClass
	public static void avviaServizio() throws Exception {
		// Source-file mode of the java launcher; the paths are relative, so the tests must run
		// from the project root.
		servizio = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ServizioRemoto.java")
				.redirectErrorStream(true).redirectOutput(new File("target/servizio.log")).start();
		// Polls until the port accepts a connection: 151 attempts 200 ms apart, about 30 seconds,
		// before the last IOException is rethrown.
		for (int prova = 0; ; prova++) {
			try (Socket s = new Socket("127.0.0.1", 443)) {
				break;
			} catch (IOException e) {
				if (prova == 150) throw e;
				Thread.sleep(200);
			}
		}
		// The folder name contains spaces, so every run passes a path with spaces through
		// DIRETTORIO=.
		scambio = cartella.newFolder("dati di scambio");
		// Two elements carry contextRef, which is why the tests expect two facts.
		Files.writeString(new File(scambio, "bilancio.xbrl").toPath(), "<xbrl xmlns=\"http://www.xbrl.org/2003/instance\">"
				+ "<context id=\"c\"/><Attivo contextRef=\"c\">1000</Attivo><Passivo contextRef=\"c\">400</Passivo></xbrl>");
		// The Attivo element is never closed, so this instance is not well-formed XML.
		Files.writeString(new File(scambio, "rotto.xbrl").toPath(), "<xbrl><Attivo contextRef=\"c\">1</xbrl>");
	}

	@AfterClass
	public static void fermaServizio() {
		servizio.destroy();
	}

	/** Runs NotaInt with stubs/java.args, on the exchange folder, with BUIO; it must exit 0. */
	static String notaInt(String... argomenti) throws Exception {
		// The @ argument file comes before the other arguments, so JVM options such as -D can
		// still follow it ahead of the class name.
		List<String> comando = new ArrayList<>(List.of("@stubs/java.args"));
		comando.addAll(Arrays.asList(argomenti));
		comando.addAll(List.of("DIRETTORIO=" + scambio, "BUIO"));
		NotaIntTest.Esito esito = NotaIntTest.esegui(null, comando.toArray(new String[0]));
		// On failure, the child's output is the assertion message; the exit code must be 0.
		assertEquals(esito.uscita(), 0, esito.codice());
		return esito.uscita();
	}

	static String leggi(String nome) throws IOException {
		return Files.readString(new File(scambio, nome).toPath());
	}

	@Test
	public void validazione() throws Exception {
		// The result name is the instance name without .xbrl, plus "uscita" and the format:
		// bilancio.xbrl with xml gives bilanciouscita.xml.
		notaInt("NotaInt", "bilancio.xbrl", "xml", "TOKEN=t");
		assertTrue(leggi("bilanciouscita.xml").contains("wellFormed=\"true\" facts=\"2\""));
		// A malformed instance still exits 0; the failure shows only inside the result.
		notaInt("NotaInt", "rotto.xbrl", "xml", "TOKEN=t");
		assertTrue(leggi("rottouscita.xml").contains("wellFormed=\"false\""));
		// Only the exit code is checked for the upper-case format.
		notaInt("NotaInt", "rotto.xbrl", "XML", "TOKEN=t");
		notaInt("NotaInt", "bilancio.xbrl", "html", "TOKEN=t");
		assertTrue(leggi("bilanciouscita.html").contains("facts: 2"));
	}

	@Test
	public void visualizzazione() throws Exception {
		// LINGUA=en is expected to reach the page as its lang attribute.
		notaInt("NotaInt", "bilancio.xbrl", "html", "TOKEN=t", "SERVIZIO=view", "LINGUA=en");
		String pagina = leggi("bilanciouscita.html");
		assertTrue(pagina.contains("lang=\"en\"") && pagina.contains("Attivo: 1000") && pagina.contains("Passivo: 400"));
		notaInt("NotaInt", "bilancio.xbrl", "pdf", "TOKEN=t", "SERVIZIO=view");
		assertTrue(leggi("bilanciouscita.pdf").startsWith("%PDF"));
	}

	@Test
	public void hostDiTest() throws Exception {
		// URLTEST is expected to make NotaInt print the test host URL.
		String uscita = notaInt("NotaInt", "bilancio.xbrl", "xml", "TOKEN=t", "URLTEST");
		assertTrue(uscita.contains("URL: https://tebenicl.infocamere.it/"));
	}

	@Test
	public void attraversoProxy() throws Exception {
		File vuoto = cartella.newFile("hosts-vuoto");
		// The empty hosts file means the child JVM can resolve no host names, so this run can only
		// succeed through the numeric proxy address.
		notaInt("-Djdk.net.hosts.file=" + vuoto, "NotaInt", "bilancio.xbrl", "xml", "TOKEN=t", "PROXY=127.0.0.1:443");
	}

	@Test
	public void aperturaDelRisultato() throws Exception {
		// The absolute stubs folder goes first on PATH. The output, not the exit code, must report
		// ExitValue: 0.
		NotaIntTest.Esito esito = NotaIntTest.esegui(new File("stubs").getAbsolutePath(), "@stubs/java.args", "NotaInt",
				"bilancio.xbrl", "xml", "TOKEN=t", "DIRETTORIO=" + scambio);
		assertTrue(esito.uscita(), esito.uscita().contains("ExitValue: 0"));
	}
}
