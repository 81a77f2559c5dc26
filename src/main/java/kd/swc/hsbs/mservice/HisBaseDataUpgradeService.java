/*
 * Upgrade hook that runs after an SQL script and sends base-data table sets for the apps named in
 * the script file name through HisBaseDataUpgradeTask. afterExecuteSqlWithResult first skips
 * automatic runs on large databases, then takes app codes from the file name and calls
 * upgradeHisBaseData once per app. That method filters the fixed list from getHisBaseDataModelList
 * by app and submits one task per model to a shared 20-thread pool. It then waits on a
 * CountDownLatch given to every task and gathers the strings the tasks return. Any gathered string
 * turns the overall result into a failure.
 */
package kd.swc.hsbs.mservice;

import com.alibaba.nacos.client.naming.utils.CollectionUtils;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

import org.apache.commons.lang.StringUtils;

public class HisBaseDataUpgradeService implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(HisBaseDataUpgradeService.class);

    private static final String T_HSAS_BDCOMMONEVENT = "t_hsas_bdcommonevent";
    private static final String T_HCDM_BDCOMMONEVENT = "t_hcdm_bdcommonevent";
    private static final String T_HSBS_BDCOMMONEVENT = "t_hsbs_bdcommonevent";

    /**
     * App codes are matched by substring against the script file name. Only "pcs" has no entries
     * in getHisBaseDataModelList, so a pcs-only file starts no tasks and reports success.
     */
    private static final String[] APPNUMS = new String[]{"hsas", "hsbs", "hcdm", "pcs"};
    /**
     * A static pool shared by every call and every app, so at most 20 tasks run at once across all
     * models being upgraded.
     */
    private static final ThreadPool threadPool = ThreadPools.newFixedThreadPool("HisBaseDataUpgradeService", 20);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        String log = String.format("HisBaseDataUpgradeService=%s\uff0citeration=%s\uff0cdbKey=%s\uff0csqlFileName=%s", ver, iteration, dbKey, sqlFileName);
        logger.info(log);
        UpgradeResult result = new UpgradeResult();
        // Large databases are not upgraded automatically from sql scripts
        if (isAutoUpgrade(sqlFileName) && isBigDataDB()) {
            result.setLog("HisBaseDataUpgradeService: The current environment belongs to large database environment, " +
                    "please upgrade manually with tools");
            result.setSuccess(true);
            return result;
        }

        long start = System.currentTimeMillis();
        // If no app code appears in the file name, the loop below does nothing, logList stays
        // empty and the result is success.
        List<String> appNumList = getAppNum(sqlFileName);
        boolean isDemo = isDemo(sqlFileName);
        List<String> logList = new ArrayList<>(10);
        for (String appNum : appNumList) {
            List<String> logs = upgradeHisBaseData(dbKey, appNum, isDemo);
            if (logs != null ) {
                logList.addAll(logs);
            }
        }
        long end = System.currentTimeMillis();
        logger.info(String.format("HisBaseDataUpgradeService app %s time\uff1a%d", StringUtils.join(appNumList, '&'), (end - start)));
        // Each entry in logList counts as an error, including the timeout and interrupt messages
        // that upgradeHisBaseData adds itself.
        if (CollectionUtils.isEmpty(logList)) {
            result.setLog(String.format("HisBaseDataUpgradeService\uff1a%s Upgrade success in %s ,HisBaseDataUpgrade time\uff1a%d", StringUtils.join(appNumList, '&'), dbKey, (end - start)));
            result.setSuccess(true);
            return result;
        } else {
            result.setEl("warning");
            // All messages are joined with CRLF into one log, and the app codes are joined with
            // '&', for example "hsas&hcdm".
            result.setLog(String.format("HisBaseDataUpgradeService\uff1a%s Upgrade failure in %s,Error:%s", StringUtils.join(appNumList, '&'), dbKey, StringUtils.join(logList, "\r\n")));
            result.setSuccess(false);
            return result;
        }
    }

    private boolean isDemo(String sqlFileName) {
        // Plain substring test, so "hsas_demo.sql" and "demodata_hsbs.sql" both count as demo
        // runs.
        return sqlFileName.contains("demo");
    }

    private boolean isAutoUpgrade(String sqlFileName) {
        // Only names ending in ".sql" count as automatic runs, and only those are checked for
        // database size.
        return sqlFileName.endsWith(".sql");
    }


    private boolean isBigDataDB() {
        // Counts rows of the salary file table through the "swc" route.
        String querySql = "SELECT count(T.FID) FROM T_HSAS_SALARYFILE T;";
        Integer num = DB.query(new DBRoute("swc"), querySql, null, new ResultSetHandler<Integer>() {
            @Override
            public Integer handle(ResultSet rs) throws Exception {
                // Starts at 0, so an empty result gives 0 and the database counts as small. If
                // several rows came back, the last one would win.
                Integer num = 0;
                while (rs.next()) {
                    num = rs.getInt(1);
                }
                return num;
            }
        });
        // More than 1000 salary files counts as a large database
        return num > 1000;
    }

    private List<String> getAppNum(String sqlFileName) {
        // The result follows APPNUMS order, not file-name order. For example, "hcdm_hsas.sql"
        // yields [hsas, hcdm], so hsas is upgraded first.
        List<String> appNumList = new ArrayList<>(APPNUMS.length);
        for (String appNum : APPNUMS) {
            if (sqlFileName.contains(appNum)) {
                appNumList.add(appNum);
            }
        }
        return appNumList;
    }

    private List<String> upgradeHisBaseData(String dbKey, String appNum, boolean isDemo) {
        if (appNum == null) {
            return new ArrayList<>(0);
        }

        // The full model list is rebuilt on every call and then cut down to models whose app
        // equals appNum exactly.
        List<HisBaseDataModel> allModelList = getHisBaseDataModelList();
        List<HisBaseDataModel> modelList = allModelList.stream()
                .filter(model -> model.getApp().equals(appNum))
                .collect(Collectors.toList());

        List<String> logList = new ArrayList<>(modelList.size());

        // The count equals the number of tasks. With no matching models it starts at zero, await
        // returns true at once and the method returns an empty list.
        CountDownLatch latch = new CountDownLatch(modelList.size());

        List<Future<List<String>>> futureList = new ArrayList<>(modelList.size());
        for (HisBaseDataModel model : modelList) {
            // Every task receives the same latch, dbKey and demo flag. The futures are kept in
            // submission order, so the returned messages keep the model order of
            // getHisBaseDataModelList.
            Future<List<String>> future = threadPool.submit(new HisBaseDataUpgradeTask(model, dbKey, isDemo, latch));
            futureList.add(future);
        }

        try {
            // Wait at most 100 minutes for all upgrade tasks
            boolean flag = latch.await(100, TimeUnit.MINUTES);
            // On timeout no future is read or cancelled; a log line makes the caller report failure.
            if (!flag) {
                String log = String.format("HisBaseDataUpgradeService %s Upgrade timeout", appNum);
                logList.add(log);
                logger.error(log);
                return logList;
            }
            for (Future<List<String>> future : futureList) {
                // get() blocks until that task finishes. An exception thrown inside a task comes
                // out here as ExecutionException, and the loop stops.
                logList.addAll(future.get());
            }
        } catch (InterruptedException | ExecutionException e) {
            // Reached when the wait is interrupted or a task throws. The message is added after
            // any messages already gathered, and because the caller treats every entry as an
            // error, this path also reports failure.
            String log = String.format("HisBaseDataUpgradeService %s up to date", appNum);
            logList.add(log);
            logger.info(log);
            if (e instanceof InterruptedException) {
                // Restores the interrupt flag that was cleared by catching InterruptedException,
                // so code further up can still see the interrupt.
                Thread.currentThread().interrupt();
            }
        }
        return logList;
    }

    /**
     * Returns a new mutable list on each call. Most entries use "FID" as the key field, but the
     * two entry-level objects use "FENTRYID". Some objects have their own event table, while the
     * rest share one common event table per app.
     */
    public List<HisBaseDataModel> getHisBaseDataModelList() {
        List<HisBaseDataModel> list = new ArrayList<>(10);
        addHisBaseDataModel(list, "hsbs", "t_hsbs_paysubject",
                "t_hsbs_paysubjecthis",
                "t_hsbs_paysubjecthis_h",
                T_HSBS_BDCOMMONEVENT,
                "hsbs_paysubject",
                "FID");

        addHisBaseDataModel(list, "hsbs", "t_hsbs_paynodegrp",
                "t_hsbs_paynodegrphis",
                "t_hsbs_paynodegrphis_h",
                T_HSBS_BDCOMMONEVENT,
                "hsbs_paynodegrp",
                "FID");

        addHisBaseDataModel(list, "hsbs", "t_hsbs_salaryslipview",
                "t_hsbs_salaryslipviewhis",
                "t_hsbs_salaryslipviewhis_h",
                T_HSBS_BDCOMMONEVENT,
                "hsbs_salaryslipview",
                "FID");

        addHisBaseDataModel(list, "hcdm", "t_hcdm_coefficient",
                "t_hcdm_coefficienthis",
                "t_hcdm_coefficienthis_h",
                T_HCDM_BDCOMMONEVENT,
                "hcdm_coefficient",
                "FID");

        addHisBaseDataModel(list, "hcdm", "t_hcdm_salarystd",
                "t_hcdm_salarystdhis",
                "t_hcdm_salarystdhis_h",
                T_HCDM_BDCOMMONEVENT,
                "hcdm_salarystandard",
                "FID");

        addHisBaseDataModel(list, "hcdm", "t_hcdm_stdscm",
                "t_hcdm_stdscmhis",
                "t_hcdm_stdscmhis_h",
                T_HCDM_BDCOMMONEVENT,
                "hcdm_stdscm",
                "FID");

        addHisBaseDataModel(list, "hsas", "t_hsas_salaryfile",
                "t_hsas_salaryfilehis",
                "t_hsas_salaryfilehis_h",
                "t_hsas_salaryfileevent",
                "hsas_salaryfile",
                "FID");

        addHisBaseDataModel(list, "hsas", "t_hsas_calperaddcfg",
                "t_hsas_calperaddcfghis",
                "t_hsas_calperaddcfghis_h",
                T_HSAS_BDCOMMONEVENT,
                "hsas_calperaddcfg",
                "FID");

        addHisBaseDataModel(list, "hsas", "t_hsas_calrule",
                "t_hsas_calrulehis",
                "t_hsas_calrulehis_h",
                T_HSAS_BDCOMMONEVENT,
                "hsas_calrule",
                "FID");

        addHisBaseDataModel(list, "hsas", "t_hsas_caltasknewtpl",
                "t_hsas_caltasknewtplhis",
                "t_hsas_caltasknewtplhis_h",
                T_HSAS_BDCOMMONEVENT,
                "hsas_caltasknewtpl",
                "FID");

        addHisBaseDataModel(list, "hsas", "t_hsas_empposorgrel",
                "t_hsas_empposorgrelhis",
                "t_hsas_empposorgrelhis_h",
                "t_hsas_empposorgrelevent",
                "hsas_empposorgrel",
                "FID");

        addHisBaseDataModel(list, "hsas", "t_hsas_formula",
                "t_hsas_formulahis",
                "t_hsas_formulahis_h",
                T_HSAS_BDCOMMONEVENT,
                "hsas_formula",
                "FID");

        addHisBaseDataModel(list, "hsas", "t_hsas_formulabase",
                "t_hsas_formulabasehis",
                "t_hsas_formulabasehis_h",
                T_HSAS_BDCOMMONEVENT,
                "hsas_formulabase",
                "FID");


        addHisBaseDataModel(list, "hsas", "t_hsas_payrollgrp",
                "t_hsas_payrollgrphis",
                "t_hsas_payrollgrphis_h",
                T_HSAS_BDCOMMONEVENT,
                "hsas_payrollgrp",
                "FID");

        addHisBaseDataModel(list, "hsas", "t_hsas_paysetting",
                "t_hsas_paysettinghis",
                "t_hsas_paysettinghis_h",
                "t_hsas_paysettingevent",
                "hsas_paysetting",
                "FID");

        addHisBaseDataModel(list, "hsas", "t_hsas_personalinfo",
                "t_hsas_personalinfohis",
                "t_hsas_personalinfohis_h",
                "t_hsas_personalinfoevent",
                "hsas_personalinfo",
                "FID");


        addHisBaseDataModel(list, "hsas", "t_hsas_salarystru",
                "t_hsas_salarystruhis",
                "t_hsas_salarystruhis_h",
                "t_hsas_salarystruevent",
                "hsas_salarystru",
                "FID");

        addHisBaseDataModel(list, "hsas", "t_hsas_empposinfoent",
                "t_hsas_empposinfoenthis",
                "t_hsas_empposinfoenthis_h",
                "t_hsas_empposinfoentev",
                "hsas_empposinfoent",
                "FENTRYID");
        addHisBaseDataModel(list, "hsas", "t_hsas_regularitem",
                "t_hsas_regularitemhis",
                "t_hsas_regularitemhis_h",
                "t_hsas_regularitemevent",
                "hsas_regularitem",
                "FID");

        addHisBaseDataModel(list, "hsas", "t_hsas_person",
                "t_hsas_personhis",
                "t_hsas_personhis_h",
                "t_hsas_personevent",
                "hsas_person",
                "FID");

        addHisBaseDataModel(list, "hsas", "t_hsas_empposinfo",
                "t_hsas_empposinfohis",
                "t_hsas_empposinfohis_h",
                "t_hsas_empposinfoevent",
                "hsas_empposinfo",
                "FID");

        addHisBaseDataModel(list, "hsas", "t_hsas_approvebilltpl",
                "t_hsas_approvebilltplhis",
                "t_hsas_approvebilltplhis_h",
                T_HSAS_BDCOMMONEVENT,
                "hsas_approvebilltpl",
                "FID");

        addHisBaseDataModel(list, "hsas", "t_hsas_calitemgroup",
                "t_hsas_calitemgrouphis",
                "t_hsas_calitemgrouphis_h",
                T_HSAS_BDCOMMONEVENT,
                "hsas_calitemgroup",
                "FID");

        addHisBaseDataModel(list, "hsas", "t_hsas_costallot",
                "t_hsas_costallothis",
                "t_hsas_costallothis_h",
                T_HSAS_BDCOMMONEVENT,
                "hsas_costallot",
                "FID");

        addHisBaseDataModel(list, "hsas", "t_hsas_empposorgentry",
                "t_hsas_empposorgentryhis",
                "t_hsas_empposorgentryhis_h",
                "t_hsas_empposorgrelentev",
                "hsas_empposorgrelentry",
                "FENTRYID");

        addHisBaseDataModel(list, "hsas", "t_hsas_payaccountcfg",
                "t_hsas_payaccountcfghis",
                "t_hsas_payaccountcfghis_h",
                T_HSAS_BDCOMMONEVENT,
                "hsas_payaccountcfg",
                "FID");

        addHisBaseDataModel(list, "hsas", "t_hsas_paynodescm",
                "t_hsas_paynodescmhis",
                "t_hsas_paynodescmhis_h",
                T_HSAS_BDCOMMONEVENT,
                "hsas_paynodescm",
                "FID");

        addHisBaseDataModel(list, "hsas", "t_hsas_prorationrule",
                "t_hsas_prorationrulehis",
                "t_hsas_prorationrulehis_h",
                T_HSAS_BDCOMMONEVENT,
                "hsas_prorationrule",
                "FID");

        addHisBaseDataModel(list, "hsas", "t_hsas_prorationsch",
                "t_hsas_prorationschhis",
                "t_hsas_prorationschhis_h",
                T_HSAS_BDCOMMONEVENT,
                "hsas_prorationsch",
                "FID");

        return list;
    }

    /**
     * Builds one model from the arguments in constructor order and appends it, so the list order
     * is the order of the calls.
     */
    private void addHisBaseDataModel(List<HisBaseDataModel> list, String app, String table, String hisTable, String hisTableH, String eventTable, String sourceEntity, String boField) {
        HisBaseDataModel model = new HisBaseDataModel(app, table, hisTable, hisTableH, eventTable, sourceEntity, boField);
        list.add(model);
    }

}
