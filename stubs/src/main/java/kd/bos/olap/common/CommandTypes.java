// Stand-in for the host platform's CommandTypes: the action of an OLAP metadata command.
package kd.bos.olap.common;

public enum CommandTypes {
    create,
    alter,
    drop,
    repair,
}
