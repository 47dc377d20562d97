// Stands in for the app's backend server logic: the REST endpoints under /support/ as the app's
// callers use them (/work/shared/server.md sections 3 and 4, ids A1..J4 below), working on the
// tables of Store. "me" is the account whose key (app_key) came with the request.
package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import server.BackendServer.Halt;
import server.BackendServer.Req;
import server.BackendServer.Resp;

import static server.Store.copy;
import static server.Store.obj;
import static server.Store.same;

/**
 * Registers handlers with BackendServer by HTTP method and path pattern, and each handler reads or
 * changes the JSONObject rows of Store's tables in place, answering with a JSON object or array, a
 * plain string, or a Resp when the status is not 200. Most handlers first find the caller through
 * me(), which looks up the account whose appKey equals the request's key and halts with 401 when
 * there is none. Other failures are thrown as Halt with a status and an optional body. The sign-in
 * paths set issuedKey on the request to that account's appKey. Shared helpers turn rows into the
 * response shapes. kind() folds type codes into posts (0/1), notices (2/3) and leaves (4), so
 * likes and replies attach to the right table. page() sorts newest first and returns at most ten
 * items, only those older than postTime when inversion is 1.
 */
final class Api {

    private static final Pattern PHONE = Pattern.compile("^(1[2-9]\\d)\\d{8}$");
    private static final int PAGE = 10;
    private static final String[] CONTACT = {"userName", "nickName", "picture", "phoneNumber", "sex", "age",
            "birthday", "signature", "email", "address", "status"};

    private final Store db;
    private final Random random = new Random();

    Api(Store db) {
        this.db = db;
    }

    void routes(BackendServer s) {
        // A. account, session, misc
        s.on("POST", "ua/login", this::login);
        s.on("POST", "ua/logout", this::logout);
        s.on("GET", "auchcode", this::smsCode);
        s.on("GET", "auchcode/validate", this::validate);
        s.on("POST", "ua/activation", this::activation);
        s.on("POST", "ua/v2/activation", this::register);
        s.on("POST", "ua/resetpwd", this::resetPassword);
        s.on("POST", "device", this::device);
        s.on("POST", "report", this::report);
        s.on("GET", "version", r -> db.t("version").get(0));
        s.on("POST", "debug", this::debug);
        // B. user / permissions
        s.on("GET", "user/*", this::user);
        s.on("POST", "user", this::updateUser);
        s.on("POST", "user/relation", this::relation);
        s.on("GET", "init", this::init);
        s.on("GET", "teacher/clazz/group", r -> join(managed(me(r), "C")));
        s.on("GET", "teacher/student", this::teacherStudents);
        // C. contacts
        s.on("GET", "contacts/groups", this::groups);
        s.on("GET", "contacts/alias", this::aliases);
        s.on("POST", "contacts/alias", this::setAlias);
        s.on("DELETE", "contacts/alias/*", this::deleteAlias);
        // D. family invitations
        s.on("POST", "invite", this::invite);
        s.on("POST", "invite/agree/*", this::agree);
        // E. babies / classes
        s.on("POST", "baby/focus/*", this::follow);
        s.on("DELETE", "baby/focus/*", this::unfollow);
        s.on("POST", "baby/enter/clazz", this::enterClass);
        s.on("DELETE", "baby/exit/clazz/*", this::exitClass);
        s.on("POST", "baby/update", this::updateStudent);
        s.on("GET", "undecided/message", this::undecided);
        s.on("POST", "undecided/message/merge", this::merge);
        // F. feeds, posts, likes, replies
        s.on("GET", "homepage/notices", r -> notices(r, 2));
        s.on("GET", "homepage/cookbook", r -> notices(r, 3));
        s.on("GET", "homepage/works", r -> feed(r, 1));
        s.on("GET", "homepage/show", r -> feed(r, 0));
        s.on("GET", "v2/show", this::thread);
        s.on("GET", "v2/show/*", r -> post(found(db.one("posts", "id", r.seg(2)), authed(r))));
        s.on("GET", "notice/*", r -> notice(found(db.one("notices", "id", r.seg(1)), authed(r))));
        s.on("POST", "v2/show", r -> publish(r, false));
        s.on("POST", "notice", r -> publish(r, true));
        s.on("DELETE", "notice/*", r -> delete(r, "notices"));
        s.on("DELETE", "show/*", r -> delete(r, "posts"));
        s.on("POST", "v2/like", this::like);
        s.on("DELETE", "like/*", r -> remove(r, "likes"));
        s.on("POST", "v2/reply", this::reply);
        s.on("DELETE", "reply/*", r -> remove(r, "replies"));
        s.on("GET", "focus/message", this::focusMessages);
        // G. reminds
        s.on("GET", "remind", this::reminds);
        s.on("POST", "remind", this::createRemind);
        s.on("PUT", "remind/*", this::answerRemind);
        s.on("DELETE", "remind/*", this::rejectRemind);
        // H. leaves
        s.on("GET", "leave", this::leaves);
        s.on("POST", "leave", this::applyLeave);
        s.on("PUT", "leave/*", this::decideLeave);
        s.on("POST", "leave/reply", this::leaveReply);
        // I. schedule / attendance
        s.on("GET", "lesson", this::lessons);
        s.on("GET", "lesson/*", this::lessons);
        s.on("GET", "attendance/lesson/*", this::attendance);
        s.on("PUT", "attendance", this::updateAttendance);
        s.on("POST", "attendance", this::recordAttendance);
        // J. public accounts (J4 "GET wmp" is the path server.md suggests for the missing list caller)
        s.on("POST", "wmp/*", this::followWmp);
        s.on("DELETE", "wmp/*", this::unfollowWmp);
        s.on("GET", "wmp/articles", this::articles);
        s.on("GET", "wmp", this::publicAccounts);
    }

    // ---------------------------------------------------------------- A. account, session, misc

    /** A1: 404 unknown, 423 not activated (body: the contact), 400 wrong password. */
    private Object login(Req r) {
        JSONObject a = byLogin(r.str("username"));
        if (a == null) {
            throw new Halt(404, null);
        }
        if (!a.getBooleanValue("activated")) {
            throw new Halt(423, contact(a));
        }
        if (!r.str("password").equalsIgnoreCase(a.getString("passwordMd5"))) {
            throw new Halt(400, null);
        }
        return signedIn(r, a);
    }

    /** A2: unbinds the device (its deviceToken here is the deviceId it sent in A8); the account key stays valid. */
    private Object logout(Req r) {
        db.t("devices").removeIf(d -> same(d.get("deviceId"), r.str("deviceToken")));
        return "OK";
    }

