// Part of the server replacement (see MRServer): the catalogue read from data/catalogue.json, the
// answers' JSON made from it, and the files made from it at start (PDFs with PDFBox, covers, zips).
package server;

import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.MRConstants;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationSquareCircle;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * The catalogue: users, areas, categories, languages, products, issues, news, commands, beacons and maintenance tasks,
 * with the generated files by name ("<issue hash>.pdf", "<issue>.jpg", "<news>.zip", "languages.zip",
 * "categories.zip", "loader.png").
 */
class MRData {

	static final String PACKAGE = "it.gear.mobilereplica.base";

	final JSONObject app, beacons;
	final JSONArray users, areas, categories, languages, products, news, commands, maintenance;
	final Map<String, JSONObject> issues = new LinkedHashMap<>();
	final Map<String, byte[]> files = new ConcurrentHashMap<>();
	private final String mBaseUrl;

	MRData(File folder, String baseUrl) throws Exception {
		JSONObject cat = new JSONObject(new String(Files.readAllBytes(new File(folder, "catalogue.json").toPath()), StandardCharsets.UTF_8));
		mBaseUrl = baseUrl;
		app = cat.getJSONObject("app");
		beacons = cat.getJSONObject("beacons");
		users = cat.getJSONArray("users");
		areas = cat.getJSONArray("areas");
		categories = cat.getJSONArray("categories");
		languages = cat.getJSONArray("languages");
		products = cat.getJSONArray("products");
		news = cat.getJSONArray("news");
		commands = cat.getJSONArray("commands");
		maintenance = cat.getJSONArray("maintenance");
		JSONArray list = cat.getJSONArray("issues");
		for (int i = 0; i < list.length(); i++) {
			JSONObject is = list.getJSONObject(i);
			issues.put(is.getString("id"), is);
			Color catColor = Color.decode(find(categories, is.getString("category")).getString("color"));
			files.put(is.getString("id") + ".jpg", image("jpg", 300, 420, catColor, Color.WHITE, color(is.getString("id"))));
			if (is.has("render")) files.put(fileName(is), mp4(is.getInt("ms")));
			else makePdf(is);
		}
		Map<String, byte[]> flags = new LinkedHashMap<>(), icons = new LinkedHashMap<>();
		for (int i = 0; i < languages.length(); i++) {
			String id = languages.getJSONObject(i).getString("id");
			flags.put("languages/flag_" + id + ".png", image("png", 48, 32, color(id), Color.WHITE, color(id + "2")));
			flags.put("languages/country_" + id + ".png", image("png", 48, 32, color(id + "2"), Color.WHITE, color(id)));
		}
		for (int i = 0; i < categories.length(); i++) {
			JSONObject c = categories.getJSONObject(i);
			icons.put("categories/cat_" + c.getString("code") + ".png", image("png", 64, 64, Color.decode(c.getString("color"))));
		}
		files.put("languages.zip", zip(flags));
		files.put("categories.zip", zip(icons));
		for (int i = 0; i < news.length(); i++) {
			JSONObject n = news.getJSONObject(i);
			Map<String, byte[]> entries = new LinkedHashMap<>();
			entries.put("index.html", ("<html><body><h1>" + n.getString("title") + "</h1><p>" + n.getString("text")
					+ "</p><img src=\"cover.jpeg\"/></body></html>").getBytes(StandardCharsets.UTF_8));
			entries.put("cover.jpeg", image("jpg", 300, 200, color(n.getString("id")), Color.WHITE));
			files.put(n.getString("id") + ".zip", zip(entries));
		}
		files.put("loader.png", image("png", 200, 200, Color.WHITE, color(PACKAGE), Color.WHITE));
	}

	/**
	 * The issue's file: an MP4 for an issue with a render style (video, stream, YouTube), else a PDF named by the
	 * issue hash, which a beacon's UUID gives (BeaconController matches it to the file name and to the hash).
	 */
	static String fileName(JSONObject is) throws Exception {
		return is.has("render") ? is.getString("id") + ".mp4" : hash(is.getString("id")) + (is.optBoolean("zip") ? ".zip" : ".pdf");
	}

