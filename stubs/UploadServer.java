// Stand-in for the game's upload server: it takes multipart/form-data POSTs, saves the file part
// in a folder and answers 200 with what it received. Start: java stubs/UploadServer.java PORT DIR

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UploadServer
{
	private static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]*)\"");
	private static final Pattern FILENAME = Pattern.compile("\\bfilename=\"([^\"]*)\"");

	public static void main(String[] args) throws IOException
	{
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Upload server on http://127.0.0.1:" + server.getAddress().getPort() + "/ saving in " + args[1]);
	}

	/** Port 0 takes a free one: server.getAddress().getPort() tells which. */
	public static HttpServer start(int port, File dir) throws IOException
	{
		dir.mkdirs();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> receive(exchange, dir));
		server.start();
		return server;
	}

	private static void receive(HttpExchange exchange, File dir) throws IOException
	{
		// ISO-8859-1 maps each byte to one char, so the file's bytes survive the split.
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		int status = 400;
		StringBuilder answer = new StringBuilder();
		int at = type.indexOf("boundary=");
		if (exchange.getRequestMethod().equals("POST") && at >= 0)
		{
			for (String part : body.split(Pattern.quote("--" + type.substring(at + 9))))
			{
				int end = part.indexOf("\r\n\r\n");
				if (end < 0 || !part.endsWith("\r\n"))
					continue;
				String headers = part.substring(0, end);
				Matcher name = NAME.matcher(headers);
				Matcher filename = FILENAME.matcher(headers);
				if (!name.find())
					continue;
				String content = part.substring(end + 4, part.length() - 2);
				if (filename.find())
				{
					String saved = new File(filename.group(1)).getName();
					Files.write(new File(dir, saved).toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
					answer.append(name.group(1)).append(" file=").append(saved).append(" bytes=").append(content.length()).append('\n');
					status = 200;
				}
				else
					answer.append(name.group(1)).append('=').append(content).append('\n');
			}
		}
		byte[] bytes = (status == 200 ? answer.toString() : "no file part\n").getBytes(StandardCharsets.ISO_8859_1);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}
}
