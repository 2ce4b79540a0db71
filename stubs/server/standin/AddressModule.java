/*
 * Stand-in for the mail server, which can't be had here (a part of StandInServer): its
 * personal, public and enterprise address books, as the app calls them.
 */
package standin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.StandInServer.Req;

/**
 * The address books of the stand-in. Personal books live in data.json under
 * addressbooks.&lt;account&gt; (the "public" book, if any, under publicaddressbook) as folders[] of
 * {fullid, foldername, parentfullid} and contacts[] in the reply's own keys (Name, EmailAddress,
 * Mobile, ..., id, parentfullid); full ids are path prefixes and "/" is the top. The enterprise
 * directory is the shared enterprises[] of {enterpriseid, fullid, Name, EmailAddress, departments[],
 * people[]}, departments nesting the same way, people in getorglist's keys (email, name, ...).
 * Every field the app reads is sent; what the data leaves out goes as "".
 */
class AddressModule {

	static final String[] CONTACT_KEYS = { "Address", "City", "Country", "Department", "EmailAddress", "Employment",
			"First_name", "Jid", "Last_name", "Mobile", "Name", "Organization", "Postalcode", "State_province", "Telephone" };
	static final String[] PERSON_KEYS = { "email", "name", "first_name", "last_name", "mobile", "telephone", "postalcode",
			"country", "state_province", "city", "organization", "department", "employment", "address" };
	private final StandInServer server;

	AddressModule(StandInServer server) {
		this.server = server;
		server.on("getChildNode", this::getChildNode);
		server.on("getaddresslist", this::getAddressList);
		server.on("getEnterpriseList", this::getEnterpriseList);
		server.on("getTreeOrgFolder", this::getTreeOrgFolder);
		server.on("getorglist", this::getOrgList);
	}

	// ---- personal (and public) book ----

	/** The book foldertype names: the session account's personal one, or the shared public one. */
	private JSONObject book(Req r) throws JSONException {
		JSONObject book = "public".equals(r.get("foldertype")) ? server.data.optJSONObject("publicaddressbook")
				: server.data.getJSONObject("addressbooks").optJSONObject(r.session.account);
		return book != null ? book : new JSONObject().put("folders", new JSONArray()).put("contacts", new JSONArray());
	}

	private static List<JSONObject> items(JSONObject o, String key) throws JSONException {
		List<JSONObject> out = new ArrayList<JSONObject>();
		JSONArray a = o.optJSONArray(key);
		for (int i = 0; a != null && i < a.length(); i++) {
			out.add(a.getJSONObject(i));
		}
		return out;
	}

	private static JSONObject byFullid(List<JSONObject> folders, String fullid) {
		for (JSONObject f : folders) {
			if (f.optString("fullid").equals(fullid)) {
				return f;
			}
		}
		return null;
	}

	/** Missing folders are an error; "/" is always there. */
	private static boolean known(List<JSONObject> folders, String folderid) {
		return folderid.equals("/") || byFullid(folders, folderid) != null;
	}

	/** type=getChildNode, folderid ("/" top), foldertype: treeNodes[] of the folder's subfolders. */
	private JSONObject getChildNode(Req r) throws JSONException {
		String folderid = r.opt("folderid", "/"), type = r.opt("foldertype", "personal");
		List<JSONObject> folders = items(book(r), "folders");
		if (!known(folders, folderid)) {
			return StandInServer.ret(1, "No such folder " + folderid);
		}
		JSONArray nodes = new JSONArray();
		for (JSONObject f : folders) {
			if (f.getString("parentfullid").equals(folderid)) {
				boolean children = false;
				for (JSONObject c : folders) {
					children |= c.getString("parentfullid").equals(f.getString("fullid"));
				}
				nodes.put(new JSONObject().put("dataType", "folder").put("foldername", f.getString("foldername"))
						.put("foldertype", type).put("fullid", f.getString("fullid"))
						.put("fullname", fullname(folders, f)).put("hasChildNodes", String.valueOf(children))
						.put("parentfullid", folderid));
			}
		}
		return StandInServer.ret(0, null).put("treeNodes", nodes);
	}

	private static String fullname(List<JSONObject> folders, JSONObject f) throws JSONException {
		JSONObject parent = byFullid(folders, f.getString("parentfullid"));
		return (parent == null ? "" : fullname(folders, parent)) + "/" + f.getString("foldername");
	}

