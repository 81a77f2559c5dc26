/*
 * Migrates existing business-object history into an event-based history layout for one model on
 * one database route, and runs as a Callable whose result is a list of error messages. For each
 * qualifying business object it reads all version rows and derives effective dates and a new
 * status for each version. From these it builds parameters for four batched statements: an event
 * insert, an extension-history insert, a history update and a main-table update. Work proceeds in
 * batches of up to 1000 objects, each in its own new transaction. A final statement then fills
 * still-empty effective dates on the main table, and the caller's latch is counted down once the
 * model is done.
 */
package kd.swc.hsbs.mservice;

import com.google.common.collect.Lists;

import java.sql.ResultSet;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCDbUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * One instance handles one model; the latch is shared with the submitter so it can wait until
 * every submitted task has counted down.
 */
public class HisBaseDataUpgradeTask implements Callable<List<String>> {

	private static final Log logger = LogFactory.getLog(HisBaseDataUpgradeTask.class);

	/**
	 * Caps both the objects per batch, and thus the IN-list placeholders, and the size of each
	 * block of pre-generated event ids.
	 */
	private static final int BATCH_NUM = 1000;

	private HisBaseDataModel hisModel;
	private String dbKey;
	private boolean isDemo;
	private CountDownLatch latch;

	public HisBaseDataUpgradeTask(HisBaseDataModel hisModel, String dbKey, boolean isDemo, CountDownLatch latch) {
		this.hisModel = hisModel;
		this.dbKey = dbKey;
		this.latch = latch;
		this.isDemo = isDemo;
	}

	@Override
	public List<String> call() throws Exception {
		// Counts down only after the upgrade returns, so a thread awaiting the latch sees this
		// model's work finished; failures come back in the returned list rather than as an
		// exception.
		List<String> logList = upgradeOneHisModel(dbKey, hisModel, isDemo);
		latch.countDown();
		return logList;
	}

	private List<String> upgradeOneHisModel(final String dbKey, final HisBaseDataModel hisModel,
			final boolean isDemo) {
		List<String> logList = new ArrayList<>(10);
		long start = System.currentTimeMillis();
		// Any exception, including one rethrown from a batch transaction, is caught here and
		// turned into a single log message, so batches committed before the failure stay
		// committed.
		try {
			upgradeOneHisModel(dbKey, hisModel.getApp(), hisModel.getTable(), hisModel.getHisTable(),
					hisModel.getHisTableH(), hisModel.getEventTable(), hisModel.getSourceEntity(),
					hisModel.getBoField(), isDemo);
		} catch (Exception e) {
			String errorInfo = String.format("HisBaseDataUpgradeService %s Upgrade failure： \r\n%s",
					hisModel.getSourceEntity(), e.getMessage());
			logList.add(errorInfo);
			logger.error(errorInfo);
			logger.error(e);
			return logList;
		} finally {
			long end = System.currentTimeMillis();
			logger.info(String.format("HisBaseDataUpgradeService %s time：%d", hisModel.getSourceEntity(), (end - start)));
		}
		return logList;
	}

