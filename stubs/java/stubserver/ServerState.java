/*
 * Stand-in for the app's servers (API, media upload and hosting, push, IM, feedback), written for
 * the tests and the start: the in-memory state behind stubserver.StubServer. Everything here is
 * computed from what clients send; tests also drive "other users" through the public methods.
 */
package stubserver;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Users, sessions, uploaded files, square pictures and their exchange, messages, options,
 * blacklist, reports, the per-user push queue, IM queues and chat rooms, and feedback
 * conversations. All methods lock the state.
 */
public class ServerState {

    /** Result codes that ApiException maps. */
    public static final int NO_USER = 40003, USER_EXISTS = 40008, WRONG_PASSWORD = 40009,
            PICTURE_SENT = 40007, TOKEN_EXPIRED = 40001, MISSING = 40002;

    /** Where picture files are served back (the app builds the same URL from a key). */
    public static final String IMAGE_HOST = "http://images.example/";

    /** An API failure with its result code. */
    public static class ApiError extends RuntimeException {
        public final int code;

        public ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    public static class User {
        public String id, account, password, wxCode, nickname, avatar = "", city = "";
        public int sex, wannaSex, nightSilence, picAccept = 1;
        public String longitude, latitude, deviceId, deviceToken;
        /** Custom push messages (GetImgMsg JSON) waiting for this user's device. */
        public final List<String> pushes = new ArrayList<>();
        public final Set<String> blacklist = new HashSet<>();
    }

    public static class Pic {
        public String id, ownerId, key, hash, city, longitude, latitude;
        public long created;
        public boolean deleted;
    }

    /** A picture given to a user in exchange: one row of GET /v1.0/messages. */
    public static class Msg {
        public long id;
        public String toUserId;
        public Pic pic;
    }

    final ObjectMapper json = new ObjectMapper();
    private final File dir;
    private ObjectNode settings, update;
    private long nextUserId, nextId;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> userTokens = new HashMap<>(), rongTokens = new HashMap<>(),
            qnTokens = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, Pic> pictures = new LinkedHashMap<>();
    /** Pictures sent but not yet exchanged, oldest first. */
    private final List<Pic> waiting = new ArrayList<>();
    private final List<Msg> messages = new ArrayList<>();
    public final List<Map<String, Object>> reports = new ArrayList<>();
    /** target_id values of /v1.0/tocbws_msgs, as "from->to". */
    public final List<String> wxNotices = new ArrayList<>();
    public final Set<String> devices = new HashSet<>();
    /** IM: messages waiting for each user's next poll, every message given to a user, room members and room messages. */
    private final Map<String, List<Map<String, Object>>> imQueues = new HashMap<>(), imLog = new HashMap<>(),
            roomMessages = new HashMap<>();
    private final Map<String, Set<String>> roomMembers = new HashMap<>();
    /** IM: the users each room keeps from sending (their room messages are rejected). */
    private final Map<String, Set<String>> roomBlocked = new HashMap<>();
    /** Feedback conversations by device token: {content, type, created_at} rows, oldest first. */
    private final Map<String, List<Map<String, Object>>> feedback = new HashMap<>();
    /** Tests: while set, the upload host answers 503, as a failed upload. */
    public volatile boolean uploadsFail;

    ServerState(File dir) {
        this.dir = dir;
        reset();
    }

    /** Forgets everything and reloads the settings, the update JSON and their files. */
    public synchronized void reset() {
        users.clear(); userTokens.clear(); rongTokens.clear(); qnTokens.clear(); files.clear();
        pictures.clear(); waiting.clear(); messages.clear(); reports.clear(); wxNotices.clear();
        devices.clear(); imQueues.clear(); imLog.clear(); roomMessages.clear(); roomMembers.clear(); roomBlocked.clear(); feedback.clear();
        uploadsFail = false;
        nextUserId = 100001;
        nextId = 1;
        try {
            settings = (ObjectNode) json.readTree(new File(dir, "server-settings.json"));
            update = (ObjectNode) json.readTree(new File(dir, "update.json"));
            Iterator<String> names = settings.path("files").fieldNames();
            while (names.hasNext()) {
                String key = names.next();
                files.put(key, Files.readAllBytes(new File(dir, settings.get("files").get(key).asText()).toPath()));
            }
        } catch (IOException e) {
            throw new IllegalStateException("stub server data in " + dir, e);
        }
    }