	/** type=getaddresslist, folderid, foldertype, start, limit: addresslist[] of the folder's contacts. */
	private JSONObject getAddressList(Req r) throws JSONException {
		String folderid = r.opt("folderid", "/");
		JSONObject book = book(r);
		if (!known(items(book, "folders"), folderid)) {
			return StandInServer.ret(1, "No such folder " + folderid);
		}
		List<JSONObject> in = new ArrayList<JSONObject>();
		for (JSONObject c : items(book, "contacts")) {
			if (c.getString("parentfullid").equals(folderid)) {
				in.add(c);
			}
		}
		JSONArray list = new JSONArray();
		for (JSONObject c : page(r, in)) {
			JSONObject out = new JSONObject();
			for (String key : CONTACT_KEYS) {
				out.put(key, c.optString(key));
			}
			out.put("EmailAddress_x", "\"" + c.optString("Name") + "\" <" + c.optString("EmailAddress") + ">");
			out.put("id", c.getString("id")).put("parentfullid", folderid).put("fullid", folderid + c.getString("id"));
			list.put(out);
		}
		return StandInServer.ret(0, null).put("addresslist", list).put("total", in.size());
	}

	/** The start/limit window of a list; without them, all of it. */
	private static List<JSONObject> page(Req r, List<JSONObject> all) {
		int start = Math.min(Integer.parseInt(r.opt("start", "0")), all.size());
		int limit = Integer.parseInt(r.opt("limit", String.valueOf(all.size())));
		return all.subList(start, Math.min(all.size(), start + limit));
	}

	// ---- enterprise directory ----

	/** A node (enterprise or department) found by fullid, with its enterprise and parent's fullid. */
	record Node(JSONObject enterprise, JSONObject node, String parentfullid) {
	}

	private Node find(String fullid) throws JSONException {
		for (JSONObject e : items(server.data, "enterprises")) {
			Node n = find(e, e, "/", fullid);
			if (n != null) {
				return n;
			}
		}
		return null;
	}

	private static Node find(JSONObject enterprise, JSONObject node, String parent, String fullid) throws JSONException {
		if (node.getString("fullid").equals(fullid)) {
			return new Node(enterprise, node, parent);
		}
		for (JSONObject d : items(node, "departments")) {
			Node n = find(enterprise, d, node.getString("fullid"), fullid);
			if (n != null) {
				return n;
			}
		}
		return null;
	}

	private static JSONObject folder(JSONObject enterprise, JSONObject node, String parent) throws JSONException {
		return new JSONObject().put("enterpriseid", enterprise.getString("enterpriseid")).put("parentfullid", parent)
				.put("fullid", node.getString("fullid")).put("Name", node.getString("Name"))
				.put("hasChildNodes", String.valueOf(items(node, "departments").size() > 0));
	}

	/** type=getEnterpriseList, manageable: enterpriseList[] at the top ("/"). */
	private JSONObject getEnterpriseList(Req r) throws JSONException {
		JSONArray list = new JSONArray();
		for (JSONObject e : items(server.data, "enterprises")) {
			list.put(folder(e, e, "/").put("EmailAddress", e.optString("EmailAddress")));
		}
		return StandInServer.ret(0, null).put("enterpriseList", list);
	}

	/** The node departmentid names (the enterprise itself without it), checked against enterpriseid. */
	private Node node(Req r) throws JSONException {
		String enterpriseid = r.opt("enterpriseid", "");
		for (JSONObject e : items(server.data, "enterprises")) {
			if (e.getString("enterpriseid").equals(enterpriseid)) {
				Node n = find(r.opt("departmentid", e.getString("fullid")));
				return n != null && n.enterprise() == e ? n : null;
			}
		}
		return null;
	}

	/** type=getTreeOrgFolder, enterpriseid, departmentid: folderlist[] of the node's departments. */
	private JSONObject getTreeOrgFolder(Req r) throws JSONException {
		Node n = node(r);
		if (n == null) {
			return StandInServer.ret(1, "No such department");
		}
		JSONArray list = new JSONArray();
		for (JSONObject d : items(n.node(), "departments")) {
			list.put(folder(n.enterprise(), d, n.node().getString("fullid")).put("EmailAddress_x", d.optString("EmailAddress")));
		}
		return StandInServer.ret(0, null).put("folderlist", list);
	}

	/** type=getorglist, enterpriseid, departmentid, start, limit: ou[] of the node's own people. */
	private JSONObject getOrgList(Req r) throws JSONException {
		Node n = node(r);
		if (n == null) {
			return StandInServer.ret(1, "No such department");
		}
		List<JSONObject> people = items(n.node(), "people");
		JSONArray ou = new JSONArray();
		for (JSONObject p : page(r, people)) {
			JSONObject out = new JSONObject();
			for (String key : PERSON_KEYS) {
				out.put(key, p.optString(key));
			}
			if (!p.has("organization")) {
				out.put("organization", n.enterprise().getString("Name"));
			}
			if (!p.has("department") && n.node() != n.enterprise()) {
				out.put("department", n.node().getString("Name"));
			}
			ou.put(out.put("strEnterpriseId", n.enterprise().getString("enterpriseid"))
					.put("departmentFullId", n.node().getString("fullid")).put("curDepName", n.node().getString("Name")));
		}
		return StandInServer.ret(0, null).put("ou", ou).put("total", people.size());
	}
}
