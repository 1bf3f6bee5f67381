/*
 * Holds one area's data sheet; the reference is fixed, but the sheet's cells can still change.
 */
package kd.epm.eb.spread.template.afix.multimanager;

import kd.epm.eb.spread.template.spreadmanager.sheet.ESheet;

/**
 * 区域的数据
 */
public class AreaData {

    private final ESheet dataSheet;

    public AreaData(ESheet dataSheet) {
        this.dataSheet = dataSheet;
    }

    public ESheet getDataSheet() {
        return dataSheet;
    }
}
