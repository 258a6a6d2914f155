// Stand-in for the schools' academic systems behind the app's PHP server (not available): student accounts, captcha sessions, timetable pages.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * The simulated school systems. Their students and timetables are stored in the data dir
 * (school_systems.json, keyed by school code). A captcha session lives in memory under
 * "code|id", where id is the session id the app sends; it allows one login attempt and expires
 * after five minutes.
 */
final class SchoolSystem {

    private static final long CAPTCHA_TTL = 5 * 60 * 1000L;
    private static final String CAPTCHA_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final String DAYS = "一二三四五六日";

    private final SecureRandom random = new SecureRandom();
    private final Map<String, String[]> captchas = new HashMap<>(); // key -> {text, expiry ms}

    /** Starts (or restarts) the session under key with a fresh captcha; returns its PNG. */
    byte[] newCaptcha(String key) throws IOException {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 4; i++)
            text.append(CAPTCHA_CHARS.charAt(random.nextInt(CAPTCHA_CHARS.length())));
        captchas.put(key, new String[]{text.toString(), String.valueOf(System.currentTimeMillis() + CAPTCHA_TTL)});

        BufferedImage image = new BufferedImage(90, 32, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(0xF4F4F4));
        g.fillRect(0, 0, 90, 32);
        g.setStroke(new BasicStroke(1));
        for (int i = 0; i < 6; i++) {
            g.setColor(new Color(150 + random.nextInt(90), 150 + random.nextInt(90), 150 + random.nextInt(90)));
            g.drawLine(random.nextInt(90), random.nextInt(32), random.nextInt(90), random.nextInt(32));
        }
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 22));
        for (int i = 0; i < 4; i++) {
            g.setColor(new Color(random.nextInt(120), random.nextInt(120), random.nextInt(160)));
            g.drawString(String.valueOf(text.charAt(i)), 8 + i * 20, 22 + random.nextInt(6));
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** The live captcha text of a session, or null. */
    String captchaText(String key) {
        String[] c = captchas.get(key);
        return c == null || Long.parseLong(c[1]) < System.currentTimeMillis() ? null : c[0];
    }

    /**
     * Logs a student in through the captcha session and returns the timetable page. The session
     * is used up by the attempt. Throws IllegalArgumentException with the message to show.
     */
    String login(String key, JsonObject system, String schoolName, String number, String password, String captcha) {
        String expected = captchaText(key);
        captchas.remove(key);
        if (expected == null)
            throw new IllegalArgumentException("验证码已失效，请点击图片刷新验证码");
        if (captcha == null || !expected.equalsIgnoreCase(captcha.trim()))
            throw new IllegalArgumentException("验证码错误，请点击图片刷新验证码");
        JsonObject student = student(system, number, password);
        if (student == null)
            throw new IllegalArgumentException("学号或密码错误，请点击图片刷新验证码后重试");
        return timetablePage(schoolName, system, student);
    }

    static JsonObject student(JsonObject system, String number, String password) {
        for (JsonElement e : system.getAsJsonArray("students")) {
            JsonObject s = e.getAsJsonObject();
            if (s.get("number").getAsString().equals(number) && s.get("password").getAsString().equals(password))
                return s;
        }
        return null;
    }

    /** The school's "my timetable" page: a grid of sections by weekdays, spans as rowspan. */
    static String timetablePage(String schoolName, JsonObject system, JsonObject student) {
        int sections = system.get("section").getAsInt();
        JsonArray courses = student.getAsJsonArray("courses");
        StringBuilder b = new StringBuilder();
        b.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>").append(esc(schoolName)).append(" 学生课表</title></head><body>");
        b.append("<h3>").append(esc(student.get("name").getAsString())).append("（").append(esc(student.get("number").getAsString())).append("）的课表</h3>");
        b.append("<table id=\"kbtable\" border=\"1\"><caption>").append(esc(system.get("term").getAsString())).append("</caption>");
        b.append("<tr><th>节次</th>");
        for (int d = 0; d < 7; d++)
            b.append("<th>星期").append(DAYS.charAt(d)).append("</th>");
        b.append("</tr>");
        int[] coveredUntil = new int[8];
        for (int s = 1; s <= sections; s++) {
            b.append("<tr><td>第").append(s).append("节</td>");
            for (int d = 1; d <= 7; d++) {
                if (coveredUntil[d] > s)
                    continue;
                StringBuilder cell = new StringBuilder();
                int span = 1;
                for (JsonElement e : courses) {
                    JsonObject c = e.getAsJsonObject();
                    if (c.get("day").getAsInt() != d || c.get("begin").getAsInt() != s)
                        continue;
                    span = Math.max(span, c.get("end").getAsInt() - s + 1);
                    cell.append("<div class=\"kbcontent\">").append(esc(c.get("subject").getAsString()))
                            .append("<br>").append(esc(c.get("teacher").getAsString()))
                            .append("<br>").append(esc(c.get("weeks").getAsString()))
                            .append("<br>").append(esc(c.get("address").getAsString())).append("</div>");
                }
                coveredUntil[d] = s + span;
                b.append(span > 1 ? "<td rowspan=\"" + span + "\">" : "<td>").append(cell).append("</td>");
            }
            b.append("</tr>");
        }
        return b.append("</table></body></html>").toString();
    }

    /** The web login page of a school opened in the app's WebView. */
    static String loginPage(String schoolName, String error) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + esc(schoolName) + " 教务系统</title></head><body><h3>" + esc(schoolName) + " 教务系统</h3>"
                + (error == null ? "" : "<p style=\"color:red\">" + esc(error) + "</p>")
                + "<form method=\"post\" action=\"login\"><p>学号 <input name=\"number\"></p>"
                + "<p>密码 <input name=\"password\" type=\"password\"></p><p><button type=\"submit\">登录并查看课表</button></p></form>"
                + "</body></html>";
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The systems written to school_systems.json when it is missing. */
    static JsonObject seed() {
        return JsonParser.parseString("{"
                + "\"demo\":{\"term\":\"2024-2025学年第一学期\",\"section\":12,\"students\":["
                + "{\"number\":\"20180001\",\"password\":\"123456\",\"name\":\"张三\",\"courses\":["
                + c("高等数学", "王建国", "教A101", 1, 1, 2, "1-16周") + ","
                + c("高等数学", "王建国", "教A101", 3, 3, 4, "1-16周") + ","
                + c("大学英语", "李红", "外语楼203", 2, 1, 2, "1-16周") + ","
                + c("大学物理", "陈明", "理科楼305", 4, 5, 6, "1-15周(单)") + ","
                + c("物理实验", "周丽", "物理实验中心", 4, 5, 6, "2-16周(双)") + ","
                + c("程序设计基础", "赵强", "计算机楼B201", 5, 3, 5, "1-12周") + ","
                + c("体育", "刘洋", "体育馆", 5, 7, 8, "3-18周") + "]},"
                + "{\"number\":\"20180002\",\"password\":\"654321\",\"name\":\"李四\",\"courses\":["
                + c("线性代数", "孙伟", "教B202", 1, 3, 4, "1-8周") + ","
                + c("思想道德与法治", "吴敏", "教C105", 3, 9, 10, "1,3,5-12周") + "]}]},"
                + "\"webdemo\":{\"term\":\"2024-2025学年第二学期\",\"section\":11,\"students\":["
                + "{\"number\":\"20190001\",\"password\":\"abc123\",\"name\":\"王五\",\"courses\":["
                + c("教育心理学", "郑芳", "文科楼301", 1, 1, 2, "1-16周") + ","
                + c("中国古代文学", "钱进", "文科楼105", 3, 5, 7, "1-17周") + ","
                + c("钢琴基础", "何静", "艺术楼琴房", 6, 1, 2, "2-16周(双)") + "]}]}}").getAsJsonObject();
    }

    private static String c(String subject, String teacher, String address, int day, int begin, int end, String weeks) {
        JsonObject o = new JsonObject();
        o.addProperty("subject", subject);
        o.addProperty("teacher", teacher);
        o.addProperty("address", address);
        o.addProperty("day", day);
        o.addProperty("begin", begin);
        o.addProperty("end", end);
        o.addProperty("weeks", weeks);
        return o.toString();
    }
}