	/**
	 * 升级单个历史模型
	 */
	private void upgradeOneHisModel(final String dbKey, final String app, final String table,
			final String hisTable, final String hisTableH, final String eventTable, final String sourceEntity,
			final String boField, final boolean isDemo) {
		// Today's date with the time part stripped, used as the default start date and as the
		// reference point for status decisions.
		Date now = SWCDateTimeUtils.getTodayDateWithoutTime();
		DBRoute dbRoute = new DBRoute(dbKey);
		// 获取需要升级的业务对象
		List<Long> boIds = getBoIds(dbRoute, table, hisTable, hisTableH, boField, isDemo);
		logger.info(String.format("HisBaseDataUpgradeService %s start：totalcount=%d", sourceEntity, boIds.size()));
		/**
		 * 分批执行
		 */
		List<List<Long>> batchBoIds = Lists.partition(boIds, BATCH_NUM);
		// Built once with 1000 placeholders for full batches and rebuilt below only for the final
		// partition; e.g. 2500 ids split into 1000, 1000 and 500, so the third batch gets a
		// 500-placeholder query.
		String queryHisSql = getQueryHisSql(hisTable, boField, BATCH_NUM);
		int index = 0;
		int batchSize = batchBoIds.size();
		// Event ids come in blocks of BATCH_NUM and are consumed across batches; eventNum is the
		// next unused position in the current block.
		long[] eventIds = genNextLongIds(eventTable);
		int eventNum = 0;
		for (List<Long> currBoIds : batchBoIds) {
			List<Object[]> eventInsertParams = new ArrayList<>(currBoIds.size());
			List<Object[]> hisInsertParams = new ArrayList<>(currBoIds.size());
			List<Object[]> hisUpdateParams = new ArrayList<>(currBoIds.size());
			List<Object[]> boUpdateParams = new ArrayList<>(currBoIds.size());
			// Collect, per batch, the vids later flagged as FISLASTVERSION and FISNEWBO in the
			// extension rows.
			Set<Long> lastVidSet = new HashSet<>(currBoIds.size());
			Set<Long> newVidSet = new HashSet<>(currBoIds.size());
			// 最后批次参数长度发生变化，重新构建,有效去除多余的ids号参数
			if (index == batchSize - 1) {
				queryHisSql = getQueryHisSql(hisTable, boField, currBoIds.size());
			}
			DataSet dataSet = SWCDbUtil.queryDataSet("HisBaseDataUpgradeService", dbRoute, queryHisSql,
					currBoIds.toArray(new Object[0]));
			DataSet currDataSet;
			long lastVid = 0;
			long newVid = 0;
			Date currBsed = null;
			Date currBsled = null;
			int currIndex = 0;
			String newStatus = "";
			for (Long currBoId : currBoIds) {
				// Copying before filtering keeps the batch result usable for the next object's
				// filter; within one object, rows of the same status arrive in descending FBRED
				// order from the query.
				currDataSet = dataSet.copy().filter(boField + " = " + currBoId);
				lastVid = 0;
				newVid = 0;
				currBsed = null;
				currBsled = null;
				currIndex = 0;
				while (currDataSet.hasNext()) {
					Row row = currDataSet.next();
					long vid = row.getLong("FVID");
					long creatorId = row.getLong("FCREATORID");
					Date createTime = row.getDate("FCREATETIME");
					String dataStatus = row.getString("FDATASTATUS");
					Date bsed = getBsed(now, row);
					Date bsled = getBsled(row);
					long bredt = row.getLong("FBREDT");
					long brledt = row.getLong("FBRLEDT");
					boolean isLastVersion = row.getBoolean("FISLASTVERSION");
					// Only status 1 rows move lastVid and newVid: the first such row sets both
					// plus the start date, later ones move newVid and the end date on, so lastVid
					// is the first active row in query order and newVid the last; with no status 1
					// row both stay 0.
					if ("1".equals(dataStatus)) {
						if (currIndex == 0) {
							lastVid = vid;
							newVid = vid;
							currBsed = bsed;
							currBsled = bsled;
						} else {
							newVid = vid;
							currBsled = bsled;
						}
						// Active rows are reclassified against today as judged by
						// SWCDateTimeUtils.dayAfter: end after today and start after today gives
						// 0, end after today otherwise gives 1, end not after today gives 2.
						if (SWCDateTimeUtils.dayAfter(bsled, now)) {
							if (SWCDateTimeUtils.dayAfter(bsed, now)) {
								// 开始时间在当前时间后
								newStatus = "0";
							} else {
								// 正常数据
								newStatus = "1";
							}
						} else {
							// 无效数据
							newStatus = "2";
						}
					} else if ("-1".equals(dataStatus)) {
						newStatus = "-2";
					} else if ("-2".equals(dataStatus)) {
						newStatus = "-2";
					} else {
						newStatus = "0";
					}
					// A row flagged as last version overrides the dates chosen above, and because
					// this runs for every row, the last flagged row in query order decides the
					// main-table dates.
					if (isLastVersion) {
						currBsed = bsed;
						currBsled = bsled;
					}
					// Fetches a fresh id block once the current one is used up: with 1500 history
					// rows, the first block covers 1000 rows and row 1001 triggers a second fetch.
					if (eventNum >= eventIds.length) {
						eventIds = genNextLongIds(eventTable);
						eventNum = 0;
					}
					// The same event id ties the event row to the extension row through FCEID,
					// FEEID and FLMEID, each dated with the version's start date; value order must
					// match the column lists in executeInsertEvent and executeInsertHis.
					long eventId = eventIds[eventNum];
					// 参数构建放到事务外
					// 1、插入eventTable
					Object[] eventInsertParam = new Object[] { eventId, creatorId, createTime, creatorId, createTime,
							app, sourceEntity, currBoId, "1", creatorId, createTime, "1", newStatus };
					eventInsertParams.add(eventInsertParam);
					// 2、插入hisTableH
					Object[] hisInsertParam = new Object[] { vid, bsed, bredt, bsled, brledt, eventId, bsed, eventId,
							bsed, eventId, bsed, Boolean.FALSE, Boolean.FALSE };
					hisInsertParams.add(hisInsertParam);
					// 3、更新hisTable
					Object[] hisUpdateParam = new Object[] { bsed, bsled, newStatus, vid };
					hisUpdateParams.add(hisUpdateParam);
					currIndex++;
					eventNum++;
				}
				currDataSet.close();
				// 4、更新boTable
				Object[] boUpdateParam = new Object[] { currBsed, currBsled, currBoId };
				// One main-table update per object even when it had no history rows, in which case
				// both dates are null.
				boUpdateParams.add(boUpdateParam);
				lastVidSet.add(lastVid);
				newVidSet.add(newVid);
			}
			dataSet.close();
			// 事务外设置lastvid和newvid
			for (Object[] param : hisInsertParams) {
				// Sets the last two slots, FISLASTVERSION and FISNEWBO, by matching each extension
				// row's vid against the sets; a vid in both sets gets both flags.
				Object vid = getParamFirstValue(param);
				if (lastVidSet.contains(vid)) {
					param[param.length - 2] = Boolean.TRUE;
				}
				if (newVidSet.contains(vid)) {
					param[param.length - 1] = Boolean.TRUE;
				}
			}
			// Each batch runs in its own new transaction; on failure it is marked for rollback and
			// the exception is rethrown, ending the remaining batches. Events are inserted before
			// the extension rows that carry their ids.
			TXHandle txHandle = TX.requiresNew();
			try {
				// 执行数据库操作
				// 1、插入eventTable
				executeInsertEvent(dbRoute, eventTable, eventInsertParams);
				// 2、插入hisTableH
				executeInsertHis(dbRoute, hisTableH, hisInsertParams);
				// 3、更新hisTable
				executeUpdateHis(dbRoute, hisTable, hisUpdateParams);
				// 4、更新boTable
				executeUpdateBo(dbRoute, table, boField, boUpdateParams);
			} catch (Exception e) {
				txHandle.markRollback();
				// 执行失败, 跳出当前循环
				throw e;
			} finally {
				txHandle.close();
			}
			index++;
		}
		// 其余有效日期为空的数据补充bsed、bsled信息
		updateOtherBsed(dbRoute, table);
		logger.info(String.format("HisBaseDataUpgradeService %s success：totalcount=%d", sourceEntity, boIds.size()));
	}

