// Stand-in for the host platform's client: runs a script (args[0]) one step a line on the Host, printing after each
// step what the plug-ins did (records of the view, page-cache changes). Steps: data <file.json>, user <id>,
// open <formId> [<json custom params>], set <field> <json> [row], click <key>, item <key>,
// select <control> <json rows or ids>, link <control> <field> <row>, dblclick <grid> <row>, filter <field> <value>, node <tree> <id>,
// expand <tree> <id or tree grid row>, f7 <field>, custom <control> <event> [<json>], search <key> <text>, op <key>, upload <control> <file>, confirm <callbackId> Yes|No, closed <callbackId> <json returned data> (an array of objects: the rows picked), close, back, show.
// A form opened while another is open is opened from it; when it closes (or on back, leaving it open), the steps go
// back to that form, whose new records are printed. Work a step starts on the thread pools ends before the next step.
// Lines starting with # are notes.
package kd.bos.launch;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.threads.ThreadPools;

public final class Launcher {

    private FormView view;
    private final Map<FormView, Integer> left = new HashMap<>();

    public static void main(String[] args) throws Exception {
        Path script = Path.of(args[0]);
        Launcher launcher = new Launcher();
        for (String line : Files.readAllLines(script, StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.trim().startsWith("#")) {
                launcher.run(line.trim(), script.toAbsolutePath().getParent());
            }
        }
    }

    private void run(String line, Path dir) throws InterruptedException {
        System.out.println("> " + line);
        FormView before = view;
        int seen = view == null ? 0 : view.getRecords().size();
        int seenBefore = seen;
        Map<String, String> cache = view == null ? Map.of() : view.getPageCache().getAll();
        try {
            String said = step(line.split("\\s+", 2)[0], line.contains(" ") ? line.substring(line.indexOf(' ') + 1).trim() : "", dir);
            if (said != null) {
                System.out.print(said.endsWith("\n") ? said : said + "\n");
            }
        } catch (Exception e) {
            Throwable cause = e.getCause() != null && e.getCause() != e ? e.getCause() : e;
            System.out.println("  ! " + cause.getClass().getSimpleName() + ": " + cause.getMessage());
        }
        // work the step started in the background ends before its records are printed and the next step runs
        ThreadPools.awaitIdle();
        if (view != null) {
            if (view != before) {
                seen = left.getOrDefault(view, 0);
                cache = left.containsKey(view) ? view.getPageCache().getAll() : Map.of();
            }
            view.getRecords().subList(seen, view.getRecords().size()).forEach(r -> System.out.println("  " + r));
            Map<String, String> now = view.getPageCache().getAll();
            Map<String, String> old = cache;
            now.forEach((k, v) -> {
                if (!Objects.equals(v, old.get(k))) {
                    System.out.println("  cache " + k + " = " + (v != null && v.length() > 120 ? v.substring(0, 60) + "... (" + v.length() + " chars)" : v));
                }
            });
            if (before != null && view != before) {
                // what the step did on the page left (e.g. a tip the new page raised there) is still to show
                left.put(before, seenBefore);
            }
            if (view.isClosed() && view.getParentView() instanceof FormView) {
                view = (FormView) view.getParentView();
                System.out.println("  back on " + view.getFormShowParameter().getFormId() + ":");
                view.getRecords().subList(left.getOrDefault(view, 0), view.getRecords().size()).forEach(r -> System.out.println("  " + r));
            }
        }
    }

    /** Returned data as a closing form hands it over: an array of objects is the rows picked in a list or picker. */
    private static Object returned(Object data) {
        if (!(data instanceof JSONArray) || ((JSONArray) data).isEmpty() || !(((JSONArray) data).get(0) instanceof JSONObject)) {
            return data;
        }
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object o : (JSONArray) data) {
            Map<String, Object> map = new HashMap<>();
            ((JSONObject) o).forEach((k, v) -> map.put(k, v instanceof Integer ? Long.valueOf((Integer) v) : v));
            ListSelectedRow row = new ListSelectedRow(map.get("id"));
            row.setNumber((String) map.get("number"));
            row.setName((String) map.get("name"));
            row.setDataMap(map);
            rows.add(row);
        }
        return rows;
    }

    private String step(String word, String rest, Path dir) throws Exception {
        String[] a = rest.split("\\s+");
        switch (word) {
            case "data":
                return "  " + Host.data(dir.resolve(rest));
            case "user":
                Host.user(Long.parseLong(rest));
                return null;
            case "open":
                Map<String, Object> params = a.length > 1 ? JSON.parseObject(rest.substring(a[0].length())) : new HashMap<>();
                view = Host.open(a[0], params, view);
                return null;
            case "set":
                String value = rest.substring(a[0].length()).trim();
                int row = 0;
                if (a.length > 2 && a[a.length - 1].matches("\\d+")) {
                    row = Integer.parseInt(a[a.length - 1]);
                    value = value.substring(0, value.lastIndexOf(' '));
                }
                Host.set(view, a[0], JSON.parse(value), row);
                return null;
            case "f7":
                Host.f7(view, rest);
                return null;
            case "click":
                Host.click(view, rest);
                return null;
            case "item":
                Host.item(view, rest);
                return null;
            case "select":
                Host.select(view, a[0], (List<?>) JSON.parse(rest.substring(a[0].length())));
                return null;
            case "dblclick":
                Host.dblclick(view, a[0], Integer.parseInt(a[1]));
                return null;
            case "link":
                Host.link(view, a[0], a[1], Integer.parseInt(a[2]));
                return null;
            case "node":
                Host.node(view, a[0], a[1]);
                return null;
            case "expand":
                Host.expand(view, a[0], a[1]);
                return null;
            case "custom":
                Host.custom(view, a[0], a[1], a.length > 2 ? JSON.parse(rest.substring(rest.indexOf(a[1]) + a[1].length())) : null);
                return null;
            case "search":
                Host.search(view, a[0], rest.substring(a[0].length()).trim());
                return null;
            case "filter":
                Host.filter(view, a[0], a.length > 1 ? a[1] : null);
                return null;
            case "upload":
                Host.upload(view, a[0], dir.resolve(rest.substring(a[0].length()).trim()));
                return null;
            case "op":
                Host.op(view, rest);
                return null;
            case "confirm":
                Host.confirm(view, a[0], MessageBoxResult.valueOf(a[1]));
                return null;
            case "closed":
                Host.closed(view, a[0], a.length > 1 ? returned(JSON.parse(rest.substring(a[0].length()))) : null);
                return null;
            case "close":
                Host.close(view);
                return null;
            case "back":
                view = (FormView) view.getParentView();
                return "  back on " + view.getFormShowParameter().getFormId() + ":";
            case "show":
                return Host.show(view).stripTrailing().replaceAll("(?m)^", "  ");
            default:
                throw new IllegalArgumentException("unknown step " + word);
        }
    }
}
