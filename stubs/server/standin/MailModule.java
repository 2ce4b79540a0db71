/*
 * Stand-in for the mail server, which can't be had here (a part of StandInServer): its
 * folders, mails, approvals and new-mail poll, as the app calls them.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.StandInServer.Reply;
import standin.StandInServer.Req;

/**
 * The mail part of the stand-in: folders, mail lists, reading, flags, moving, deleting, search,
 * attachment downloads, approvals and the new-mail poll. A mail in data.json has id, from, to, cc, bcc,
 * subject, content, contentType, date ("yyyy-MM-dd HH:mm:ss"), flag ("0" unread, "1" read; "2"
 * approved and "3" rejected in the approve box), msgTid, approveDate and attachments[] of
 * {FileName, RealFileName, text (or base64 for binary files)}.
 */
class MailModule {

	/** The approval box: listed by getwholemaillist, not by getfolderlist. */
	static final String APPROVE = "approve";
	static final int PAGE = 20;
	private static final Pattern ADDRESS = Pattern.compile("[^\\s<>\",;]+@[^\\s<>\",;]+");
	private final StandInServer server;
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	MailModule(StandInServer server) {
		this.server = server;
		server.on("getfolderlist", this::getFolderList);
		server.on("updatesession", this::updateSession);
		server.on("getwholemaillist", this::getWholeMailList);
		server.on("msgcontent", this::msgContent);
		server.on("showmsg", this::showMsg);
		server.on("setMailItemStatus", this::setMailItemStatus);
		server.on("movemsg", this::moveMsg);
		server.on("delmsg", this::delMsg);
		server.on("searchMail", this::searchMail);
		server.on("approve", this::approve);
		server.on("approvereject", this::approveReject);
	}

	// ---- store ----

	private JSONObject folders(String account) throws JSONException {
		JSONObject a = server.data.getJSONObject("accounts").optJSONObject(account);
		return a == null ? new JSONObject() : a.getJSONObject("folders");
	}

