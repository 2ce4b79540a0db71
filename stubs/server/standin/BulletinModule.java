/*
 * Stand-in for the mail server, which can't be had here (a part of StandInServer): its
 * bulletins and their attachments, as the app calls them.
 */
package standin;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.StandInServer.Reply;
import standin.StandInServer.Req;

/**
 * The bulletin part of the stand-in. data.json "bulletins" holds types[] {id, name} and items[]
 * {id, subject, subtitle, publisher, sender, subtype (a type id), date ("yyyy-MM-dd HH:mm:ss"),
 * istop, content, readby[] (accounts that opened it), attachments[] {FileName, RealFileName, text}}.
 */
class BulletinModule {

	private final StandInServer server;
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	BulletinModule(StandInServer server) {
		this.server = server;
		server.on("getBulletinType", this::getBulletinType);
		server.on("getBulletin", this::getBulletin);
		server.on("getBulletinDetail", this::getBulletinDetail);
	}

	private JSONObject store() throws JSONException {
		return server.data.getJSONObject("bulletins");
	}

	private JSONObject find(String id) throws JSONException {
		JSONArray items = store().getJSONArray("items");
		for (int i = 0; i < items.length(); i++) {
			if (items.getJSONObject(i).getString("id").equals(id)) {
				return items.getJSONObject(i);
			}
		}
		return null;
	}

	private String typeName(String id) throws JSONException {
		JSONArray types = store().getJSONArray("types");
		for (int i = 0; i < types.length(); i++) {
			if (types.getJSONObject(i).getString("id").equals(id)) {
				return types.getJSONObject(i).getString("name");
			}
		}
		return "";
	}

	private long millis(JSONObject b) {
		try {
			return dateFormat.parse(b.optString("date")).getTime();
		} catch (ParseException e) {
			return 0;
		}
	}

	private static JSONArray attachments(JSONObject b) {
		JSONArray a = b.optJSONArray("attachments");
		return a == null ? new JSONArray() : a;
	}

	private static byte[] bytes(JSONObject file) {
		return file.optString("text").getBytes(StandardCharsets.UTF_8);
	}

	private static JSONArray readby(JSONObject b) throws JSONException {
		if (b.optJSONArray("readby") == null) {
			b.put("readby", new JSONArray());
		}
		return b.getJSONArray("readby");
	}

	private static boolean has(JSONArray a, String s) throws JSONException {
		for (int i = 0; i < a.length(); i++) {
			if (a.getString(i).equals(s)) {
				return true;
			}
		}
		return false;
	}

	/** type=getBulletinType: items[] {id, name}. */
	private JSONObject getBulletinType(Req r) throws JSONException {
		JSONArray items = new JSONArray();
		JSONArray types = store().getJSONArray("types");
		for (int i = 0; i < types.length(); i++) {
			JSONObject t = types.getJSONObject(i);
			items.put(new JSONObject().put("id", t.getString("id")).put("name", t.getString("name")));
		}
		return StandInServer.ret(0, null).put("items", items);
	}

	/**
	 * type=getBulletin, bulletin_type_search (a type id, "" for all), page (from 1), perpage: total
	 * and that page of items[], newest first.
	 */
	private JSONObject getBulletin(Req r) throws JSONException {
		String subtype = r.opt("bulletin_type_search", "");
		int page = Integer.parseInt(r.opt("page", "1"));
		int perpage = Integer.parseInt(r.opt("perpage", "20"));
		List<JSONObject> hits = new ArrayList<JSONObject>();
		JSONArray all = store().getJSONArray("items");
		for (int i = 0; i < all.length(); i++) {
			JSONObject b = all.getJSONObject(i);
			if (subtype.length() == 0 || b.getString("subtype").equals(subtype)) {
				hits.add(b);
			}
		}
		Collections.sort(hits, (a, b) -> Long.compare(millis(b), millis(a)));
		JSONArray items = new JSONArray();
		for (int i = (page - 1) * perpage; i >= 0 && i < hits.size() && items.length() < perpage; i++) {
			items.put(item(hits.get(i), r.session.account));
		}
		return StandInServer.ret(0, null).put("total", hits.size()).put("items", items);
	}

	private JSONObject item(JSONObject b, String account) throws JSONException {
		int size = b.optString("content").getBytes(StandardCharsets.UTF_8).length;
		JSONArray files = attachments(b);
		for (int i = 0; i < files.length(); i++) {
			size += bytes(files.getJSONObject(i)).length;
		}
		JSONArray readers = readby(b);
		String date = b.optString("date");
		return new JSONObject().put("id", b.getString("id")).put("subject", b.optString("subject"))
				.put("subtitle", b.optString("subtitle")).put("createdate", date.length() > 16 ? date.substring(0, 16) : date)
				.put("createdate_long", String.valueOf(millis(b))).put("filesize", String.valueOf(size))
				.put("filesizeShow", size < 1024 ? size + " B" : (size + 1023) / 1024 + " KB")
				.put("attach", String.valueOf(files.length())).put("isnew", has(readers, account) ? "0" : "1")
				.put("istop", b.optString("istop", "0")).put("publisher", b.optString("publisher"))
				.put("publishtime", String.valueOf(millis(b))).put("readnum", String.valueOf(readers.length()))
				.put("sender", b.optString("sender")).put("subtype", b.getString("subtype"))
				.put("subtypename", typeName(b.getString("subtype"))).put("type", "0").put("typeStr", "Bulletin");
	}

	/** type=getBulletinDetail, id: bulletin {content, attachlist[] {FileName, RealFileName_encode}}; counts the read. */
	private JSONObject getBulletinDetail(Req r) throws Exception {
		JSONObject b = find(r.opt("id", ""));
		if (b == null) {
			return StandInServer.ret(1, "The bulletin has been deleted");
		}
		if (!has(readby(b), r.session.account)) {
			readby(b).put(r.session.account);
		}
		JSONArray list = new JSONArray();
		JSONArray files = attachments(b);
		for (int i = 0; i < files.length(); i++) {
			JSONObject f = files.getJSONObject(i);
			list.put(new JSONObject().put("FileName", f.getString("FileName"))
					.put("RealFileName_encode", URLEncoder.encode(f.getString("RealFileName"), "UTF-8")));
		}
		return StandInServer.ret(0, null).put("bulletin",
				new JSONObject().put("content", b.optString("content")).put("attachlist", list));
	}

	/** GET viewfile/<md5 of FileName>?type=gf_bulletin&id&filename=<RealFileName>: the attachment bytes. */
	Reply viewFile(Req r, String hash) throws Exception {
		JSONObject b = find(r.opt("id", ""));
		JSONArray files = b == null ? new JSONArray() : attachments(b);
		for (int i = 0; i < files.length(); i++) {
			JSONObject f = files.getJSONObject(i);
			if (f.getString("RealFileName").equals(r.get("filename")) && md5(f.getString("FileName")).equals(hash)) {
				Reply reply = new Reply(200, "application/octet-stream", bytes(f));
				reply.disposition = "attachment; filename=\"" + f.getString("FileName") + "\"";
				return reply;
			}
		}
		return StandInServer.text(404, "text/plain", "no such file");
	}

	private static String md5(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
			sb.append(String.format("%02x", x));
		}
		return sb.toString();
	}
}
