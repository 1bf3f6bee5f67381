// Stand-in for the host platform's DistinctSelectCommandInfo: reads each distinct member combination of the
// selected dimensions that holds data, without values.
package kd.bos.olap.dataSources;

public class DistinctSelectCommandInfo extends SelectCommandInfo {
}
