/*
 * Stand-in for the mail server, which can't be had here (a part of StandInServer): its
 * notes and schedules, as the app calls them.
 */
package standin;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.StandInServer.Req;

/**
 * The notes and schedule part of the stand-in. data.json keeps them under "organizer", one entry
 * per account: noteTypes[] (names), notes[] of {id, type, createdate, content (HTML)} and
 * schedules[] of {id, subject, location, content, startTime, endTime ("yyyy-MM-dd HH:mm:ss"),
 * eventId, notifyType, remindType, time (int), repeatType (int), share ("email|perm;..."),
 * shareName ("name|perm;..."), creator}. A schedule is kept by its owner; one whose share names
 * another account is also listed for that account, with that entry's permission letters
 * (r read, w edit, d delete) as its rights.
 */
class NoteModule {

	/** Notes per getNote page: the note editor computes an edited note's page as position / 10 + 1. */
	static final int PAGE = 10;
	private final StandInServer server;
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	NoteModule(StandInServer server) {
		this.server = server;
		server.on("getNote", this::getNote);
		server.on("noteDel", this::noteDel);
		server.on("savenote2", this::saveNote);
		server.on("listNoteType", this::listNoteType);
		server.on("getSchedule", this::getSchedule);
		server.on("addSchedule", this::addSchedule);
		server.on("updateSchedule", this::updateSchedule);
		server.on("delSchedule", this::delSchedule);
	}

	// ---- store ----

	/** The account's entry under "organizer", made empty when missing. */
	private JSONObject organizer(String account) throws JSONException {
		if (server.data.optJSONObject("organizer") == null) {
			server.data.put("organizer", new JSONObject());
		}
		JSONObject all = server.data.getJSONObject("organizer");
		if (all.optJSONObject(account) == null) {
			all.put(account, new JSONObject());
		}
		JSONObject o = all.getJSONObject(account);
		for (String key : new String[] { "noteTypes", "notes", "schedules" }) {
			if (o.optJSONArray(key) == null) {
				o.put(key, new JSONArray());
			}
		}
		return o;
	}

	private static List<JSONObject> objects(JSONArray a) throws JSONException {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (int i = 0; i < a.length(); i++) {
			out.add(a.getJSONObject(i));
		}
		return out;
	}

	private static JSONObject byId(JSONArray a, String id) throws JSONException {
		for (JSONObject o : objects(a)) {
			if (o.optString("id").equals(id)) {
				return o;
			}
		}
		return null;
	}

	private static boolean removeId(JSONArray a, String id) {
		for (int i = 0; i < a.length(); i++) {
			if (a.optJSONObject(i) != null && a.optJSONObject(i).optString("id").equals(id)) {
				a.remove(i);
				return true;
			}
		}
		return false;
	}

	/** prefix + the first free number, counting over every account so ids are unique server-wide. */
	private String newId(String prefix, String key) throws JSONException {
		JSONObject all = server.data.getJSONObject("organizer");
		for (int n = 1;; n++) {
			boolean used = false;
			for (Iterator<String> it = all.keys(); it.hasNext() && !used;) {
				JSONArray a = all.getJSONObject(it.next()).optJSONArray(key);
				used = a != null && byId(a, prefix + n) != null;
			}
			if (!used) {
				return prefix + n;
			}
		}
	}

	private boolean notesDisabled(Req r) throws JSONException {
		JSONArray rights = server.account(r).getJSONArray("rights");
		for (int i = 0; i < rights.length(); i++) {
			if (rights.getString(i).equals("account_disable_note")) {
				return true;
			}
		}
		return false;
	}

	private long millis(String date) {
		try {
			return dateFormat.parse(date.trim()).getTime();
		} catch (ParseException | NullPointerException e) {
			return -1;
		}
	}

	// ---- notes ----

