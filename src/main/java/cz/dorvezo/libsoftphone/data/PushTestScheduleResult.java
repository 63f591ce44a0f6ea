package cz.dorvezo.libsoftphone.data;

/**
 * Whether a push test could be scheduled.
 */
public enum PushTestScheduleResult {
	/**
	 * Only Success means a test was scheduled; the others say why it was not.
	 */
	Success, NotRegistered, PushDisabled, Failed
}
