package kd.bos.db;

/**
 * Stand-in for the platform's database route. A route names a database; here every route reaches
 * the one database that the system property "db.url" gives as a JDBC URL.
 */
public class DBRoute {
    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public String getRouteKey() {
        return routeKey;
    }
}