	/**
	 * 获取bsed，无日期时取当前日期
	 */
	private Date getBsed(Date now, Row row) {
		// FBRED takes precedence over FBSED; with neither set the version starts today.
		if (row.getDate("FBRED") != null) {
			return SWCDateTimeUtils.getDateWithoutTime(row.getDate("FBRED"));
		} else if (row.getDate("FBSED") != null) {
			return SWCDateTimeUtils.getDateWithoutTime(row.getDate("FBSED"));
		} else {
			return now;
		}
	}

	/**
	 * 获取bsled
	 */
	private Date getBsled(Row row) {
		Date bsled = null;
		// Same precedence as getBsed, FBRLED over FBSLED; with neither set a fixed far-future end
		// date is parsed, and if parsing fails the result is null.
		if (row.getDate("FBRLED") != null) {
			bsled = SWCDateTimeUtils.getDateWithoutTime(row.getDate("FBRLED"));
		} else if (row.getDate("FBSLED") != null) {
			bsled = SWCDateTimeUtils.getDateWithoutTime(row.getDate("FBSLED"));
		} else {
			try {
				// 默认结束日期为永久
				bsled = SWCDateTimeUtils.parseDate("2199-12-31");
			} catch (ParseException e) {
				logger.error(e);
			}
		}
		return bsled;
	}

