/*
 * Holds a sheet's area managers and formula map exactly as passed in and returns the same list and
 * map without copies. Changes made by the caller or by a reader are therefore shared.
 */
package kd.epm.eb.spread.template.spreadmanager;

import java.util.List;
import java.util.Map;

import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;

public class EbSpreadManager implements IEbSpreadManager {

    private final List<MultiAreaManager> multiAreaManager;
    private final Map<String, String> formulaMap;

    public EbSpreadManager(List<MultiAreaManager> multiAreaManager, Map<String, String> formulaMap) {
        this.multiAreaManager = multiAreaManager;
        this.formulaMap = formulaMap;
    }

    @Override
    public List<MultiAreaManager> getMultiAreaManager() {
        return multiAreaManager;
    }

    @Override
    public Map<String, String> getFormulaMap() {
        return formulaMap;
    }
}
