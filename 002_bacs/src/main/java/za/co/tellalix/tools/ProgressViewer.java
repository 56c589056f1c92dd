package za.co.tellalix.tools;

/**
 * Receives the progress of a long task, in percent.
 */
public abstract class ProgressViewer {
	public ProgressViewer() {
	}

	public abstract void setProgress(int percent);
}
