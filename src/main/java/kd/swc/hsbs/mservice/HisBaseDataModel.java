/*
 * Holds one set of table names and a key column for a single base-data object, for use in the
 * history upgrade: the owning app code, the main table, two history tables, an event table, the
 * source entity and the key field. The constructor fills all seven values; each setter replaces
 * one of them.
 */
package kd.swc.hsbs.mservice;

public class HisBaseDataModel {
    private String app = "";
    private String table = "";
    private String hisTable = "";
    private String hisTableH = "";
    private String eventTable = "";
    private String sourceEntity = "";
    private String boField = "";

    /**
     * Assigns every argument as given, so a null passed here replaces the empty-string default of
     * that field.
     */
    public HisBaseDataModel(String app, String table, String hisTable, String hisTableH, String eventTable, String sourceEntity, String boField) {
        this.app = app;
        this.table = table;
        this.hisTable = hisTable;
        this.hisTableH = hisTableH;
        this.eventTable = eventTable;
        this.sourceEntity = sourceEntity;
        this.boField = boField;
    }

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public String getHisTable() {
        return hisTable;
    }

    public void setHisTable(String hisTable) {
        this.hisTable = hisTable;
    }

    public String getHisTableH() {
        return hisTableH;
    }

    public void setHisTableH(String hisTableH) {
        this.hisTableH = hisTableH;
    }

    public String getEventTable() {
        return eventTable;
    }

    public void setEventTable(String eventTable) {
        this.eventTable = eventTable;
    }

    public String getSourceEntity() {
        return sourceEntity;
    }

    public void setSourceEntity(String sourceEntity) {
        this.sourceEntity = sourceEntity;
    }

    public String getBoField() {
        return boField;
    }

    public void setBoField(String boField) {
        this.boField = boField;
    }
}
