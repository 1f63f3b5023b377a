/*
 * Stand-in for the host platform: a grid control and its selection state.
 */
package kd.bos.form.control;

public abstract class AbstractGrid extends Control {

	protected AbstractGrid(String key) {
		super(key);
	}

	public static class GridState {

		private int[] selectedRows;

		public int[] getSelectedRows() {
			return selectedRows;
		}

		public void setSelectedRows(int[] selectedRows) {
			this.selectedRows = selectedRows;
		}
	}
}
