package cz.dorvezo.ali;

/**
 * Base of the objects whose state the library keeps for them; each subclass's methods work on that state.
 */
public class Pointer {
}