	List<JSONObject> list(String account, String folder) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		try {
			JSONArray box = folders(account).optJSONArray(folder);
			for (int i = 0; box != null && i < box.length(); i++) {
				out.add(box.getJSONObject(i));
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return out;
	}

	JSONObject find(String account, String folder, String id) {
		for (JSONObject m : list(account, folder)) {
			if (m.optString("id").equals(id)) {
				return m;
			}
		}
		return null;
	}

	private boolean remove(String account, String folder, String id) throws JSONException {
		JSONArray box = folders(account).optJSONArray(folder);
		for (int i = 0; box != null && i < box.length(); i++) {
			if (box.getJSONObject(i).optString("id").equals(id)) {
				box.remove(i);
				return true;
			}
		}
		return false;
	}

	private JSONArray box(String account, String folder) throws JSONException {
		JSONObject f = folders(account);
		if (f.optJSONArray(folder) == null) {
			f.put(folder, new JSONArray());
		}
		return f.getJSONArray(folder);
	}

	JSONObject deliver(String account, String folder, JSONObject m) throws JSONException {
		m.put("seq", ++server.seq);
		if (!m.has("id")) {
			m.put("id", "n" + server.seq);
		}
		if (!m.has("date")) {
			m.put("date", dateFormat.format(new Date()));
		}
		box(account, folder).put(m);
		return m;
	}

	/** A folder's mails, newest first. */
	private List<JSONObject> sorted(String account, String folder) {
		List<JSONObject> mails = list(account, folder);
		Collections.sort(mails, (a, b) -> {
			int c = Long.compare(time(b), time(a));
			return c != 0 ? c : Long.compare(b.optLong("seq"), a.optLong("seq"));
		});
		return mails;
	}

	/** The folders getfolderlist and searchMail cover, in data order. */
	private List<String> mailFolders(String account) throws JSONException {
		List<String> names = new ArrayList<String>();
		for (Iterator<String> it = folders(account).keys(); it.hasNext();) {
			String name = it.next();
			if (!name.equals(APPROVE)) {
				names.add(name);
			}
		}
		return names;
	}

	private long time(JSONObject m) {
		return millis(m.optString("date"));
	}

	private long millis(String date) {
		try {
			return dateFormat.parse(date).getTime();
		} catch (ParseException e) {
			return 0;
		}
	}

	private static String flag(JSONObject m) {
		return m.optString("flag", "0");
	}

	private static int unread(List<JSONObject> mails) {
		int n = 0;
		for (JSONObject m : mails) {
			if (flag(m).equals("0")) {
				n++;
			}
		}
		return n;
	}

	/** The attach list as the app reads it: JSON array text of {FileName, RealFileName, Size}. */
	private static String attach(JSONObject m) throws JSONException {
		JSONArray out = new JSONArray();
		JSONArray files = m.optJSONArray("attachments");
		for (int i = 0; files != null && i < files.length(); i++) {
			JSONObject f = files.getJSONObject(i);
			out.put(new JSONObject().put("FileName", f.getString("FileName")).put("RealFileName", f.getString("RealFileName"))
					.put("Size", String.valueOf(bytes(f).length)));
		}
		return out.toString();
	}

	static byte[] bytes(JSONObject file) {
		return file.has("base64") ? java.util.Base64.getDecoder().decode(file.optString("base64"))
				: file.optString("text").getBytes(StandardCharsets.UTF_8);
	}

	private static int size(JSONObject m) throws JSONException {
		int n = m.optString("content").getBytes(StandardCharsets.UTF_8).length;
		JSONArray files = m.optJSONArray("attachments");
		for (int i = 0; files != null && i < files.length(); i++) {
			n += bytes(files.getJSONObject(i)).length;
		}
		return n;
	}

	// ---- requests ----

	/** type=getfolderlist: folderlist[] {foldername, folderdesc, totalmsg, newmsg, readmsg}. */
	private JSONObject getFolderList(Req r) throws JSONException {
		JSONArray list = new JSONArray();
		JSONObject desc = server.data.optJSONObject("folderdesc");
		for (String name : mailFolders(r.session.account)) {
			List<JSONObject> mails = list(r.session.account, name);
			int unread = unread(mails);
			list.put(new JSONObject().put("foldername", name).put("folderdesc", desc == null ? name : desc.optString(name, name))
					.put("totalmsg", mails.size()).put("newmsg", unread).put("readmsg", mails.size() - unread));
		}
		return StandInServer.ret(0, null).put("folderlist", list);
	}

	/**
	 * type=updatesession (GET, polled): ret_objs[] of "newmsgs" (inbox mails that came since the
	 * last poll), "foldermsgs" (unread count per folder) and "needapprovemsgs" (approvals waiting).
	 * "newmsgs" goes first: the app adds one per new mail to its count, then "foldermsgs" sets it.
	 */
	private JSONObject updateSession(Req r) throws JSONException {
		String account = r.session.account;
		JSONArray objs = new JSONArray();
		JSONArray messages = new JSONArray();
		for (JSONObject m : sorted(account, "new")) {
			if (m.optLong("seq") > r.session.lastSeq) {
				messages.put(new JSONObject().put("From", m.optString("from")).put("MessageDate", m.optString("date"))
						.put("Subject", m.optString("subject")).put("MailFileName", m.getString("id")).put("MailFlag", flag(m)));
			}
		}
		r.session.lastSeq = server.seq;
		if (messages.length() > 0) {
			objs.put(new JSONObject().put("ret_type", "newmsgs").put("messages", messages));
		}
		JSONArray folders = new JSONArray();
		for (String name : mailFolders(account)) {
			folders.put(new JSONObject().put("foldername", name).put("newmsgs", unread(list(account, name))));
		}
		objs.put(new JSONObject().put("ret_type", "foldermsgs").put("folders", folders));
		int waiting = 0;
		for (JSONObject m : list(account, APPROVE)) {
			if (flag(m).equals("0") || flag(m).equals("1")) {
				waiting++;
			}
		}
		objs.put(new JSONObject().put("ret_type", "needapprovemsgs").put("needapprovemsgs", waiting));
		return StandInServer.ret(0, null).put("ret_objs", objs);
	}

	/**
	 * type=getwholemaillist, mbtype, flag (-1 all, -3 unapproved = "0" or "1", else that flag),
	 * start, limit: maillist[] newest first, in the approval list's format.
	 */
	private JSONObject getWholeMailList(Req r) throws JSONException {
		String folder = r.opt("mbtype", "new");
		String want = r.opt("flag", "-1");
		int start = Integer.parseInt(r.opt("start", "0"));
		int limit = Integer.parseInt(r.opt("limit", String.valueOf(PAGE)));
		JSONArray list = new JSONArray();
		int n = 0;
		for (JSONObject m : sorted(r.session.account, folder)) {
			String f = flag(m);
			boolean match = want.equals("-1") || f.equals(want) || (want.equals("-3") && (f.equals("0") || f.equals("1")));
			if (match && n++ >= start && list.length() < limit) {
				list.put(item(folder, m));
			}
		}
		return StandInServer.ret(0, null).put("maillist", list);
	}

	private JSONObject item(String folder, JSONObject m) throws JSONException {
		String approveDate = m.optString("approveDate");
		approveDate = approveDate.length() > 0 ? String.valueOf(millis(approveDate)) : "";
		return new JSONObject().put("MailFileName", m.getString("id")).put("MsgTid", m.optString("msgTid")).put("Mbtype", folder)
				.put("Subject", m.optString("subject")).put("From", m.optString("from")).put("To", m.optString("to"))
				.put("Cc", m.optString("cc")).put("Bcc", m.optString("bcc")).put("Content", m.optString("content"))
				.put("ContentType", m.optString("contentType", "text/html")).put("ContentEncode", "UTF-8")
				.put("Size", String.valueOf(size(m))).put("HasAttach", String.valueOf(m.optJSONArray("attachments") != null
						&& m.getJSONArray("attachments").length() > 0))
				.put("MailFlag", flag(m)).put("MessageDate_long", String.valueOf(time(m)))
				.put("ApproveDate_long", approveDate).put("Attach", attach(m));
	}

	/** GET type=msgcontent, mbtype, msgid: the body as HTML, a plain one escaped with its line breaks kept (empty for an unknown mail). */
	private Reply msgContent(Req r) throws JSONException {
		JSONObject m = find(r.session.account, r.opt("mbtype", "new"), r.get("msgid"));
		String body = m == null ? "" : m.optString("content");
		if (m != null && !m.optString("contentType", "text/html").equals("text/html")) {
			body = StandInServer.esc(body).replace("\n", "<br/>");
		}
		return StandInServer.text(200, "text/html; charset=UTF-8", body);
	}

	/** type=showmsg, mbtype, msgid, setread: the headers; marks the mail read unless setread=false. */
	private JSONObject showMsg(Req r) throws JSONException {
		JSONObject m = find(r.session.account, r.opt("mbtype", "new"), r.get("msgid"));
		if (m == null) {
			return StandInServer.ret(1, "The mail has been deleted");
		}
		if (!"false".equals(r.get("setread")) && flag(m).equals("0")) {
			m.put("flag", "1");
		}
		JSONObject msg = new JSONObject().put("subject", m.optString("subject")).put("from", m.optString("from"))
				.put("to", m.optString("to")).put("cc", m.optString("cc")).put("msgTid", m.optString("msgTid"))
				.put("mailFlag", flag(m)).put("attach", attach(m)).put("timestamp", time(m));
		return StandInServer.ret(0, null).put("message", msg);
	}

	/** The mails named by msgids (comma separated) or msgid in folder mbtype; null if one is unknown. */
	private List<JSONObject> named(Req r) {
		String ids = r.opt("msgids", r.opt("msgid", ""));
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (String id : ids.split(",")) {
			JSONObject m = find(r.session.account, r.opt("mbtype", "new"), id.trim());
			if (m == null) {
				return null;
			}
			out.add(m);
		}
		return out;
	}

	/** type=setMailItemStatus, mbtype, msgids, flag FLAG_READ / FLAG_UNREAD. */
	private JSONObject setMailItemStatus(Req r) throws JSONException {
		String to = "FLAG_READ".equals(r.get("flag")) ? "1" : "FLAG_UNREAD".equals(r.get("flag")) ? "0" : null;
		List<JSONObject> mails = named(r);
		if (to == null || mails == null) {
			return StandInServer.ret(1, to == null ? "Unknown flag" : "Mail not found");
		}
		for (JSONObject m : mails) {
			if (flag(m).equals("0") || flag(m).equals("1")) {
				m.put("flag", to);
			}
		}
		return StandInServer.ret(0, null);
	}

	/** type=movemsg, mbtype, moveto, msgid (or msgids). */
	private JSONObject moveMsg(Req r) throws JSONException {
		List<JSONObject> mails = named(r);
		String from = r.opt("mbtype", "new"), to = r.get("moveto");
		if (mails == null || to == null || to.length() == 0) {
			return StandInServer.ret(1, mails == null ? "Mail not found" : "No target folder");
		}
		if (!to.equals(from)) {
			for (JSONObject m : mails) {
				remove(r.session.account, from, m.getString("id"));
				box(r.session.account, to).put(m);
			}
		}
		return StandInServer.ret(0, null);
	}

	/** type=delmsg, mbtype, msgids: deletes for good. */
	private JSONObject delMsg(Req r) throws JSONException {
		List<JSONObject> mails = named(r);
		if (mails == null) {
			return StandInServer.ret(1, "Mail not found");
		}
		for (JSONObject m : mails) {
			remove(r.session.account, r.opt("mbtype", "new"), m.getString("id"));
		}
		return StandInServer.ret(0, null);
	}

	/** type=searchMail, curquery, start: msg[] {subject, from, to, msgid "mbtype@@id", date}, newest first. */
	private JSONObject searchMail(Req r) throws JSONException {
		String q = r.opt("curquery", "").toLowerCase();
		int start = Integer.parseInt(r.opt("start", "0"));
		record Hit(String folder, JSONObject m) {
		}
		List<Hit> hits = new ArrayList<Hit>();
		for (String folder : mailFolders(r.session.account)) {
			for (JSONObject m : list(r.session.account, folder)) {
				String text = (m.optString("subject") + "\n" + m.optString("from") + "\n" + m.optString("to") + "\n"
						+ m.optString("content")).toLowerCase();
				if (text.contains(q)) {
					hits.add(new Hit(folder, m));
				}
			}
		}
		Collections.sort(hits, (a, b) -> Long.compare(time(b.m()), time(a.m())));
		JSONArray msg = new JSONArray();
		for (int i = start; i < hits.size() && msg.length() < PAGE; i++) {
			JSONObject m = hits.get(i).m();
			msg.put(new JSONObject().put("subject", m.optString("subject")).put("from", m.optString("from"))
					.put("to", m.optString("to")).put("msgid", hits.get(i).folder() + "@@" + m.getString("id"))
					.put("date", m.optString("date")));
		}
		return StandInServer.ret(0, null).put("msg", msg);
	}

	/** The accounts of this stand-in among the addresses of a header ("Name" <a@b>, c@d ...). */
	private List<String> accounts(String header) throws JSONException {
		List<String> out = new ArrayList<String>();
		Matcher m = ADDRESS.matcher(header);
		while (m.find()) {
			if (server.data.getJSONObject("accounts").has(m.group()) && !out.contains(m.group())) {
				out.add(m.group());
			}
		}
		return out;
	}

	/** The approval-box mail named by msgid if it still waits (flag 0 or 1), else null. */
	private JSONObject waiting(Req r) {
		JSONObject m = find(r.session.account, APPROVE, r.opt("msgid", ""));
		return m != null && (flag(m).equals("0") || flag(m).equals("1")) ? m : null;
	}

	/** type=approve, msgid: flag 2 and the approve date; the mail goes on unread to its recipients' inboxes. */
	private JSONObject approve(Req r) throws JSONException {
		JSONObject m = waiting(r);
		if (m == null) {
			return StandInServer.ret(1, "The mail is not waiting for approval");
		}
		m.put("flag", "2").put("approveDate", dateFormat.format(new Date()));
		for (String to : accounts(m.optString("to") + "," + m.optString("cc") + "," + m.optString("bcc"))) {
			JSONObject copy = new JSONObject(m.toString());
			copy.remove("id");
			copy.remove("approveDate");
			deliver(to, "new", copy.put("flag", "0"));
		}
		return StandInServer.ret(0, "The mail has been approved and sent");
	}

	/**
	 * type=approvereject, msgid, subject, htmlbody (the reason), to (the sender), attachOrgMail:
	 * flag 3 and the approve date; the sender gets the rejection, with the original attached.
	 */
	private JSONObject approveReject(Req r) throws JSONException {
		JSONObject m = waiting(r);
		if (m == null) {
			return StandInServer.ret(1, "The mail is not waiting for approval");
		}
		m.put("flag", "3").put("approveDate", dateFormat.format(new Date()));
		JSONObject rejection = new JSONObject().put("from", r.session.account).put("to", r.opt("to", m.optString("from")))
				.put("subject", r.opt("subject", "")).put("content", r.opt("htmlbody", "")).put("flag", "0");
		if ("true".equals(r.get("attachOrgMail"))) {
			String eml = "From: " + m.optString("from") + "\r\nTo: " + m.optString("to") + "\r\nSubject: " + m.optString("subject")
					+ "\r\nDate: " + m.optString("date") + "\r\nContent-Type: text/html; charset=UTF-8\r\n\r\n" + m.optString("content");
			rejection.put("attachments", new JSONArray().put(new JSONObject().put("FileName", m.optString("subject") + ".eml")
					.put("RealFileName", "org" + m.getString("id")).put("text", eml)));
		}
		for (String to : accounts(rejection.getString("to"))) {
			deliver(to, "new", new JSONObject(rejection.toString()));
		}
		return StandInServer.ret(0, null);
	}

	/** GET /tmw/n/viewfile/<RealFileName>?type=gf&mbtype&msgid&filenamehash: the attachment bytes. */
	Reply viewFile(Req r, String name) throws JSONException {
		JSONObject m = find(r.session.account, r.opt("mbtype", "new"), r.get("msgid"));
		String hash = r.opt("filenamehash", name);
		JSONArray files = m == null ? null : m.optJSONArray("attachments");
		for (int i = 0; files != null && i < files.length(); i++) {
			JSONObject f = files.getJSONObject(i);
			if (f.getString("RealFileName").equals(hash)) {
				Reply reply = new Reply(200, "application/octet-stream", bytes(f));
				reply.disposition = "attachment; filename=\"" + f.getString("FileName") + "\"";
				return reply;
			}
		}
		return StandInServer.text(404, "text/plain", "no such file");
	}
}
