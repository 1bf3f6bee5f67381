// Stand-in for the host platform's ErrorLevel: how grave a validation or operation message is.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Warning,
    Error,
    FatalError
}