    /** A3: type 0 registration code (406 if registered), type 1 reset code (409 if not). */
    private Object smsCode(Req r) {
        String phone = r.str("account");
        if (!PHONE.matcher(phone).matches()) {
            throw new Halt(400, null);
        }
        JSONObject a = byLogin(phone);
        boolean registered = a != null && a.getBooleanValue("activated");
        boolean reset = r.str("type").equals("1");
        if (reset != registered) {
            throw new Halt(reset ? 409 : 406, null);
        }
        String code = String.format("%06d", random.nextInt(1000000));
        db.smsCodes.put(phone, code);
        System.out.println("[backend] SMS code for " + phone + ": " + code);
        return "OK";
    }

    /** A4: trades a right SMS code for a validateCode (sent back by A5/A7 as a header). */
    private Object validate(Req r) {
        String phone = r.str("account");
        String code = db.smsCodes.get(phone);
        if (code == null || !code.equals(r.str("smsCode"))) {
            throw new Halt(400, null);
        }
        db.smsCodes.remove(phone);
        String validateCode = UUID.randomUUID().toString().replace("-", "");
        db.validateCodes.put(phone, validateCode);
        JSONObject a = byLogin(phone);
        String name = a == null || a.getString("userName").isEmpty() ? "\u4f5a\u540d" : a.getString("userName"); // "anonymous"
        return obj("validateCode", validateCode, "userName", name);
    }

    /** A5 */
    private Object activation(Req r) {
        String phone = r.str("mobileNo");
        checkValidateCode(r, phone);
        return activate(r, phone, r.str("username"), r.str("password"));
    }

    /** A6: 400 bad phone, 401 wrong SMS code. */
    private Object register(Req r) {
        String phone = r.str("mobileNo");
        if (!PHONE.matcher(phone).matches()) {
            throw new Halt(400, null);
        }
        String code = db.smsCodes.get(phone);
        if (code == null || !code.equals(r.str("smsCode"))) {
            throw new Halt(401, null);
        }
        db.smsCodes.remove(phone);
        return activate(r, phone, r.str("username"), r.str("password"));
    }

    /** A7 */
    private Object resetPassword(Req r) {
        String phone = r.str("mobileNo");
        JSONObject a = byLogin(phone);
        if (a == null) {
            throw new Halt(400, null);
        }
        checkValidateCode(r, phone);
        a.put("passwordMd5", r.str("password"));
        return signedIn(r, a);
    }

    /** A8: stores the device of the calling account (0 without a key). */
    private Object device(Req r) {
        JSONObject d = new JSONObject();
        d.putAll(r.params);
        d.put("userId", optionalMe(r));
        db.t("devices").removeIf(x -> same(x.get("deviceToken"), r.str("deviceToken")));
        db.add("devices", d);
        return "OK";
    }

    /** A9 */
    private Object report(Req r) {
        JSONObject d = new JSONObject();
        d.putAll(r.params);
        d.put("userId", me(r));
        db.add("reports", d);
        return "OK";
    }

    /** A11: a crash report in the multipart part "file". */
    private Object debug(Req r) {
        byte[] file = r.files.get("file");
        db.add("debugReports", obj("userId", optionalMe(r), "createTime", now(),
                "content", file == null ? "" : new String(file, BackendServer.UTF8)));
        return "OK";
    }

    private void checkValidateCode(Req r, String phone) {
        String expected = db.validateCodes.get(phone);
        if (expected == null || !expected.equals(r.header("validateCode"))) {
            throw new Halt(400, null);
        }
        db.validateCodes.remove(phone);
    }

    /** Creates the account (or activates a pre-created one) and signs it in. */
    private Object activate(Req r, String phone, String name, String passwordMd5) {
        JSONObject a = byLogin(phone);
        if (a == null) {
            a = db.add("accounts", obj("account", phone, "phoneNumber", phone, "userName", "", "nickName", "",
                    "picture", "", "sex", -1, "age", 0, "birthday", "", "signature", "", "email", "",
                    "address", "", "status", 0, "pictureWall", "", "point", 0));
            a.put("appKey", Store.keyOf(a.getLongValue("id")));
        }
        a.put("activated", true);
        a.put("passwordMd5", passwordMd5);
        if (!name.isEmpty()) {
            a.put("userName", name);
        }
        return signedIn(r, a);
    }

    private JSONObject signedIn(Req r, JSONObject a) {
        r.issuedKey = a.getString("appKey");
        JSONObject o = contact(a);
        o.put("accountId", a.get("id"));
        o.put("pictureWall", a.get("pictureWall"));
        return o;
    }

    // ---------------------------------------------------------------- B. user / permissions

    /** B1 */
    private Object user(Req r) {
        long me = me(r);
        return userInfo(found(db.one("accounts", "id", r.seg(1)), me), me);
    }

    /** B2: one field of me; answers the change time. */
    private Object updateUser(Req r) {
        JSONObject a = account(me(r));
        for (String k : new String[]{"userName", "nickName", "signature", "email", "address", "birthday", "picture"}) {
            if (r.has(k)) {
                a.put(k, r.str(k));
            }
        }
        for (String k : new String[]{"age", "sex"}) {
            if (r.has(k)) {
                a.put(k, r.intv(k));
            }
        }
        return String.valueOf(now());
    }

    /** B3: my relation to a child (returned as its appellation). */
    private Object relation(Req r) {
        long me = me(r);
        JSONObject f = db.one("focus", "userId", me, "studentId", r.lng("studentId"));
        if (f == null) {
            f = db.add("focus", obj("userId", me, "studentId", r.lng("studentId")));
        }
        f.put("relation", r.str("relation"));
        return "OK";
    }

    /** B4 */
    private Object init(Req r) {
        long me = me(r);
        return obj("familyManagerGroupIds", join(managed(me, "F")), "classManagerGroupIds", join(managed(me, "C")));
    }

    /** B6: the classes I manage with their students. */
    private Object teacherStudents(Req r) {
        long me = me(r);
        JSONArray out = new JSONArray();
        for (long gid : managed(me, "C")) {
            JSONObject c = classOfGroup(gid);
            if (c == null) {
                continue;
            }
            JSONObject sc = studentClass(c);
            JSONArray students = new JSONArray();
            for (JSONObject e : db.where("enrollments", "classId", c.get("id"))) {
                JSONObject s = db.one("students", "id", e.get("studentId"));
                if (s != null) {
                    students.add(student(s, me));
                }
            }
            sc.put("students", students);
            out.add(sc);
        }
        return out;
    }

    /** Group ids where I manage: class groups as T/M/H, family groups as M/H. */
    private List<Long> managed(long me, String groupType) {
        List<Long> out = new ArrayList<>();
        for (JSONObject m : db.where("members", "accountId", me)) {
            JSONObject g = db.one("groups", "id", m.get("groupId"));
            String t = m.getString("typeInGroup");
            boolean manager = t.equals("M") || t.equals("H") || (groupType.equals("C") && t.equals("T"));
            if (g != null && g.getString("groupType").equals(groupType) && manager) {
                out.add(g.getLongValue("id"));
            }
        }
        return out;
    }

