// Stand-in for the remote validation and transform service that NotaInt calls, and for an HTTP
// proxy in front of it, for runs and tests on this machine only. stubs/hosts points the code's
// host names at 127.0.0.1, where this listens on port 443 with the key in stubs/servizio.p12.
// It validates no taxonomy: it checks that the instance is well-formed XML and counts its facts
// (elements with a contextRef attribute). Start it from the project root:
//     java stubs/ServizioRemoto.java

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Each accepted connection is served on its own thread, which answers one HTTP request and then
 * closes the socket. The request path must be one of the two service paths, and the form must
 * carry a non-empty token and a file part, or the reply is an error. An instance that is not
 * well-formed still gets status 200, with the parse error in the body. The transform path's view
 * service returns an HTML page or a one-page PDF built here.
 */
public class ServizioRemoto {
	static final String VALIDATE = "/teniWeb/TebeServiceValidateRequest";
	static final String TRANSFORM = "/teniWeb/TebeServiceTransformRequest";

	public static void main(String[] args) throws Exception {
		char[] password = "changeit".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("stubs/servizio.p12")) {
			keys.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		SSLSocketFactory tls = context.getSocketFactory();
		ServerSocket server = new ServerSocket(443, 50, InetAddress.getByName("127.0.0.1"));
		System.out.println("In ascolto su 127.0.0.1:443");
		while (true) {
			Socket socket = server.accept();
			new Thread(() -> serve(socket, tls)).start();
		}
	}

	// A connection that opens with a TLS record is served at once; one that opens with CONNECT is
	// tunnelled as a proxy would, and then served over TLS on the same socket.
	static void serve(Socket socket, SSLSocketFactory tls) {
		try (socket) {
			InputStream in = socket.getInputStream();
			int first = in.read();
			if (first == -1) return;
			Socket secure;
			if (first == 0x16) {
				secure = tls.createSocket(socket, new ByteArrayInputStream(new byte[] {(byte) first}), true);
			} else {
				String head = (char) first + readHead(in);
				System.out.println(head.substring(0, head.indexOf("\r\n")));
				socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(ISO_8859_1));
				secure = tls.createSocket(socket, null, true);
			}
			try (secure) {
				answer(secure);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static String readHead(InputStream in) throws IOException {
		StringBuilder head = new StringBuilder();
		int c;
		while (!head.toString().endsWith("\r\n\r\n") && (c = in.read()) != -1) head.append((char) c);
		return head.toString();
	}

	static void answer(Socket socket) throws Exception {
		InputStream in = socket.getInputStream();
		String head = readHead(in);
		String path = head.split(" ")[1];
		Map<String, String> headers = new HashMap<>();
		for (String line : head.split("\r\n")) {
			int colon = line.indexOf(':');
			if (colon > 0) headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
		}
		byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));

		Map<String, String> fields = new HashMap<>();
		String fileName = null;
		byte[] file = null;
		String type = headers.getOrDefault("content-type", "");
		if (type.contains("boundary=")) {
			String boundary = type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "");
			for (String part : new String(body, ISO_8859_1).split(Pattern.quote("--" + boundary))) {
				int end = part.indexOf("\r\n\r\n");
				if (end < 0) continue;
				String partHead = part.substring(0, end);
				String value = part.substring(end + 4, part.length() - 2);
				String name = attribute(partHead, "name");
				if ("xbrlInstanceCompletePath".equals(name)) {
					fileName = attribute(partHead, "filename");
					file = value.getBytes(ISO_8859_1);
				} else fields.put(name, value);
			}
		}

		if (!path.equals(VALIDATE) && !path.equals(TRANSFORM)) {
			send(socket, 404, "text/plain", ("Servizio non trovato: " + path).getBytes(UTF_8));
			return;
		}
		if (fields.getOrDefault("token", "").isEmpty() || file == null) {
			send(socket, 400, "text/plain", "Token o file mancante".getBytes(UTF_8));
			return;
		}
		Document instance = null;
		String error = null;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			instance = factory.newDocumentBuilder().parse(new ByteArrayInputStream(file));
		} catch (Exception e) {
			error = e.getMessage();
		}
		List<Element> facts = new ArrayList<>();
		if (instance != null) {
			NodeList all = instance.getElementsByTagName("*");
			for (int i = 0; i < all.getLength(); i++)
				if (((Element) all.item(i)).hasAttribute("contextRef")) facts.add((Element) all.item(i));
		}

		String service = fields.get("serviceRequired");
		if (path.equals(VALIDATE) && "validate".equals(service)) {
			String wellFormed = error == null ? "true" : "false";
			if ("html".equals(fields.get("teberesponse")))
				send(socket, 200, "text/html", ("<html><body><h1>" + escape(fileName) + "</h1><p>well-formed: " + wellFormed
						+ (error == null ? "" : " (" + escape(error) + ")") + "</p><p>facts: " + facts.size()
						+ "</p></body></html>\n").getBytes(UTF_8));
			else
				send(socket, 200, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<validation file=\""
						+ escape(fileName) + "\" wellFormed=\"" + wellFormed + "\" facts=\"" + facts.size() + "\">"
						+ (error == null ? "" : escape(error)) + "</validation>\n").getBytes(UTF_8));
		} else if (path.equals(TRANSFORM) && "view".equals(service)) {
			List<String> lines = new ArrayList<>();
			for (Element fact : facts) lines.add(fact.getLocalName() + ": " + fact.getTextContent().trim());
			if (error != null) lines.add("not well-formed: " + error);
			if ("html".equals(fields.get("outputTF"))) {
				StringBuilder page = new StringBuilder("<html lang=\"" + escape(fields.getOrDefault("tfLanguage", "")) + "\"><body>\n");
				for (String line : lines) page.append("<p>").append(escape(line)).append("</p>\n");
				send(socket, 200, "text/html", page.append("</body></html>\n").toString().getBytes(UTF_8));
			} else send(socket, 200, "application/pdf", pdf(lines));
		} else send(socket, 400, "text/plain", ("serviceRequired non valido: " + service).getBytes(UTF_8));
	}

	static String attribute(String partHead, String key) {
		Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(partHead);
		return m.find() ? m.group(1) : null;
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static void send(Socket socket, int status, String type, byte[] body) throws IOException {
		String reason = status == 200 ? "OK" : status == 404 ? "Not Found" : "Bad Request";
		OutputStream out = socket.getOutputStream();
		out.write(("HTTP/1.1 " + status + " " + reason + "\r\nContent-Type: " + type + "\r\nContent-Length: "
				+ body.length + "\r\nConnection: close\r\n\r\n").getBytes(ISO_8859_1));
		out.write(body);
		out.flush();
	}

	// One A4 page with a line of text each; every character is one byte, so lengths are offsets.
	static byte[] pdf(List<String> lines) {
		StringBuilder text = new StringBuilder("BT /F1 11 Tf 14 TL 50 810 Td\n");
		for (String line : lines)
			text.append('(').append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") '\n");
		text.append("ET");
		String[] objects = {
			"<< /Type /Catalog /Pages 2 0 R >>",
			"<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
			"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
			"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
			"<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream"};
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
		for (int i = 0; i < objects.length; i++) {
			xref.append(String.format("%010d 00000 n \n", pdf.length()));
			pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
		}
		int start = pdf.length();
		pdf.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
				.append(start).append("\n%%EOF\n");
		return pdf.toString().getBytes(ISO_8859_1);
	}
}
