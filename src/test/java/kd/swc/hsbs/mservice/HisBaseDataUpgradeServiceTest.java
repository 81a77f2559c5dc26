/*
 * Checks the history upgrade hook end to end on H2: before each test a fresh in-memory database is
 * loaded with the example SQL file, then the test calls afterExecuteSqlWithResult with a chosen
 * file name and reads the tables back with plain queries. The file name decides which apps'
 * registered families are upgraded and whether a large database is skipped. A family that fails is
 * rolled back while the others are still written. Expected rows are compared as strings joined
 * with || so that several columns fit one assertion.
 */
package kd.swc.hsbs.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.UpgradeResult;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs the example SQL file on a new H2 database, as the upgrade tool does, then the hook.
 */
class HisBaseDataUpgradeServiceTest {
    private static final DBRoute ROUTE = new DBRoute("swc");
    /**
     * Counts the databases made so far, so that each test gets a new in-memory database with its
     * own name and sees none of another test's rows.
     */
    private static int databases;

    private final HisBaseDataUpgradeService service = new HisBaseDataUpgradeService();

    @BeforeEach
    void runExampleSqlFile() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive after a connection closes;
        // without it the loaded tables would vanish between statements.
        System.setProperty("db.url", "jdbc:h2:mem:upgrade" + databases++ + ";DB_CLOSE_DELAY=-1");
        // The path is read relative to the working directory, so the tests must run from the
        // project root.
        DB.execute(ROUTE, Files.readString(Path.of("stubs/hsbs_upgrade.sql")), null);
    }

    private UpgradeResult upgrade(String sqlFileName) {
        // Version, iteration and route key stay fixed; only the file name changes between tests,
        // since it is what steers the hook.
        return service.afterExecuteSqlWithResult("1.0", "1", "swc", sqlFileName);
    }

    /**
     * Gives the first column of each row as text, in query order.
     */
    private static List<String> column(String query) {
        return DB.query(ROUTE, query, null, rs -> {
            List<String> values = new ArrayList<>();
            while (rs.next()) {
                values.add(rs.getString(1));
            }
            return values;
        });
    }

    @Test
    void upgradeWritesEventAndHistoryRowsPerVersionAndDatesTheBos() {
        UpgradeResult result = upgrade("hsbs_upgrade.sql");

        assertTrue(result.isSuccess());
        assertTrue(result.getLog().contains("hsbs Upgrade success in swc"), result.getLog());
        // Of bo 1's status "1" versions, 13 is met first (FISLASTVERSION) and 11 last (FISNEWBO).
        assertEquals(List.of("11 FALSE TRUE", "12 FALSE FALSE", "13 TRUE FALSE", "14 FALSE FALSE",
                        "15 FALSE FALSE", "16 FALSE FALSE", "21 TRUE TRUE"),
                column("SELECT H.FVID || ' ' || H.FISLASTVERSION || ' ' || H.FISNEWBO FROM t_hsbs_paysubjecthis_h H"
                        + " JOIN t_hsbs_bdcommonevent E ON E.FID = H.FCEID AND E.FSOURCEENTITY = 'hsbs_paysubject'"
                        + " JOIN t_hsbs_paysubjecthis S ON S.FVID = H.FVID AND S.FID = E.FSOURCEBOID ORDER BY H.FVID"));
        // The 7 paysubject events match the 7 history rows above, one per version.
        assertEquals(List.of("hsbs_paynodegrp 1", "hsbs_paysubject 7", "hsbs_salaryslipview 1"),
                column("SELECT FSOURCEENTITY || ' ' || COUNT(*) FROM t_hsbs_bdcommonevent GROUP BY FSOURCEENTITY ORDER BY 1"));
        assertEquals(List.of("101"), column("SELECT FVID FROM t_hsbs_paynodegrphis_h"));
        assertEquals(List.of("201"), column("SELECT FVID FROM t_hsbs_salaryslipviewhis_h"));
        // After the upgrade, every paysubject version has both FBSED and FBSLED.
        assertEquals(List.of(), column("SELECT FVID FROM t_hsbs_paysubjecthis WHERE FBSED IS NULL OR FBSLED IS NULL"));
        // Bo 2 takes its version's dates, bo 3 (no versions) its own FBRED/FBRLED, demo bo 4 stays.
        assertEquals(List.of("2 2022-03-01 2190-12-31", "3 2023-01-01 2199-12-31", "4 2019-01-01 2199-12-31"),
                column("SELECT FID || ' ' || FBSED || ' ' || FBSLED FROM t_hsbs_paysubject WHERE FID > 1 ORDER BY FID"));
        assertEquals(List.of("1"), column("SELECT FID FROM t_hsbs_paysubject WHERE FID = 1 AND FBSED IS NOT NULL"));
    }

    @Test
    void demoFileNameUpgradesTheBosWhoseFbsedIsSet() {
        // With this file name only version 41 gets a history row, and paynodegrp gets none.
        assertTrue(upgrade("hsbs_demo.sql").isSuccess());

        assertEquals(List.of("41"), column("SELECT FVID FROM t_hsbs_paysubjecthis_h"));
        assertEquals(List.of(), column("SELECT FVID FROM t_hsbs_paynodegrphis_h"));
    }

    @Test
    void largeDatabaseIsLeftForManualUpgradeOnlyAfterASqlFile() {
        // These 1001 salary file rows are enough for the hook to skip the upgrade and log a
        // request for a manual one.
        DB.execute(ROUTE, "INSERT INTO T_HSAS_SALARYFILE SELECT X FROM SYSTEM_RANGE(1, 1001)", null);

        UpgradeResult result = upgrade("hsbs_upgrade.sql");
        assertTrue(result.isSuccess());
        assertTrue(result.getLog().contains("please upgrade manually"), result.getLog());
        assertEquals(List.of("0"), column("SELECT COUNT(*) FROM t_hsbs_paysubjecthis_h"));

        // The same name without ".sql" is not skipped, and all 7 paysubject history rows are
        // written.
        assertTrue(upgrade("hsbs_upgrade").isSuccess());
        assertEquals(List.of("7"), column("SELECT COUNT(*) FROM t_hsbs_paysubjecthis_h"));
    }

    @Test
    void failingFamilyIsReportedAndRolledBackWhileTheOthersUpgrade() {
        // Without this column the paynodegrp history insert fails.
        DB.execute(ROUTE, "ALTER TABLE t_hsbs_paynodegrphis_h DROP COLUMN FISNEWBO", null);

        UpgradeResult result = upgrade("hsbs_upgrade.sql");

        assertFalse(result.isSuccess());
        assertEquals("warning", result.getEl());
        assertTrue(result.getLog().contains("hsbs_paynodegrp Upgrade failure"), result.getLog());
        // The log names only the family that failed.
        assertFalse(result.getLog().contains("hsbs_paysubject"), result.getLog());
        assertEquals(List.of("hsbs_paysubject", "hsbs_salaryslipview"),
                column("SELECT DISTINCT FSOURCEENTITY FROM t_hsbs_bdcommonevent ORDER BY 1"));
        // The paynodegrp event and its version's dates were rolled back, so version 101 still has
        // no FBSED.
        assertEquals(List.of("101"), column("SELECT FVID FROM t_hsbs_paynodegrphis WHERE FBSED IS NULL"));
    }

    @Test
    void fileNameChoosesTheAppsWhoseRegisteredFamiliesAreUpgraded() {
        List<HisBaseDataModel> models = service.getHisBaseDataModelList();
        // 29 families are registered across all apps.
        assertEquals(29, models.size());

        UpgradeResult result = upgrade("hsas_hcdm.sql");

        // The example has no hsas or hcdm tables, so each of their families reports its failure.
        assertFalse(result.isSuccess());
        for (HisBaseDataModel model : models) {
            assertEquals(!"hsbs".equals(model.getApp()),
                    result.getLog().contains(model.getSourceEntity() + " Upgrade failure"), model.getSourceEntity());
        }
        // No hsbs family was chosen and the failing ones were rolled back, so no event is left.
        assertEquals(List.of("0"), column("SELECT COUNT(*) FROM t_hsbs_bdcommonevent"));

        // "pcs" matches no registered app, so nothing runs and the result is still a success.
        assertTrue(upgrade("pcs_upgrade.sql").isSuccess());
        assertEquals(List.of("0"), column("SELECT COUNT(*) FROM t_hsbs_bdcommonevent"));
    }

    @Test
    void statusMapsFutureActiveExpiredDeletedAndOther() {
        upgrade("hsbs_upgrade.sql");

        assertEquals(List.of("11 2", "12 1", "13 0", "14 -2", "15 -2", "16 0"),
                column("SELECT FVID || ' ' || FDATASTATUS FROM t_hsbs_paysubjecthis WHERE FID = 1 ORDER BY FVID"));
    }

    @Test
    void datesFallBackFromFbredToFbsedToTodayAndFromFbrledToFbsledTo2199() {
        upgrade("hsbs_upgrade.sql");

        // Version 14 has neither FBRED nor FBSED, so it takes today; LocalDate prints as
        // yyyy-MM-dd, as H2 prints a DATE.
        assertEquals(List.of("12 2021-01-01 2199-12-31", "14 " + LocalDate.now() + " 2199-12-31",
                        "15 2020-06-01 2020-06-30", "21 2022-03-01 2190-12-31"),
                column("SELECT FVID || ' ' || FBRED || ' ' || FBRLED FROM t_hsbs_paysubjecthis_h"
                        + " WHERE FVID IN (12, 14, 15, 21) ORDER BY FVID"));
    }

    @Test
    void familyWithMoreThanOneBatchOfBosUpgradesEveryBo() {
        // The ids start above 1000 and 10000 so that they do not meet the example's ids, and each
        // of the 1001 new bos has one status "1" version.
        DB.execute(ROUTE, "INSERT INTO t_hsbs_paysubject (FID, FBRED) SELECT X + 1000, DATE '2020-01-01' FROM SYSTEM_RANGE(1, 1001);"
                + "INSERT INTO t_hsbs_paysubjecthis (FVID, FID, FBRED, FDATASTATUS) SELECT X + 10000, X + 1000, DATE '2020-01-01', '1'"
                + " FROM SYSTEM_RANGE(1, 1001)", null);

        assertTrue(upgrade("hsbs_upgrade.sql").isSuccess());

        // 1008 = the example's 7 paysubject versions + the 1001 added ones, so no bo beyond the
        // first batch is missed.
        assertEquals(List.of("1008"), column("SELECT COUNT(*) FROM t_hsbs_paysubjecthis_h"));
        assertEquals(List.of("1008"), column("SELECT COUNT(*) FROM t_hsbs_bdcommonevent WHERE FSOURCEENTITY = 'hsbs_paysubject'"));
    }
}