	/**
	 * 将有效日期为空的数据，从FBRED、FBRLED复制到有效期字段
	 */
	private void updateOtherBsed(DBRoute dbRoute, String table) {
		// Runs once after all batches over the whole table, not only the processed ids, filling
		// rows whose FBSED is still null from FBRED and FBRLED.
		String sql = "update  " + table + " set FBSED = FBRED,FBSLED = FBRLED where FBSED is null;";
		SWCDbUtil.execute(dbRoute, sql, null);
	}

	/**
	 * 获取对象第一个值
	 */
	private Object getParamFirstValue(Object[] param) {
		if (param == null || param.length == 0) {
			return null;
		}
		return param[0];
	}

	/**
	 * 批量获取id
	 */
	private long[] genNextLongIds(String eventTable) {
		// Asks the database layer for BATCH_NUM new long ids for the event table in one call.
		return DB.genLongIds(eventTable, BATCH_NUM);
	}

	/**
	 * 获取需要升级历史信息的业务对象id
	 */
	@SuppressWarnings("unchecked")
	private List<Long> getBoIds(final DBRoute dbRoute, final String table, final String hisTable,
			final String hisTableH, final String boField, final boolean isDemo) {
		String querySql;
		// Both queries pick objects that have history rows but none yet joined to hisTableH, so a
		// rerun skips objects already upgraded; demo mode requires FBSED already set, otherwise
		// FBSED must be null and FBRED present.
		if (isDemo) {
			querySql = "SELECT " + boField + " FROM " + table + " T WHERE "
					+ "FBSED IS NOT NULL AND "
					+ "EXISTS (SELECT 1 FROM " + hisTable + " T1 WHERE T1." + boField + " = T." + boField + ") "
					+ "AND NOT EXISTS (SELECT 1 FROM " + hisTable + " T1 JOIN " + hisTableH + " T2 ON T1.FVID = T2.FVID WHERE T1."
					+ boField + "=T." + boField + ");";
		} else {
			querySql = "SELECT " + boField + " FROM " + table + " T WHERE "
					+ "T.FBSED IS NULL AND "
					+ "T.FBRED IS NOT NULL AND "
					+ "EXISTS (SELECT 1 FROM " + hisTable + " T1 WHERE T1." + boField + " = T." + boField + ") "
					+ "AND NOT EXISTS (SELECT 1 FROM " + hisTable + " T1 JOIN " + hisTableH + " T2 ON T1.FVID = T2.FVID WHERE T1."
					+ boField + "=T." + boField + ");";
		}
		return (List<Long>) SWCDbUtil.query(dbRoute, querySql, null, new ResultSetHandler<List<Long>>() {
			@Override
			public List<Long> handle(ResultSet rs) throws Exception {
				List<Long> ids = new ArrayList<>(10);
				while (rs.next()) {
					// Through JDBC getLong, a null id reads as 0.
					long fid = rs.getLong(1);
					ids.add(fid);
				}
				return ids;
			}
		});
	}