    private JSONObject userInfo(JSONObject a, long me) {
        JSONObject u = contact(a);
        u.put("point", a.getIntValue("point"));
        JSONArray students = new JSONArray();
        for (JSONObject f : db.where("focus", "userId", a.get("id"))) {
            JSONObject s = db.one("students", "id", f.get("studentId"));
            if (s != null) {
                students.add(student(s, me));
            }
        }
        return obj("user", u, "students", students);
    }

    // ---------------------------------------------------------------- C. contacts

    /** C1: every group I am in, with all members (the client deletes what is not listed). */
    private Object groups(Req r) {
        JSONArray out = new JSONArray();
        for (long gid : myGroups(me(r))) {
            JSONObject g = db.one("groups", "id", gid);
            JSONObject o = copy(g, "id", "name", "description", "groupType", "relationId", "isUserdefined", "schoolId");
            JSONObject school = db.one("schools", "id", g.get("schoolId"));
            if (school != null) {
                o.put("organizationSimpleName", school.get("simpleName"));
            }
            JSONArray members = new JSONArray();
            List<String> ids = new ArrayList<>();
            for (JSONObject m : db.where("members", "groupId", gid)) {
                JSONObject a = account(m.getLongValue("accountId"));
                if (a != null) {
                    JSONObject c = contact(a);
                    c.put("typeInGroup", m.get("typeInGroup"));
                    members.add(c);
                    ids.add(String.valueOf(a.get("id")));
                }
            }
            o.put("memberIds", String.join(",", ids));
            o.put("members", members);
            out.add(o);
        }
        return out;
    }

    /** C2 */
    private Object aliases(Req r) {
        JSONArray out = new JSONArray();
        for (JSONObject a : db.where("aliases", "authId", me(r))) {
            out.add(copy(a, "id", "authId", "targetAuthId", "alias", "createTime"));
        }
        return out;
    }

    /** C3 */
    private Object setAlias(Req r) {
        long me = me(r);
        JSONObject a = db.one("aliases", "authId", me, "targetAuthId", r.lng("targetAuthId"));
        if (a == null) {
            a = db.add("aliases", obj("authId", me, "targetAuthId", r.lng("targetAuthId")));
        }
        a.put("alias", r.str("alias"));
        a.put("createTime", now());
        return new JSONObject();
    }

    /** C4 */
    private Object deleteAlias(Req r) {
        long me = me(r);
        db.t("aliases").removeIf(a -> same(a.get("authId"), me) && same(a.get("targetAuthId"), r.seg(2)));
        return new JSONObject();
    }

    // ---------------------------------------------------------------- D. family invitations

    /** D1: 200 id (receiver registered), 201 id (not registered), 304 already in my family. */
    private Object invite(Req r) {
        JSONObject a = account(me(r));
        long me = a.getLongValue("id");
        String phone = r.str("receiverPhoneNumber");
        JSONObject receiver = byLogin(phone);
        if (receiver != null) {
            for (long gid : myGroups(me)) {
                if (db.one("groups", "id", gid, "groupType", "F") != null
                        && db.one("members", "groupId", gid, "accountId", receiver.get("id")) != null) {
                    throw new Halt(304, null);
                }
            }
        }
        JSONObject rec = db.add("invites", obj("initiatorAuthId", me, "initiatorUsername", r.str("initiatorUsername"),
                "initiatorPhoneNumber", a.get("phoneNumber"), "initiatorIcon", a.get("picture"),
                "receiverPhoneNumber", phone, "createTime", now(), "status", 0, "note", r.str("note"), "type", 0));
        String id = String.valueOf(rec.get("id"));
        return receiver != null && receiver.getBooleanValue("activated") ? id : new Resp(201, id);
    }

    /** D2: puts me into the initiator's family group (made if they have none). */
    private Object agree(Req r) {
        long me = me(r);
        JSONObject rec = found(db.one("invites", "id", r.seg(2)), null);
        JSONObject initiator = found(account(rec.getLongValue("initiatorAuthId")), null);
        long initiatorId = initiator.getLongValue("id");
        rec.put("status", 3);
        Long family = null;
        for (JSONObject m : db.where("members", "accountId", initiatorId)) {
            if (db.one("groups", "id", m.get("groupId"), "groupType", "F") != null
                    && (family == null || m.getString("typeInGroup").equals("M"))) {
                family = m.getLongValue("groupId");
            }
        }
        if (family == null) {
            family = db.add("groups", obj("name", initiator.getString("userName") + "\u7684\u5bb6", // "<name>'s family"
                    "description", "", "groupType", "F", "relationId", "", "isUserdefined", "0", "schoolId", 0))
                    .getLongValue("id");
            db.add("members", obj("groupId", family, "accountId", initiatorId, "typeInGroup", "M"));
        }
        if (db.one("members", "groupId", family, "accountId", me) == null) {
            db.add("members", obj("groupId", family, "accountId", me, "typeInGroup", "N"));
        }
        return userInfo(initiator, me);
    }

    // ---------------------------------------------------------------- E. babies / classes

    /** E1 */
    private Object follow(Req r) {
        long me = me(r);
        long sid = found(db.one("students", "id", r.seg(2)), null).getLongValue("id");
        if (db.one("focus", "userId", me, "studentId", sid) == null) {
            db.add("focus", obj("userId", me, "studentId", sid, "relation", "unknown"));
        }
        return new JSONArray();
    }

    /** E2: also leaves (as a parent) the classes of that child no other followed child is in. */
    private Object unfollow(Req r) {
        long me = me(r);
        long sid = r.seg(2);
        db.t("focus").removeIf(f -> same(f.get("userId"), me) && same(f.get("studentId"), sid));
        for (JSONObject e : db.where("enrollments", "studentId", sid)) {
            boolean kept = false;
            for (JSONObject f : db.where("focus", "userId", me)) {
                kept |= db.one("enrollments", "studentId", f.get("studentId"), "classId", e.get("classId")) != null;
            }
            JSONObject g = classGroup(e.get("classId"));
            if (!kept && g != null) {
                db.t("members").removeIf(m -> same(m.get("groupId"), g.get("id")) && same(m.get("accountId"), me)
                        && same(m.get("typeInGroup"), "N"));
            }
        }
        return new JSONObject();
    }

    /** E3: joins me (N) to the class groups of the given class ids. */
    private Object enterClass(Req r) {
        long me = me(r);
        for (String classId : r.str("clazzIds").split(",")) {
            JSONObject g = classGroup(classId.trim());
            if (g != null && db.one("members", "groupId", g.get("id"), "accountId", me) == null) {
                db.add("members", obj("groupId", g.get("id"), "accountId", me, "typeInGroup", "N"));
            }
        }
        return new JSONObject();
    }