	/** The signature update_signature gives for the sku; a reserved PDF's password is made with it. */
	static String signature(String sku) {
		return Common.md5("signature:" + sku).substring(0, 16);
	}

	static String hash(String key) {
		return Common.md5("mr:" + key);
	}

	static long seconds(String date) {
		return LocalDate.parse(date).atStartOfDay(ZoneOffset.UTC).toEpochSecond();
	}

	static String crc(byte[] data) {
		CRC32 crc = new CRC32();
		crc.update(data);
		return String.format("%08x", crc.getValue());
	}

	/** The version as the app shows it: issue_version 12 is "1.2". */
	static String version(JSONObject is) {
		return new DecimalFormat("#0.0", new DecimalFormatSymbols(Locale.US)).format(is.optInt("version") / 10.0);
	}

	/** The entry whose id, code or user is the key, or whose code or id hashes to it. */
	static JSONObject find(JSONArray list, String id) throws Exception {
		for (int i = 0; id != null && !id.isEmpty() && i < list.length(); i++) {
			JSONObject o = list.getJSONObject(i);
			if (id.equals(o.optString("id")) || id.equals(o.optString("code")) || id.equals(o.optString("user"))
					|| id.equals(hash(o.optString("code"))) || id.equals(hash(o.optString("id"))))
				return o;
		}
		return null;
	}

	JSONObject issueByHash(String hash) {
		for (JSONObject is : issues.values())
			if (hash(is.optString("id")).equals(hash)) return is;
		return null;
	}

	JSONObject productOf(JSONObject is) throws Exception {
		for (int i = 0; i < products.length(); i++) {
			JSONObject p = products.getJSONObject(i);
			if (indexOf(p.getJSONArray("issues"), is.getString("id")) >= 0) return p;
		}
		return null;
	}

	static int indexOf(JSONArray list, String value) throws Exception {
		for (int i = 0; i < list.length(); i++)
			if (list.getString(i).equals(value)) return i;
		return -1;
	}

	/** The store products (formulas) of a product on sale: {sku, price, days}; none for a free one. */
	static JSONArray stores(JSONObject prod) {
		JSONArray stores = prod.optJSONArray("store");
		return stores != null ? stores : new JSONArray();
	}

	/** The issue with the latest date of the product. */
	JSONObject last(JSONObject prod) throws Exception {
		JSONObject last = null;
		JSONArray ids = prod.getJSONArray("issues");
		for (int i = 0; i < ids.length(); i++) {
			JSONObject is = issues.get(ids.getString(i));
			if (last == null || is.getString("date").compareTo(last.getString("date")) > 0) last = is;
		}
		return last;
	}

