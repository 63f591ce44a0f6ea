/*
 * The kind of an action button's action, paired with its string value.
 */
package cz.dorvezo.actionbutton;

public class Action {
    public enum Type {
        Invalid,
        Dtmf,
        WebService,
        Special,
    }

    public Type type;
    public String value;
}
