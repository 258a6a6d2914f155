// Stand-in for the timetable parsers of the app's PHP server (not available): reads a timetable HTML table into a Form.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses the usual school timetable grid: a header row naming the weekdays (星期一 … 星期日 or
 * 周一 … 周日), then one row per section whose cells may span several sections with rowspan. A
 * cell holds one or more entries (each in its own div, or the whole cell), whose lines are
 * subject, teacher, weeks ("1-16周", "1-15周(单)", "2,4,6-8周") and address.
 */
final class TimetableParser {

    private static final Pattern TABLE = Pattern.compile("<table[^>]*>(.*?)</table>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern ROW = Pattern.compile("<tr[^>]*>(.*?)</tr>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern CELL = Pattern.compile("<(td|th)([^>]*)>(.*?)</\\1>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern ROWSPAN = Pattern.compile("rowspan\\s*=\\s*[\"']?(\\d+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern DIV = Pattern.compile("<div[^>]*>(.*?)</div>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern CAPTION = Pattern.compile("<caption[^>]*>(.*?)</caption>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern DAY = Pattern.compile("(?:星期|周)([一二三四五六日天])");
    private static final Pattern WEEKS = Pattern.compile("^[0-9,，\\-\\s]+周.*");
    private static final String DAYS = "一二三四五六日";

    private TimetableParser() {
    }

    /** Returns the Form as JSON with fresh ids, or null when the page holds no timetable. */
    static JsonObject parse(String html, String schoolName) {
        Matcher tables = TABLE.matcher(html);
        while (tables.find()) {
            JsonObject form = parseTable(tables.group(1), schoolName);
            if (form != null)
                return form;
        }
        return null;
    }

    private static JsonObject parseTable(String table, String schoolName) {
        List<List<String[]>> rows = new ArrayList<>();
        Matcher rm = ROW.matcher(table);
        while (rm.find()) {
            List<String[]> cells = new ArrayList<>();
            Matcher cm = CELL.matcher(rm.group(1));
            while (cm.find())
                cells.add(new String[]{cm.group(2), cm.group(3)});
            rows.add(cells);
        }
        // The header is the first row that names at least one weekday; its columns give the days.
        int header = -1;
        int[] dayOfCol = null;
        for (int r = 0; r < rows.size() && header < 0; r++) {
            int[] days = new int[rows.get(r).size()];
            boolean any = false;
            for (int c = 0; c < days.length; c++) {
                Matcher dm = DAY.matcher(text(rows.get(r).get(c)[1]));
                if (dm.find()) {
                    String d = dm.group(1).equals("天") ? "日" : dm.group(1);
                    days[c] = DAYS.indexOf(d) + 1;
                    any = true;
                }
            }
            if (any) {
                header = r;
                dayOfCol = days;
            }
        }
        if (header < 0)
            return null;

        String formId = UUID.randomUUID().toString();
        Map<String, JsonObject> courses = new LinkedHashMap<>();
        int[] busyUntil = new int[dayOfCol.length];
        int section = 0;
        for (int r = header + 1; r < rows.size(); r++) {
            if (rows.get(r).isEmpty())
                continue;
            section++;
            int col = 0;
            for (String[] cell : rows.get(r)) {
                while (col < busyUntil.length && busyUntil[col] > section)
                    col++;
                if (col >= dayOfCol.length)
                    break;
                Matcher sm = ROWSPAN.matcher(cell[0]);
                int span = sm.find() ? Math.max(1, Integer.parseInt(sm.group(1))) : 1;
                busyUntil[col] = section + span;
                if (dayOfCol[col] > 0)
                    addEntries(cell[1], dayOfCol[col], section, section + span - 1, formId, courses);
                col++;
            }
        }
        if (courses.isEmpty())
            return null;

        JsonObject form = new JsonObject();
        form.addProperty("formId", formId);
        Matcher cap = CAPTION.matcher(table);
        String caption = cap.find() ? text(cap.group(1)).trim() : "";
        form.addProperty("name", caption.isEmpty() ? schoolName : schoolName + " " + caption);
        form.addProperty("section", Math.min(16, Math.max(1, section)));
        JsonArray list = new JsonArray();
        courses.values().forEach(list::add);
        form.add("courses", list);
        return form;
    }

    private static void addEntries(String cell, int day, int begin, int end, String formId, Map<String, JsonObject> courses) {
        List<String> entries = new ArrayList<>();
        Matcher dm = DIV.matcher(cell);
        while (dm.find())
            entries.add(dm.group(1));
        if (entries.isEmpty())
            entries.add(cell);
        for (String entry : entries) {
            List<String> lines = new ArrayList<>();
            for (String part : entry.split("(?i)<br\\s*/?>")) {
                String line = text(part).trim();
                if (!line.isEmpty())
                    lines.add(line);
            }
            if (lines.isEmpty())
                continue;
            String weeks = null;
            List<String> rest = new ArrayList<>();
            for (String line : lines.subList(1, lines.size())) {
                if (weeks == null && WEEKS.matcher(line).matches())
                    weeks = line;
                else
                    rest.add(line);
            }
            String subject = lines.get(0);
            String teacher = rest.size() > 0 ? rest.get(0) : "";
            String key = subject + "\n" + teacher;
            JsonObject course = courses.get(key);
            if (course == null) {
                course = new JsonObject();
                course.addProperty("courseId", UUID.randomUUID().toString());
                course.addProperty("formId", formId);
                course.addProperty("subject", subject);
                course.addProperty("teacher", teacher);
                course.addProperty("color", courses.size() % 10);
                course.add("lessons", new JsonArray());
                courses.put(key, course);
            }
            JsonObject lesson = new JsonObject();
            lesson.addProperty("lessonId", UUID.randomUUID().toString());
            lesson.addProperty("courseId", course.get("courseId").getAsString());
            lesson.addProperty("time", "周" + DAYS.charAt(day - 1) + " " + begin + "-" + end + " 节");
            lesson.addProperty("week", weekMask(weeks));
            lesson.addProperty("address", rest.size() > 1 ? String.join(" ", rest.subList(1, rest.size())) : "");
            course.getAsJsonArray("lessons").add(lesson);
        }
    }

    /** "1-15周(单)" → 24 chars of '0'/'1', char k-1 for week k. No week text means weeks 1 to 16. */
    static String weekMask(String weeks) {
        char[] mask = "000000000000000000000000".toCharArray();
        if (weeks == null)
            weeks = "1-16周";
        int parity = weeks.contains("单") ? 1 : weeks.contains("双") ? 2 : 0;
        String spec = weeks.substring(0, weeks.indexOf('周')).replace('，', ',').replace(" ", "");
        for (String range : spec.split(",")) {
            if (range.isEmpty())
                continue;
            String[] ends = range.split("-");
            int from, to;
            try {
                from = Integer.parseInt(ends[0]);
                to = ends.length > 1 ? Integer.parseInt(ends[1]) : from;
            } catch (NumberFormatException e) {
                continue;
            }
            for (int w = Math.max(1, from); w <= Math.min(24, to); w++)
                if (parity == 0 || (parity == 1) == (w % 2 == 1))
                    mask[w - 1] = '1';
        }
        return new String(mask);
    }

    /** Strips tags and decodes the common entities. */
    static String text(String html) {
        return html.replaceAll("<[^>]*>", "").replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
    }
}
