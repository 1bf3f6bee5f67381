/*
 * Holds a source text, resource ID and project so that enum constants can resolve display text
 * through ResManager when asked.
 */
package kd.epm.eb.common.enums;

import kd.bos.dataentity.resource.ResManager;

public class MultiLangEnumBridge {

    private final String description;

    private final String resourceID;

    private final String project;

    public MultiLangEnumBridge(String description, String resourceID, String project) {
        this.description = description;
        this.resourceID = resourceID;
        this.project = project;
    }

    /**
     * Resolves on every call without caching, whereas getDescription returns the raw source text
     * with no lookup.
     */
    public String loadKDString() {
        return ResManager.loadKDString(description, resourceID, project);
    }

    public String getDescription() {
        return description;
    }
}
