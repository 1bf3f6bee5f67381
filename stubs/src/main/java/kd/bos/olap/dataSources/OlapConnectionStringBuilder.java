// Stand-in for the host platform's OlapConnectionStringBuilder: builds "Key=value;..." connection text.
package kd.bos.olap.dataSources;

import java.util.LinkedHashMap;
import java.util.Map;

public class OlapConnectionStringBuilder {

    private final Map<String, String> values = new LinkedHashMap<>();

    public void setProvider(String provider) {
        values.put("Provider", provider);
    }

    public void setDataSource(String dataSource) {
        values.put("Data Source", dataSource);
    }

    public void setInitialCatalog(String catalog) {
        values.put("Initial Catalog", catalog);
    }

    public void setTimeout(int timeout) {
        values.put("Timeout", String.valueOf(timeout));
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        values.forEach((k, v) -> text.append(k).append('=').append(v).append(';'));
        return text.toString();
    }
}