    /** E4: a plain 200, which the app's handler takes as its success. */
    private Object exitClass(Req r) {
        long me = me(r);
        JSONObject g = found(classGroup(r.segs[3]), null);
        db.t("members").removeIf(m -> same(m.get("groupId"), g.get("id")) && same(m.get("accountId"), me));
        return "OK";
    }

    /** E5: one field of a child ("name" is its userName). */
    private Object updateStudent(Req r) {
        me(r);
        JSONObject s = found(db.one("students", "id", r.lng("id")), null);
        for (String k : new String[]{"picture", "birthday"}) {
            if (r.has(k)) {
                s.put(k, r.str(k));
            }
        }
        for (String k : new String[]{"age", "sex"}) {
            if (r.has(k)) {
                s.put(k, r.intv(k));
            }
        }
        if (r.has("name")) {
            s.put("userName", r.str("name"));
        }
        return "OK";
    }

    /** E6 */
    private Object undecided(Req r) {
        long me = me(r);
        JSONArray out = new JSONArray();
        for (JSONObject m : db.where("undecidedMessages", "ownerId", me)) {
            JSONObject o = copy(m, "id", "status", "read", "schoolName", "className");
            JSONObject s = db.one("students", "id", m.get("undecidedStudentId"));
            o.put("undecidedStudent", s == null ? null : student(s, me));
            JSONArray alike = new JSONArray();
            for (Object id : m.getJSONArray("sameNameStudentIds")) {
                JSONObject x = db.one("students", "id", id);
                if (x != null) {
                    alike.add(student(x, me));
                }
            }
            o.put("sameNameStudents", alike);
            out.add(o);
        }
        return out;
    }

    /** E7: merges the listed children into the last one (the undecided one), which I then follow, and closes the message. */
    private Object merge(Req r) {
        long me = me(r);
        String[] ids = r.str("studentIds").split(",");
        long keep = Long.parseLong(ids[ids.length - 1].trim());
        for (int i = 0; i < ids.length - 1; i++) {
            long from = Long.parseLong(ids[i].trim());
            if (from == keep) {
                continue;
            }
            for (String[] t : new String[][]{{"enrollments", "classId"}, {"focus", "userId"}}) {
                for (JSONObject row : db.where(t[0], "studentId", from)) {
                    if (db.one(t[0], "studentId", keep, t[1], row.get(t[1])) != null) {
                        db.t(t[0]).remove(row);
                    } else {
                        row.put("studentId", keep);
                    }
                }
            }
            for (String t : new String[]{"leaveRels", "attendance"}) {
                for (JSONObject row : db.where(t, "studentId", from)) {
                    row.put("studentId", keep);
                }
            }
            db.t("students").removeIf(s -> same(s.get("id"), from));
        }
        if (db.one("focus", "userId", me, "studentId", keep) == null) {
            db.add("focus", obj("userId", me, "studentId", keep, "relation", "unknown"));
        }
        JSONObject m = found(db.one("undecidedMessages", "id", r.lng("messageId")), null);
        m.put("status", 2);
        m.put("read", true);
        return "OK";
    }

    // ---------------------------------------------------------------- F. feeds, posts, likes, replies

