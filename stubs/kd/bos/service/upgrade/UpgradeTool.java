package kd.bos.service.upgrade;

import java.nio.file.Files;
import java.nio.file.Path;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.swc.hsbs.mservice.HisBaseDataUpgradeService;

/**
 * Stand-in for the platform's upgrade tool, the host of the hook: runs the statements of a SQL
 * file on route dbKey, then calls the hook with the file's name and prints its result.
 * Arguments: sqlFile dbKey ver iteration.
 */
public final class UpgradeTool {
    private UpgradeTool() {
    }

    public static void main(String[] args) throws Exception {
        Path sqlFile = Path.of(args[0]);
        DB.execute(new DBRoute(args[1]), Files.readString(sqlFile), null);
        UpgradeResult result = new HisBaseDataUpgradeService()
                .afterExecuteSqlWithResult(args[2], args[3], args[1], sqlFile.getFileName().toString());
        System.out.println("success: " + result.isSuccess());
        System.out.println("el: " + result.getEl());
        System.out.println("log: " + result.getLog());
    }
}
