// Stand-in for the cross-promotion web service that AppActivity.URL names (an ad service that can't be had here):
// on 127.0.0.1, it answers the SOAP POST at /service.asmx with the promotions of promotions.tsv beside it, as JSON
// in the result element, the image of each served by this stand-in; it answers 500 to a body with no package name.
package promotion;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Scanner;

public class PromotionService {

	static final File DIR = new File("stubs/service/promotion");
	final HttpServer server;

	// port 0 takes a free one
	public PromotionService(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/service.asmx", this::answer);
		server.createContext("/", this::image);
		server.start();
	}

	public String root() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	void answer(HttpExchange exchange) throws IOException {
		Scanner request = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
		try {
			if (!request.hasNext() || !request.next().matches("(?s).*<packageName>[^<]+</packageName>.*")) {
				throw new IllegalArgumentException("no package name");
			}
			JSONArray data = new JSONArray();
			for (String line : Files.readAllLines(new File(DIR, "promotions.tsv").toPath())) {
				String[] promotion = line.split("\t");
				data.put(new JSONObject().put("value2", root() + promotion[0]).put("attr1", promotion[1]));
			}
			String json = new JSONObject().put("data", data).toString().replace("&", "&amp;").replace("<", "&lt;");
			String reply = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
					+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
					+ "<GetPromotionsResponse xmlns=\"http://tempuri.org/\"><GetPromotionsResult>" + json
					+ "</GetPromotionsResult></GetPromotionsResponse></soap:Body></soap:Envelope>";
			send(exchange, 200, "text/xml; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			send(exchange, 500, "text/plain", new byte[0]);
		}
	}

	void image(HttpExchange exchange) throws IOException {
		File file = new File(DIR, new File(exchange.getRequestURI().getPath()).getName());
		boolean png = file.getName().endsWith(".png") && file.isFile();
		send(exchange, png ? 200 : 404, "image/png", png ? Files.readAllBytes(file.toPath()) : new byte[0]);
	}

	static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		OutputStream output = exchange.getResponseBody();
		output.write(body);
		output.close();
	}
}
