/*
 * Stores one stop-to-line link in TransitStopsLines, the join table that
 * MTransitStop.fetchTransitLines reads. Rows get a generated id. saveIfNotExists returns true only
 * after it finds no row with the same lineId and stopId pair and calls save; in every other case,
 * including a query error, it returns false.
 */
package com.fendario.android.lib.cityguide.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

@DatabaseTable(tableName = "TransitStopsLines")
public class MTransitStopLine extends Model<MTransitStopLine, Integer> {
	@DatabaseField(generatedId = true)
	public int stopLineId;

	@DatabaseField
	public Integer stopId;

	@DatabaseField
	public Integer lineId;

	@Override
	public Integer getPrimaryKeyValue() {
		return stopLineId;
	}

	@Override
	protected Class<MTransitStopLine> getModelClass() {
		return MTransitStopLine.class;
	}

	@Override
	protected MTransitStopLine getInstance() {
		return this;
	}

	public boolean saveIfNotExists() {
		try {
			final QueryBuilder<MTransitStopLine, Integer> stopLineBuilder = queryBuilder();
			final Where<MTransitStopLine, Integer> stopLineWhere = stopLineBuilder.where();
			stopLineWhere.and(stopLineWhere.eq("lineId", lineId), stopLineWhere.eq(
					"stopId", stopId));
			MTransitStopLine model = fetchFirst(stopLineBuilder.prepare());
			if (model == null) {
				save();
				return true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}
}
