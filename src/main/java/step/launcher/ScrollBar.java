/*
 * Receives the index of the position to show as selected.
 */
package step.launcher;

public interface ScrollBar
{
	public void changeSelectedPoint(int position);
}
