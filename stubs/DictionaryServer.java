// A stand-in for the dictionary server, written from the client code, for local runs and tests;
// it is not the real server. Run from the repository root: java stubs/DictionaryServer.java [port]
// It serves the words in stubs/dictionary.txt, and its licence check always refuses.

import static java.nio.charset.StandardCharsets.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.*;
import java.security.SecureRandom;
import java.util.*;
import java.util.List;

public class DictionaryServer {
	static {
		System.setProperty("java.awt.headless", "true");
	}

	static final String EN_RU = "0409-0419", RU_EN = "0419-0409";
	static final int SOURCE = 0, TARGET = 1, PLAIN = 2, HEADING = 3, GOES_ON = 4;
	static final int BLACK = 0x000000, BLUE = 0x0000A0, GREY = 0x808080, WHITE = 0xFFFFFF;
	static final SecureRandom RANDOM = new SecureRandom();

	record Sense(String part, List<String> words) {}
	record Entry(String word, List<String> forms, List<Sense> senses) {
		String key() { return word.toLowerCase(Locale.ROOT); }
	}
	record Row(int status, int rgb, String text) {}
	record Rec(int type, byte[] data) {}

	/** Little-endian writer. */
	static final class Out extends ByteArrayOutputStream {
		Out b(int v) { write(v); return this; }
		Out s(int v) { return b(v).b(v >> 8); }
		Out i(int v) { return s(v).s(v >> 16); }
		Out bytes(byte[] d) { write(d, 0, d.length); return this; }
		Out utf16(String t) { t.chars().forEach(this::s); return this; }
		Out chars(String t) { return s(2 * t.length()).utf16(t); }
		Out ascii(String t) { s(t.length()); t.chars().forEach(this::b); return this; }
		Rec rec(int type) { return new Rec(type, toByteArray()); }
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
		System.out.println("Dictionary stand-in listening on http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		Map<String, List<Entry>> data = load(Path.of("stubs", "dictionary.txt"));
		server.createContext("/", ex -> handle(ex, data));
		server.start();
		return server;
	}

	static Map<String, List<Entry>> load(Path file) throws IOException {
		Map<String, List<Entry>> data = Map.of(EN_RU, new ArrayList<>(), RU_EN, new ArrayList<>());
		for (String line : Files.readAllLines(file, UTF_8)) {
			if (line.isBlank() || line.startsWith("#")) continue;
			String[] f = line.split("\t", -1);
			List<Sense> senses = new ArrayList<>();
			for (String sense : f[3].split(";")) {
				String[] part = sense.split(":", 2);
				senses.add(new Sense(part[0].trim(), items(part[1])));
			}
			data.get(f[0].equals("en") ? EN_RU : RU_EN).add(new Entry(f[1], items(f[2]), senses));
		}
		data.values().forEach(list -> list.sort(Comparator.comparing(Entry::key)));
		return data;
	}

	static List<String> items(String list) {
		return Arrays.stream(list.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList();
	}

	static void handle(HttpExchange ex, Map<String, List<Entry>> data) throws IOException {
		try (ex) {
			Map<String, String> p = new HashMap<>();
			for (String pair : new String(ex.getRequestBody().readAllBytes(), ISO_8859_1).split("&")) {
				String[] kv = pair.split("=", 2);
				if (kv.length == 2 && !kv[1].equals("null")) p.put(kv[0], kv[1]);
			}
			String host = ex.getRequestHeaders().getFirst("Host");
			if (host == null) host = "127.0.0.1:" + ex.getLocalAddress().getPort();
			// word: each UTF-16 char as %LO%HI.
			String hex = p.getOrDefault("word", "").replace("%", "");
			String word = new String(HexFormat.of().parseHex(hex, 0, hex.length() & ~3), UTF_16LE);

			List<Rec> recs = new ArrayList<>(List.of(new Rec(2, key(p.get("sessionKey")))));
			recs.addAll(answer(p, word, host, data));
			Out body = new Out().i(5 + recs.stream().mapToInt(r -> 5 + r.data().length).sum()).b(recs.size());
			recs.forEach(r -> body.i(5 + r.data().length).b(r.type()).bytes(r.data()));

			System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " mode=" + p.get("requestMode") + " direction=" + p.get("direction")
					+ " word=\"" + word + "\" -> records " + recs.stream().map(Rec::type).toList());
			ex.sendResponseHeaders(200, body.size());
			ex.getResponseBody().write(body.toByteArray());
		}
	}

	/** The key received, or a new random one when it is missing or all zeros. */
	static byte[] key(String hex) {
		if (hex != null && hex.matches("[0-9a-fA-F]{32}") && !hex.matches("0+")) return HexFormat.of().parseHex(hex);
		byte[] key = new byte[16];
		RANDOM.nextBytes(key);
		return key;
	}

