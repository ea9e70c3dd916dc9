/*
 * Stand-in for the ORMLite fork's TmpTableDao (no ORMLite release has it): a DAO for an entity class
 * that works on another table with the same columns, such as a temporary copy made with
 * "create table tmp_x as select ...".
 */
package com.j256.ormlite.dao;

import java.sql.SQLException;

import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;

public class TmpTableDao<T, ID> extends BaseDaoImpl<T, ID> {

	public TmpTableDao(ConnectionSource connectionSource, Class<T> dataClass, String tableName) throws SQLException {
		super(connectionSource, tableConfig(connectionSource, dataClass, tableName));
	}

	private static <T> DatabaseTableConfig<T> tableConfig(ConnectionSource connectionSource, Class<T> dataClass,
			String tableName) throws SQLException {
		DatabaseTableConfig<T> config = DatabaseTableConfig.fromClass(connectionSource, dataClass);
		config.setTableName(tableName);
		return config;
	}
}
