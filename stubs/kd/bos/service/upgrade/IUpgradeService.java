package kd.bos.service.upgrade;

/**
 * Stand-in for the platform's upgrade hook interface: the upgrade tool calls it after it has run
 * a SQL file.
 */
public interface IUpgradeService {
    UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}