	/** type=getNote, page (from 1): total and items[] {id, type, createdate, content}, newest first. */
	private JSONObject getNote(Req r) throws JSONException {
		if (notesDisabled(r)) {
			return StandInServer.ret(1, "Notes are disabled for this account");
		}
		List<JSONObject> notes = objects(organizer(r.session.account).getJSONArray("notes"));
		Collections.sort(notes, (a, b) -> b.optString("createdate").compareTo(a.optString("createdate")));
		int page = Math.max(1, Integer.parseInt(r.opt("page", "1")));
		JSONArray items = new JSONArray();
		for (int i = (page - 1) * PAGE; i < notes.size() && items.length() < PAGE; i++) {
			JSONObject n = notes.get(i);
			items.put(new JSONObject().put("id", n.getString("id")).put("type", n.optString("type"))
					.put("createdate", n.optString("createdate")).put("content", n.optString("content")));
		}
		return StandInServer.ret(0, null).put("total", notes.size()).put("items", items);
	}

	/** type=noteDel, ids (comma separated). */
	private JSONObject noteDel(Req r) throws JSONException {
		JSONArray notes = organizer(r.session.account).getJSONArray("notes");
		for (String id : r.opt("ids", "").split(",")) {
			if (byId(notes, id.trim()) == null) {
				return StandInServer.ret(1, "Note not found");
			}
		}
		for (String id : r.opt("ids", "").split(",")) {
			removeId(notes, id.trim());
		}
		return StandInServer.ret(0, "Note deleted");
	}

	/** type=savenote2, cmd add|edit, id (edit), noteType, content; a new type joins the account's types. */
	private JSONObject saveNote(Req r) throws JSONException {
		if (notesDisabled(r)) {
			return StandInServer.ret(1, "Notes are disabled for this account");
		}
		JSONObject o = organizer(r.session.account);
		String type = r.opt("noteType", "");
		JSONObject note;
		if ("add".equals(r.get("cmd"))) {
			note = new JSONObject().put("id", newId("nt", "notes")).put("createdate", dateFormat.format(new Date()));
			o.getJSONArray("notes").put(note);
		} else if ("edit".equals(r.get("cmd"))) {
			note = byId(o.getJSONArray("notes"), r.opt("id", ""));
			if (note == null) {
				return StandInServer.ret(1, "Note not found");
			}
		} else {
			return StandInServer.ret(1, "Unknown cmd");
		}
		note.put("type", type).put("content", r.opt("content", ""));
		JSONArray types = o.getJSONArray("noteTypes");
		boolean known = type.length() == 0;
		for (int i = 0; i < types.length() && !known; i++) {
			known = types.getString(i).equals(type);
		}
		if (!known) {
			types.put(type);
		}
		return StandInServer.ret(0, "Note saved");
	}

	/** type=listNoteType: items[] {type}. */
	private JSONObject listNoteType(Req r) throws JSONException {
		JSONArray types = organizer(r.session.account).getJSONArray("noteTypes");
		JSONArray items = new JSONArray();
		for (int i = 0; i < types.length(); i++) {
			items.put(new JSONObject().put("type", types.getString(i)));
		}
		return StandInServer.ret(0, null).put("items", items);
	}

	// ---- schedules ----

	/** A schedule this account may see: the schedule, its owner and the rights ("" = owner's full rights). */
	private record Seen(JSONObject s, String owner, String rights) {
	}

	/** The permission letters of the account's entry in a share string, or null when not shared with it. */
	private static String sharedPermission(String share, String account) {
		for (String entry : share.split(";")) {
			String[] parts = entry.split("\\|", -1);
			if (parts[0].trim().equalsIgnoreCase(account)) {
				String perm = parts.length > 1 ? parts[1] : "";
				// sharing lets the person read it at least
				return perm.contains("r") ? perm : perm.length() == 0 ? "r" : "r," + perm;
			}
		}
		return null;
	}

	private List<Seen> visible(String account) throws JSONException {
		List<Seen> out = new ArrayList<Seen>();
		organizer(account);
		JSONObject all = server.data.getJSONObject("organizer");
		for (Iterator<String> it = all.keys(); it.hasNext();) {
			String owner = it.next();
			JSONArray a = all.getJSONObject(owner).optJSONArray("schedules");
			for (int i = 0; a != null && i < a.length(); i++) {
				JSONObject s = a.getJSONObject(i);
				String perm = owner.equals(account) ? "" : sharedPermission(s.optString("share"), account);
				if (perm != null) {
					out.add(new Seen(s, owner, perm));
				}
			}
		}
		return out;
	}

