package cz.dorvezo.libsoftphone.data;

/**
 * Data items representable by data set which can be downloaded and/or uploaded.
 */
public enum BackupItem {
	/**
	 * Constant order sets each ordinal; reordering changes ordinal() values.
	 */
	AppConfiguration,
	QuickDial,
	EventHistory
}
