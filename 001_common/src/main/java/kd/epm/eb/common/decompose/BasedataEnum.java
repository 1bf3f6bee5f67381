/*
 * Maps a basedata field key used in decompose adjustment to the entity it points to and a
 * localized display name.
 */
package kd.epm.eb.common.decompose;

import kd.bos.dataentity.resource.ResManager;

/**
 * 分解调整中按 key 识别的基础资料字段：key、基础资料实体、显示名称
 */
public enum BasedataEnum {
    MODEL("model", "epm_model", "体系"),
    MODIFIER("modifyoperator", "bos_user", "修改人"),
    ;

    private final String key;

    private final String entityName;

    private final String cnName;

    BasedataEnum(String key, String entityName, String cnName) {
        this.key = key;
        this.entityName = entityName;
        this.cnName = cnName;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getCnName() {
        // The resource key is built from the field key; for example, MODIFIER looks up
        // "BasedataEnum_modifyoperator".
        return ResManager.loadKDString(cnName, "BasedataEnum_" + key, "epm-eb-common");
    }

    /**
     * 不认识的 key 返回 null
     */
    public static BasedataEnum loadByKey(String key) {
        // Matching ignores case, so "MODEL" and "model" both give MODEL; a null key matches
        // nothing because equalsIgnoreCase(null) is false.
        for (BasedataEnum value : values()) {
            if (value.key.equalsIgnoreCase(key)) {
                return value;
            }
        }
        return null;
    }
}