	private Seen find(Req r, String id) throws JSONException {
		for (Seen seen : visible(r.session.account)) {
			if (seen.s().optString("id").equals(id)) {
				return seen;
			}
		}
		return null;
	}

	/**
	 * type=getSchedule, startTime, endTime ("yyyy-MM-dd HH:mm:ss"): ret_code and items[] of the
	 * schedules starting in that range, by start time.
	 */
	private JSONObject getSchedule(Req r) throws JSONException {
		long from = millis(r.get("startTime")), to = millis(r.get("endTime"));
		if (from < 0 || to < 0) {
			return StandInServer.ret(1, "startTime and endTime are required");
		}
		List<Seen> list = new ArrayList<Seen>();
		for (Seen seen : visible(r.session.account)) {
			long start = millis(seen.s().optString("startTime"));
			if (start >= from && start <= to) {
				list.add(seen);
			}
		}
		Collections.sort(list, (a, b) -> Long.compare(millis(a.s().optString("startTime")), millis(b.s().optString("startTime"))));
		JSONArray items = new JSONArray();
		for (Seen seen : list) {
			JSONObject s = seen.s();
			JSONObject item = new JSONObject();
			for (String key : new String[] { "id", "subject", "startTime", "endTime", "location", "content", "eventId", "notifyType",
					"remindType", "time", "repeatType", "share", "shareName", "creator" }) {
				if (s.has(key)) {
					item.put(key, s.get(key));
				}
			}
			item.put("owner", seen.owner()).put("isOwner", seen.rights().length() == 0)
					.put("isCreator", s.optString("creator").equals(r.session.account));
			if (seen.rights().length() > 0) {
				item.put("rightDetail", seen.rights());
			}
			items.put(item);
		}
		return StandInServer.ret(0, null).put("items", items);
	}

	private static JSONObject success(boolean ok, String msg) throws JSONException {
		return new JSONObject().put("success", ok).put("msg", msg);
	}

	/** Copies the fields addSchedule and updateSchedule send; false when the times are unreadable. */
	private boolean fill(JSONObject s, Req r) throws JSONException {
		if (millis(r.get("startTime")) < 0 || millis(r.get("endTime")) < 0) {
			return false;
		}
		for (String key : new String[] { "subject", "location", "content", "startTime", "endTime", "eventId", "notifyType",
				"remindType", "share", "shareName" }) {
			s.put(key, r.opt(key, ""));
		}
		try {
			s.put("time", Integer.parseInt(r.opt("time", "0"))).put("repeatType", Integer.parseInt(r.opt("repeatType", "0")));
		} catch (NumberFormatException e) {
			return false;
		}
		return true;
	}

	/** type=addSchedule with the schedule's fields: {success}. */
	private JSONObject addSchedule(Req r) throws JSONException {
		String account = r.session.account;
		JSONObject s = new JSONObject().put("id", newId("s", "schedules")).put("creator", account);
		if (!fill(s, r)) {
			return success(false, "Bad start or end time");
		}
		organizer(account).getJSONArray("schedules").put(s);
		return success(true, null);
	}

	/** type=updateSchedule, id and the schedule's fields: the owner or someone with "w" rights. */
	private JSONObject updateSchedule(Req r) throws JSONException {
		Seen seen = find(r, r.opt("id", ""));
		if (seen == null || (seen.rights().length() > 0 && !seen.rights().contains("w"))) {
			return success(false, seen == null ? "Schedule not found" : "No right to edit");
		}
		JSONObject copy = new JSONObject(seen.s().toString());
		if (!fill(copy, r)) {
			return success(false, "Bad start or end time");
		}
		for (Iterator<String> it = copy.keys(); it.hasNext();) {
			String key = it.next();
			seen.s().put(key, copy.get(key));
		}
		return success(true, null);
	}

	/** type=delSchedule, id: the owner or someone with "d" rights. */
	private JSONObject delSchedule(Req r) throws JSONException {
		Seen seen = find(r, r.opt("id", ""));
		if (seen == null || (seen.rights().length() > 0 && !seen.rights().contains("d"))) {
			return success(false, seen == null ? "Schedule not found" : "No right to delete");
		}
		removeId(server.data.getJSONObject("organizer").getJSONObject(seen.owner()).getJSONArray("schedules"), seen.s().getString("id"));
		return success(true, null);
	}
}
