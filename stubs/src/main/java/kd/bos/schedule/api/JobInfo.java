// Stand-in for the host platform's JobInfo: a background job: its id and parameters.
package kd.bos.schedule.api;

import java.io.Serializable;
import java.util.Map;

public class JobInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private Map<String, Object> params;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}