	/**
	 * 批量操作插入事件表，使用批操作
	 */
	private void executeInsertEvent(final DBRoute dbRoute, final String eventTable, final List<Object[]> params) {
		// An empty list returns without touching the database; the other three executors use the
		// same guard.
		if (CollectionUtils.isEmpty(params)) {
			return;
		}
		String insertEventSql = "INSERT INTO " + eventTable
				+ "(FID,FCREATORID,FCREATETIME,FMODIFIERID,FMODIFYTIME,FSOURCEAPP,FSOURCEENTITY,"
				+ "FSOURCEBOID,FOPERATETYPE,FOPERATEUSERID,FOPERATEDATE,FEVENTCLS,FSTATUS) "
				+ "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?); ";
		SWCDbUtil.executeBatch(dbRoute, insertEventSql, params);
	}

	/**
	 * 批量操作插入历史扩展表，使用批操作
	 */
	private void executeInsertHis(final DBRoute dbRoute, final String hisTableH, final List<Object[]> params) {
		if (CollectionUtils.isEmpty(params)) {
			return;
		}
		String insertHisSql = "INSERT INTO " + hisTableH
				+ "(FVID,FBRED,FBREDT,FBRLED,FBRLEDT,FCEID,FCEDT,FEEID,FEEDT,FLMEID,FLMEDT,FISLASTVERSION,FISNEWBO) "
				+ "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
		SWCDbUtil.executeBatch(dbRoute, insertHisSql, params);
	}

	/**
	 * 批量操作更新历史表，使用批操作
	 */
	private void executeUpdateHis(final DBRoute dbRoute, final String hisTable, final List<Object[]> params) {
		if (CollectionUtils.isEmpty(params)) {
			return;
		}
		// Keyed by FVID, so each version row receives the start, end and status computed in the
		// main loop.
		String updateHisSql = "UPDATE " + hisTable + " SET FBSED = ?,FBSLED = ?,FDATASTATUS = ? WHERE FVID = ?;";
		SWCDbUtil.executeBatch(dbRoute, updateHisSql, params);
	}

	/**
	 * 批量操作更新主表，使用批操作
	 */
	private void executeUpdateBo(final DBRoute dbRoute, final String table, final String boField,
			final List<Object[]> params) {
		if (CollectionUtils.isEmpty(params)) {
			return;
		}
		String updateSql = "UPDATE " + table + " SET FBSED = ?,FBSLED = ? WHERE " + boField + " = ?;";
		SWCDbUtil.executeBatch(dbRoute, updateSql, params);
	}

	/**
	 * 获取历史批量查询sql
	 */
	private String getQueryHisSql(final String hisTable, final String boField, final int paramSize) {
		StringBuilder queryHisSqlBuffer = new StringBuilder(
				"SELECT A.FVID,A." + boField + ",A.FCREATORID,A.FCREATETIME,A.FBRED,A.FBRLED,A.FBSED,A.FBSLED,A.FBREDT,A.FBRLEDT,A.FDATASTATUS,A.FISLASTVERSION "
						+ "FROM " + hisTable + " A WHERE A." + boField + " in (");
		// Emits paramSize comma-separated placeholders, e.g. 3 gives ?,?,? ; Lists.partition
		// yields no empty batch, so paramSize is at least 1 here.
		for (int i = 0; i < paramSize; i++) {
			if (i != paramSize - 1) {
				queryHisSqlBuffer.append('?').append(',');
			} else {
				queryHisSqlBuffer.append('?');
			}
		}
		// This ordering decides which active row the main loop meets first for each object, and
		// thus which vids and dates are chosen.
		queryHisSqlBuffer.append(')').append(" ORDER BY A.").append(boField)
				.append(" DESC,A.FDATASTATUS DESC,A.FBRED DESC");
		return queryHisSqlBuffer.toString();
	}
}
