/*
 * The kind of a display condition, with its trimmed string value.
 */
package cz.dorvezo.actionbutton;

public class Condition {
    public enum Type {
        Invalid,
        CallState,
        NetworkType,
    }

    public Type type;
    public String value;
}
