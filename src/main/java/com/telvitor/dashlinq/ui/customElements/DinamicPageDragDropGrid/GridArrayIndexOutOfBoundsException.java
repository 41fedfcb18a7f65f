/*
 * Checked exception for a grid lookup outside the grid's bounds; the adapter's two getItemAt
 * methods declare it, so callers must catch or rethrow it.
 */
package com.telvitor.dashlinq.ui.customElements.DinamicPageDragDropGrid;

public class GridArrayIndexOutOfBoundsException extends Exception {

	public GridArrayIndexOutOfBoundsException() {
		super();
	}

	public GridArrayIndexOutOfBoundsException(String message) {
		super(message);
	}

	public GridArrayIndexOutOfBoundsException(String message, Throwable cause) {
		super(message, cause);
	}

	public GridArrayIndexOutOfBoundsException(Throwable cause) {
		super(cause);
	}

}