    /** The settings JSON (params, startup, rooms, pages); tests may change it. */
    public synchronized ObjectNode settings() {
        return settings;
    }

    /** The update JSON served at update.Constants.UPDATE_URL; tests may change it. */
    public synchronized ObjectNode update() {
        return update;
    }

    // ---- users and sessions ----

    public synchronized String createUser(String account, String password, String nickname, int sex) {
        if (account != null && findByAccount(account) != null) {
            throw new ApiError(USER_EXISTS, "user exists");
        }
        User u = new User();
        u.id = String.valueOf(nextUserId++);
        u.account = account;
        u.password = password;
        u.nickname = nickname;
        u.sex = sex;
        users.put(u.id, u);
        return u.id;
    }

    public synchronized User user(String id) {
        return users.get(id);
    }

    public synchronized User findByAccount(String account) {
        for (User u : users.values()) {
            if (account.equals(u.account)) return u;
        }
        return null;
    }

    public synchronized Map<String, Object> login(String account, String password, String deviceId, String deviceToken) {
        User u = account == null ? null : findByAccount(account);
        if (u == null) throw new ApiError(NO_USER, "no such user");
        if (!u.password.equals(password)) throw new ApiError(WRONG_PASSWORD, "wrong password");
        return openSession(u.id, deviceId, deviceToken);
    }

    /** One user per WeChat code. */
    public synchronized Map<String, Object> loginWechat(String code, String deviceId, String deviceToken) {
        if (code == null || code.isEmpty()) throw new ApiError(MISSING, "code missing");
        User u = null;
        for (User each : users.values()) {
            if (code.equals(each.wxCode)) u = each;
        }
        if (u == null) {
            u = users.get(createUser(null, null, "微信用户" + nextUserId, 0));
            u.wxCode = code;
        }
        return openSession(u.id, deviceId, deviceToken);
    }

    /**
     * A new session for a user: user token, rong token (what the IM stand-in's connect(token)
     * resolves) and qn token. The device token (Umeng) is where the user's pushes go from now.
     */
    public synchronized Map<String, Object> openSession(String userId, String deviceId, String deviceToken) {
        User u = users.get(userId);
        if (u == null) throw new ApiError(NO_USER, "no such user");
        if (deviceId != null) u.deviceId = deviceId;
        if (deviceToken != null && !deviceToken.isEmpty()) {
            for (User other : users.values()) {
                if (deviceToken.equals(other.deviceToken)) other.deviceToken = null;
            }
            u.deviceToken = deviceToken;
        }
        String userToken = token(), rongToken = token(), qnToken = token();
        userTokens.put(userToken, u.id);
        rongTokens.put(rongToken, u.id);
        qnTokens.put(qnToken, u.id);
        Map<String, Object> account = new LinkedHashMap<>();
        account.put("user_token", userToken);
        account.put("rong_token", rongToken);
        account.put("qn_token", qnToken);
        account.put("user", userJson(u));
        return account;
    }

    /** The user of an Authorization header, or 40001 when the token is unknown. */
    public synchronized User authorize(String userToken) {
        String id = userToken == null ? null : userTokens.get(userToken);
        if (id == null) throw new ApiError(TOKEN_EXPIRED, "signature expired");
        return users.get(id);
    }

    /** Hook for the IM stand-in: the user a rong token belongs to, or null. */
    public synchronized String userIdForRongToken(String rongToken) {
        return rongTokens.get(rongToken);
    }

    public synchronized String newQnToken(User u) {
        String t = token();
        qnTokens.put(t, u.id);
        return t;
    }

    /** Hook for the IM stand-in: true when receiver has sender on its blacklist. */
    public synchronized boolean isBlocked(String senderId, String receiverId) {
        User receiver = users.get(receiverId);
        return receiver != null && receiver.blacklist.contains(senderId);
    }

    // ---- files ----

    /** Stores an upload under its key (the hash when no key is given); answers {key, hash}. */
    public synchronized Map<String, Object> upload(String qnToken, String key, byte[] bytes) {
        if (qnToken == null || !qnTokens.containsKey(qnToken)) throw new ApiError(401, "bad token");
        String hash = sha1(bytes);
        if (key == null || key.isEmpty()) key = hash;
        files.put(key, bytes);
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("key", key);
        r.put("hash", hash);
        return r;
    }

    public synchronized byte[] file(String key) {
        return files.get(key);
    }

    // ---- pictures and their exchange ----

