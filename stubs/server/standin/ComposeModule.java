/*
 * Stand-in for the mail server, which can't be had here (a part of StandInServer): its
 * sending, drafts, uploads and frequent contacts, as the app calls them.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.StandInServer.Req;

/**
 * Writing mail: sendmail, savedraft, the attachment upload, getUserCommonContacts and
 * getMessageForEditor (the original's attachments for forward and re-send). Uploads are kept per
 * session under their file names until a mail or draft names them in selectFileName. A mail's
 * attachments come from those uploads, from the net disk of data.json ("netdisk": {&lt;type&gt;:
 * {files[] {id, name, text}}}, named by the last part of netdisk_id&lt;k&gt;) and from the
 * original mail's attachments named by al_filename&lt;j&gt;/al_filealias&lt;j&gt; (its RealFileName).
 * An upload larger than data.json's "uploadlimit" (bytes) is refused with 413.
 */
class ComposeModule {

	private static final Pattern ADDRESS = Pattern.compile("<([^<>]*)>");
	private final StandInServer server;
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/** session id → uploaded file name → bytes */
	private final Map<String, Map<String, byte[]>> uploads = new HashMap<String, Map<String, byte[]>>();
	/** The form fields of the last sendmail, as received. */
	Map<String, String> lastSend;

	ComposeModule(StandInServer server) {
		this.server = server;
		server.on("sendmail", this::sendMail);
		server.on("savedraft", this::saveDraft);
		server.on("upload", this::upload);
		server.on("getUserCommonContacts", this::getUserCommonContacts);
		server.on("getMessageForEditor", this::getMessageForEditor);
	}

	// ---- multipart ----

