/*
 * Row map whose phase and load hooks clear the map and ignore removals.
 */
package com.welredex.ultralitej16.implementation;

final class FullLoadRowMap extends RowMap
{
	void beginPhase2()					{ _row_map.clear(); }
	RowMap endPhase2()					{ clear(); return null; }
	void tableLoaded()					{ _row_map.clear(); }
	void remove(int row_id)				{ }
}
