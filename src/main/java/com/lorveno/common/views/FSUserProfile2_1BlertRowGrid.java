/*
 * Exposes the three cells of one grid row by index, looking each one up among the inflated
 * layout's children so that callers can fill a cell without knowing its view id.
 */
package com.lorveno.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.lorveno.common.R;

/**
 * Relative layout subclass that simply represents a horizontal row of three FSBlertGridViewCell elements.
 *
 *
 */
public class FSUserProfile2_1BlertRowGrid extends RelativeLayout {

	public FSUserProfile2_1BlertRowGrid(Context context) {
		super(context);
	}
	
	public FSUserProfile2_1BlertRowGrid(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public FSUserProfile2_1BlertRowGrid(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Index 0, 1 and 2 map to the first, second and third cell ids. Any other index, such as -1 or
	 * 3, returns null, and so does an id that is not present in the inflated layout.
	 */
	public FSBlertGridViewCell getGridViewCell(int gridCell) {
		FSBlertGridViewCell returnGridCell = null;
		if (gridCell == 0) {
			returnGridCell = (FSBlertGridViewCell) findViewById(R.id.grid_cell_1);
		} else if (gridCell == 1) {
			returnGridCell = (FSBlertGridViewCell) findViewById(R.id.grid_cell_2);
		} else if (gridCell == 2) {
			returnGridCell = (FSBlertGridViewCell) findViewById(R.id.grid_cell_3);
		}
		return returnGridCell;
	}
}