	String prodCrc(JSONObject prod) throws Exception {
		StringBuilder sb = new StringBuilder(prod.getString("title"));
		JSONArray ids = prod.getJSONArray("issues");
		for (int i = 0; i < ids.length(); i++) sb.append(crc(files.get(fileName(issues.get(ids.getString(i))))));
		return crc(sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** An issue as IssuesController.saveFromJsonIntoIssue reads it, with its product's code, title and crc. */
	JSONObject issue(JSONObject is) throws Exception {
		String id = is.getString("id");
		JSONObject prod = productOf(is), last = last(prod);
		JSONObject cat = find(categories, is.getString("category")), area = find(areas, is.getString("area"));
		byte[] pdf = files.get(fileName(is));
		JSONObject o = new JSONObject()
				.put("issue_hash", hash(id)).put("issue_title", is.getString("title"))
				.put("issue_number", is.getString("number")).put("issue_year", is.getString("date").substring(0, 4))
				.put("issue_timestamp", seconds(is.getString("date"))).put("issue_description", is.getString("description"))
				.put("download_url", "downloadPdf/file/" + fileName(is)).put("download_filename", fileName(is))
				.put("download_size", pdf.length).put("issue_crc", crc(pdf)).put("issue_version", is.getInt("version"))
				.put("cover_url", "cover/hash/" + hash(id)).put("background_url", "cover/hash/" + hash(id))
				.put("cover_filename", id + ".jpg").put("cover_crc", crc(files.get(id + ".jpg")))
				.put("prod_code", prod.getString("code")).put("prod_title", prod.getString("title"))
				.put("prod_hash", hash(prod.getString("code"))).put("prod_crc", prodCrc(prod))
				.put("cover_prod_url", "cover/hash/" + hash(prod.getString("code"))).put("cover_prod_filename", last.getString("id") + ".jpg")
				.put("order_indx", indexOf(prod.getJSONArray("issues"), id))
				.put("sku", is.optString("sku")).put("share", 1).put("share_message", 1)
				.put("render_style", is.has("render") ? MRConstants.RenderStyle.valueOf(is.getString("render")).ordinal() : 0)
				.put("issue_uri", is.optString("uri").contains("://") ? is.getString("uri") : mBaseUrl + is.optString("uri"))
				.put("issue_vr", is.optBoolean("vr") ? 1 : 0).put("reserved", is.optBoolean("reserved") ? 1 : 0)
				.put("issue_country", is.getString("lang")).put("tag", is.getString("tags"))
				.put("category", cat.getString("name")).put("categoryId", cat.getInt("id"))
				.put("category_code", cat.getString("code")).put("category_color", cat.getString("color"))
				.put("issue_area", area.getString("name")).put("issue_areaId", area.getInt("id"))
				.put("sample_pages", app.getInt("samplePages"));
		if (is.has("end")) o.put("pub_end", seconds(is.getString("end")) * 1000);
		return o;
	}

	/** A placeholder issue of a collection: the app fills it in from detail_url. */
	JSONObject issuePlaceholder(JSONObject is) throws Exception {
		String id = is.getString("id");
		return new JSONObject().put("issue_hash", hash(id)).put("issue_title", is.getString("title"))
				.put("issue_timestamp", seconds(is.getString("date"))).put("download_filename", fileName(is))
				.put("cover_filename", id + ".jpg").put("detail_url", "detail/hash/" + hash(id));
	}

	/** A placeholder product of the product list: the app fills it in from detail_url. */
	JSONObject productPlaceholder(JSONObject prod) throws Exception {
		JSONObject last = last(prod);
		return new JSONObject().put("prod_hash", hash(prod.getString("code"))).put("prod_title", prod.getString("title"))
				.put("status", "active").put("last_issue_timestamp", seconds(last.getString("date")))
				.put("issues_count", prod.getJSONArray("issues").length())
				.put("category", find(categories, last.getString("category")).getString("name"))
				.put("detail_url", "detail/hash/" + hash(prod.getString("code")));
	}

	/** A full product of the product list; owned tells whether the user bought its store product. */
	JSONObject product(JSONObject prod, boolean owned, String appId, String user) throws Exception {
		String code = prod.getString("code");
		JSONObject last = last(prod), cat = find(categories, last.getString("category"));
		JSONObject o = new JSONObject().put("prod_code", code).put("prod_hash", hash(code))
				.put("prod_title", prod.getString("title")).put("store_title", prod.getString("title"))
				.put("status", "active").put("type", prod.optString("type", "non_consumable"))
				.put("last_issue_timestamp", seconds(last.getString("date")))
				.put("issues_count", prod.getJSONArray("issues").length()).put("issues_url", "issues/prod_code/" + code)
				.put("cover_url", "cover/hash/" + hash(last.getString("id"))).put("background_url", "cover/hash/" + hash(code))
				.put("folder_background_url", "cover/hash/" + hash(code)).put("folder_background_color", cat.getString("color"))
				.put("cover_filename", last.getString("id") + ".jpg").put("cover_crc", crc(files.get(last.getString("id") + ".jpg")))
				.put("download_size", files.get(fileName(last)).length).put("prod_crc", prodCrc(prod))
				.put("category", cat.getString("name")).put("category_code", cat.getString("code"))
				.put("category_color", cat.getString("color")).put("last_issue", issue(last));
		JSONArray stores = stores(prod), info = new JSONArray();
		for (int i = 0; i < stores.length(); i++) {
			JSONObject store = stores.getJSONObject(i);
			o.put("store_info", info.put(new JSONObject().put("store_prod_id", store.getString("sku"))
					.put("store_price", store.getString("price")).put("subscription_days", store.getInt("days"))
					.put("status", owned ? "active" : "inactive")
					.put("purchase_url", "purchase/app_id/" + appId + "/user/" + user + "/prod_id/" + store.getString("sku"))));
		}
		return o;
	}

	/** Sets an issue's version and makes its PDF again (a newer version for the app's version check). */
	void setVersion(String id, int version) throws Exception {
		issues.get(id).put("version", version);
		makePdf(issues.get(id));
	}

	/** Serves the issue's PDF zipped, as <hash>.zip. */
	void setZipped(String id) throws Exception {
		String pdf = hash(id) + ".pdf";
		files.put(hash(id) + ".zip", zip(Collections.singletonMap(pdf, files.get(pdf))));
		issues.get(id).put("zip", true);
	}

	/**
	 * The issue's PDF: a title and a text line a page, an outline entry a page, the link annotations of the
	 * issue's "links" ({page: 0-based index, uri}; a uri starting with "/" is relative to this server's base URL;
	 * img:<file>&<name> also gets its target annotation), the embedded fts.json and the files its popup:, img: and
	 * video: links name (mr_popup.json and <name>.png, the image, the clip), and, when the issue has a sku,
	 * encryption with the password of Common.getPdfPassword (reserved: Common.getOnlyShopPassword with the sku's signature).
	 */
	private void makePdf(JSONObject is) throws Exception {
		String title = is.getString("title") + " - v" + version(is);
		JSONArray texts = is.getJSONArray("pages"), ftsPages = new JSONArray();
		PDDocument doc = new PDDocument();
		try {
			PDDocumentOutline outline = new PDDocumentOutline();
			doc.getDocumentCatalog().setDocumentOutline(outline);
			for (int i = 0; i < texts.length(); i++) {
				PDPage page = new PDPage(PDRectangle.A4);
				doc.addPage(page);
				// an alarm code (QR code "A:<code>") is a last line of each page, of type ALARM in fts.json
				String[] lines = is.has("alarm") ? new String[] {title, texts.getString(i), is.getString("alarm")} : new String[] {title, texts.getString(i)};
				JSONArray blocks = new JSONArray();
				PDPageContentStream cs = new PDPageContentStream(doc, page);
				for (int l = 0; l < lines.length; l++) {
					int size = l == 0 ? 20 : 12;
					float y = 780 - 40 * l;
					cs.beginText();
					cs.setFont(PDType1Font.HELVETICA, size);
					cs.newLineAtOffset(50, y);
					cs.showText(lines[l]);
					cs.endText();
					blocks.put(new JSONObject().put("text", lines[l]).put("type", l == 2 ? "ALARM" : "").put("rect_t", y + size).put("rect_l", 50)
							.put("rect_r", 50 + PDType1Font.HELVETICA.getStringWidth(lines[l]) / 1000 * size).put("rect_b", y - 3));
				}
				cs.close();
				ftsPages.put(new JSONObject().put("page", i).put("blocks", blocks));
				PDOutlineItem item = new PDOutlineItem();
				item.setTitle(texts.getString(i));
				item.setDestination(page);
				outline.addLast(item);
			}
			Map<String, byte[]> embedded = new TreeMap<>();
			embedded.put("fts.json", new JSONObject().put("pages", ftsPages).toString().getBytes(StandardCharsets.UTF_8));
			JSONObject popups = new JSONObject();
			Map<PDAnnotationSquareCircle, PDPage> targets = new LinkedHashMap<>();
			JSONArray links = is.optJSONArray("links");
			for (int i = 0; links != null && i < links.length(); i++) {
				// the links of a page go down from y 600; a uri starting with "/" is relative to this server's base URL
				PDPage page = doc.getPage(links.getJSONObject(i).getInt("page"));
				String uri = links.getJSONObject(i).getString("uri");
				page.getAnnotations().add(link(uri.startsWith("/") ? mBaseUrl + uri.substring(1) : uri, 50, 600 - 50 * page.getAnnotations().size()));
				if (uri.startsWith("popup://")) {
					// a popup: its entry in mr_popup.json and its image
					String name = uri.substring("popup://".length(), uri.lastIndexOf(".json"));
					popups.put(name, new JSONArray().put("full"));
					embedded.put("mr_popup.json", popups.toString().getBytes(StandardCharsets.UTF_8));
					embedded.put(name + ".png", image("png", 120, 80, color(name), Color.WHITE));
				} else if (uri.startsWith("img://")) {
					// an image shown over its target annotation, the square whose subject is the name after "&"
					String file = uri.substring("img://".length(), uri.indexOf('&'));
					embedded.put(file, image("png", 200, 150, color(file)));
					PDAnnotationSquareCircle target = new PDAnnotationSquareCircle(PDAnnotationSquareCircle.SUB_TYPE_SQUARE);
					target.setRectangle(new PDRectangle(300, 400, 200, 150));
					target.getCOSObject().setString(COSName.SUBJ, uri.substring(uri.indexOf('&') + 1));
					targets.put(target, page);
				} else if (uri.startsWith("video://")) {
					embedded.put(uri.substring("video://".length()), new byte[] {0, 0, 0, 16, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0});
				}
			}
			// the target annotations come after the page's links
			for (Map.Entry<PDAnnotationSquareCircle, PDPage> e : targets.entrySet()) e.getValue().getAnnotations().add(e.getKey());
			if (is.has("webapp")) {
				// the commands of the web app (a WEBAPP issue) that the document drives: gear: links and the reader's menu
				JSONArray commands = new JSONArray();
				JSONObject names = is.getJSONObject("commands");
				for (Iterator<String> it = names.keys(); it.hasNext();) {
					String name = it.next();
					commands.put(new JSONObject().put("commandName", name).put("commandUrl", names.getString(name)));
				}
				embedded.put("commands_webApp.txt", new JSONObject().put("baseUrl", mBaseUrl + "webapp/id/" + is.getString("webapp"))
						.put("commands", commands).toString().getBytes(StandardCharsets.UTF_8));
			}
			Map<String, PDComplexFileSpecification> specs = new TreeMap<>();
			for (Map.Entry<String, byte[]> e : embedded.entrySet()) {
				PDEmbeddedFile file = new PDEmbeddedFile(doc, new ByteArrayInputStream(e.getValue()));
				file.setSize(e.getValue().length);
				PDComplexFileSpecification spec = new PDComplexFileSpecification();
				spec.setFile(e.getKey());
				spec.setFileUnicode(e.getKey());
				spec.setEmbeddedFile(file);
				spec.setEmbeddedFileUnicode(file);
				specs.put(e.getKey(), spec);
			}
			PDEmbeddedFilesNameTreeNode tree = new PDEmbeddedFilesNameTreeNode();
			tree.setNames(specs);
			PDDocumentNameDictionary names = new PDDocumentNameDictionary(doc.getDocumentCatalog());
			names.setEmbeddedFiles(tree);
			doc.getDocumentCatalog().setNames(names);

			String sku = is.optString("sku");
			if (!sku.isEmpty()) {
				// the app trims an odd-length sku to an even length before deriving the password
				String pwd = is.optBoolean("reserved") ? Common.md5(sku + ":" + signature(sku) + ":" + PACKAGE)
						: Common.getPdfPassword(sku.length() % 2 != 0 ? sku.substring(0, sku.length() - 1) : sku, PACKAGE);
				StandardProtectionPolicy policy = new StandardProtectionPolicy(Common.md5(pwd + ":owner"), pwd, new AccessPermission());
				policy.setEncryptionKeyLength(128);
				doc.protect(policy);
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			doc.save(out);
			files.put(hash(is.getString("id")) + ".pdf", out.toByteArray());
		} finally {
			doc.close();
		}
	}

	/**
	 * A playable MP4 of the given length: one MPEG video track of one sample (Mp4Extractor reads it;
	 * a player with no video decoder plays it on its clock).
	 */
	static byte[] mp4(int ms) throws Exception {
		int[] matrix = {0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000};
		byte[] ftyp = box("ftyp", "isom".getBytes(), ints(512), "isommp41".getBytes());
		byte[] mvhd = box("mvhd", ints(0, 0, 0, 1000, ms, 0x10000, 0x01000000, 0, 0), ints(matrix), new byte[24], ints(2));
		byte[] tkhd = box("tkhd", ints(3, 0, 0, 1, 0, ms, 0, 0, 0, 0), ints(matrix), ints(320 << 16, 240 << 16));
		byte[] entry = box("m1v ", new byte[6], new byte[] {0, 1}, new byte[16], new byte[] {1, 64, 0, (byte) 240},
				ints(0x480000, 0x480000, 0), new byte[] {0, 1}, new byte[32], new byte[] {0, 24, -1, -1});
		byte[] moov = null;
		// the chunk offset points past ftyp and moov, whose size does not depend on it
		for (int pass = 0, offset = 0; pass < 2; pass++, offset = ftyp.length + moov.length + 8) {
			byte[] stbl = box("stbl", box("stsd", ints(0, 1), entry), box("stts", ints(0, 1, 1, ms)), box("stsc", ints(0, 1, 1, 1, 1)),
					box("stsz", ints(0, 4, 1)), box("stco", ints(0, 1, offset)));
			byte[] minf = box("minf", box("vmhd", ints(1, 0, 0)), box("dinf", box("dref", ints(0, 1), box("url ", ints(1)))), stbl);
			moov = box("moov", mvhd, box("trak", tkhd, box("mdia", box("mdhd", ints(0, 0, 0, 1000, ms, 0x55c40000)),
					box("hdlr", ints(0, 0), "vide".getBytes(), new byte[13]), minf)));
		}
		return box("", ftyp, moov, box("mdat", new byte[4]));
	}

	/** An MP4 box of the type and parts; the empty type gives the parts alone. */
	private static byte[] box(String type, byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int size = 8;
		for (byte[] p : parts) size += p.length;
		if (!type.isEmpty()) out.write(ints(size), 0, 4);
		out.write(type.getBytes(StandardCharsets.US_ASCII), 0, type.length());
		for (byte[] p : parts) out.write(p, 0, p.length);
		return out.toByteArray();
	}

	private static byte[] ints(int... values) {
		ByteBuffer buf = ByteBuffer.allocate(values.length * 4);
		for (int v : values) buf.putInt(v);
		return buf.array();
	}

	private static PDAnnotationLink link(String uri, float x, float y) {
		PDAnnotationLink link = new PDAnnotationLink();
		link.setRectangle(new PDRectangle(x, y, 200, 40));
		PDActionURI action = new PDActionURI();
		action.setURI(uri);
		link.setAction(action);
		return link;
	}

	private static Color color(String key) {
		return new Color(Integer.parseInt(Common.md5(key).substring(0, 6), 16));
	}

	/** An image of horizontal bands of the colours. */
	static byte[] image(String format, int width, int height, Color... bands) throws Exception {
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		for (int i = 0; i < bands.length; i++) {
			g.setColor(bands[i]);
			g.fillRect(0, height * i / bands.length, width, height / bands.length + 1);
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, format, out);
		return out.toByteArray();
	}

	static byte[] zip(Map<String, byte[]> entries) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(out);
		for (Map.Entry<String, byte[]> e : entries.entrySet()) {
			zip.putNextEntry(new ZipEntry(e.getKey()));
			zip.write(e.getValue());
			zip.closeEntry();
		}
		zip.close();
		return out.toByteArray();
	}
}
