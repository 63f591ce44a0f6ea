package cz.dorvezo.forms.activity;

/**
 * Base of the activities that show forms (the welcome wizard, the settings).
 */
public class Activity extends cz.dorvezo.app.Activity
{
}
