// Stand-in for the host platform's ComputingCommandInfo: computes expressions into the cells that the filters
// select; a dimension without a filter takes all its members.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.List;

public class ComputingCommandInfo extends CommandInfo {

    List<DimensionFilterItem> filter = new ArrayList<>();
    private final List<FelLambdaExpressionItem> expressionItems = new ArrayList<>();
    String mainMeaName;
    String mainDimName;

    public void setFilter(List<DimensionFilterItem> filter) {
        this.filter = filter;
    }

    public List<FelLambdaExpressionItem> getExpressionItems() {
        return expressionItems;
    }

    public void setMainMeaName(String mainMeaName) {
        this.mainMeaName = mainMeaName;
    }

    public void setMainDimName(String mainDimName) {
        this.mainDimName = mainDimName;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("compute ").append(mainMeaName).append(" on ").append(mainDimName);
        filter.forEach(f -> text.append(' ').append(f.dimension).append(f.members));
        expressionItems.forEach(e -> text.append("; ").append(e.expressLeft).append(" = ").append(e.expression));
        return text.append(' ').append(getProperties()).toString();
    }
}
