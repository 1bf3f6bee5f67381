// Stand-in for the host platform's SaveCommandInfo: writes rows of members and measure values, replacing the
// cells or adding to them (increment).
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SaveCommandInfo extends CommandInfo {

    final List<String> dimensions = new ArrayList<>();
    List<String> measures = new ArrayList<>();
    boolean increment;
    List<FixedDimension> fixedDimensions = new ArrayList<>();

    public void addDimensions(String... dimensions) {
        this.dimensions.addAll(Arrays.asList(dimensions));
    }

    public void setMeasures(String[] measures) {
        this.measures = Arrays.asList(measures);
    }

    public void setIncrement(boolean increment) {
        this.increment = increment;
    }

    public void setFixedDimensions(List<FixedDimension> fixedDimensions) {
        this.fixedDimensions = fixedDimensions;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(increment ? "save increment " : "save ").append(measures)
                .append(" by ").append(dimensions);
        fixedDimensions.forEach(f -> text.append(' ').append(f.dimension).append('@').append(f.member));
        return text.append(' ').append(getProperties()).toString();
    }
}
