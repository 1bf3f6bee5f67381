// Stand-in for the host platform's WebOffice: the document editor control. It holds the opened document (a JSON
// object of bookmark name -> text, in document order), answers getAllBookmarks by calling back its listeners with the
// bookmark names, sets a bookmark's text, and on save gives the document's content to keep in the file store.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.form.control.events.webOffice.WebOfficeListener;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkEvent;

public class WebOffice extends Control {

    private final List<WebOfficeListener> listeners = new ArrayList<>();
    private final Map<String, String> bookmarks = new LinkedHashMap<>();

    public void addWebOfficeListener(WebOfficeListener listener) {
        listeners.add(listener);
    }

    /** Shows the document (content as saved; none for an empty document) under the file name. */
    public void open(String fileName, String content) {
        bookmarks.clear();
        if (content != null) {
            JSON.parseObject(content, Feature.OrderedField).forEach((k, v) -> bookmarks.put(k, v == null ? "" : v.toString()));
        }
        record("file", fileName);
    }

    /** Asks the document for its bookmarks; the listeners get them with the request id. */
    public void getAllBookmarks(String id) {
        WebOfficeBookmarkEvent e = new WebOfficeBookmarkEvent(this, id, new ArrayList<>(bookmarks.keySet()));
        new ArrayList<>(listeners).forEach(l -> l.onGetAllBookmarks(e));
    }

    public void setBookmarkText(String name, String text) {
        if (bookmarks.containsKey(name)) {
            bookmarks.put(name, text);
            record("bookmark." + name, text);
        }
    }

    /** Saves the document under the file name: its content, for the file store. */
    public String save(String fileName) {
        record("saved", fileName);
        return new JSONObject(new LinkedHashMap<>(bookmarks)).toJSONString();
    }
}
