/*
 * Lists the states a file export or import job can be in, from running through done or failed,
 * plus a waiting state. Each constant pairs a string code, "0" to "6", with a localizable label.
 * The label is built from default Chinese text, a resource key and the "epm-eb-common" project.
 */
package kd.epm.eb.common.enums.status;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum ExportFileStatusEnum {
    /**
     * Codes are held as strings, so any lookup must compare against getIndex with string equality;
     * the key suffix of each label matches its code.
     */
    EXPORT_ING("0", getExportIng()),
    EXPORT_END("1", getExportEnd()),
    EXPORT_FAIL("2", getExportFail()),
    IMPORT_FAIL("3", getImportFail()),
    IMPORT_END("4", getImportEnd()),
    IMPORT_ING("5", getImportIng()),
    QUEUE("6",getQueue());
    private String index;
    private MultiLangEnumBridge msg;

    ExportFileStatusEnum(String index, MultiLangEnumBridge msg) {
        this.index = index;
        this.msg = msg;
    }

    /**
     * Each helper is called once per constant during enum initialisation, so every constant owns
     * its own bridge.
     */
    private static MultiLangEnumBridge getExportIng() {
        return new MultiLangEnumBridge("正在导出", "ExportFileStatusEnum_0", "epm-eb-common");
    }

    private static MultiLangEnumBridge getExportEnd() {
        return new MultiLangEnumBridge("已完成", "ExportFileStatusEnum_1", "epm-eb-common");
    }

    private static MultiLangEnumBridge getExportFail() {
        return new MultiLangEnumBridge("导出失败", "ExportFileStatusEnum_2", "epm-eb-common");
    }

    private static MultiLangEnumBridge getImportFail() {
        return new MultiLangEnumBridge("导入失败", "ExportFileStatusEnum_3", "epm-eb-common");
    }

    private static MultiLangEnumBridge getImportEnd() {
        return new MultiLangEnumBridge("导入完成", "ExportFileStatusEnum_4", "epm-eb-common");
    }

    private static MultiLangEnumBridge getImportIng() {
        return new MultiLangEnumBridge("正在导入", "ExportFileStatusEnum_5", "epm-eb-common");
    }

    private static MultiLangEnumBridge getQueue() {
        return new MultiLangEnumBridge("排队中", "ExportFileStatusEnum_6", "epm-eb-common");
    }

    public String getIndex() {
        return index;
    }

    /**
     * The stored bridge resolves the text through loadKDString on every call rather than the enum
     * caching a resolved string.
     */
    public String getMsg() {
        return msg.loadKDString();
    }
}