    /**
     * Stores a square picture and, when another user's picture waits (neither blocks the other,
     * each fits the other's wanna_sex), exchanges the two: the sender gets the other picture as
     * exp_msg, the other user gets this one as a message and a push. Answers ReturnPicture.
     */
    public synchronized Map<String, Object> sendPicture(User from, String key, String hash,
                                                       String city, String latitude, String longitude) {
        if (key == null || key.isEmpty() || hash == null || hash.isEmpty()) throw new ApiError(MISSING, "key or hash missing");
        for (Pic p : pictures.values()) {
            if (!p.deleted && p.ownerId.equals(from.id) && p.hash.equals(hash)) throw new ApiError(PICTURE_SENT, "sent before");
        }
        Pic pic = new Pic();
        pic.id = String.valueOf(nextId++);
        pic.ownerId = from.id;
        pic.key = key;
        pic.hash = hash;
        pic.city = city;
        pic.latitude = latitude;
        pic.longitude = longitude;
        pic.created = System.currentTimeMillis() / 1000;
        pictures.put(pic.id, pic);
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("picture_id", pic.id);
        r.put("cur_msg_id", String.valueOf(nextId++));
        Pic partner = null;
        for (Pic p : waiting) {
            User other = users.get(p.ownerId);
            if (!other.id.equals(from.id) && !isBlocked(from.id, other.id) && !isBlocked(other.id, from.id)
                    && fits(from, other) && fits(other, from)) {
                partner = p;
                break;
            }
        }
        if (partner == null) {
            waiting.add(pic);
            r.put("exp_msg", null);
        } else {
            waiting.remove(partner);
            r.put("exp_msg", msgJson(give(partner, from, false)));
            give(pic, users.get(partner.ownerId), true);
        }
        return r;
    }

    /** Test entry point: user sends the bytes as a square picture (upload, then POST pictures). */
    public synchronized Map<String, Object> sendPicture(String userId, byte[] bytes) {
        User u = users.get(userId);
        Map<String, Object> up = upload(newQnToken(u), null, bytes);
        return sendPicture(u, (String) up.get("key"), (String) up.get("hash"), u.city, null, null);
    }

    private boolean fits(User viewer, User author) {
        return viewer.wannaSex == 0 || viewer.wannaSex == author.sex;
    }

    /**
     * Gives a picture to a user: a message row plus, if pushed, a queued push (GetImgMsg JSON,
     * version 0.1). The sender gets its picture as exp_msg only: the app shows a push as a row too.
     */
    private Msg give(Pic pic, User to, boolean pushed) {
        Msg m = new Msg();
        m.id = nextId++;
        m.toUserId = to.id;
        m.pic = pic;
        messages.add(m);
        User author = users.get(pic.ownerId);
        Map<String, Object> push = new LinkedHashMap<>();
        push.put("version", "0.1");
        push.put("user_id", author.id);
        push.put("avatar", author.avatar);
        push.put("nickname", author.nickname);
        push.put("city", author.city);
        push.put("sex", author.sex);
        push.put("time", pic.created);
        push.put("pic_url", IMAGE_HOST + pic.key);
        push.put("msg_id", String.valueOf(m.id));
        push.put("pic_id", pic.id);
        if (pushed) to.pushes.add(write(push));
        return m;
    }

    /** Hook for the push stand-in: takes the pushes queued for the user on this device. */
    public synchronized List<String> takePushes(String deviceToken) {
        List<String> out = new ArrayList<>();
        for (User u : users.values()) {
            if (deviceToken != null && deviceToken.equals(u.deviceToken)) {
                out.addAll(u.pushes);
                u.pushes.clear();
            }
        }
        return out;
    }

