// Stand-in for the company's back end (the ASP.NET handlers under MyApp.host), which can't be had here.
// Form POSTs in, JSON out; "Error" < 0 is success; login alone answers lowercase keys.
// Keeps users, codes and uploaded files in memory; the version settings come from its arguments.
// Run: java stubs/backend/backend/Backend.java PORT [versionCode appName message remark packageFile]
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Backend {
    private final HttpServer server;
    private final String[] version;
    private final Map<String, Map<String, String>> users = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, byte[]> files = new LinkedHashMap<>();
    private final Random random = new Random();

    public Backend(int port, String... version) throws IOException {
        this.version = version;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        Backend b = new Backend(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
        System.out.println("back end on http://127.0.0.1:" + b.port());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = readAll(ex.getRequestBody());
        if (ex.getRequestMethod().equals("GET")) {
            byte[] data = files.get(path);
            if (path.startsWith("/download/") && version.length > 4) {
                data = Files.readAllBytes(Paths.get(version[4]));
            }
            send(ex, data == null ? 404 : 200, data == null ? new byte[0] : data);
            return;
        }
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Map<String, String> f = form(ex.getRequestURI().getRawQuery());
        if (!type.startsWith("multipart/form-data")) {
            f.putAll(form(new String(body, StandardCharsets.UTF_8)));
        }
        String answer;
        switch (path.toLowerCase()) {
            case "/mobile/files/uploadfile.ashx": answer = upload(multipart(body, type.substring(type.indexOf("boundary=") + 9))); break;
            case "/mobile/account/logon.ashx": answer = logon(f.get("CusName"), f.get("password")); break;
            case "/mobile/account/sendverificationcode.ashx": answer = sendCode(f.get("to")); break;
            case "/mobile/account/register.ashx": answer = register(f); break;
            case "/mobile/account/sendverficationcode_resetpass.ashx": answer = sendResetCode(f.get("v")); break;
            case "/mobile/account/resetpassword.ashx": answer = resetPassword(f.get("pass"), f.get("asdtu")); break;
            case "/mobile/app/getversion.ashx": answer = version(ex.getRequestHeaders().getFirst("Host")); break;
            default: send(ex, 404, new byte[0]); return;
        }
        send(ex, 200, answer.getBytes(StandardCharsets.UTF_8));
    }

    private String logon(String name, String password) {
        Map<String, String> user = users.get(name);
        if (user == null || !user.get("pass").equals(password)) {
            return obj("error", 1, "message", "用户名或密码错误").toString();
        }
        return obj("error", -1, "message", "登录成功", "data", obj("CusNo", user.get("CusNo"))).toString();
    }

    private String sendCode(String mobile) {
        if (mobile == null || !mobile.matches("[0-9]{11}")) {
            return answer(1, "手机号码格式不正确", "");
        }
        String code = newCode();
        codes.put(mobile, code);
        return answer(-1, "验证码已发送", code);
    }

    private String register(Map<String, String> f) {
        String name = f.get("userName");
        if (name == null || name.isEmpty() || users.containsKey(name)) {
            return answer(1, "用户名已存在", "");
        }
        String mobile = f.get("mobile");
        if (mobile == null || !String.valueOf(f.get("yanZhengM")).equals(codes.get(mobile))) {
            return answer(1, "验证码错误", "");
        }
        codes.remove(mobile);
        Map<String, String> user = new HashMap<>();
        user.put("pass", f.get("userPass"));
        user.put("trueName", f.get("trueName"));
        user.put("mobile", mobile);
        user.put("email", f.get("email"));
        user.put("CusNo", String.valueOf(1001 + users.size()));
        users.put(name, user);
        return answer(-1, "注册成功", user.get("CusNo"));
    }

    private String sendResetCode(String name) {
        Map<String, String> user = users.get(name);
        if (user == null) {
            return answer(1, "用户不存在", "");
        }
        String mobile = user.get("mobile");
        return answer(-1, "验证码已发送",
                obj("Code", newCode(), "asdtu", user.get("CusNo"), "Phone", mobile.substring(mobile.length() - 4)));
    }

    private String resetPassword(String pass, String cusNo) {
        for (Map<String, String> user : users.values()) {
            if (user.get("CusNo").equals(cusNo) && pass != null && !pass.isEmpty()) {
                user.put("pass", pass);
                return answer(-1, "密码已重置", "");
            }
        }
        return answer(1, "重置密码失败", "");
    }

    private String upload(Map<String, Object> f) {
        byte[] data = (byte[]) f.get("Filedata");
        if (data == null || data.length == 0) {
            return answer(1, enc("请选择要上传的文件"), "");
        }
        String fileName = (String) f.get("Filedata.name");
        String suffix = fileName.substring(fileName.lastIndexOf('.') + 1);
        String path = null;
        for (Map.Entry<String, byte[]> e : files.entrySet()) {
            if (Arrays.equals(e.getValue(), data)) {
                path = e.getKey();
            }
        }
        boolean repeat = path != null;
        if (!repeat) {
            path = "/upload/files/" + (files.size() + 1) + "." + suffix;
            files.put(path, data);
        }
        String name = f.get("FileNameT") == null || f.get("FileNameT").equals("") ? fileName : (String) f.get("FileNameT");
        return answer(-1, "", obj("FilePath", enc(path), "FileType", enc(String.valueOf(f.get("FileType"))),
                "ThumbnailPath", enc(path), "FileSuffix", enc(suffix), "IsRepeat", repeat ? "1" : "0",
                "FileName", enc(name)));
    }

    private String version(String host) {
        if (version.length < 5) {
            return answer(1, "暂无版本信息", "");
        }
        return answer(-1, "", obj("appName", version[1], "versionCode", Integer.parseInt(version[0]),
                "message", version[2], "remark", version[3], "downloadUrl", "http://" + host + "/download/" + version[1] + ".apk"));
    }

    private String newCode() {
        return String.format("%06d", random.nextInt(1000000));
    }

    private static String answer(int error, String message, Object data) {
        return obj("Error", error, "Message", message, "Data", data).toString();
    }

    // Builds a JSON object; a StringBuilder value is a nested object
    private static StringBuilder obj(Object... kv) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) {
            sb.append(i == 0 ? "" : ",").append(quote(kv[i].toString())).append(':');
            Object v = kv[i + 1];
            sb.append(v instanceof StringBuilder || v instanceof Number ? v.toString() : quote(String.valueOf(v)));
        }
        return sb.append('}');
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> form(String query) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                map.put(URLDecoder.decode(key, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    // Text fields as UTF-8 strings; a file part as bytes under its field name, its file name under "<field>.name"
    private static Map<String, Object> multipart(byte[] body, String boundary) {
        Map<String, Object> map = new HashMap<>();
        String all = new String(body, StandardCharsets.ISO_8859_1);
        Pattern name = Pattern.compile("name=\"([^\"]*)\"");
        Pattern fileName = Pattern.compile("filename=\"([^\"]*)\"");
        for (String part : all.split(Pattern.quote("--" + boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            byte[] content = part.substring(headerEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            Matcher n = name.matcher(headers);
            Matcher fn = fileName.matcher(headers);
            if (!n.find()) {
                continue;
            }
            if (fn.find()) {
                map.put(n.group(1), content);
                map.put(n.group(1) + ".name", fn.group(1));
            } else {
                map.put(n.group(1), new String(content, StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, byte[] data) throws IOException {
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