	static List<Rec> answer(Map<String, String> p, String word, String host, Map<String, List<Entry>> data) {
		boolean ru = p.getOrDefault("locale", "").startsWith("ru");
		String mode = p.getOrDefault("requestMode", "");
		if (mode.equals("4") && p.getOrDefault("serial", "").isEmpty()) return List.of(entries(host, ru, data));
		if (mode.equals("4")) return message(2, ru ? "Серийный номер не принят." : "The serial number was not accepted.");
		if (!mode.matches("[012]")) return message(2, (ru ? "Неизвестный режим запроса: " : "Unknown request mode: ") + mode);
		if ("2".equals(p.get("active_service"))) {
			return message(2, ru ? "Эту услугу нужно сначала купить." : "This service must be bought first.");
		}
		String direction = p.getOrDefault("direction", "");
		List<Entry> base = data.get(direction);
		if (base == null) return message(2, (ru ? "Неизвестное направление: " : "Unknown direction: ") + direction);

		String key = word.toLowerCase(Locale.ROOT);
		if (mode.equals("2")) {
			List<String> similar = base.stream().filter(e -> distance(e.key(), key) <= 2)
					.sorted(Comparator.comparingInt(e -> distance(e.key(), key))).map(Entry::word).toList();
			if (similar.isEmpty()) return message(0, ru ? "Похожих слов не найдено." : "No similar words found.");
			return names(ru ? "Похожие слова" : "Similar words", similar);
		}
		Optional<Entry> hit = base.stream().filter(e -> e.key().equals(key)).findFirst();
		if (hit.isEmpty() && mode.equals("1")) {
			hit = base.stream().filter(e -> e.forms().stream().anyMatch(f -> f.equalsIgnoreCase(word))).findFirst();
		}
		if (hit.isPresent()) {
			int fontSize = number(p.get("fontSize")), screenWidth = number(p.get("screenWidth"));
			return List.of(book(hit.get(), fontSize <= 0 ? 10 : Math.min(fontSize, 100), screenWidth <= 0 ? 176 : screenWidth));
		}
		int at = 0;
		while (at < base.size() && base.get(at).key().compareTo(key) < 0) at++;
		int from = Math.max(0, Math.min(at - 2, base.size() - 5));
		List<String> nearest = base.subList(from, Math.min(base.size(), from + 5)).stream().map(Entry::word).toList();
		return names((ru ? "Не найдено: " : "Not found: ") + word, nearest);
	}

	static int number(String value) {
		try { return Integer.parseInt(value); } catch (NumberFormatException e) { return 0; }
	}

	/** Levenshtein distance. */
	static int distance(String a, String b) {
		int[] prev = new int[b.length() + 1], cur = new int[b.length() + 1];
		for (int j = 0; j <= b.length(); j++) prev[j] = j;
		for (int i = 1; i <= a.length(); i++) {
			cur[0] = i;
			for (int j = 1; j <= b.length(); j++) {
				int change = prev[j - 1] + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1);
				cur[j] = Math.min(change, Math.min(prev[j], cur[j - 1]) + 1);
			}
			int[] t = prev;
			prev = cur;
			cur = t;
		}
		return prev[b.length()];
	}

	static List<Rec> message(int kind, String text) {
		return List.of(new Out().b(kind).utf16(text).rec(3));
	}

	static List<Rec> names(String title, List<String> words) {
		Out o = new Out().chars(title).b(words.size());
		words.forEach(o::chars);
		return List.of(o.rec(5));
	}

	static Rec entries(String host, boolean ru, Map<String, List<Entry>> data) {
		Out o = new Out().i(2);
		for (int id = 1; id <= 2; id++) {
			boolean paid = id == 2;
			String title = paid ? (ru ? "Полный словарь" : "Full dictionary") : (ru ? "Демо-словарь" : "Demo dictionary");
			String text = paid ? (ru ? "Все слова, после покупки." : "Every word, after purchase.")
					: (ru ? "Несколько десятков слов, бесплатно." : "A few dozen words, free.");
			String link = "[url=http://" + host + "/buy?service=" + id + "]" + (ru ? "Купить" : "Buy") + "[/url]";
			o.i(id).b(paid ? 1 : 0).chars(title).chars("").chars(paid ? "Full" : "Demo").chars(text + " " + link).i(2).i(1).i(2);
		}
		o.i(2);
		o.i(1).ascii(EN_RU).chars("en-ru").chars(ru ? "Англо-русский" : "English-Russian").i(data.get(EN_RU).size());
		o.i(2).ascii(RU_EN).chars("ru-en").chars(ru ? "Русско-английский" : "Russian-English").i(data.get(RU_EN).size());
		return o.rec(9);
	}

	/** Words as rows split by ", " rows; the words of one phrase split by " " rows. */
	static List<Row> wordRows(List<String> words, int status, int rgb) {
		List<Row> rows = new ArrayList<>();
		for (String phrase : words) {
			if (!rows.isEmpty()) rows.add(new Row(PLAIN, GREY, ", "));
			String[] parts = phrase.split(" ");
			for (int i = 0; i < parts.length; i++) {
				if (i > 0) rows.add(new Row(PLAIN, GREY, " "));
				rows.add(new Row(status, rgb, parts[i]));
			}
		}
		return rows;
	}