	/** Reads a multipart/form-data body: plain fields into r.p, file parts into r.files. */
	static void parseMultipart(String ctype, byte[] body, Req r) {
		Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(ctype);
		if (!b.find()) {
			return;
		}
		byte[] delim = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 2 <= body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			start += 2; // CRLF
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int next = indexOf(body, delim, headEnd < 0 ? start : headEnd);
			if (headEnd < 0 || next < 0) {
				break;
			}
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			byte[] value = Arrays.copyOfRange(body, headEnd + 4, next - 2); // part ends with CRLF
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
			Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
			if (file.find()) {
				r.files.put(file.group(1), value);
			} else if (name.find()) {
				r.p.put(name.group(1), new String(value, StandardCharsets.UTF_8));
			}
			pos = next;
		}
	}

	private static int indexOf(byte[] a, byte[] what, int from) {
		outer: for (int i = Math.max(from, 0); i <= a.length - what.length; i++) {
			for (int j = 0; j < what.length; j++) {
				if (a[i + j] != what[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	// ---- requests ----

	/** multipart POST type=upload, sessionid and one file part: kept for the session under its file name. */
	private Object upload(Req r) throws JSONException {
		if (r.files.isEmpty()) {
			return StandInServer.ret(1, "No file");
		}
		int limit = server.data.optInt("uploadlimit", Integer.MAX_VALUE);
		for (byte[] bytes : r.files.values()) {
			if (bytes.length > limit) {
				return StandInServer.text(413, "text/plain", "file larger than " + limit + " bytes");
			}
		}
		uploads.computeIfAbsent(r.session.id, k -> new LinkedHashMap<String, byte[]>()).putAll(r.files);
		return StandInServer.ret(0, null).put("success", "true");
	}

	/**
	 * type=sendmail: to, cc, bcc, subject, htmlbody, sendtype, message_id_org, msgtid, savesend,
	 * selectFileName, netdisk_num/netdisk_id&lt;k&gt;, al_num/al_*. Delivers to the inbox (unread) of
	 * every recipient account the stand-in holds and keeps the sender's copy in send; a sent draft
	 * leaves draft. success "false" with ret_desc when there is no recipient, an address is not
	 * one, or a named attachment is unknown.
	 */
	private JSONObject sendMail(Req r) throws JSONException {
		lastSend = new LinkedHashMap<String, String>(r.p);
		String account = r.session.account;
		List<String> to = new ArrayList<String>();
		for (String field : new String[] { "to", "cc", "bcc" }) {
			List<String> list = addresses(r.opt(field, ""));
			if (list == null) {
				return refused("Invalid address in " + field);
			}
			to.addAll(list);
		}
		if (to.isEmpty()) {
			return refused("No recipient");
		}
		String orgId = r.get("message_id_org");
		JSONArray files = attachments(r, orgId);
		if (files == null) {
			return refused("Attachment not found");
		}
		JSONObject mail = mail(r, account, files);
		if (orgId != null && orgId.length() > 0) {
			mail.put("msgTid", r.opt("msgtid", ""));
		}
		for (String rcpt : new LinkedHashSet<String>(to)) {
			if (accounts().has(rcpt)) {
				JSONObject copy = new JSONObject(mail.toString()).put("bcc", "").put("flag", "0");
				server.mail.deliver(rcpt, "new", copy);
			}
		}
		if ("true".equals(r.get("savesend"))) {
			JSONObject sent = new JSONObject(mail.toString()).put("flag", "1").put("sendtype", r.opt("sendtype", ""));
			server.mail.deliver(account, "send", orgId == null ? sent : sent.put("message_id_org", orgId));
		}
		if (orgId != null && server.mail.find(account, "draft", orgId) != null) {
			remove(account, "draft", orgId);
		}
		used(r);
		return StandInServer.ret(0, null).put("success", "true");
	}

	/**
	 * type=savedraft, msgid, to, cc, bcc, subject, htmlbody, selectFileName, netdisk_*, al_*:
	 * replaces the draft msgid names, else stores a new one (msgid then names the mail whose
	 * attachments al_* are). Answers success and the draft's msgid.
	 */
	private JSONObject saveDraft(Req r) throws JSONException {
		String account = r.session.account;
		String msgid = r.get("msgid");
		JSONArray files = attachments(r, msgid);
		if (files == null) {
			return refused("Attachment not found");
		}
		JSONObject draft = mail(r, account, files).put("flag", "1");
		if (msgid != null && server.mail.find(account, "draft", msgid) != null) {
			remove(account, "draft", msgid);
			draft.put("id", msgid);
		}
		server.mail.deliver(account, "draft", draft);
		used(r);
		return StandInServer.ret(0, null).put("success", "true").put("msgid", draft.getString("id"));
	}

	/** type=getUserCommonContacts, orderby=time: contacts[] {email, name, contact_time, number} from the sent mails, latest first. */
	private JSONObject getUserCommonContacts(Req r) throws JSONException {
		Map<String, JSONObject> byEmail = new LinkedHashMap<String, JSONObject>();
		for (JSONObject m : server.mail.list(r.session.account, "send")) {
			for (String field : new String[] { "to", "cc", "bcc" }) {
				for (String item : m.optString(field).split("[,;]")) {
					String email = address(item);
					if (email == null || email.length() == 0) {
						continue;
					}
					String name = item.contains("<") ? item.substring(0, item.indexOf('<')).replace("\"", "").trim() : "";
					JSONObject c = byEmail.get(email);
					if (c == null) {
						c = new JSONObject().put("email", email).put("name", "").put("contact_time", "").put("number", 0);
						byEmail.put(email, c);
					}
					if (name.length() > 0) {
						c.put("name", name);
					}
					if (m.optString("date").compareTo(c.getString("contact_time")) > 0) {
						c.put("contact_time", m.optString("date"));
					}
					c.put("number", c.getInt("number") + 1);
				}
			}
		}
		List<JSONObject> list = new ArrayList<JSONObject>(byEmail.values());
		list.sort((a, b) -> b.optString("contact_time").compareTo(a.optString("contact_time")));
		JSONArray contacts = new JSONArray();
		for (JSONObject c : list) {
			if (c.getString("name").length() == 0) {
				c.put("name", c.getString("email").substring(0, c.getString("email").indexOf('@')));
			}
			contacts.put(c.put("number", String.valueOf(c.getInt("number"))));
		}
		return StandInServer.ret(0, null).put("contacts", contacts);
	}

	/** type=getMessageForEditor, subtype, mbtype, msgid: message {subject, attchments[] {fileName, realFileName, fileSize}}. */
	private JSONObject getMessageForEditor(Req r) throws JSONException {
		JSONObject m = server.mail.find(r.session.account, r.opt("mbtype", "new"), r.opt("msgid", ""));
		if (m == null) {
			return StandInServer.ret(1, "The mail has been deleted");
		}
		JSONArray list = new JSONArray();
		JSONArray files = m.optJSONArray("attachments");
		for (int i = 0; files != null && i < files.length(); i++) {
			JSONObject f = files.getJSONObject(i);
			list.put(new JSONObject().put("fileName", f.getString("FileName")).put("realFileName", f.getString("RealFileName"))
					.put("fileSize", String.valueOf(MailModule.bytes(f).length)));
		}
		return StandInServer.ret(0, null).put("message", new JSONObject().put("subject", m.optString("subject")).put("attchments", list));
	}

	// ---- helpers ----

	private static JSONObject refused(String why) throws JSONException {
		return StandInServer.ret(1, why).put("success", "false");
	}

	private JSONObject accounts() throws JSONException {
		return server.data.getJSONObject("accounts");
	}

	/** The mail as sent or saved, without id, folder flag or delivery fields. */
	private JSONObject mail(Req r, String account, JSONArray files) throws JSONException {
		String name = accounts().getJSONObject(account).optString("name", account);
		return new JSONObject().put("from", "\"" + name + "\" <" + account + ">").put("to", r.opt("to", ""))
				.put("cc", r.opt("cc", "")).put("bcc", r.opt("bcc", "")).put("subject", r.opt("subject", ""))
				.put("content", r.opt("htmlbody", "")).put("contentType", "text/html").put("date", dateFormat.format(new Date()))
				.put("attachments", files);
	}

	/** The addresses of a field ("Name" <a@b>, a@b, comma or semicolon separated); null if one is not an address. */
	private static List<String> addresses(String field) {
		List<String> out = new ArrayList<String>();
		for (String item : field.split("[,;]")) {
			if (item.trim().length() == 0) {
				continue;
			}
			String a = address(item);
			if (a == null) {
				return null;
			}
			out.add(a);
		}
		return out;
	}

	private static String address(String item) {
		Matcher m = ADDRESS.matcher(item);
		String a = (m.find() ? m.group(1) : item).replace("\"", "").trim().toLowerCase();
		return a.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") ? a : null;
	}

	/** The files a mail names: uploads (selectFileName), net-disk files and the original's (al_*); null if one is unknown. */
	private JSONArray attachments(Req r, String orgId) throws JSONException {
		JSONArray out = new JSONArray();
		int n = 0;
		Map<String, byte[]> mine = uploads.getOrDefault(r.session.id, new HashMap<String, byte[]>());
		for (String name : r.opt("selectFileName", "").split(":")) {
			if (name.length() == 0) {
				continue;
			}
			if (!mine.containsKey(name)) {
				return null;
			}
			out.put(file(name, "u" + (++n), mine.get(name)));
		}
		int disk = Integer.parseInt(r.opt("netdisk_num", "0"));
		for (int k = 0; k < disk; k++) {
			String id = r.opt("netdisk_id" + k, "");
			JSONObject f = netdiskFile(id.substring(id.lastIndexOf('/') + 1));
			if (f == null) {
				return null;
			}
			out.put(new JSONObject().put("FileName", f.getString("name")).put("RealFileName", "d" + (++n)).put("text", f.optString("text")));
		}
		int al = Integer.parseInt(r.opt("al_num", "0"));
		JSONObject org = al > 0 ? anyFolder(r.session.account, orgId) : null;
		for (int j = 1; j <= al; j++) {
			JSONObject f = org == null ? null : byRealName(org, r.opt("al_filealias" + j, ""));
			if (f == null) {
				return null;
			}
			out.put(new JSONObject(f.toString()).put("FileName", r.opt("al_filename" + j, f.getString("FileName")))
					.put("RealFileName", "o" + (++n)));
		}
		return out;
	}

	private static JSONObject file(String name, String realName, byte[] bytes) throws JSONException {
		JSONObject f = new JSONObject().put("FileName", name).put("RealFileName", realName);
		String text = new String(bytes, StandardCharsets.UTF_8);
		return Arrays.equals(text.getBytes(StandardCharsets.UTF_8), bytes) ? f.put("text", text)
				: f.put("base64", Base64.getEncoder().encodeToString(bytes));
	}

	private JSONObject netdiskFile(String id) throws JSONException {
		JSONObject disks = server.data.optJSONObject("netdisk");
		for (Iterator<String> it = disks == null ? new ArrayList<String>().iterator() : disks.keys(); it.hasNext();) {
			JSONArray files = disks.getJSONObject(it.next()).optJSONArray("files");
			for (int i = 0; files != null && i < files.length(); i++) {
				if (files.getJSONObject(i).optString("id").equals(id)) {
					return files.getJSONObject(i);
				}
			}
		}
		return null;
	}

	private JSONObject anyFolder(String account, String id) throws JSONException {
		JSONObject folders = accounts().getJSONObject(account).getJSONObject("folders");
		for (Iterator<String> it = folders.keys(); id != null && it.hasNext();) {
			JSONObject m = server.mail.find(account, it.next(), id);
			if (m != null) {
				return m;
			}
		}
		return null;
	}

	private static JSONObject byRealName(JSONObject mail, String realName) throws JSONException {
		JSONArray files = mail.optJSONArray("attachments");
		for (int i = 0; files != null && i < files.length(); i++) {
			if (files.getJSONObject(i).getString("RealFileName").equals(realName)) {
				return files.getJSONObject(i);
			}
		}
		return null;
	}

	private void remove(String account, String folder, String id) throws JSONException {
		JSONArray box = accounts().getJSONObject(account).getJSONObject("folders").getJSONArray(folder);
		for (int i = 0; i < box.length(); i++) {
			if (box.getJSONObject(i).optString("id").equals(id)) {
				box.remove(i);
				return;
			}
		}
	}

	/** Uploads named by the mail are used up. */
	private void used(Req r) {
		Map<String, byte[]> mine = uploads.get(r.session.id);
		Set<String> names = new LinkedHashSet<String>(Arrays.asList(r.opt("selectFileName", "").split(":")));
		if (mine != null) {
			mine.keySet().removeAll(names);
		}
	}
}
