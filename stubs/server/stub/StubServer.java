// Stands in for the broadcaster's servers (status, config, checks, schedules, on-demand, images, HLS), locally for the launcher and the tests.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Local HTTP server for the app. Every answer is computed from the request, the clock and the
 * files in {@link #dataDir}, which are read again on every request: a test may copy stubs/data,
 * edit the copy and point dataDir at it.
 */
public class StubServer {
	public static File dataDir = new File(System.getProperty("stub.data", "stubs/data"));

	static final TimeZone TZ = TimeZone.getTimeZone("Asia/Tokyo");
	static final long MIN = 60000L, HOUR = 60 * MIN, DAY = 24 * HOUR;
	static String base;

	/** Starts the server once per JVM on a free port of 127.0.0.1; sets and returns "netradio.server". */
	public static synchronized String start(){
		return base != null ? base : start(0);
	}

	static synchronized String start(int port){
		try{
			final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
			server.createContext("/", StubServer::handle);
			server.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "stub-http");
				t.setDaemon(true);
				return t;
			}));
			// the dispatcher thread takes the daemon flag of the thread that starts it
			Thread t = new Thread(server::start);
			t.setDaemon(true);
			t.start();
			t.join();
			base = "http://127.0.0.1:" + server.getAddress().getPort();
			System.setProperty("netradio.server", base);
			return base;
		}catch(Exception ex){
			throw new RuntimeException(ex);
		}
	}

	public static void main(String[] args) throws Exception{
		System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0));
		Thread.currentThread().join();
	}

	//////////////////////////////////////////////////////////
	// request handling

	static class Req {
		String path, query, base;
		long now = System.currentTimeMillis();
		Matcher m;
		boolean is(String regex){
			m = Pattern.compile(regex).matcher(path);
			return m.matches();
		}
		String g(int i){ return m.group(i); }
	}

	static class Resp {
		int status;
		String type;
		byte[] body;
		Resp(int status, String type, byte[] body){ this.status = status; this.type = type; this.body = body; }
	}

	static Resp text(String type, String s){
		return s == null ? notFound() : new Resp(200, type + "; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
	}
	static Resp xml(String s){ return text("application/xml", s); }
	static Resp json(String s){ return text("application/json", s); }
	static Resp html(String s){ return text("text/html", s); }
	static Resp notFound(){ return new Resp(404, "text/plain", "not found\n".getBytes(StandardCharsets.UTF_8)); }

	static void handle(HttpExchange ex) throws IOException{
		Resp res;
		try{
			Req r = new Req();
			r.path = ex.getRequestURI().getPath();
			r.query = ex.getRequestURI().getQuery();
			String host = ex.getRequestHeaders().getFirst("Host");
			r.base = host != null ? "http://" + host : base;
			res = route(r);
		}catch(Throwable t){
			t.printStackTrace();
			res = new Resp(500, "text/plain", String.valueOf(t).getBytes(StandardCharsets.UTF_8));
		}
		ex.getResponseHeaders().set("Content-Type", res.type);
		ex.getResponseHeaders().set("Cache-Control", "no-cache");
		boolean head = "HEAD".equals(ex.getRequestMethod());
		ex.sendResponseHeaders(res.status, head ? -1 : res.body.length);
		try(OutputStream os = ex.getResponseBody()){
			if(!head) os.write(res.body);
		}
	}

	static Resp route(Req r) throws Exception{
		if(r.is("/radio/config/config_v[\\d.]+_radiru_and\\.xml")) return xml(template(r, "config.xml"));
		if(r.is("/netradio/app/areacheck")){
			String s = read("areacheck.txt");
			int code = s == null ? 404 : Integer.parseInt(s.trim().split("\\s+")[0]);
			return new Resp(code, "text/plain", (code + "\n").getBytes(StandardCharsets.UTF_8));
		}
		if(r.is("/netradio/app/simul_banner\\.xml")) return xml(Schedule.simulBanners(r));
		if(r.is("/netradio/app/tweets\\.xml")) return xml(tweets(r));
		if(r.is("/netradio/app/agreement\\.txt")) return text("text/plain", read("agreement.txt"));
		if(r.is("/netradio/app/([\\w-]+)\\.(xml|json)")) return text("json".equals(r.g(2)) ? "application/json" : "application/xml", template(r, r.g(1) + "." + r.g(2)));
		if(r.is("/page/(information|info_badge)\\.html")) return html(notices(r));
		if(r.is("/page/([\\w-]+)\\.html")) return html(template(r, "pages/" + r.g(1) + ".html"));
		if(r.is("/api/noa/\\d+/(\\w+)\\.json")) return json(Schedule.noa(r, r.g(1)));
		if(r.is("/api/sche/day/\\d+/(\\w+)/(n[123])/(\\d{4})-(\\d{2})-(\\d{2})\\.json")) return json(Schedule.dayList(r));
		if(r.is("/api/sche/detail/\\d+/(\\w+)/(n[123])/([\\w-]+)\\.json")) return json(Schedule.detail(r));
		if(r.is("/od/index/(new|housoubi|genre|50on)\\.json")) return json(Ondemand.index(r, r.g(1)));
		if(r.is("/od/(corner|detail)/(\\w+)\\.json")) return json(Ondemand.page(r, r.g(1), r.g(2)));
		if(r.is("/od/hls/(\\w+)_(\\d+)/(index\\.m3u8|(\\d+)\\.ts)")) return Ondemand.hls(r);
		if(r.is("/live/(\\w+)/(r1|r2|fm)/(index\\.m3u8|(\\d+)\\.ts)")) return Media.live(r);
		if(r.is("/img/(\\d{1,4})x(\\d{1,4})/([\\w.-]+)\\.png")){
			return new Resp(200, "image/png", Media.png(Integer.parseInt(r.g(1)), Integer.parseInt(r.g(2)), r.g(3).hashCode()));
		}
		return notFound();
	}

	//////////////////////////////////////////////////////////
	// data files and templates

	static String read(String name) throws IOException{
		File f = new File(dataDir, name);
		return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : null;
	}

	/** Non-comment lines of a tab-separated data file, split on tabs. */
	static List<String[]> rows(String name) throws IOException{
		List<String[]> list = new ArrayList<>();
		String s = read(name);
		if(s != null) for(String line : s.split("\r?\n")){
			if(line.trim().isEmpty() || line.startsWith("#")) continue;
			list.add(line.split("\t"));
		}
		return list;
	}

	static final Pattern VAR = Pattern.compile("\\$\\{(base|ymd|hhmm|iso)(?::([+-]?\\d+))?\\}");

	/**
	 * Fills ${base} (the server's address), ${ymd:N} (yyyyMMdd, N days from now), ${hhmm:N} (HHmm, N
	 * minutes from now) and ${iso:N} (ISO time, N minutes from now); other ${...} stay as they are.
	 */
	static String expand(Req r, String s){
		if(s == null) return null;
		Matcher m = VAR.matcher(s);
		StringBuffer sb = new StringBuffer();
		while(m.find()){
			long n = m.group(2) == null ? 0 : Long.parseLong(m.group(2));
			String v;
			switch(m.group(1)){
			case "ymd": v = fmt("yyyyMMdd", r.now + n * DAY); break;
			case "hhmm": v = fmt("HHmm", r.now + n * MIN); break;
			case "iso": v = iso(r.now + n * MIN); break;
			default: v = r.base;
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(v));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	static String template(Req r, String name) throws IOException{
		return expand(r, read(name));
	}

	static String fmt(String pattern, long t){
		SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.JAPAN);
		f.setTimeZone(TZ);
		return f.format(new Date(t));
	}
	static String iso(long t){ return fmt("yyyy-MM-dd'T'HH:mm:ssXXX", t); }

	/** Areas of the config template: {id, name, noa_id, sche_id}. */
	static List<String[]> areas() throws IOException{
		List<String[]> list = new ArrayList<>();
		String s = read("config.xml");
		if(s == null) return list;
		Matcher m = Pattern.compile("<area\\s([^>]*)>").matcher(s);
		while(m.find()) list.add(new String[]{ attr(m.group(1), "id"), attr(m.group(1), "name"), attr(m.group(1), "noa_id"), attr(m.group(1), "sche_id") });
		return list;
	}
	static String attr(String attrs, String name){
		Matcher m = Pattern.compile("(?:^|\\s)" + name + "=\"([^\"]*)\"").matcher(attrs);
		return m.find() ? m.group(1) : null;
	}

	/** Time of a notice or tweet: yyyyMMddHHmm, or +N/-N minutes from now. */
	static long when(Req r, String s) throws Exception{
		if(s.startsWith("+") || s.startsWith("-")) return r.now + Long.parseLong(s) * MIN;
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmm");
		f.setTimeZone(TZ);
		return f.parse(s).getTime();
	}

	static String notices(Req r) throws Exception{
		long update = 0;
		StringBuilder li = new StringBuilder();
		for(String[] c : rows("notices.txt")){
			long t = when(r, c[0]);
			update = Math.max(update, t);
			li.append("<li><span class=\"date\">").append(fmt("yyyy年M月d日", t)).append("</span> <b>").append(esc(c[1]))
				.append("</b><p>").append(c.length > 2 ? esc(c[2]) : "").append("</p></li>\n");
		}
		return "<!DOCTYPE html>\n<html lang=\"ja\"><head><meta charset=\"utf-8\"><title>お知らせ</title></head><body>\n<h1>お知らせ</h1>\n"
			+ "<ul data-update=\"" + fmt("yyyyMMddHHmm", update) + "\" class=\"notices\">\n" + li + "</ul>\n</body></html>\n";
	}

	static String tweets(Req r) throws Exception{
		SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
		f.setTimeZone(TZ);
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel><title>timeline</title>\n");
		for(String[] c : rows("tweets.txt")){
			sb.append("<item><title>").append(esc(c[1])).append("</title><link>").append(r.base).append("/page/about.html</link><description>")
				.append(esc(c[2])).append("</description><pubDate>").append(f.format(new Date(r.now - Long.parseLong(c[0]) * MIN)))
				.append("</pubDate></item>\n");
		}
		return sb.append("</channel></rss>\n").toString();
	}

	//////////////////////////////////////////////////////////
	// escaping

	static String esc(String s){
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** JSON string literal, or null. */
	static String q(String s){
		if(s == null) return "null";
		StringBuilder sb = new StringBuilder("\"");
		for(char c : s.toCharArray()){
			if(c == '"' || c == '\\') sb.append('\\').append(c);
			else if(c == '\n') sb.append("\\n");
			else if(c < 0x20) sb.append(String.format("\\u%04x", (int)c));
			else sb.append(c);
		}
		return sb.append('"').toString();
	}

	/** JSON object from key/value pairs whose values are already JSON. */
	static String obj(String... kv){
		StringBuilder sb = new StringBuilder("{");
		for(int i = 0; i < kv.length; i += 2){
			if(kv[i + 1] == null) continue;
			if(sb.length() > 1) sb.append(',');
			sb.append(q(kv[i])).append(':').append(kv[i + 1]);
		}
		return sb.append('}').toString();
	}

	static String arr(List<String> items){
		return "[" + String.join(",", items) + "]";
	}
}