    /** F1/F2: notices (type 2) or cookbook (type 3) sent to my groups, deleted ones as status -1. */
    private Object notices(Req r, int type) {
        Set<Long> mine = myGroups(me(r));
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject n : db.where("notices", "type", type)) {
            if (meets(n, mine)) {
                out.add(notice(n));
            }
        }
        return page(out, "postTime", r);
    }

    /** F3/F4: one IndexShow per thread of this type started in my groups (or a given class / child). */
    private Object feed(Req r, int type) {
        Set<Long> groups = myGroups(me(r));
        if (!r.str("clazzGroupId").isEmpty()) {
            groups = Collections.singleton(r.lng("clazzGroupId"));
        } else if (!r.str("studentId").isEmpty()) {
            groups = new LinkedHashSet<>();
            for (JSONObject e : db.where("enrollments", "studentId", r.lng("studentId"))) {
                JSONObject g = classGroup(e.get("classId"));
                if (g != null) {
                    groups.add(g.getLongValue("id"));
                }
            }
        }
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject lead : db.where("posts", "type", type, "isMainBabyshow", 0)) {
            if (meets(lead, groups)) {
                out.add(indexShow(lead));
            }
        }
        return page(out, "postTime", r);
    }

    /** F5: a page of a thread's participant posts, plus its lead post. */
    private Object thread(Req r) {
        me(r);
        JSONObject lead = found(db.one("posts", "id", r.lng("mainBabyshowId")), new JSONObject());
        List<JSONObject> subs = new ArrayList<>();
        for (JSONObject p : db.where("posts", "mainBabyshowId", lead.get("id"), "isMainBabyshow", 1)) {
            subs.add(post(p));
        }
        return obj("subShow", page(subs, "postTime", r), "landlord", post(lead));
    }

    /** F8: answers "id,threadId" for posts, "id" for notices; a repeated sameFlag gives the same post. */
    private Object publish(Req r, boolean isNotice) {
        JSONObject a = account(me(r));
        String table = isNotice ? "notices" : "posts";
        JSONObject p = db.one(table, "postUserid", a.get("id"), "sameFlag", r.lng("sameFlag"));
        if (p == null) {
            p = obj("id", db.newId(), "type", r.intv("type"), "title", r.str("title"), "content", r.str("content"),
                    "postUserid", a.get("id"), "postTime", now(), "status", 0, "sameFlag", r.lng("sameFlag"),
                    "postUsername", r.str("postUsername").isEmpty() ? a.get("userName") : r.str("postUsername"),
                    "groupIds", ids(r.str("groupids")), "share", null);
            JSONArray atts = new JSONArray();
            for (int i = 0; r.has("atts[" + i + "].url"); i++) {
                atts.add(obj("id", db.newId(), "url", r.str("atts[" + i + "].url"),
                        "previewUrl", r.str("atts[" + i + "].previewUrl")));
            }
            p.put("attachments", atts);
            if (r.has("share.url")) {
                p.put("share", obj("id", db.newId(), "url", r.str("share.url"), "title", r.str("share.title"),
                        "author", "", "briefContent", "", "coverImage", "", "craeteTime", now()));
            }
            if (!isNotice) {
                long main = r.lng("mainBabyshowId");
                p.put("isMainBabyshow", main > 0 ? 1 : 0);
                p.put("mainBabyshowId", main > 0 ? found(db.one("posts", "id", main), null).get("mainBabyshowId") : p.get("id"));
            }
            db.add(table, p);
        }
        return isNotice ? String.valueOf(p.get("id")) : p.get("id") + "," + p.get("mainBabyshowId");
    }

    /** F9/F10: marks the notice or post deleted (status -1). */
    private Object delete(Req r, String table) {
        me(r);
        found(db.one(table, "id", r.seg(1)), null).put("status", -1);
        return "OK";
    }

    /** F12/F14 */
    private Object remove(Req r, String table) {
        me(r);
        db.t(table).removeIf(x -> same(x.get("id"), r.seg(1)));
        return new JSONArray();
    }

    /** F11: one like per user and item; answers its id and tells the item's poster. */
    private Object like(Req r) {
        long me = me(r);
        long relationId = r.lng("relationId");
        int type = r.intv("type");
        for (JSONObject l : db.where("likes", "relationId", relationId, "likeUserid", me)) {
            if (kind(l.getIntValue("type")) == kind(type)) {
                return String.valueOf(l.get("id"));
            }
        }
        JSONObject l = db.add("likes", obj("relationId", relationId, "type", type, "likeUsername", r.str("likeUsername"),
                "likeUserid", me, "likeTime", now(), "status", 0));
        tell(owner(relationId, type), l, true);
        return String.valueOf(l.get("id"));
    }

    /** F13: answers the reply id and tells the item's poster and the @-user. */
    private Object reply(Req r) {
        long me = me(r);
        JSONObject rep = db.add("replies", obj("content", r.str("content"), "relationId", r.lng("relationId"),
                "type", r.intv("type"), "replyUsername", r.str("replyUsername"), "replyUserid", me, "replyTime", now(),
                "atUsername", r.str("atUsername"), "atUserid", r.lng("atUserid"), "status", 0));
        long owner = owner(r.lng("relationId"), r.intv("type"));
        tell(owner, rep, false);
        if (r.lng("atUserid") != owner) {
            tell(r.lng("atUserid"), rep, false);
        }
        return String.valueOf(rep.get("id"));
    }

    /** F15: likes/replies on my things since postTime; memberOf = my login name (the app filters on it). */
    private Object focusMessages(Req r) {
        JSONObject a = account(me(r));
        JSONArray out = new JSONArray();
        for (JSONObject m : db.where("focusMessages", "ownerId", a.get("id"))) {
            if (m.getLongValue("replyTime") > r.lng("postTime")) {
                JSONObject o = copy(m, "id", "replyId", "isLike", "relationId", "type", "content", "replyUserid",
                        "replyUsername", "replyUserIcon", "replyTime", "atUserid", "atUsername", "postUserid",
                        "postUsername", "brief", "briefImage", "status");
                o.put("memberOf", a.get("account"));
                out.add(o);
            }
        }
        return out;
    }

    private void tell(long to, JSONObject act, boolean isLike) {
        long from = act.getLongValue(isLike ? "likeUserid" : "replyUserid");
        if (to <= 0 || to == from) {
            return;
        }
        JSONObject sub = subject(act.getLongValue("relationId"), act.getIntValue("type"));
        JSONArray atts = sub == null ? null : sub.getJSONArray("attachments");
        JSONObject poster = account(owner(sub));
        db.add("focusMessages", obj("ownerId", to, "replyId", act.get("id"), "isLike", isLike,
                "relationId", act.get("relationId"), "type", act.get("type"),
                "content", isLike ? "" : act.get("content"), "replyUserid", from,
                "replyUsername", act.get(isLike ? "likeUsername" : "replyUsername"), "replyUserIcon", icon(from),
                "replyTime", act.get(isLike ? "likeTime" : "replyTime"), "atUserid", act.getLongValue("atUserid"),
                "atUsername", isLike ? "" : act.get("atUsername"), "postUserid", owner(sub),
                "postUsername", poster == null ? "" : poster.get("userName"),
                "brief", sub == null ? "" : sub.getString("content"),
                "briefImage", atts == null || atts.isEmpty() ? "" : atts.getJSONObject(0).get("previewUrl"),
                "status", 0));
    }

    // ---------------------------------------------------------------- G. reminds

    /** G1: reminds I created or am asked by. */
    private Object reminds(Req r) {
        long me = me(r);
        JSONArray out = new JSONArray();
        for (JSONObject rem : db.t("reminds")) {
            List<JSONObject> rels = db.where("remindRels", "remindId", rem.get("id"));
            boolean mine = same(rem.get("createAuthId"), me);
            JSONArray relJson = new JSONArray();
            for (JSONObject rel : rels) {
                mine |= same(rel.get("remindAuthId"), me);
                relJson.add(copy(rel, "id", "remindId", "remindAuthId", "status"));
            }
            if (mine) {
                JSONObject o = copy(rem, "id", "subjectId", "type", "createAuthId", "createTime", "remindTime", "note");
                o.put("rels", relJson);
                o.put("subject", subjectJson(rem.getLongValue("subjectId"), rem.getIntValue("type")));
                out.add(o);
            }
        }
        return out;
    }

    /** G2: my own rel starts accepted (1), the others unanswered (0). */
    private Object createRemind(Req r) {
        long me = me(r);
        JSONObject rem = db.add("reminds", obj("subjectId", r.lng("subjectId"), "type", r.intv("type"),
                "createAuthId", me, "createTime", now(), "remindTime", r.lng("remindTimeLong"), "note", r.str("note")));
        for (Object x : ids(r.str("auths"))) {
            long id = (Long) x;
            db.add("remindRels", obj("remindId", rem.get("id"), "remindAuthId", id, "status", id == me ? 1 : 0));
        }
        return String.valueOf(rem.get("id"));
    }

    /** G3 (no params: accept, 1) / G4 (status=2: the alarm went off). */
    private Object answerRemind(Req r) {
        JSONObject rel = db.one("remindRels", "remindId", r.seg(1), "remindAuthId", me(r));
        if (rel != null) {
            rel.put("status", r.has("status") ? r.intv("status") : 1);
        }
        return "OK";
    }

    /** G5: I reject (-1); the creator without a rel of their own cancels it for all. */
    private Object rejectRemind(Req r) {
        long me = me(r);
        JSONObject rem = found(db.one("reminds", "id", r.seg(1)), null);
        for (JSONObject rel : db.where("remindRels", "remindId", rem.get("id"))) {
            if (same(rel.get("remindAuthId"), me) || (same(rem.get("createAuthId"), me)
                    && db.one("remindRels", "remindId", rem.get("id"), "remindAuthId", me) == null)) {
                rel.put("status", -1);
            }
        }
        return "OK";
    }

    private JSONObject subjectJson(long id, int type) {
        JSONObject s = subject(id, type);
        if (s == null) {
            return obj("title", "", "content", "", "postUserid", 0, "postUsername", "", "postTime", 0, "status", -1,
                    "share", null, "attachments", new JSONArray());
        }
        JSONObject o = copy(s, "title", "content", "postUserid", "postUsername", "postTime", "status");
        o.put("share", share(s, true));
        o.put("attachments", attachments(s, kind(type) == 2));
        return o;
    }

    // ---------------------------------------------------------------- H. leaves

    /** H1: leaves I applied for, for children I follow, or sent to me as teacher. */
    private Object leaves(Req r) {
        long me = me(r);
        JSONArray out = new JSONArray();
        for (JSONObject l : db.t("leaves")) {
            boolean mine = same(l.get("createAuthId"), me);
            for (JSONObject rel : db.where("leaveRels", "leaveId", l.get("id"))) {
                mine |= same(rel.get("teacherId"), me)
                        || db.one("focus", "userId", me, "studentId", rel.get("studentId")) != null;
            }
            if (mine) {
                out.add(leave(l));
            }
        }
        return out;
    }

    /** H2: one rel per chosen teacher; answers the new leave. */
    private Object applyLeave(Req r) {
        long me = me(r);
        JSONObject l = db.add("leaves", obj("absentType", r.intv("absentType"), "remark", r.str("remark"),
                "startTime", r.lng("startTimeLong"), "endTime", r.lng("endTimeLong"), "createTime", now(),
                "status", 0, "createAuthId", me));
        for (int i = 0; r.has("rels[" + i + "].studentId"); i++) {
            String p = "rels[" + i + "].";
            db.add("leaveRels", obj("leaveId", l.get("id"), "studentId", r.lng(p + "studentId"),
                    "teacherId", r.lng(p + "teacherId"), "classId", r.lng(p + "classId"),
                    "schoolId", r.lng(p + "schoolId"), "status", 0, "operateAuthId", me));
        }
        return leave(l);
    }

    /** H3: status (1 approve, 2 reject) of the rels addressed to me. */
    private Object decideLeave(Req r) {
        long me = me(r);
        found(db.one("leaves", "id", r.seg(1)), null);
        for (JSONObject rel : db.where("leaveRels", "leaveId", r.seg(1), "teacherId", me)) {
            rel.put("status", r.intv("status"));
        }
        return "OK";
    }

    /** H4: a reply of type 4 on the leave. */
    private Object leaveReply(Req r) {
        long me = me(r);
        found(db.one("leaves", "id", r.lng("relationId")), null);
        JSONObject rep = db.add("replies", obj("content", r.str("content"), "relationId", r.lng("relationId"),
                "type", 4, "replyUsername", r.str("replyUsername"), "replyUserid", me, "replyTime", now(),
                "atUsername", "", "atUserid", r.lng("atUserid"), "status", 0));
        return String.valueOf(rep.get("id"));
    }

    private JSONObject leave(JSONObject l) {
        JSONObject o = copy(l, "id", "absentType", "remark", "startTime", "endTime", "createTime", "status");
        JSONArray rels = new JSONArray();
        for (JSONObject rel : db.where("leaveRels", "leaveId", l.get("id"))) {
            JSONObject x = copy(rel, "leaveId", "studentId", "teacherId", "classId", "schoolId", "status", "operateAuthId");
            x.put("relId", rel.get("id"));
            JSONObject s = db.one("students", "id", rel.get("studentId"));
            x.put("studentName", s == null ? "" : s.get("userName"));
            x.put("studentIcon", s == null ? "" : s.get("picture"));
            rels.add(x);
        }
        o.put("rels", rels);
        o.put("replys", replies(l.getLongValue("id"), 4));
        return o;
    }

    // ---------------------------------------------------------------- I. schedule / attendance

    /** I1: courses of the classes I manage (lesson) or of a child (lesson/{studentId}), lessons in [beginDate, endDate]. */
    private Object lessons(Req r) throws Exception {
        long me = me(r);
        List<Object> classIds = new ArrayList<>();
        if (r.segs.length > 1) {
            for (JSONObject e : db.where("enrollments", "studentId", r.seg(1))) {
                classIds.add(e.get("classId"));
            }
        } else {
            for (long gid : managed(me, "C")) {
                JSONObject c = classOfGroup(gid);
                if (c != null) {
                    classIds.add(c.get("id"));
                }
            }
        }
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        long from = r.str("beginDate").isEmpty() ? Long.MIN_VALUE : day.parse(r.str("beginDate")).getTime();
        long to = Long.MAX_VALUE;
        if (!r.str("endDate").isEmpty()) {
            Calendar c = Calendar.getInstance();
            c.setTime(day.parse(r.str("endDate")));
            c.add(Calendar.DATE, 1);
            to = c.getTimeInMillis();
        }
        JSONArray out = new JSONArray();
        for (JSONObject course : db.t("courses")) {
            boolean inRange = course.getLongValue("startDate") < to && course.getLongValue("finishDate") >= from;
            if (!inRange || !classIds.stream().anyMatch(id -> same(id, course.get("clazzId")))) {
                continue;
            }
            JSONObject o = copy(course, "id", "name", "intro", "clazzId", "startDate", "finishDate");
            JSONObject c = db.one("classes", "id", course.get("clazzId"));
            o.put("clazzName", c == null ? "" : c.get("className"));
            JSONArray extras = new JSONArray();
            for (JSONObject l : db.where("lessons", "courseId", course.get("id"))) {
                long date = l.getLongValue("lessonDate");
                if (date >= from && date < to) {
                    JSONObject x = copy(l, "id", "lessonDate", "beginTime", "endTime", "address");
                    x.put("lessonName", course.get("name"));
                    JSONArray teachers = new JSONArray();
                    for (Object tid : l.getJSONArray("teacherIds")) {
                        JSONObject t = account(((Number) tid).longValue());
                        teachers.add(obj("accountId", tid, "userName", t == null ? "" : t.get("userName")));
                    }
                    x.put("teachers", teachers);
                    extras.add(x);
                }
            }
            o.put("extras", extras);
            out.add(o);
        }
        return out;
    }

    /** I2 */
    private Object attendance(Req r) {
        me(r);
        JSONArray out = new JSONArray();
        for (JSONObject a : db.where("attendance", "lessonExtraId", r.seg(2))) {
            out.add(copy(a, "id", "studentId", "lessonExtraId", "type", "status", "note"));
        }
        return out;
    }

    /** I3: note and status (1 = absence cleared) of a record. */
    private Object updateAttendance(Req r) {
        me(r);
        JSONObject a = found(db.one("attendance", "id", r.lng("id")), null);
        a.put("note", r.str("note"));
        a.put("status", r.intv("status"));
        return new JSONObject();
    }

    /**
     * I4: records an absence (type 0, status 0) of a child at a lesson. With an id it marks that
     * record absent again: the app then sends status=1 too, but shows the child absent (status 0).
     * Answers the id.
     */
    private Object recordAttendance(Req r) {
        me(r);
        JSONObject a;
        if (!r.str("id").isEmpty()) {
            a = found(db.one("attendance", "id", r.lng("id")), null);
            a.put("status", 0);
        } else {
            a = db.one("attendance", "studentId", r.lng("studentId"), "lessonExtraId", r.lng("lessonExtraId"));
            if (a == null) {
                a = db.add("attendance", obj("studentId", r.lng("studentId"), "lessonExtraId", r.lng("lessonExtraId")));
            }
            a.put("type", 0);
            a.put("status", 0);
        }
        a.put("note", r.str("note"));
        return String.valueOf(a.get("id"));
    }

    // ---------------------------------------------------------------- J. public accounts

    /** J1 */
    private Object followWmp(Req r) {
        long me = me(r);
        found(db.one("publicAccounts", "wmpNumber", r.seg(1)), null);
        if (db.one("wmpFollows", "userId", me, "wmpNumber", r.seg(1)) == null) {
            db.add("wmpFollows", obj("userId", me, "wmpNumber", r.seg(1)));
        }
        return new JSONObject();
    }

    /** J2 */
    private Object unfollowWmp(Req r) {
        long me = me(r);
        db.t("wmpFollows").removeIf(f -> same(f.get("userId"), me) && same(f.get("wmpNumber"), r.seg(1)));
        return "OK";
    }

    /** J3 */
    private Object articles(Req r) {
        me(r);
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject a : db.where("articles", "wmpNumber", r.lng("wmpNumber"))) {
            out.add(article(a));
        }
        return page(out, "createDate", r);
    }

    /** J4 */
    private Object publicAccounts(Req r) {
        long me = me(r);
        JSONArray out = new JSONArray();
        for (JSONObject p : db.t("publicAccounts")) {
            Object n = p.get("wmpNumber");
            JSONObject o = copy(p, "wmpNumber", "name", "icon", "description", "address", "telephone");
            o.put("hasFollowed", db.one("wmpFollows", "userId", me, "wmpNumber", n) == null ? 0 : 1);
            o.put("classMateInfo", db.where("wmpFollows", "wmpNumber", n).size() + "\u4f4d\u540c\u5b66\u5173\u6ce8"); // "N classmates follow"
            JSONObject last = null;
            for (JSONObject a : db.where("articles", "wmpNumber", n)) {
                if (last == null || a.getLongValue("createDate") > last.getLongValue("createDate")) {
                    last = a;
                }
            }
            o.put("lastMessage", last == null ? null : article(last));
            out.add(o);
        }
        return out;
    }

    private static JSONObject article(JSONObject a) {
        return copy(a, "id", "title", "summary", "coverPicture", "contentUrl", "createDate", "status");
    }

    // ---------------------------------------------------------------- rendering

    private JSONObject contact(JSONObject a) {
        JSONObject o = copy(a, CONTACT);
        o.put("uniqueId", a.get("id"));
        return o;
    }

    private JSONObject student(JSONObject s, long me) {
        JSONObject o = copy(s, "userName", "picture", "sex", "birthday", "age", "type");
        o.put("uniqueId", s.get("id"));
        JSONObject f = db.one("focus", "userId", me, "studentId", s.get("id"));
        o.put("appellation", f == null ? "unknown" : f.get("relation"));
        JSONArray classes = new JSONArray();
        for (JSONObject e : db.where("enrollments", "studentId", s.get("id"))) {
            JSONObject c = db.one("classes", "id", e.get("classId"));
            if (c != null) {
                classes.add(studentClass(c));
            }
        }
        o.put("studentClass", classes);
        return o;
    }

    private JSONObject studentClass(JSONObject c) {
        JSONObject school = db.one("schools", "id", c.get("schoolId"));
        return obj("classId", c.get("id"), "className", c.get("className"), "schoolId", c.get("schoolId"),
                "school", school == null ? obj("id", c.get("schoolId")) : copy(school, "id", "name", "simpleName"));
    }

    /** BabyshowJSON */
    private JSONObject post(JSONObject p) {
        JSONObject o = copy(p, "id", "type", "title", "content", "postUserid", "postUsername", "postTime", "status",
                "isMainBabyshow", "mainBabyshowId", "sameFlag");
        fill(o, p, false);
        o.put("showCount", alive(db.where("posts", "mainBabyshowId", p.get("mainBabyshowId"))).size());
        return o;
    }

    /** NoticeJSON */
    private JSONObject notice(JSONObject n) {
        JSONObject o = copy(n, "id", "type", "title", "content", "postUserid", "postUsername", "postTime", "status",
                "sameFlag");
        fill(o, n, true);
        return o;
    }

    private void fill(JSONObject o, JSONObject p, boolean isNotice) {
        o.put("postUsericon", icon(p.getLongValue("postUserid")));
        o.put("groups", groupsOf(p));
        o.put("attachments", attachments(p, isNotice));
        o.put("share", share(p, true));
        JSONArray likes = likes(p);
        JSONArray replys = replies(p.getLongValue("id"), p.getIntValue("type"));
        o.put("likes", likes);
        o.put("replys", replys);
        o.put("likeCount", likes.size());
        o.put("replyCount", replys.size());
    }

    /** IndexShowJSON of a thread: latest live post, totals, participants; status -1 once no post is left. */
    private JSONObject indexShow(JSONObject lead) {
        List<JSONObject> thread = db.where("posts", "mainBabyshowId", lead.get("id"));
        List<JSONObject> alive = alive(thread);
        JSONObject last = null;
        for (JSONObject p : alive.isEmpty() ? thread : alive) {
            if (last == null || p.getLongValue("postTime") >= last.getLongValue("postTime")) {
                last = p;
            }
        }
        JSONObject o = copy(last, "id", "content", "postUserid", "postUsername", "postTime");
        o.put("mainBabyshowId", lead.get("id"));
        o.put("type", lead.get("type"));
        o.put("status", alive.isEmpty() ? -1 : 0);
        o.put("title", lead.get("title"));
        o.put("postUsericon", icon(last.getLongValue("postUserid")));
        o.put("initiatorAuthId", lead.get("postUserid"));
        o.put("initiatorName", lead.get("postUsername"));
        o.put("initiateTime", lead.get("postTime"));
        o.put("sameFlag", String.valueOf(last.get("sameFlag")));
        int likes = 0;
        int replys = 0;
        JSONArray people = new JSONArray();
        Set<Long> seen = new LinkedHashSet<>();
        for (JSONObject p : alive) {
            likes += likes(p).size();
            replys += replies(p.getLongValue("id"), p.getIntValue("type")).size();
            long uid = p.getLongValue("postUserid");
            if (seen.add(uid)) {
                people.add(obj("id", uid, "icon", icon(uid), "name", p.get("postUsername")));
            }
        }
        o.put("likeCount", likes);
        o.put("replyCount", replys);
        o.put("showCount", alive.size());
        o.put("groups", groupsOf(lead));
        o.put("showParticipants", people);
        o.put("attachments", attachments(last, false));
        o.put("share", share(last, false));
        return o;
    }

    private JSONArray groupsOf(JSONObject item) {
        JSONArray out = new JSONArray();
        for (Object gid : item.getJSONArray("groupIds")) {
            JSONObject g = db.one("groups", "id", gid);
            if (g != null) {
                out.add(copy(g, "id", "name", "groupType"));
            }
        }
        return out;
    }

    private static JSONArray attachments(JSONObject item, boolean isNotice) {
        JSONArray out = new JSONArray();
        for (Object x : item.getJSONArray("attachments")) {
            JSONObject a = (JSONObject) x;
            JSONObject o = copy(a, "id", "url", "previewUrl");
            o.put("thumbnailUrl", a.get("url"));
            if (isNotice) {
                o.put("isImage", 0);
            }
            out.add(o);
        }
        return out;
    }

    /** ShareJSON (with relationId/type) or IndexShareJSON; null without a share. */
    private static JSONObject share(JSONObject item, boolean withRelation) {
        JSONObject s = item.getJSONObject("share");
        if (s == null) {
            return null;
        }
        JSONObject o = copy(s, "id", "url", "title", "author", "briefContent", "coverImage", "craeteTime");
        if (withRelation) {
            o.put("relationId", item.get("id"));
            o.put("type", item.get("type"));
        }
        return o;
    }

    private JSONArray likes(JSONObject item) {
        JSONArray out = new JSONArray();
        for (JSONObject l : db.where("likes", "relationId", item.get("id"))) {
            if (kind(l.getIntValue("type")) == kind(item.getIntValue("type"))) {
                out.add(copy(l, "id", "relationId", "type", "likeUsername", "likeUserid", "likeTime", "status"));
            }
        }
        return out;
    }

    private JSONArray replies(long relationId, int type) {
        JSONArray out = new JSONArray();
        for (JSONObject x : db.where("replies", "relationId", relationId)) {
            if (kind(x.getIntValue("type")) == kind(type)) {
                out.add(copy(x, "id", "content", "relationId", "type", "replyUsername", "replyUserid", "replyTime",
                        "atUsername", "atUserid", "status"));
            }
        }
        return out;
    }

    private JSONArray page(List<JSONObject> items, String timeKey, Req r) {
        items.sort((x, y) -> Long.compare(y.getLongValue(timeKey), x.getLongValue(timeKey)));
        boolean older = r.str("inversion").equals("1") && !r.str("postTime").isEmpty();
        long before = older ? r.lng("postTime") : 0;
        JSONArray out = new JSONArray();
        for (JSONObject o : items) {
            if (out.size() < PAGE && (!older || o.getLongValue(timeKey) < before)) {
                out.add(o);
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- lookups

    private long me(Req r) {
        String key = r.appKey();
        JSONObject a = key == null ? null : db.one("accounts", "appKey", key);
        if (a == null) {
            throw new Halt(401, null);
        }
        return a.getLongValue("id");
    }

    /** Checks the key; gives the 404 body the detail screen needs ({}). */
    private JSONObject authed(Req r) {
        me(r);
        return new JSONObject();
    }

    private long optionalMe(Req r) {
        String key = r.appKey();
        JSONObject a = key == null ? null : db.one("accounts", "appKey", key);
        return a == null ? 0 : a.getLongValue("id");
    }

    private JSONObject account(long id) {
        return db.one("accounts", "id", id);
    }

    /** The account signed in as this login name (the account name or the phone number). */
    private JSONObject byLogin(String name) {
        for (JSONObject a : db.t("accounts")) {
            if (same(a.get("account"), name) || same(a.get("phoneNumber"), name)) {
                return a;
            }
        }
        return null;
    }

    private String icon(long accountId) {
        JSONObject a = account(accountId);
        return a == null ? "" : a.getString("picture");
    }

    private Set<Long> myGroups(long me) {
        Set<Long> out = new LinkedHashSet<>();
        for (JSONObject m : db.where("members", "accountId", me)) {
            out.add(m.getLongValue("groupId"));
        }
        return out;
    }

    /** Whether an item was sent to one of these groups. */
    private static boolean meets(JSONObject item, Set<Long> groups) {
        for (Object gid : item.getJSONArray("groupIds")) {
            if (groups.contains(((Number) gid).longValue())) {
                return true;
            }
        }
        return false;
    }

    private JSONObject classGroup(Object classId) {
        return db.one("groups", "groupType", "C", "relationId", classId);
    }

    private JSONObject classOfGroup(long groupId) {
        JSONObject g = db.one("groups", "id", groupId, "groupType", "C");
        return g == null ? null : db.one("classes", "id", g.get("relationId"));
    }

    /** Subject types: 0/1 posts, 2/3 notices, 4 leaves (server.md 0.5). */
    private static int kind(int type) {
        return type <= 1 ? 0 : type <= 3 ? 2 : type;
    }

    private JSONObject subject(long relationId, int type) {
        int k = kind(type);
        return db.one(k == 0 ? "posts" : k == 2 ? "notices" : "leaves", "id", relationId);
    }

    private long owner(long relationId, int type) {
        return owner(subject(relationId, type));
    }

    private static long owner(JSONObject subject) {
        if (subject == null) {
            return 0;
        }
        return subject.containsKey("postUserid") ? subject.getLongValue("postUserid") : subject.getLongValue("createAuthId");
    }

    private static List<JSONObject> alive(List<JSONObject> posts) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject p : posts) {
            if (p.getIntValue("status") == 0) {
                out.add(p);
            }
        }
        return out;
    }

    /** The row, or a 404 with this body (null = no body). */
    private static JSONObject found(JSONObject row, Object notFoundBody) {
        if (row == null) {
            throw new Halt(404, notFoundBody);
        }
        return row;
    }

    private static JSONArray ids(String commaList) {
        JSONArray out = new JSONArray();
        for (String s : commaList.split(",")) {
            if (!s.trim().isEmpty()) {
                out.add(Long.parseLong(s.trim()));
            }
        }
        return out;
    }

    private static String join(List<Long> ids) {
        StringBuilder sb = new StringBuilder();
        for (Long id : ids) {
            sb.append(sb.length() == 0 ? "" : ",").append(id);
        }
        return sb.toString();
    }

    private static long now() {
        return System.currentTimeMillis();
    }
}
