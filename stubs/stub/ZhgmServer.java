/*
 * STAND-IN for the campus server zhgm_web, which can't be had here: a small in-memory replacement
 * that answers the form POSTs the app makes (see ../shared/JOBS.md) for runs and tests on this machine.
 * The mail that would carry a validate code is printed on the console instead. Beside it runs a real MQTT
 * broker (Moquette), to which a saved score is published on the topic of the room's id.
 */
package stub;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class ZhgmServer {

    /** The dorm manager that the stand-in starts with. */
    public static final String MANAGER_ACCOUNT = "10000001", MANAGER_PASSWORD = "123456";

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    /** account -> user, with the keys of the app's User JSON plus password */
    public final Map<String, Map<String, Object>> users = new LinkedHashMap<>();
    /** id - 1 -> room: id, dorm_num, dorm_floor, dorm_name */
    public final List<Map<String, Object>> rooms = new ArrayList<>();
    /** scores in the order saved: dorm_id, info, comment, date_str */
    public final List<Map<String, Object>> scores = new ArrayList<>();
    /** account -> the validate code last mailed to it */
    public final Map<String, String> codes = new HashMap<>();
    private HttpServer http;
    private Server broker;

    public ZhgmServer() {
        for (int num = 1; num <= 9; num++) {
            for (int floor = 1; floor <= 6; floor++) {
                for (int k = 1; k <= 3; k++) {
                    Map<String, Object> room = new LinkedHashMap<>();
                    room.put("id", rooms.size() + 1);
                    room.put("dorm_num", num);
                    room.put("dorm_floor", floor);
                    room.put("dorm_name", num + "栋" + (floor * 100 + k));
                    rooms.add(room);
                }
            }
        }
        addUser(MANAGER_ACCOUNT, MANAGER_PASSWORD, "manager@campus.example", "宿管老师", 1);
    }

    private Map<String, Object> addUser(String account, String password, String email, String name, int role) {
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("account", account);
        user.put("password", password);
        user.put("email", email);
        user.put("name", name);
        user.put("nickname", name);
        user.put("role", role);
        user.put("state", 0);
        users.put(account, user);
        return user;
    }

    /** Answers one action (its name without ".action") with the posted form. */
    public synchronized String handle(String action, Map<String, String> form) {
        Map<String, Object> user = users.get(form.get("account"));
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("state", 0);
        switch (action) {
            case "UserAction_registerUser":
                if (user != null) {
                    return "账号已存在";
                }
                addUser(form.get("account"), form.get("password"), form.get("email"), form.get("account"), 0);
                return "success";
            case "UserAction_login":
                if (user != null && !user.get("password").equals(form.get("password"))) {
                    answer.put("state", user.get("state"));
                    answer.put("info", "密码错误");
                    return gson.toJson(answer);
                }
                // a right password is answered as findUserByAccount answers
            case "UserAction_findUserByAccount":
                if (user == null) {
                    answer.put("info", "账号不存在");
                } else {
                    answer.putAll(userJson(user));
                    answer.put("info", "成功");
                }
                return gson.toJson(answer);
            case "UserAction_generateValidateCodeByAccount":
                if (user != null && user.get("email").equals(form.get("email"))) {
                    String code = String.format("%06d", random.nextInt(1000000));
                    codes.put(form.get("account"), code);
                    System.out.println("[mail to " + user.get("email") + "] 您的验证码是 " + code);
                }
                return "success";
            case "UserAction_modifyPassword":
                if (user == null) {
                    answer.put("info", "账号不存在");
                } else if (form.get("code").equals(codes.get(form.get("account")))) {
                    codes.remove(form.get("account"));
                    user.put("password", form.get("password"));
                    answer.put("info", "成功");
                } else {
                    answer.put("info", "验证码错误");
                }
                return gson.toJson(answer);
            case "UserAction_modifyUserDorm":
                user.put("dorm_id", Integer.parseInt(form.get("dormitory.id")));
                return "success";
            case "DormitoryAction_findDormitoryByDormNumAndDormFloor":
                List<Map<String, Object>> found = new ArrayList<>();
                for (Map<String, Object> room : rooms) {
                    if (room.get("dorm_num").toString().equals(form.get("dorm_num"))
                            && room.get("dorm_floor").toString().equals(form.get("dorm_floor"))) {
                        Map<String, Object> dorm = new LinkedHashMap<>(room);
                        Map<String, Object> last = lastScore((Integer) room.get("id"));
                        dorm.put("flag", last != null && today().equals(last.get("date_str")) ? "1" : "0");
                        found.add(dorm);
                    }
                }
                return gson.toJson(found);
            case "DormScoreAction_saveDormScore":
                Map<String, Object> score = new LinkedHashMap<>();
                score.put("dorm_id", Integer.parseInt(form.get("dormitory.id")));
                score.put("info", form.get("info"));
                score.put("comment", form.get("comment") == null ? "" : form.get("comment"));
                score.put("date_str", today());
                scores.add(score);
                if (broker != null) {
                    broker.internalPublish(MqttMessageBuilders.publish().topicName(form.get("dormitory.id"))
                            .qos(MqttQoS.AT_MOST_ONCE).retained(false)
                            .payload(Unpooled.copiedBuffer(gson.toJson(score), StandardCharsets.UTF_8)).build(), "zhgm_web");
                }
                return "success";
            case "DormScoreAction_findDormScoreListByDormId":
                List<Map<String, Object>> list = new ArrayList<>();
                for (Map<String, Object> s : scores) {
                    if (s.get("dorm_id").toString().equals(form.get("dormitory.id"))) {
                        Map<String, Object> item = new LinkedHashMap<>(s);
                        item.put("dormitory", rooms.get((Integer) s.get("dorm_id") - 1));
                        list.add(item);
                    }
                }
                Collections.reverse(list);
                return gson.toJson(list);
            case "DormScoreAction_findDormScoreExcellentAndFail":
                StringBuilder excellent = new StringBuilder(), fail = new StringBuilder();
                for (Map<String, Object> room : rooms) {
                    Map<String, Object> last = lastScore((Integer) room.get("id"));
                    if (last != null && room.get("dorm_num").toString().equals(form.get("dormitory.dorm_num"))) {
                        String info = (String) last.get("info");
                        if ("优秀".equals(info) || "完美".equals(info)) {
                            excellent.append(room.get("dorm_name")).append(' ');
                        } else if ("不及格".equals(info)) {
                            fail.append(room.get("dorm_name")).append(' ');
                        }
                    }
                }
                return "<b>优秀宿舍：</b>" + (excellent.length() == 0 ? "无" : excellent)
                        + "<br/><b>不及格宿舍：</b>" + (fail.length() == 0 ? "无" : fail);
            default:
                return null;
        }
    }

    private Map<String, Object> userJson(Map<String, Object> user) {
        Map<String, Object> json = new LinkedHashMap<>(user);
        json.remove("password");
        Object dormId = json.remove("dorm_id");
        if (dormId != null) {
            json.put("dormitory", rooms.get((Integer) dormId - 1));
        }
        return json;
    }

    private Map<String, Object> lastScore(int dormId) {
        Map<String, Object> last = null;
        for (Map<String, Object> s : scores) {
            if (s.get("dorm_id").equals(dormId)) {
                last = s;
            }
        }
        return last;
    }

    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
    }

    /** Serves /zhgm_web/&lt;action&gt;.action on 127.0.0.1:port. */
    public ZhgmServer start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/zhgm_web/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                String action = path.substring(path.lastIndexOf('/') + 1).replace(".action", "");
                Map<String, String> form = new HashMap<>();
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                for (String pair : body.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    }
                }
                String answer = ZhgmServer.this.handle(action, form);
                byte[] bytes = (answer == null ? "" : answer).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
                exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        http.start();
        return this;
    }

    /** Starts the MQTT broker on 127.0.0.1:port; port 0 takes a free one. Returns the port. */
    public int startBroker(int port) throws IOException {
        if (port == 0) {
            try (ServerSocket free = new ServerSocket(0)) {
                port = free.getLocalPort();
            }
        }
        Properties config = new Properties();
        config.setProperty("host", "127.0.0.1");
        config.setProperty("port", String.valueOf(port));
        config.setProperty("allow_anonymous", "true");
        config.setProperty("telemetry_enabled", "false");
        config.setProperty("data_path", "target/moquette_data");
        broker = new Server();
        broker.startServer(new MemoryConfig(config));
        return port;
    }

    public void stopBroker() {
        broker.stopServer();
        broker = null;
    }

    public void stop() {
        http.stop(0);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        int brokerPort = new ZhgmServer().start(port).startBroker(args.length > 1 ? Integer.parseInt(args[1]) : 1883);
        System.out.println("zhgm_web stand-in on http://127.0.0.1:" + port + "/zhgm_web, MQTT broker on tcp://127.0.0.1:" + brokerPort);
    }
}
