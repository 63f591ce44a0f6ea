/*
 * The colour style; its name is appended to colour keys, such as textColorDark.
 */
package cz.dorvezo.actionbutton;

public enum Style {
    Light,
    Dark
}