	static Rec book(Entry entry, int fontSize, int screenWidth) {
		Font font = new Font("SansSerif", Font.PLAIN, fontSize);
		FontMetrics fm = new BufferedImage(1, 1, BufferedImage.TYPE_BYTE_BINARY).createGraphics().getFontMetrics(font);
		int ascent = fm.getAscent(), descent = fm.getDescent(), height = ascent + descent;
		int usable = screenWidth - Math.max(screenWidth / 50, 3); // less the client's scroll bar

		List<List<Row>> paragraphs = new ArrayList<>();
		paragraphs.add(List.of(new Row(HEADING, WHITE, entry.word())));
		if (!entry.forms().isEmpty()) paragraphs.add(wordRows(entry.forms(), SOURCE, BLACK));
		for (Sense sense : entry.senses()) {
			paragraphs.add(List.of(new Row(HEADING, WHITE, sense.part())));
			paragraphs.add(wordRows(sense.words(), TARGET, BLUE));
		}

		// One item per line; the first line of a heading starts a chapter.
		List<List<Row>> lines = new ArrayList<>();
		List<Integer> chapters = new ArrayList<>();
		for (List<Row> paragraph : paragraphs) {
			if (paragraph.get(0).status() == HEADING) chapters.add(lines.size());
			List<Row> line = new ArrayList<>();
			int x = 0;
			for (Row row : paragraph) {
				String text = row.text();
				if (x + width(fm, text) > usable && !line.isEmpty()) {
					// A separator that does not fit ends the line, less its trailing spaces if that fits.
					String kept = text.stripTrailing();
					if (row.status() == PLAIN && !kept.isEmpty() && x + width(fm, kept) <= usable) {
						line.add(new Row(PLAIN, row.rgb(), kept));
					}
					lines.add(line);
					line = new ArrayList<>();
					x = 0;
					if (row.status() == PLAIN) continue;
				}
				while (width(fm, text) > usable && text.length() > 1) {
					int n = 1;
					while (width(fm, text.substring(0, n + 1)) <= usable) n++;
					line.add(new Row(GOES_ON, row.rgb(), text.substring(0, n)));
					lines.add(line);
					line = new ArrayList<>();
					text = text.substring(n);
				}
				line.add(new Row(row.status(), row.rgb(), text));
				x += width(fm, text);
			}
			lines.add(line);
		}

		Map<Character, Integer> glyphs = new LinkedHashMap<>();
		Out text = new Out();
		int[] starts = new int[lines.size()];
		for (int i = 0; i < lines.size(); i++) {
			starts[i] = text.size();
			for (Row row : lines.get(i)) {
				text.b(0xFF).b(row.status()).b(row.rgb() >> 16).b(row.rgb() >> 8).b(row.rgb());
				for (char c : row.text().toCharArray()) {
					int g = glyphs.computeIfAbsent(c, k -> glyphs.size());
					for (int k = g / 254; k > 0; k--) text.b(0xFE);
					text.b(g % 254);
				}
			}
		}

		Set<Character> chars = glyphs.keySet();
		Out o = new Out().b(0).i(chars.size());
		chars.forEach(o::s);
		chars.forEach(c -> o.s(0));
		chars.forEach(c -> o.b(width(fm, "" + c)));
		chars.forEach(c -> o.b(height));
		chars.forEach(c -> o.b(descent));
		Out bitmaps = new Out();
		for (char c : chars) {
			byte[] bits = bitmap(c, font, width(fm, "" + c), ascent, height);
			o.i(bits.length);
			bitmaps.bytes(bits);
		}
		o.i(bitmaps.size()).bytes(bitmaps.toByteArray());

		o.i((height + 2) * lines.size()).s(lines.size());
		lines.forEach(line -> o.b(height + 2));
		lines.forEach(line -> o.b(descent + 1));
		for (int start : starts) o.i(start);
		lines.forEach(line -> o.b(line.size()));
		o.b(chapters.size());
		chapters.forEach(o::s);
		return o.i(text.size()).bytes(text.toByteArray()).rec(6);
	}

	/** Sum of glyph widths: each char's advance, at least 1. */
	static int width(FontMetrics fm, String text) {
		return text.chars().map(c -> Math.max(1, fm.charWidth(c))).sum();
	}

	/** One bit a pixel, most significant bit first, rows packed without padding. */
	static byte[] bitmap(char c, Font font, int width, int ascent, int height) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		g.setColor(Color.WHITE);
		g.setFont(font);
		g.drawString("" + c, 0, ascent);
		byte[] bits = new byte[(width * height + 7) / 8];
		for (int p = 0; p < width * height; p++) {
			if ((image.getRGB(p % width, p / width) & 0xFFFFFF) != 0) bits[p / 8] |= 0x80 >> (p % 8);
		}
		return bits;
	}
}