    /** Square messages given to the user after msg id since, oldest first. */
    public synchronized List<Map<String, Object>> messagesTo(String userId, String since) {
        long after = 0;
        try {
            after = Long.parseLong(since);
        } catch (NumberFormatException | NullPointerException ignored) {
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (Msg m : messages) {
            if (m.toUserId.equals(userId) && m.id > after) out.add(msgJson(m));
        }
        return out;
    }

    /** The user's pictures grouped by day, newest first: num days before day since ("0": from today). */
    public synchronized Map<String, Object> album(String userId, String since, int num) {
        if (!users.containsKey(userId)) throw new ApiError(NO_USER, "no such user");
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        TreeMap<String, List<Map<String, Object>>> byDay = new TreeMap<>();
        int total = 0;
        for (Pic p : pictures.values()) {
            if (p.deleted || !p.ownerId.equals(userId)) continue;
            total++;
            Map<String, Object> image = new LinkedHashMap<>();
            image.put("picture_id", p.id);
            image.put("origin_url", IMAGE_HOST + p.key);
            image.put("thumbnail_url", IMAGE_HOST + p.key + "?imageView2/0/h/200");
            byDay.computeIfAbsent(day.format(new Date(p.created * 1000)), d -> new ArrayList<>()).add(0, image);
        }
        List<Map<String, Object>> groups = new ArrayList<>();
        for (String d : byDay.descendingKeySet()) {
            if (!"0".equals(since) && since != null && !since.isEmpty() && d.compareTo(since) >= 0) continue;
            if (num > 0 && groups.size() == num) break;
            Map<String, Object> g = new LinkedHashMap<>();
            g.put("pic_date", d);
            g.put("pic_count", byDay.get(d).size());
            g.put("pic_list", byDay.get(d));
            groups.add(g);
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("picture_total", total);
        r.put("picture_list", groups);
        return r;
    }

    public synchronized void deletePicture(User u, String pictureId) {
        Pic p = pictures.get(pictureId);
        if (p == null || p.deleted || !p.ownerId.equals(u.id)) throw new ApiError(MISSING, "no such picture");
        p.deleted = true;
        waiting.remove(p);
    }

    // ---- IM (the io.rong stand-in's server, http://im.stub.example) ----
    //
    // A message is a map {id, type "PRIVATE"|"CHATROOM", sender, target, text | image (its URL),
    // extra, time (ms)}; target is the receiving user or the room. Entry points for tests, acting
    // as other users (the app's own user goes through its IM client):
    //   imSendText(from, type, target, text), imSendImage(from, type, target, bytes, extra): send as
    //     that user, answering null or "REJECTED_BY_BLACKLIST";
    //   imJoinRoom(user, room, 0) / imQuitRoom(user, room): room membership; imBlockInRoom(user, room,
    //     blocked): the room rejects the user's messages ("REJECTED_BY_BLACKLIST") or not;
    //   imMessagesFor(user): every message given to the user (polled or still queued), oldest first;
    //   imRoomMessages(room): every message sent to the room; imRoomMembers(room).

    /**
     * Sends a message as the user: a private one is queued for its target unless the target has
     * the sender on its blacklist ("REJECTED_BY_BLACKLIST"), a room one for every other member.
     */
    public synchronized String imSend(String fromUserId, Map<String, Object> message) {
        Map<String, Object> m = new LinkedHashMap<>(message);
        m.put("id", String.valueOf(nextId++));
        m.put("sender", fromUserId);
        m.putIfAbsent("time", System.currentTimeMillis());
        String target = (String) m.get("target");
        if ("CHATROOM".equals(m.get("type"))) {
            if (roomBlocked.getOrDefault(target, new HashSet<>()).contains(fromUserId)) return "REJECTED_BY_BLACKLIST";
            List<Map<String, Object>> history = roomMessages.computeIfAbsent(target, r -> new ArrayList<>());
            history.add(m);
            for (String member : roomMembers.getOrDefault(target, new HashSet<>())) {
                if (!member.equals(fromUserId)) imGive(member, m);
            }
        } else {
            if (isBlocked(fromUserId, target)) return "REJECTED_BY_BLACKLIST";
            imGive(target, m);
        }
        return null;
    }

    private void imGive(String userId, Map<String, Object> m) {
        imQueues.computeIfAbsent(userId, u -> new ArrayList<>()).add(m);
        imLog.computeIfAbsent(userId, u -> new ArrayList<>()).add(m);
    }

    public synchronized String imSendText(String fromUserId, String type, String targetId, String text) {
        return imSend(fromUserId, map("type", type, "target", targetId, "text", text));
    }

    /** Uploads the picture (served at images.example) and sends it; extra may be null. */
    public synchronized String imSendImage(String fromUserId, String type, String targetId, byte[] image, String extra) {
        Map<String, Object> m = map("type", type, "target", targetId, "image", imUpload(fromUserId, image));
        if (extra != null) m.put("extra", extra);
        return imSend(fromUserId, m);
    }

    /** Stores an IM image in the upload store; answers its URL. */
    public synchronized String imUpload(String userId, byte[] bytes) {
        return IMAGE_HOST + upload(newQnToken(users.get(userId)), null, bytes).get("key");
    }

    /** Takes the messages queued for the user (its client's poll). */
    public synchronized List<Map<String, Object>> imTake(String userId) {
        List<Map<String, Object>> queue = imQueues.remove(userId);
        return queue == null ? new ArrayList<>() : queue;
    }

    /** Makes the user a room member; answers up to count of the room's latest messages. */
    public synchronized List<Map<String, Object>> imJoinRoom(String userId, String roomId, int count) {
        roomMembers.computeIfAbsent(roomId, r -> new HashSet<>()).add(userId);
        List<Map<String, Object>> history = roomMessages.getOrDefault(roomId, new ArrayList<>());
        return new ArrayList<>(history.subList(Math.max(0, history.size() - Math.max(count, 0)), history.size()));
    }

    /** Keeps the user from sending to the room, or lets it send again. */
    public synchronized void imBlockInRoom(String userId, String roomId, boolean blocked) {
        Set<String> users = roomBlocked.computeIfAbsent(roomId, r -> new HashSet<>());
        if (blocked) users.add(userId); else users.remove(userId);
    }

    public synchronized void imQuitRoom(String userId, String roomId) {
        roomMembers.getOrDefault(roomId, new HashSet<>()).remove(userId);
    }

    /** The user's client disconnected: it leaves every room. */
    public synchronized void imDisconnect(String userId) {
        for (Set<String> members : roomMembers.values()) members.remove(userId);
    }

    public synchronized List<Map<String, Object>> imMessagesFor(String userId) {
        return new ArrayList<>(imLog.getOrDefault(userId, new ArrayList<>()));
    }

    public synchronized List<Map<String, Object>> imRoomMessages(String roomId) {
        return new ArrayList<>(roomMessages.getOrDefault(roomId, new ArrayList<>()));
    }

    public synchronized Set<String> imRoomMembers(String roomId) {
        return new HashSet<>(roomMembers.getOrDefault(roomId, new HashSet<>()));
    }

    // ---- feedback (the Umeng feedback stand-in's server, http://feedback.stub.example) ----
    //
    // A conversation is keyed by the device token (UmengRegistrar.getRegistrationId); its rows are
    // {content, type "user_reply"|"dev_reply", created_at (ms)}. For tests: feedbackReplies(device)
    // reads it, addDevReply(device, text) answers as the developer.

    /** Stores the user's new replies; answers the whole conversation. */
    public synchronized List<Map<String, Object>> feedbackSync(String device, List<Map<String, Object>> userReplies) {
        List<Map<String, Object>> c = feedback.computeIfAbsent(device, d -> new ArrayList<>());
        for (Map<String, Object> r : userReplies) {
            c.add(map("content", r.get("content"), "type", "user_reply", "created_at", r.get("created_at")));
        }
        return feedbackReplies(device);
    }

    public synchronized List<Map<String, Object>> feedbackReplies(String device) {
        return new ArrayList<>(feedback.getOrDefault(device, new ArrayList<>()));
    }

    public synchronized void addDevReply(String device, String content) {
        feedback.computeIfAbsent(device, d -> new ArrayList<>())
                .add(map("content", content, "type", "dev_reply", "created_at", System.currentTimeMillis()));
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    // ---- JSON shapes ----

    /** The five fields of User / UserDB. */
    public Map<String, Object> userJson(User u) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("user_id", u.id);
        m.put("nickname", u.nickname);
        m.put("avatar", u.avatar);
        m.put("sex", u.sex);
        m.put("city", u.city);
        return m;
    }

    /** ExpMsg: msg_id, picture (Picture) and its author (UserDB). */
    private Map<String, Object> msgJson(Msg msg) {
        Map<String, Object> pic = new LinkedHashMap<>();
        pic.put("picture_id", msg.pic.id);
        pic.put("thumbnail_url", IMAGE_HOST + msg.pic.key + "?imageView2/0/h/200");
        pic.put("origin_url", IMAGE_HOST + msg.pic.key);
        pic.put("created", String.valueOf(msg.pic.created));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("msg_id", String.valueOf(msg.id));
        m.put("picture", pic);
        m.put("user", userJson(users.get(msg.pic.ownerId)));
        return m;
    }

    public String write(Object o) {
        try {
            return json.writeValueAsString(o);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String token() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    static String sha1(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes)) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
